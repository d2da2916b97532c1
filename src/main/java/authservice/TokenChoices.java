/*
 * Collects every token choice in a choices response into a list of protocol and location pairs,
 * kept in document order. parse first counts the choice elements, then builds one XPath per
 * position to read that choice's protocol and location. A malformed XPath becomes a format error.
 */
package authservice;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.FormatException;
import com.pelvaro.auth.impl.NamespaceContextBuilder;
import com.pelvaro.auth.impl.AuthUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

/**
 * A collection of possible choices of location and protocol to use for
 * requesting a token.
 *
 */
public class TokenChoices {

    /**
     * Shared by all parse calls, it maps the p prefix used in the expressions to the choices
     * namespace.
     */
    private static final NamespaceContext namespaceContext;

    static {
        final NamespaceContextBuilder builder = new NamespaceContextBuilder();

        builder.addNamespace(
                "http://pelvaro.com/delivery-services/1-0/auth/requesttokenchoices",
                "p");

        namespaceContext = builder.getNamespaceContext();
    }

    /** The list of choices for requesting a token. */
    public List choices = new ArrayList<>();

    /**
     * Constructor.
     *
     */
    public TokenChoices() {
    }

    /**
     * This method constructs a TokenChoices from HTTP response data.
     *
     * @param document
     *            The Document that contains the response data.
     * @return The TokenChoices that was constructed.
     */
    public static TokenChoices parse(final Document document)
            throws FormatException {
        try {
            final TokenChoices choices = new TokenChoices();

            final XPath xpath = XPathFactory.newInstance().newXPath();
            xpath.setNamespaceContext(namespaceContext);

            // count() returns an XPath number, which arrives as a Double and is truncated to an
            // int.
            final int choiceCount = ((Double) xpath
                    .evaluate(
                            "count(//p:requesttokenchoices/p:choices/p:choice)",
                            document, XPathConstants.NUMBER)).intValue();

            if (choiceCount > 0) {
                // XPath positions start at 1, so the loop runs from 1 up to and including the
                // count. With zero choices the list stays empty.
                for (int i = 1; i <= choiceCount; i++) {
                    // The parentheses index the whole node set in document order, so for two
                    // choices the paths are (...)[1]/ and (...)[2]/. Without them, [i] would apply
                    // within each parent element.
                    final String baseXPathExpr = AuthUtils.formatMessage(
                            "(//p:requesttokenchoices/p:choices/p:choice)[%d]/",
                            i);

                    final String protocolXPathExpr = baseXPathExpr
                            + "p:protocol";
                    final String locationXPathExpr = baseXPathExpr
                            + "p:location";

                    final String protocol = (String) xpath.evaluate(
                            protocolXPathExpr, document, XPathConstants.STRING);
                    final String location = (String) xpath.evaluate(
                            locationXPathExpr, document, XPathConstants.STRING);

                    // An absent protocol or location yields an empty string, and no choice is
                    // checked or skipped.
                    choices.choices.add(new TokenChoice(protocol, location));
                }
            }

            return choices;
        } catch (final XPathExpressionException e) {
            throw AuthManException.formatError(e,
                    "The choices response could not be parsed");
        }
    }
}
