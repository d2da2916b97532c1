/*
 * Reads a token response document into public string fields with XPath queries, and rejects it
 * unless lifetime, service and token are all present. parse creates the instance, fills each field
 * from one namespaced path and then calls isValid. Failures come out as format errors built by
 * AuthManException.
 */
package authservice;

import android.text.TextUtils;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.NamespaceContextBuilder;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import lombok.SneakyThrows;

import org.w3c.dom.Document;

/**
 * This class represents a reponse to a token request. Its purpose is to provide
 * a clean Java API for the fields that are of interest for a token response.
 *
 */
public class RequestTokenResponse2 {
    /**
     * Built once and shared by every parse call. The prefixes only have to match the ones used in
     * the XPath expressions below, not any prefix the server's document uses.
     */
    private static final NamespaceContext namespaceContext;

    static {
        final NamespaceContextBuilder builder = new NamespaceContextBuilder();

        builder.addNamespace(
                "http://pelvaro.com/delivery-services/1-0/auth/requesttokenresponse",
                "p");
        // The logoff URL lives in its own namespace, so it is read with the w prefix beneath its
        // p-prefixed parent.
        builder.addNamespace(
                "http://pelvaro.com/delivery-services/1-0/auth/weblogoff", "w");

        namespaceContext = builder.getNamespaceContext();
    }

    public String lifetime;
    public String forService;
    public String token;
    public String expiry;
    public String issued;
    public String webLogoffUrl;

    /**
     * Constructor.
     */
    public RequestTokenResponse2() {
    }

    /**
     * This method constructs a TokenResponse from HTTP response data.
     *
     * @param document
     *            The Document that contains the response data.
     * @return The TokenResponse that was constructed.
     */
    @SneakyThrows
    public static RequestTokenResponse2 parse(final Document document) {
        // SneakyThrows on parse lets the format errors propagate without a throws clause.
        try {
            final RequestTokenResponse2 response = new RequestTokenResponse2();

            final XPath xpath = XPathFactory.newInstance().newXPath();
            xpath.setNamespaceContext(namespaceContext);

            // Evaluating as STRING yields the text of the first matching node, or an empty string
            // when no element matches, so a missing element never leaves a field null.
            response.lifetime = (String) xpath
                    .evaluate("//p:requesttokenresponse/p:lifetime", document,
                            XPathConstants.STRING);
            response.forService = (String) xpath.evaluate(
                    "//p:requesttokenresponse/p:for-service", document,
                    XPathConstants.STRING);
            response.token = (String) xpath
                    .evaluate("//p:requesttokenresponse/p:token", document,
                            XPathConstants.STRING);
            response.expiry = (String) xpath
                    .evaluate("//p:requesttokenresponse/p:expiry", document,
                            XPathConstants.STRING);
            response.issued = (String) xpath
                    .evaluate("//p:requesttokenresponse/p:issued", document,
                            XPathConstants.STRING);
            response.webLogoffUrl = (String) xpath.evaluate(
                    "//p:requesttokenresponse/w:webLogoffUrl", document,
                    XPathConstants.STRING);

            // Only lifetime, for-service and token are required, and expiry, issued and
            // webLogoffUrl may be empty strings. This format error is not an
            // XPathExpressionException, so it passes the catch below unchanged.
            if (!response.isValid()) {
                throw AuthManException.formatError("Invalid TokenResponse");
            }

            return response;
        } catch (final XPathExpressionException e) {
            throw AuthManException.formatError(e,
                    "The token response could not be parsed");
        }
    }

    private boolean isValid() {
        if (TextUtils.isEmpty(lifetime)) {
            return false;
        }

        if (TextUtils.isEmpty(forService)) {
            return false;
        }

        if (TextUtils.isEmpty(token)) {
            return false;
        }

        return true;
    }
}
