/*
 * Parses an HTTP response status line into version, numeric code and reason phrase, throwing
 * GatewayException when the line does not start with "HTTP/" or has no numeric code; format
 * rebuilds the line and leaves off the trailing space when the reason is empty.
 */
package http;

import com.pelvaro.mvpn.error.GatewayException;

public class StatusLine
{
    private final String version;
    private final int statusCode;
    private final String reasonPhrase;

    public StatusLine(String statusLine) throws GatewayException
    {
        if(statusLine == null || !statusLine.startsWith("HTTP/"))
            throw new GatewayException("Status line is not an HTTP status line: " + statusLine);

        // The limit of 3 keeps spaces inside the reason phrase, so "HTTP/1.1 404 Not Found" splits
        // into "HTTP/1.1", "404" and "Not Found".
        String[] parts = statusLine.trim().split(" ", 3);
        if(parts.length < 2)
            throw new GatewayException("Status code not found in status line.");
        try {
            statusCode = Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            throw new GatewayException("Invalid status code in status line: " + parts[1]);
        }
        version = parts[0];
        reasonPhrase = parts.length > 2 ? parts[2] : "";
    }

    public String format()
    {
        return reasonPhrase.isEmpty() ? version + " " + statusCode : version + " " + statusCode + " " + reasonPhrase;
    }
}
