package app.cgp;

import java.io.IOException;
import java.net.Socket;

/**
 * Lets the core delegate socket connect, reconnect, retry decisions and disconnect to the caller.
 */
public interface ConnectionHandler {

    /**
     * Called when the client core is ready to connect
     */
    void connect();

    /**
     * Called when the client core wishes to establish a fresh connection
     */
    Socket reconnect(IOException ioe);

    /**
     * Called to decide whether a retry should be made after the given failure
     */
    boolean shouldRetry(Exception ex);

    /**
     * Called whenever the client core wishes to disconnect from the server
     */
    void disconnect();
}
