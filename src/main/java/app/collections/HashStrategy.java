/*
 * Pluggable hash and equality rules used in place of the elements' own.
 */
package app.collections;

public interface HashStrategy {
    int hash(Object o);

    boolean isEqual(Object object, Object object2);
}
