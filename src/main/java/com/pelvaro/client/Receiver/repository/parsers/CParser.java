package com.pelvaro.client.Receiver.repository.parsers;

import android.support.annotation.NonNull;

import com.pelvaro.client.Receiver.exceptions.ParserException;

import java.io.InputStream;

/**
 * Interface for a Xml Document parser.
 * Parsing is initiated by the parse method.
 * A successful parsing operation returns an object of type Document
 *
 * @param <Tp> generic type of the Parsed Document object
 */
@SuppressWarnings("unused")
public interface CParser<Tp> {
    /**
     * Reads a whole document from the stream, throwing ParserException if it cannot be read or
     * parsed.
     */
    void parse(@NonNull InputStream inputStream) throws ParserException;

    /**
     * Gives the document built by the last parse().
     */
    @NonNull
    Tp generate();
}
