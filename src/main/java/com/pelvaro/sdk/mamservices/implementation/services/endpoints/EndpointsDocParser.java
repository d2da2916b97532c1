package com.pelvaro.sdk.mamservices.implementation.services.endpoints;

import com.pelvaro.sdk.mamservices.api.EndpointsDoc;
import com.pelvaro.sdk.mamservices.implementation.services.RegistrationResponseParser;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Reads an endpoints document: endpoint elements with an id attribute and a url child; others are left out. */
public final class EndpointsDocParser {
    private EndpointsDocParser() {
    }

    public static EndpointsDoc parse(InputStream stream) throws XPathExpressionException, MalformedURLException {
        XPath xpath = XPathFactory.newInstance().newXPath();
        NodeList nodes = (NodeList) xpath.evaluate("//*[local-name()='endpoint']", RegistrationResponseParser.parse(stream).getDocument(), XPathConstants.NODESET);
        EndpointsDoc doc = new EndpointsDoc();
        for (int i = 0; i < nodes.getLength(); i++) {
            Element endpoint = (Element) nodes.item(i);
            String id = endpoint.getAttribute("id").trim();
            String url = ((String) xpath.evaluate("*[local-name()='url']", endpoint, XPathConstants.STRING)).trim();
            if (!id.isEmpty() && !url.isEmpty()) {
                doc.endpoints.put(id, new URL(url));
            }
        }
        return doc;
    }
}
