package app.cgp;

/**
 * This call back consumed by upper layer to know the channel data received and status
 */
public interface ChannelCallback {

    /**
     * Reports a status code for the channel.
     */
    void onStatus(int code);

    /*
     * Called when data is available over the channel
     */
    void onMessage(byte[] data);
}
