/*
 * Builds an object, drawing any components it needs from the given container.
 */
package inject;

public interface InstanceFactory {
    Object createInstance(ComponentSource container);
}
