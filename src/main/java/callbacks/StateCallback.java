package callbacks;

/**
 * Told when the scanned pages kept on disk have been loaded back.
 */
public interface StateCallback {
    void onLoaded();
}
