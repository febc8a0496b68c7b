/*
 * Looks up a component by its class, returning it typed as that class.
 */
package inject;

public interface ComponentSource {
    <T> T get(Class<T> type);
}
