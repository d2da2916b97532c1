package callbacks;

/**
 * Told when the user removes a scanned page from the grid.
 */
public interface BriroTiaItemListener {
    void removeItem(int id);
}
