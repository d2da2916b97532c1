package com.pelvaro.client;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.apache.commons.io.IOUtils;

/**
 * Stream helpers for the store, gateway and file-handling code. Streams are read as UTF-8 and
 * are not closed here; the callers close them.
 */
public final class CtxIoUtils {

    private CtxIoUtils() {
    }

    /** Reads the rest of the stream as UTF-8 text. */
    public static String toString(InputStream in) throws IOException {
        return IOUtils.toString(in, StandardCharsets.UTF_8);
    }

    public static byte[] toByteArray(InputStream in) throws IOException {
        return IOUtils.toByteArray(in);
    }

    /** Copies the rest of the input to the output, and returns the number of bytes copied. */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        return IOUtils.copyLarge(in, out);
    }

    /**
     * Returns the stream, or throws a FileNotFoundException with the given message when a content
     * resolver gave none, so that callers take their file-not-found path.
     */
    public static InputStream ensureNonNull(InputStream stream, String message) throws FileNotFoundException {
        if (stream == null) {
            throw new FileNotFoundException(message);
        }
        return stream;
    }

    /**
     * Returns the value, or throws a NullPointerException with the given message when it is null
     * (a result that disagrees with its status).
     */
    public static <T> T ensureNonNull(T value, String message) {
        return Objects.requireNonNull(value, message);
    }
}
