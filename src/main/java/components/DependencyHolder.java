/*
 * Immutable wrapper keeping the one Dependency reference given at construction.
 */
package components;

public final class DependencyHolder {
    public final Dependency dependency;

    public DependencyHolder(Dependency dependency) {
        this.dependency = dependency;
    }
}
