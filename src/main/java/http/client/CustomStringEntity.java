package http.client;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;

public class CustomStringEntity extends StringEntity {

    /**
     * Creates a StringEntity with the specified content and charset.
     *
     * @param content        content to be used.
     * @param charset        charset to be used.
     *
     * @throws UnsupportedEncodingException
     *         if the charset is not supported.
     *
     */
    public CustomStringEntity(final String content, final String charset)
        throws UnsupportedEncodingException {
        super(content, charset);
    }

    /**
     * Creates a StringEntity with the specified content.
     *
     * @param content the content to be used.
     *
     * @throws UnsupportedEncodingException if the platform does not
     *          support the default encoding.
     *
     */

    public CustomStringEntity(final String content)
        throws UnsupportedEncodingException {
        super(content);
    }

    /**
     * getContentEncoding() may be null, and String.valueOf prints it as "null". getContentType()
     * is dereferenced directly, so this relies on StringEntity having set a content type in its
     * constructor.
     */
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("CStringEntity{");
        stringBuilder.append("encoding:");
        stringBuilder.append(String.valueOf(getContentEncoding()));
        stringBuilder.append("\ntype:");
        stringBuilder.append(getContentType().toString());
        stringBuilder.append("\n}");
        return stringBuilder.toString();
    }
}
