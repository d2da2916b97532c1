package app.parse;

import com.pelvaro.client.Receiver.exceptions.ParserException;

import java.io.InputStream;

/**
 * Contract for the document parsers: first parse a stream, then generate returns the result.
 */
public interface DocumentParser<T> {
    void parse(InputStream is) throws ParserException;
    T generate();
}
