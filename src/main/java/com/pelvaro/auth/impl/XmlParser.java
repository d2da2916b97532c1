package com.pelvaro.auth.impl;

import com.pelvaro.auth.exceptions.AuthManException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.SneakyThrows;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Xml utilities.
 *
 */
public class XmlParser {

  /**
   * Returns a string with all the XML nodes concatenated without indents, all on one line.
   *
   * @param doc document to be serialized
   * @return serialized XML doc
   * @throws TransformerException
   */
  public static String serializeXml(Document doc) throws TransformerException {
    // A new factory and transformer are created on every call. Transformer instances are not
    // thread-safe, so this avoids sharing one between threads.
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    // The XML declaration is written. Because the output goes to a StringWriter, the declared
    // encoding need not match how the string is later encoded.
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
    transformer.setOutputProperty(OutputKeys.INDENT, "no");

    StringWriter all = new StringWriter();
    StreamResult streamResult = new StreamResult(all);
    transformer.transform(new DOMSource(doc), streamResult);
    String xmlString = all.toString();
    return xmlString;
  }

  /**
   * Simple helper method to streamline the parsing of XML data from an HTTP response.
   *
   * @param resp          HTTP response containing XML data
   * @param namespaceAware indicates whether namespace processing is required
   * @return document holding the parsed XML data
   * @throws AuthManException if the response was not valid to parse for AuthMan's purposes.
   */
  @SneakyThrows
  private static Document parseHttpResponse(final HttpResponse resp, boolean namespaceAware) {
    Document xmlResult = null;

    try {
      // A response with no entity throws NullPointerException here rather than an
      // AuthManException.
      final InputStream resultContentStream = resp.getEntity().getContent();

      xmlResult = parseXmlStream(resultContentStream, namespaceAware);
    } catch (IOException e) {
      // An IOException from opening the stream is classed as a network error, the same class as a
      // read failure during parsing.
      throw AuthManException.networkEntityReadError(e, "Error parsing an XML HTTP response");
    }
    return xmlResult;
  }

  /**
   * Simple helper method to streamline the parsing of namespace-aware XML data from an HTTP response.
   *
   * @param resp HTTP response containing XML data
   * @return document holding the parsed XML data
   * @throws AuthManException if the response was not valid to parse for AuthMan's purposes.
   */
  public static Document parseXmlResponse(HttpResponse resp) {
    return parseHttpResponse(resp, true);
  }

  /**
   * Simple helper method to streamline the parsing of XML data from an InputSteam.
   *
   * @param xmlstream     the input stream containing the XML
   * @param namespaceAware indicates whether namespace processing is required
   * @return document holding the parsed XML data
   * @throws AuthManException if the xml stream was not valid XML or could not be parsed.
   */
  private static Document parseXmlStream(InputStream xmlstream, boolean namespaceAware) throws AuthManException {
    Document xmlResult = null;

    try {
      xmlResult = buildDocument(xmlstream, namespaceAware);
    } catch (SAXException e) {
      /* The result didn't parse or was invalid for some reason */
      throw AuthManException.formatError(e, "Error parsing an XML HTTP response");
    } catch (IOException e) {
      throw AuthManException.networkEntityReadError(e, "Error parsing an XML HTTP response");
    } catch (ParserConfigurationException e) {
      throw AuthManException.systemError(e, "Error parsing an XML HTTP response");
    }
    return xmlResult;
  }

  /**
   * Generic string parser
   *
   * @param xmlstring String of XML to parse
   * @return Document containing the XML
   * @throws AuthManException if the data from the xmlstring is invalid
   */
  private static Document parseXmlString(String xmlstring, boolean namespaceAware) throws AuthManException {
    Document xmlResult = null;

    try {
      ByteArrayInputStream istream = new ByteArrayInputStream(xmlstring.getBytes("UTF-8"));
      xmlResult = parseXmlStream(istream, namespaceAware);
    } catch (UnsupportedEncodingException e) {
/*
 * The encoding is not supported by the platform
 */
      throw AuthManException.formatError(e, "Utils.parseXmlString");
    }
    return xmlResult;
  }

  /**
   * This method parses a string which may contain an xml document to identify if
   * it contains an xml document and returns the structured document for that xml.
   * The namespace aware flag is set to false.
   *
   * @param xmlstring String to be parsed
   * @return Document if data is good
   * @throws AuthManException if the data from the xmlstring is invalid
   */
  public static Document parseXmlStringNonNamespaceAware(String xmlstring) throws AuthManException {
    return parseXmlString(xmlstring, false);
  }

  /**
   * @param xmlstring String to be parsed
   * @return Document if it is a valid document
   */
  public static Document parseXmlStringNamespaceAware(String xmlstring) throws AuthManException {
    return parseXmlString(xmlstring, true);
  }

  /**
   * Create an XML Document from the xml stream.
   *
   * @param istream       InputStream of XML
   * @param namespaceAware indicates whether namespace processing is required
   * @return a valid Document constructed from the stream
   * @throws IOException                  in response to issues with the stream
   * @throws SAXException                 if the stream did not contain valid XML
   * @throws ParserConfigurationException if the parser could not be configured
   */
  private static Document buildDocument(InputStream istream, boolean namespaceAware)
    throws IOException, ParserConfigurationException, SAXException {

    DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
    // Namespace awareness must be set on the factory before the builder is created; the builder
    // copies the factory's settings.
    domFactory.setNamespaceAware(namespaceAware);
    /* Do not resolve external entities */
    try {
      // Disabling external general and parameter entities keeps the parser from fetching or
      // reading outside resources named in a document.
      domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (ParserConfigurationException e) {
      /* Not supported by the platform parser */
    }
    DocumentBuilder builder = domFactory.newDocumentBuilder();
    return builder.parse(istream);
  }
}
