/*
 * Produces a new collection whose concrete type the implementer chooses.
 */
package collect;

public interface CollectionFactory {
    Object createCollection();
}
