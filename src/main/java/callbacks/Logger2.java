/*
 * Callback contract notified when a key/value pair is added or removed.
 */
package callbacks;

public interface Logger2 {
    void onPairAdded(String key, String value);
    void onPairRemoved(String key, String value);
}
