/*
 * Holds a display, a client address and a client name, and renders them as a launchparams DOM
 * document. The root element gets the namespace as a plain xmlns attribute. It has one child
 * element for each non-null field, always in the order clientName, clientAddress, display. For
 * example, with display null and the other two set, the root gets exactly two children.
 */
package com.pelvaro.client.deliveryservices.resourcescommon.contract.datatransferobjects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class LaunchParametersDto implements IXmlDocumentProducer
{
    public static final String Namespace = "http://pelvaro.com/delivery-services/1-0/launchparams";
    public static final String RootElementName = "launchparams";
    public static final String ClientNameElementName = "clientName";
    public static final String ClientAddressElementName = "clientAddress";
    public static final String DisplayElementName = "display";
    
    private String m_display;
    private String m_clientAddress;
    private String m_clientName;

    /**
     * Values are stored as given. A null value means that element is left out. An empty string
     * still produces the element, with empty text.
     */
    public LaunchParametersDto(String display, String clientAdd, String clientName)
    {
        m_display = display;
        m_clientAddress = clientAdd;
        m_clientName = clientName;
    }

    public String getDisplay() {
        return m_display;
    }

    public String getClientAddress() {
        return m_clientAddress;
    }

    public String getClientName() {
        return m_clientName;
    }
    
    @Override
    public Document getAsXmlDocument() throws IllegalStateException, ParserConfigurationException
    {
        // A new factory and builder are made on each call, so every call returns an independent
        // document.
        DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
        DocumentBuilder parser = fact.newDocumentBuilder();
        Document doc = parser.newDocument();
        Element root = doc.createElement(RootElementName);
        // Elements are made with createElement, so in the DOM the namespace exists only as this
        // ordinary attribute.
        root.setAttribute("xmlns", Namespace);
        doc.appendChild(root);
        Element element;
        Text text;
        // Each block reuses the element and text variables; the if order fixes the child order.
        if (m_clientName != null) {
            element = doc.createElement(ClientNameElementName);
            root.appendChild(element);
            text = doc.createTextNode(m_clientName);
            element.appendChild(text);
        }

        if (m_clientAddress != null) {
            element = doc.createElement(ClientAddressElementName);
            root.appendChild(element);
            text = doc.createTextNode(m_clientAddress);
            element.appendChild(text);
        }

        if (m_display != null) {
            element = doc.createElement(DisplayElementName);
            root.appendChild(element);
            text = doc.createTextNode(m_display);
            element.appendChild(text);
        }

        return doc;
    }
}
