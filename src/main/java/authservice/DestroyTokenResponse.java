package authservice;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.FormatException;
import com.pelvaro.auth.impl.NamespaceContextBuilder;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

/**
 * This class represents a reponse to a token destruction request.
 *
 */
public class DestroyTokenResponse {
    /**
     * Binds the prefix "p" to the destroy-response namespace. It is built once in the static block
     * and shared by all parse calls.
     */
    private static final NamespaceContext namespaceContext;

    static {
        final NamespaceContextBuilder builder = new NamespaceContextBuilder();

        builder.addNamespace(
                "http://pelvaro.com/delivery-services/1-0/auth/destroytokenresponse",
                "p");

        namespaceContext = builder.getNamespaceContext();
    }

    /**
     * Text of the status element, or an empty string if it is absent.
     */
    public String status;

    /**
     * Constructor.
     */
    public DestroyTokenResponse() {
    }

    /**
     * This method constructs a DestroyTokenResponse from HTTP response data.
     *
     * @param document
     *            The Document that contains the response data.
     * @return The DestroyTokenResponse that was constructed.
     * @throws com.pelvaro.auth.exceptions.FormatException
     *             if the reponse could not be parsed.
     */
    public static DestroyTokenResponse parse(final Document document)
            throws FormatException {
        try {
            final DestroyTokenResponse response = new DestroyTokenResponse();

            final XPath xpath = XPathFactory.newInstance().newXPath();
            xpath.setNamespaceContext(namespaceContext);

            // Evaluating as STRING gives the text of the first matching node. A missing element
            // yields an empty string instead of an error, and the status value is not checked
            // here.
            response.status = (String) xpath.evaluate(
                    "//p:destroytokenresponse/p:status", document,
                    XPathConstants.STRING);

            // A response is returned even when it has no status element.
            return response;
        } catch (final XPathExpressionException e) {
            throw AuthManException.formatError(e,
                    "The destroy response could not be parsed");
        }
    }
}
