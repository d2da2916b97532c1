package tree;

/**
 * The {@code LabeledNode} interface represents a labeled node in a tree.
 */
public interface LabeledNode extends Traversable {

    /**
     * Returns the label of this node.
     * 
     * @return The node's label.
     */
    String label();

    /**
     * Gets the value of this node as an object.
     * 
     * @return Node's value as object
     */
    Object value();

    /**
     * @return Returns the data of the node as an iterable.
     */
    public Iterable getData();

    /**
     * @return Returns the key of the node.
     */
    public Object getKey();

    /**
     * @return Returns the node object.
     */
    public Object getNode();
}
