package com.pelvaro.client.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Reads the store's XML messages into DOM documents and writes request documents back as text.
 * The parsers query elements by plain names (XPath without prefixes, getElementsByTagName, the
 * xmlns attribute read as an ordinary attribute), so documents are read without namespace
 * awareness unless a caller asks for it.
 */
public final class XmlUtils {

	private XmlUtils() {
	}

	public static Document readXml(InputStream stream) throws SAXException, IOException, ParserConfigurationException {
		return readXml(stream, false);
	}

	public static Document readXml(InputStream stream, boolean namespaceAware) throws SAXException, IOException, ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(namespaceAware);
		return factory.newDocumentBuilder().parse(stream);
	}

	public static String getAsXmlString(Document document) throws TransformerException {
		StringWriter writer = new StringWriter();
		javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
		transformer.transform(new DOMSource(document), new StreamResult(writer));
		return writer.toString();
	}
}
