/*
 * Contract for decoding a receiver URL into checked parameters, URL-encoding a parameter map, and
 * building the main and fallback URLs for detection-status and ICA-file requests; getBasePath
 * reflects the last parsed URL.
 */
package receiver.protocol;

import com.pelvaro.client.Receiver.ProtocolHandler.ProtocolHandlerException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public interface UrlCodec {
    public String getBasePath();
    public String encodeQuery(HashMap queryMap) throws ProtocolHandlerException;
    public HashMap parseReceiverUrl(String urlToParse)throws ProtocolHandlerException, UnsupportedEncodingException;
    public ProtocolUrlCodec.Endpoint buildDetectionEndpoint(HashMap queryMap, String server) throws ProtocolHandlerException;
    public ProtocolUrlCodec.Endpoint buildIcaFileEndpoint(HashMap queryMap, String server) throws ProtocolHandlerException;
}
