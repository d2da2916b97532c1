package tree;

/**
 * The {@code Traversable} interface marks a type as capable of being traversed.
 */
public interface Traversable {

    /**
     * Returns an instance of {@code Iterable} that can be iterated to traverse
     * the children of this node. The raw {@code Iterable} type is returned.
     */
    Iterable children();
}
