/*
 * Marker type with no members, carried by DependencyHolder.
 */
package components;

public interface Dependency {
}
