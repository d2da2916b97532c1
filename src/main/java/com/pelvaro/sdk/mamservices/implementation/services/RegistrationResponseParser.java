package com.pelvaro.sdk.mamservices.implementation.services;

import com.pelvaro.sdk.mamservices.exception.MAMServicesException;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Reads a MAM services response body into a DOM document for the document parsers.
 */
public class RegistrationResponseParser {
    private final Document document;

    private RegistrationResponseParser(Document document) {
        this.document = document;
    }

    public static RegistrationResponseParser fromStream(InputStream inputStream) {
        return parse(inputStream, false);
    }

    public static RegistrationResponseParser parse(InputStream inputStream) {
        return parse(inputStream, false);
    }

    public static RegistrationResponseParser parse(InputStream inputStream, boolean namespaceAware) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(namespaceAware);
            return new RegistrationResponseParser(factory.newDocumentBuilder().parse(inputStream));
        } catch (ParserConfigurationException e) {
            throw new MAMServicesException(MAMServicesException.AsyncTaskStatus.StatusParserConfigurationException);
        } catch (SAXException | IOException e) {
            throw new MAMServicesException(e);
        }
    }

    public Document getDocument() {
        return document;
    }
}
