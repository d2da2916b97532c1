/*
 * Turns a receiver-scheme URL into a checked parameter map. The URL's last path segment is Base64
 * text that decodes to a URL-encoded query. The codec also builds the URLs used to answer it.
 * parseReceiverUrl records the base path and yields the map whose transport and staTicket entries
 * the two endpoint builders read. encodeQuery does the reverse URL-encoding for outgoing data.
 * Failed checks raise ProtocolHandlerException.
 */
package receiver.protocol;

import android.util.Base64;

import com.pelvaro.client.Receiver.ProtocolHandler.ProtocolHandlerException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Set;

public class ProtocolUrlCodec implements UrlCodec {

    private String basePath;

    /**
     * The match ignores case, and the value is returned as given, so "Launch" stays "Launch"; a
     * missing key shows as null in the message.
     */
    private String validateAction(HashMap queryMap) throws ProtocolHandlerException {
        String action = (String) queryMap.get("action");

        if (action != null && (action.equalsIgnoreCase("detect") || action.equalsIgnoreCase("launch"))) {
            return action;
        } else {
            throw new ProtocolHandlerException("Invalid Action : " + action);
        }
    }

    /**
     * A missing key reaches parseInt as null and fails there too, so "3" gives 3 while "3.0" or
     * absence is rejected.
     */
    private int parseServerVersion(HashMap queryMap) throws ProtocolHandlerException {
        String serverVersion = (String) queryMap.get(ProtocolConstants.serverProtocolVersionKey);
        try {
            return (Integer.parseInt(serverVersion));
        } catch (Exception e) {
            throw new ProtocolHandlerException("Invalid Server protocol Version : " + serverVersion + ", Exception message : " + e.getMessage());
        }

    }

    /**
     * Absence is allowed and gives null, which the endpoint builders read as having no staTicket.
     */
    private String readStaTicket(HashMap queryMap) {
        return queryMap.containsKey("staTicket") ? (String) queryMap.get("staTicket") : null;
    }

    private String validateTicket(HashMap queryMap) throws ProtocolHandlerException {
        String ticket = (String) queryMap.get("ticket");

        if (ticket == null || ticket.isEmpty()) {
            throw new ProtocolHandlerException("Null/empty Ticket");
        }

        return ticket;
    }

    /**
     * Only http or https in any case is accepted, and the value is kept as given because it later
     * becomes the URL scheme.
     */
    private String validateTransport(HashMap queryMap) throws ProtocolHandlerException {
        String transport = (String) queryMap.get(ProtocolConstants.transportKey);

        if (transport != null && (transport.equalsIgnoreCase("http") || transport.equalsIgnoreCase("https"))) {
            return transport;
        } else {
            throw new ProtocolHandlerException("Invalid Transport : " + transport);
        }
    }

    /**
     * Splits on '&' and cuts each pair at its first '=', so "a=1&b=x%3D" gives {a=1, b=x=}. A
     * later duplicate key overwrites the earlier one. A pair without '=' makes substring throw
     * StringIndexOutOfBoundsException, which is not caught here.
     */
    private HashMap decodeQuery(String urlEncodedQueryString) throws UnsupportedEncodingException {
        HashMap queryMap = new HashMap();
        String[] keyValuePairs = urlEncodedQueryString.split("&");

        for (String keyValuePair : keyValuePairs) {
            int index = keyValuePair.indexOf("=");
            String key = URLDecoder.decode(keyValuePair.substring(0, index), "UTF-8");
            String value = URLDecoder.decode(keyValuePair.substring(index + 1), "UTF-8");
            queryMap.put(key, value);
        }

        return queryMap;
    }

    @Override
    public String getBasePath() {
        return this.basePath;
    }

    @Override
    public String encodeQuery(HashMap queryMap) throws ProtocolHandlerException {
        StringBuilder urlEncodedQueryString = new StringBuilder();

        try {
            Set<String> keys = queryMap.keySet();

            for (String key : keys) {
                urlEncodedQueryString.append(URLEncoder.encode(key, "UTF-8"));
                urlEncodedQueryString.append("=");
                String value = (String) queryMap.get(key);
                urlEncodedQueryString.append(URLEncoder.encode(value, "UTF-8"));
                urlEncodedQueryString.append("&");
            }

            String result = urlEncodedQueryString.toString();
            return result.substring(0, result.lastIndexOf("&"));

        } catch (Exception e) {
            throw new ProtocolHandlerException("Exception while forming URL encoded query string : " + e.getMessage());
        }
    }

    @Override
    public HashMap parseReceiverUrl(String urlToParse) throws ProtocolHandlerException, UnsupportedEncodingException {

        HashMap<String, Object> paramMap = new HashMap<String, Object>();

        // The part after the scheme is taken; a URL without the scheme throws
        // ArrayIndexOutOfBoundsException, which is not wrapped.
        String temp = urlToParse.split(ProtocolConstants.receiverScheme)[1];
        String baseUrlString = temp.substring(0, temp.lastIndexOf('/'));
        this.basePath = baseUrlString;
        String encodedString = temp.substring(temp.lastIndexOf('/') + 1);

        byte[] bytesDecoded = Base64.decode(encodedString, Base64.DEFAULT);

        HashMap queryMap = decodeQuery(new String(bytesDecoded));

        // The checks run in this order, so the first failing one throws; the version is stored as
        // an Integer.
        paramMap.put("action", validateAction(queryMap));
        paramMap.put(ProtocolConstants.serverProtocolVersionKey, parseServerVersion(queryMap));
        paramMap.put("ticket", validateTicket(queryMap));
        paramMap.put(ProtocolConstants.transportKey, validateTransport(queryMap));
        paramMap.put("staTicket", readStaTicket(queryMap));

        return paramMap;
    }

    @Override
    public Endpoint buildDetectionEndpoint(HashMap queryMap, String authority) throws ProtocolHandlerException {
        if (authority == null) {
            throw new ProtocolHandlerException("Authority string is null");
        }

        String urlString;
        String fallbackUrlString;

        if (!authority.contains(ProtocolConstants.detectionStatusPath)) {
            // Replace the last path segment with the detection status path
            int lastIndexOf = authority.lastIndexOf("/");
            authority = authority.substring(0, lastIndexOf).concat(ProtocolConstants.detectionStatusPath);
        }

        // With a staTicket the primary URL always uses https, and the given transport becomes the
        // fallback, for example https first and then http. Without one there is only the transport
        // URL and the fallback is null.
        if (queryMap.get("staTicket") == null) {
            urlString = queryMap.get(ProtocolConstants.transportKey) + "://" + authority;
            fallbackUrlString = null;
        } else {
            urlString = "https" + "://" + authority;
            fallbackUrlString = queryMap.get(ProtocolConstants.transportKey) + "://" + authority;
        }

        return new Endpoint(urlString, fallbackUrlString);
    }

    @Override
    public Endpoint buildIcaFileEndpoint(HashMap queryMap, String authority) throws ProtocolHandlerException {

        if (authority == null) {
            throw new ProtocolHandlerException("Authority string is null");
        }

        String urlString;
        String fallbackUrlString;

        if (!authority.contains(ProtocolConstants.icaFilePath)) {
            // Replace the last path segment with the ICA file path
            int lastIndexOf = authority.lastIndexOf("/");
            authority = authority.substring(0, lastIndexOf).concat(ProtocolConstants.icaFilePath);
        }

        if (queryMap.get("staTicket") == null) {
            urlString = queryMap.get(ProtocolConstants.transportKey) + "://" + authority;
            fallbackUrlString = null;
        } else {
            urlString = "https" + "://" + authority;
            fallbackUrlString = queryMap.get(ProtocolConstants.transportKey) + "://" + authority;
        }

        return new Endpoint(urlString, fallbackUrlString);
    }

    /**
     * An inner class, so each instance is tied to a codec; the fallback URL is null when no
     * staTicket was present.
     */
    public class Endpoint {
        private String url;
        private String fallbackUrl;

        Endpoint(String url, String fallbackUrl) {
            this.url = url;
            this.fallbackUrl = fallbackUrl;
        }

        public String getUrl() {
            return url;
        }

        public String getFallbackUrl() {
            return fallbackUrl;
        }

    }
}
