package authservice;

import com.pelvaro.auth.AMUrl;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class represents a request to request a token. Its purpose is to provide
 * a clean Java API on top of an underlying XML representation of the request.
 *
 */
public class RequestTokenRequest implements XmlRequest {

    private String lifetime;
    private String requestTokenTemplate;
    /**
     * Copied from the challenge when the request is built, so a later qualifyRealm call on the
     * challenge does not change the realm sent here.
     */
    private String realm;
    private AMUrl serviceUrl;

    /**
     * Constructor.
     */
    public RequestTokenRequest(AuthChallenge2 authChallenge,
            String requestedLifetime) {
        this.lifetime = requestedLifetime;
        this.requestTokenTemplate = authChallenge.getRequestTokenTemplate();
        this.realm = authChallenge.getRealm();
        this.serviceUrl = authChallenge.getServiceUrl();
    }

    /**
     * Converts the object to an XML Document.
     *
     * @return The XML Document.
     */
    @Override
    public Document toDocument() throws ParserConfigurationException {

        final Document document = DocumentBuilderFactory.newInstance()
                .newDocumentBuilder().newDocument();

        Element element = document.createElement("requesttoken");
        // Set as a plain attribute, so when the document is serialized it declares the default
        // namespace for the root and its unprefixed children.
        element.setAttribute("xmlns",
                "http://pelvaro.com/delivery-services/1-0/auth/requesttoken");
        document.appendChild(element);

        Node subElement = document.createElement("for-service");
        element.appendChild(subElement);
        subElement.appendChild(document.createTextNode(realm));

        subElement = document.createElement("for-service-url");
        element.appendChild(subElement);
        subElement
                .appendChild(document.createTextNode(serviceUrl.getCanonicalUrlStr()));

        subElement = document.createElement("reqtokentemplate");
        element.appendChild(subElement);
        // A missing template becomes an empty string, so the reqtokentemplate element is still
        // written, just with empty text.
        String template = requestTokenTemplate;
        if (template == null)
            template = "";
        subElement.appendChild(document.createTextNode(template));

        subElement = document.createElement("requested-lifetime");
        element.appendChild(subElement);
        subElement.appendChild(document.createTextNode(lifetime));

        return document;
    }
}
