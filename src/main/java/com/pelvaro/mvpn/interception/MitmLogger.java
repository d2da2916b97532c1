/*
 * Builds and writes the proxy's log output through the SDK logger. It masks the extra argument of
 * each log call and header values unless debug mode was on when the singleton was first created.
 * The gateway-request, gateway-response and client-response builders do not write to the log
 * themselves. They, like logLine, append text blocks to the HttpMessage's raw request or response
 * buffer. logRawRequest and logRawResponse later emit those buffers as single debug entries, so
 * text appended after that call does not appear in that entry.
 */
package com.pelvaro.mvpn.interception;

import app.mam.AppLogger;
import http.HttpMessage;

import com.pelvaro.mvpn.mitm.ProxyHelper;

import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

/**
 * Logging facade to delegate logging to the SDK logger. Responsible for logging headers etc.
 */
public class MitmLogger {
    public static boolean tracingEnabled = false;
    /**
     * Initialised when the class loads, so the debug flags below are read once, on first use of
     * the class, and every later getInstance call returns this same object.
     */
    private static MitmLogger instance = getInstance();

    private final SimpleDateFormat df;

    /**
     * All three flags come from ProxyHelper.isDebugEnabled() at construction and never change.
     * logRequests and logResponses gate the block builders, and logSensitive decides whether
     * values are shown or replaced with asterisks.
     */
    private final boolean logRequests;
    private final boolean logResponses;
    private final boolean logSensitive;

    private MitmLogger() {
        // Locale.US keeps month and zone text independent of the device language, and z appends
        // the time zone name.
        df = new SimpleDateFormat("yyyy-MM-dd 'at' HH:mm:ss z", Locale.US);
        logRequests = ProxyHelper.isDebugEnabled();
        logResponses = ProxyHelper.isDebugEnabled();
        logSensitive = ProxyHelper.isDebugEnabled();
    }

    public static synchronized MitmLogger getInstance() {
        if (instance == null) {
            instance = new MitmLogger();
        }
        return instance;
    }

    public String timestamp() {
        Date nowTime = new Date(System.currentTimeMillis());
        return df.format(nowTime);
    }

    /**
     * Sends the text collected in the message by logLine and logGatewayRequest as one debug entry.
     * Passing null as additional means the text is never masked here; a null message or empty
     * buffer logs nothing.
     */
    public void logRawRequest(HttpMessage message) {
        if (message != null && message.getRawRequest() != null && !message.getRawRequest().isEmpty()) {
            String tag = "MITMv2-MitmLogger";
            debug(tag, message.getRawRequest(), null);
        }
    }

    /**
     * Only buffers the line; it reaches the log when logRawRequest runs later. The message must be
     * non-null whenever logRequests is on.
     */
    public void logLine(HttpMessage message, String logLine) {
        if (logRequests) {
            message.appendRawRequest(logLine);
        }
    }

    public void logRawStream(String stream) {
        String tag = "MITMv2-MitmLogger";
        // Gated on logSensitive rather than logRequests, and writes a marker and the stream as two
        // separate debug entries.
        if (logSensitive && stream != null && !stream.isEmpty()) {
            debug(tag, "\r\n===== RAW STREAM =====", null);
            debug(tag, stream, null);
        }
    }

    public void debug(String tag, String message, String additional) {
        // Append the additional part, masked unless sensitive logging is on
        if (additional != null && !additional.isEmpty()) {
            String log = logSensitive ? additional : "*****";
            AppLogger.logger.debug5(tag, message + log);
        } else {
            AppLogger.logger.debug5(tag, message);
        }
    }

    /**
     * Appends a timestamp, host, status and header block to the raw response buffer.
     * getResponseCode may trigger the exchange, and its IOException propagates to the caller.
     */
    public void logGatewayResponse(HttpsURLConnection connection, HttpMessage message) throws IOException {
        if (logResponses && connection != null && message != null) {
            StringBuilder string = new StringBuilder();

            string.append("\r\n");
            string.append("===== GATEWAY RESPONSE RECEIVED AT: ");
            string.append(timestamp());
            string.append(" ======");
            string.append("\r\n");

            string.append("Response from: ");
            string.append(connection.getURL().getHost());
            string.append("\r\n");

            string.append("Response status: ");
            string.append(connection.getResponseCode());
            string.append(" ");
            string.append(connection.getResponseMessage());
            string.append("\r\n");

            if (connection.getHeaderFields() != null) {
                Set<String> keys = connection.getHeaderFields().keySet();
                for (String key : keys) {
                    // HttpURLConnection stores the status line under a null key; skipping it keeps
                    // the status from appearing again as a header.
                    if (key != null) {
                        string.append(key);
                        string.append(":");
                        // With masking on, header names still appear, so the set of headers stays
                        // visible while values are hidden.
                        string.append(logSensitive ? connection.getHeaderField(key) :  " ******");
                        string.append("\r\n");
                    }
                }
            }
            string.append("===== GATEWAY RESPONSE END ======");
            message.appendRawResponse(string.toString());
        }
    }

    /**
     * The host shown as Gateway comes from originalUri, while method, path, query, fragment and
     * headers are read from the connection itself.
     */
    public void logGatewayRequest(HttpsURLConnection connection, HttpMessage message, URI originalUri) {
        if (logRequests && connection != null && message != null && originalUri != null) {
            StringBuilder string = new StringBuilder();

            string.append("\r\n");
            string.append("===== REQUEST TO GATEWAY STARTED AT: ");
            string.append(timestamp());
            string.append(" ======");
            string.append("\r\n");

            string.append("Gateway: ");
            string.append(originalUri.getHost());
            string.append("\r\n");

            string.append("Method: ");
            string.append(connection.getRequestMethod());
            string.append("\r\n");

            if (connection.getURL() != null) {
                string.append("Path: ");
                string.append(connection.getURL().getPath());
                string.append("\r\n");

                string.append("Query: ");
                // A missing query or fragment is appended as the text null.
                string.append(connection.getURL().getQuery());
                string.append("\r\n");

                string.append("Fragment: ");
                string.append(connection.getURL().getRef());
                string.append("\r\n");
            }

            string.append("\r\n");

            try {
                if (connection.getRequestProperties() != null) {
                    Set<String> keys = connection.getRequestProperties().keySet();
                    for (String key : keys) {
                        if (key != null) {
                            string.append(key);
                            string.append(":");
                            string.append(logSensitive ? connection.getRequestProperty(key) :  " ******");
                            string.append("\r\n");
                        }
                    }
                }
            } catch (IllegalStateException ignored) {
            }
            string.append("===== REQUEST TO GATEWAY ENDED ======");

            message.appendRawRequest(string.toString());
        }
    }

    public void logRawResponse(HttpMessage message) {
        if (message != null && message.getRawResponse() != null && !message.getRawResponse().isEmpty()) {
            String tag = "MITMv2-MitmLogger";
            debug(tag, message.getRawResponse(), null);
        }
    }

    public void error(String tag, String message, String additional) {
        // Append the additional part, masked unless sensitive logging is on
        if (additional != null && !additional.isEmpty()) {
            String log = logSensitive ? additional : "*****";
            AppLogger.logger.error(tag, message + log);
        } else {
            AppLogger.logger.error(tag, message);
        }
    }

    /**
     * Needs both a status line and response headers, otherwise nothing is appended. The second
     * serialize argument is true exactly when logSensitive is false.
     */
    public void logClientResponse(HttpMessage message) {
        if (logResponses && message != null && message.getStatusLine() != null && message.getResponseHeaders() != null) {

            StringBuilder string = new StringBuilder();
            string.append("\r\n===== TO CLIENT RESPONSE STARTED AT: ");
            string.append(timestamp());
            string.append(" ======\r\n");

            string.append(message.getStatusLine().format()).append("\r\n");
            string.append(message.getResponseHeaders().serialize(false, !logSensitive));
            string.append("====== TO CLIENT RESPONSE END ======");

            message.appendRawResponse(string.toString());
        }
    }

    public void info(String tag, String message, String additional) {
        // Append the additional part, masked unless sensitive logging is on
        if (additional != null && !additional.isEmpty()) {
            String log = logSensitive ? additional : "*****";
            AppLogger.logger.info(tag, message + log);
        } else {
            AppLogger.logger.info(tag, message);
        }
    }

    public void warning(String tag, String message, String additional) {
        // Append the additional part, masked unless sensitive logging is on
        if (additional != null && !additional.isEmpty()) {
            String log = logSensitive ? additional : "*****";
            AppLogger.logger.warning(tag, message + log);
        } else {
            AppLogger.logger.warning(tag, message);
        }
    }
}
