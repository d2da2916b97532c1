/*
 * Receives a single text message through notifyMessage.
 */
package citrix.auth.api;

public interface MessageListener {

    void notifyMessage(String message);

}
