/*
 * Listener that is told about a token event named by a string.
 */
package auth.token;

public interface TokenListener {
   void onTokenEvent(String event);
}
