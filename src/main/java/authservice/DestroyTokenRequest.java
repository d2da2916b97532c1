package authservice;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class represents a request to destroy a token. Its purpose is to provide
 * a clean Java API on top of an underlying XML representation of the request.
 *
 */
public class DestroyTokenRequest implements XmlRequest {

    private String token;

    /**
     * Constructor.
     */
    public DestroyTokenRequest(String token) {
        this.token = token;
    }

    /**
     * Converts the object to an XML Document.
     *
     * @return The XML Document.
     */
    @Override
    public Document toDocument() throws ParserConfigurationException {
        // A fresh builder is created on every call.
        final Document document = DocumentBuilderFactory.newInstance()
                .newDocumentBuilder().newDocument();

        Element element = document.createElement("destroytoken");
        // Sets a default namespace by attribute. Child elements are created without a namespace,
        // so they carry only the serialised xmlns.
        element.setAttribute("xmlns",
                "http://pelvaro.com/delivery-services/1-0/auth/destroytoken");
        document.appendChild(element);

        Node subElement = document.createElement("token");
        element.appendChild(subElement);
        // A null token adds a text node with null content.
        subElement.appendChild(document.createTextNode(token));

        return document;
    }
}
