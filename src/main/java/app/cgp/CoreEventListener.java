package app.cgp;

import org.json.JSONException;

/**
 * Callbacks from CgpCore to the socket that owns it. They are run on the thread that calls into
 * the core.
 */
interface CoreEventListener {
    /**
     * Send the sequence of bytes to server side
     *
     * @param bytes  - bytes to be sent
     * @param offset - start offset to read the bytes from
     * @param count  - number of bytes
     */
    public void sendBytes(byte[] bytes, int offset, int count);

    /**
     * When the connection is closed
     */
    public void onOutputClosed();

    /**
     * Called when the channel has nothing left to send.
     */
    public void onChannelIdle();

    /**
     * When the session is accepted by server
     */
    public void sessionAccepted() throws JSONException;

    /**
     * When the session is resumed
     */
    public void sessionResumed();
}
