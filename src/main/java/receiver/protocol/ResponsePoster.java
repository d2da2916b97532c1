/*
 * Contract for posting data to a URL, with an optional ip and port, yielding a PostResult.
 */
package receiver.protocol;

import com.pelvaro.client.Receiver.ProtocolHandler.ProtocolHandlerException;

public interface ResponsePoster {
    public PostResult post(String url, String data, String ip, String port) throws ProtocolHandlerException;
}
