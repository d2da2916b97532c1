/*
 * Builds the XML request bodies this client sends, either as fixed-layout text or as small DOM
 * documents. The two credential requests are assembled as text, with each caller value passed
 * through escapeXml and the password written from the Credential's ctx1 value. The other requests
 * are built as DOM trees whose root carries an xmlns attribute and child text elements, then
 * serialized by toXmlString. DOM factories ask for secure processing and turn off external
 * entities and external DTD loading where the parser accepts those features. Every string builder
 * except buildResourceRequest returns null when a required argument is null.
 */
package com.pelvaro.client.Receiver.util;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.pelvaro.client.Receiver.config.Credential;

/**
 * All members are static and keep no state between calls, so the builders can be called in any
 * order.
 */
public class XmlRequestBuilder {

  /**
   * pnaSession must be non-null, because its getters are called without a check. The %1s specifier
   * only sets a minimum width of one, so an empty value is written as a single space and a null
   * value as the text null.
   */
  public static String buildResourceRequest(Credential pnaSession,
    String appName, String clientName, String clientAddress) {
    String escapedAppName = escapeXml(appName);
    StringBuilder builder = new StringBuilder(512);
    // The body is fixed apart from the six inserted values: the logon method is always prompt and
    // the display mode always seamless.
    return builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n")
      .append("<!DOCTYPE PNAgentResourceRequest SYSTEM \"NFuse.dtd\">\n")
      .append("<PNAgentResourceRequest>\n").append("  ")
      .append(String.format("<Resource>%1s</Resource>\n", escapedAppName)).append("  ")
      .append(String.format("<ClientName>%1s</ClientName>\n", escapeXml(clientName)))
      .append("  ")
      .append(
        String.format("<ClientAddress>%1s</ClientAddress>\n", escapeXml(clientAddress)))
      .append("  ").append("<Credentials>\n")
      .append(String.format("      <UserName>%1s</UserName>\n", new Object[]{escapeXml(pnaSession.getUserName())}))
      .append(String.format("      <Password encoding=\"ctx1\">%1s</Password>\n", escapeXml(pnaSession.getCtx1Password())))
      .append(String.format("      <Domain type=\"NT\">%1s</Domain>\n", new Object[]{escapeXml(pnaSession.getDomain())}))
      .append("  ").append("</Credentials>\n").append("  ")
      .append("<LogonMethod>prompt</LogonMethod>\n").append("  ")
      .append("<ICA_Options>\n").append("    ").append("<DisplaySize>\n")
      .append("      ").append("<Value>\n").append("        ")
      .append("<Mode>seamless</Mode>\n").append("      ").append("</Value>\n")
      .append("    ").append("</DisplaySize>\n").append("  ")
      .append("</ICA_Options>\n").append("</PNAgentResourceRequest>\n")
      .toString();
  }

  /**
   * Escapes the five XML special characters so values can be placed in element text or attribute
   * values. Null yields null, and an empty string yields an empty string. For example, a&b<c
   * becomes a&amp;b&lt;c.
   */
  private static String escapeXml(String value) {
    if (value == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&apos;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  // Creates an empty document from a factory hardened against external entities.
  private static Document createSecureDocument()
    throws ParserConfigurationException {
    // The same four features are set on the factory that createLaunchParamsDocument configures.
    javax.xml.parsers.DocumentBuilderFactory builderFactory = javax.xml.parsers.DocumentBuilderFactory
      .newInstance();
    try {
      // Each setFeature call runs inside one try block. If one fails, the calls after it are
      // skipped, and the factory is still used with whatever was already set.
      builderFactory.setFeature(
        javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
      builderFactory.setFeature(
        "http://xml.org/sax/features/external-parameter-entities", false);
      builderFactory.setFeature(
        "http://xml.org/sax/features/external-general-entities", false);
      builderFactory.setFeature(
        "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (Exception ex) {
      // Only a warning is logged here, so callers cannot tell from the result whether hardening
      // fully applied.
      AppLogger.warn("XmlBuilderUtil",
        "Exception raised Securing DocumentBuilderFactory");
    }
    DocumentBuilder docBuilder = builderFactory.newDocumentBuilder();
    return docBuilder.newDocument();
  }

  /**
   * Serializes any DOM document with an identity transformer, keeping the XML declaration and
   * adding no indentation, so the output is a single compact string. Text and attribute values are
   * escaped by the serializer, which is why the DOM builders never call escapeXml.
   */
  public static String toXmlString(Document doc)
    throws TransformerException {
    TransformerFactory tff = TransformerFactory.newInstance();
    try {
      // Feature failures are caught together, as in createSecureDocument, and logged at info
      // level. Serialization then goes ahead on the factory as it stands.
      tff.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
      tff.setFeature("http://xml.org/sax/features/external-parameter-entities",
        false);
      tff.setFeature("http://xml.org/sax/features/external-general-entities",
        false);
      tff.setFeature(
        "http://apache.org/xml/features/nonvalidating/load-external-dtd",
        false);
    } catch (Exception ex) {
      AppLogger.info("XmlBuilderUtil",
        "Exception while setting secure Transformer factory");
    }
    Transformer transformer = tff.newTransformer();
    transformer.setOutputProperty("omit-xml-declaration", "no");
    transformer.setOutputProperty("indent", "no");
    StringWriter buff = new StringWriter();
    StreamResult str = new StreamResult(buff);
    // Only transform can throw from here on, and its TransformerException is passed to the caller.
    DOMSource doms = new DOMSource(doc);
    transformer.transform(doms, str);
    return buff.toString();
  }

  /**
   * Requests the user's application list, asking for icons at sizes 48, 32 (with 32 bits per
   * pixel) and 16. It covers all server types and both the ica30 and content client types.
   */
  public static String buildProtocolRequest(Credential pnaSession) {
    if (pnaSession == null) {
      return null;
    }
    StringBuilder builder = new StringBuilder(512);
    builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n")
      .append("<!DOCTYPE NFuseProtocol SYSTEM \"NFuse.dtd\">\n")
      .append("<NFuseProtocol version=\"5.1\">\n")
      .append("  <RequestAppData>\n")
      .append("    <Scope traverse=\"subtree\"/>\n")
      .append("    <DesiredDetails>defaults</DesiredDetails>\n")
      .append("    <DesiredDetails>icon</DesiredDetails>\n")
      .append("    <DesiredIconData size=\"48\"/>\n")
      .append("    <DesiredIconData size=\"32\" bpp=\"32\"/>\n")
      .append("    <DesiredIconData size=\"16\"/>\n")
      .append("    <ServerType>all</ServerType>\n")
      .append("    <ClientType>ica30</ClientType>\n")
      .append("    <ClientType>content</ClientType>\n")
      .append("    <Credentials>\n");
    // The three credential values are escaped the same way as in buildResourceRequest, so an
    // ampersand in a password becomes &amp; in the output.
    builder.append(String.format("      <UserName>%1s</UserName>\n", escapeXml(pnaSession.getUserName())));
    builder.append(String.format(
      "      <Password encoding=\"ctx1\">%1s</Password>\n", escapeXml(pnaSession.getCtx1Password())));
    builder.append(String.format("      <Domain type=\"NT\">%1s</Domain>\n",
      new Object[]{escapeXml(pnaSession.getDomain())}));
    // These closing tags carry no newlines, so the text ends with two spaces followed by
    // </RequestAppData></NFuseProtocol>.
    builder.append("    </Credentials>\n").append("  </RequestAppData>")
      .append("</NFuseProtocol>");
    return builder.toString();
  }

  /**
   * A null result means either a missing argument or a failure while building or serializing. The
   * exception is only logged with its stack trace, never rethrown.
   */
  public static String buildLaunchParamsXml(String clientAddress,
    String clientName) {
    if ((clientAddress == null) || (clientName == null)) {
      return null;
    }
    String res = null;
    try {
      Document doc = createLaunchParamsDocument(clientAddress, clientName);
      res = toXmlString(doc);
    } catch (ParserConfigurationException | TransformerException ex) {
      AppLogger.info("XmlBuilderUtil", AppLogger.stackTraceOf(ex));
    }
    return res;
  }
  
  /**
   * Repeats the factory hardening inline instead of calling createSecureDocument, and returns the
   * unserialized document. Callers can therefore change it before calling toXmlString.
   */
  public static Document createLaunchParamsDocument(String clientAddress,
    String clientName) throws ParserConfigurationException {
    javax.xml.parsers.DocumentBuilderFactory builderFactory = javax.xml.parsers.DocumentBuilderFactory
      .newInstance();
    try {
      builderFactory.setFeature(
        javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
      builderFactory.setFeature(
        "http://xml.org/sax/features/external-parameter-entities", false);
      builderFactory.setFeature(
        "http://xml.org/sax/features/external-general-entities", false);
      builderFactory.setFeature(
        "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (Exception ex) {
      AppLogger.warn("XmlBuilderUtil",
        "Exception raised Securing Document BuilderFactory");
    }
    DocumentBuilder docBuilder = builderFactory.newDocumentBuilder();
    Document doc = docBuilder.newDocument();
    Element docRoot = doc.createElement("launchparams");
    // The namespace is written as a plain xmlns attribute on a non-namespace-aware element. The
    // serialized text declares a default namespace, but the DOM nodes themselves carry no
    // namespace.
    docRoot
      .setAttribute("xmlns", "http://pelvaro.com/delivery-services/1-0/launchparams");
    doc.appendChild(docRoot);
    // Children come out in the order they are appended: clientName, clientAddress, then display
    // with the fixed value seamless.
    Node elemClient = doc.createElement("clientName");
    docRoot.appendChild(elemClient);
    elemClient.appendChild(doc.createTextNode(clientName));
    Node elemAddress = doc.createElement("clientAddress");
    docRoot.appendChild(elemAddress);
    elemAddress.appendChild(doc.createTextNode(clientAddress));
    Node elemDisplay = doc.createElement("display");
    docRoot.appendChild(elemDisplay);
    elemDisplay.appendChild(doc.createTextNode("seamless"));

    return doc;
  }

  /**
   * Unlike buildLaunchParamsXml, parser and transformer exceptions are thrown to the caller rather
   * than logged.
   */
  public static String buildSessionParamsXml(String deviceId, String clientName)
    throws ParserConfigurationException, TransformerException {
    if ((deviceId == null) || (clientName == null)) {
      return null;
    }
    Document doc = createSecureDocument();
    Element docRoot = doc.createElement("sessionParams");
    docRoot
      .setAttribute("xmlns", "http://pelvaro.com/delivery-services/1-0/sessionparams");
    // The four children are appended to the root before the root joins the document, which only
    // needs to happen before serialization. They appear in this order: clientName, deviceId,
    // includeActiveSessions set to true, and appSessionsOnly set to false.
    Element elemClient = doc.createElement("clientName");
    docRoot.appendChild(elemClient);
    elemClient.appendChild(doc.createTextNode(clientName));
    Element elemDevice = doc.createElement("deviceId");
    docRoot.appendChild(elemDevice);
    elemDevice.appendChild(doc.createTextNode(deviceId));
    Element elemSessions = doc.createElement("includeActiveSessions");
    docRoot.appendChild(elemSessions);
    elemSessions.appendChild(doc.createTextNode("true"));
    Element elemAppSessionsOnly = doc.createElement("appSessionsOnly");
    docRoot.appendChild(elemAppSessionsOnly);
    elemAppSessionsOnly.appendChild(doc.createTextNode("false"));

    doc.appendChild(docRoot);
    return toXmlString(doc);
  }

  /**
   * All three arguments are required; any null one makes the method return null before a document
   * is created.
   */
  public static String buildSubscriptionUpdateXml(String updateType,
    String updateDataMode, String clientName)
    throws ParserConfigurationException, TransformerException {
    if ((updateType == null) || (updateDataMode == null)
      || (clientName == null)) {
      return null;
    }
    Document doc = createSecureDocument();
    Element docRoot = doc.createElement("subscriptionupdate");
    // The two caller values become root attributes, and xmlns is added after them. The serializer
    // escapes any quote or ampersand they contain.
    docRoot.setAttribute("updateType", updateType);
    docRoot.setAttribute("updateDataMode", updateDataMode);
    docRoot
      .setAttribute("xmlns", "http://pelvaro.com/delivery-services/2-0/subscriptions");
    Element elemClient = doc.createElement("clientName");
    docRoot.appendChild(elemClient);
    elemClient.appendChild(doc.createTextNode(clientName));
    // The root is attached last, once clientName is in place, so the serialized output holds the
    // root with its three attributes and its single clientName child.
    doc.appendChild(docRoot);
    return toXmlString(doc);
  }
}
