/*
 * Reads a resources XML response into a ResourcesDoc. parse builds a DOM through
 * RegistrationResponseParser, normalizes it and walks every resource element; each child of a
 * resource is matched by name, with any ns1: or ns2: prefix stripped, and copied into a Resource.
 * Helpers handle nested properties, images and url children, and getText supplies the text for
 * plain fields. Each parse call uses a new parser, so results never carry over between calls.
 */
package com.pelvaro.sdk.mamservices.implementation.services.resources;

import com.pelvaro.sdk.apputils.model.Resource;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.mamservices.api.ResourcesDoc;
import com.pelvaro.sdk.mamservices.implementation.services.RegistrationResponseParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.xpath.XPathExpressionException;

import lombok.NonNull;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResourceDocParser {
  /**
   * Set by parse before parseResources runs, which reads it.
   */
  private Document document;

  private ResourcesDoc resourcesDoc;

  private Logger logger = Logger.getLogger("ResourceDocParser");

  {
    resourcesDoc = new ResourcesDoc();
  }

  // Returns 0 when the attribute is missing and -1 when it is not a number.
  private int getIntAttribute(NamedNodeMap namedNodeMap, String attr) {
    Node widthNode = (namedNodeMap.getNamedItem(attr));
    if (widthNode != null) {
      String stringWidth = widthNode.getNodeValue();
      if (stringWidth != null) {
        try {
          return Integer.parseInt(stringWidth);
        } catch (Exception e) {
          return -1;
        }
      }
    }
    return 0;
  }

  public static ResourcesDoc parse(@NonNull InputStream inputStream) throws IOException, XPathExpressionException {
    ResourceDocParser resourceDocParser = new ResourceDocParser();
    // A null document turns into an IOException below, before any resources are read.
    resourceDocParser.document = RegistrationResponseParser.parse(inputStream, true).getDocument();
    if (resourceDocParser.document == null) {
      throw new IOException("Failed to parse input stream into ServerInfoDoc");
    } else {
      // Merging adjacent text nodes lets getText, which reads only a first child, see an element's
      // whole text.
      resourceDocParser.document.getDocumentElement().normalize();
      resourceDocParser.parseResources();
      // The stream is closed only on this path; if parsing throws, it stays open for the caller.
      inputStream.close();
    }

    return resourceDocParser.resourcesDoc;
  }

  /**
   * Keeps only children with a propertyId attribute and at least one child node; the stored value
   * is the text of the first value or ns1:value child, or null if there is none.
   */
  private void parseProperties(Resource resource, Node node) {
    NodeList properties = node.getChildNodes();
    for (int j = 0; j < properties.getLength(); j++) {
      Node property = properties.item(j);
      String id = getPropertyId(property);
      if (id != null && property.hasChildNodes()) {
        String val = getPropertyValue(property);
        resource.properties.put(id, val);
      }
    }
  }

  /**
   * Descends through first children while they are elements and returns the first non-element's
   * value; for example <title><b>Mail</b></title> gives Mail, and an empty element gives null.
   */
  private String getText(Node node){
    Node firstChild = node.getFirstChild();
    if(firstChild != null){
      if (firstChild.getNodeType() == Node.ELEMENT_NODE) {
        return getText(firstChild);
      } else {
        return firstChild.getNodeValue();
      }
    }
    return null;
  }

  private void parseResources() throws MalformedURLException {
    // The ns1-prefixed name is tried first; unprefixed resource elements are used only when no
    // prefixed ones exist.
    NodeList resourceNodes = document.getElementsByTagName("ns1:resource");
    if (resourceNodes == null || resourceNodes.getLength() == 0) {
      resourceNodes = document.getElementsByTagName("resource");
    }
    if (resourceNodes != null) {
      for (int i = 0; i < resourceNodes.getLength(); i++) {
        Node resourceNode = resourceNodes.item(i);
        Resource resource = parseResource(resourceNode);
        resourcesDoc.resources.add(resource);
      }
    }
  }

  /**
   * Only children named exactly ns1:image count; each overwrites the last, so images with sizes 32
   * then 64 leave imageSize at 64.
   */
  private void parseImages(Resource resource, Node node) {
    NodeList images = node.getChildNodes();
    for (int j = 0; j < images.getLength(); j++) {
      Node image = images.item(j);
      if (!"ns1:image".equals(image.getNodeName()))
        continue;
      NamedNodeMap imageNode = image.getAttributes();
      resource.imageSize = getIntAttribute(imageNode, "size");
      resource.imageDepth = getIntAttribute(imageNode, "depth");
    }
  }

  private String getPropertyId(Node propertyNode){
    NamedNodeMap attributes = propertyNode.getAttributes();
    if(attributes != null) {
      Node namedItem = attributes.getNamedItem("propertyId");
      if(namedItem != null){
        return namedItem.getNodeValue();
      }
    }
    return null;
  }

  private String getPropertyValue(Node propertyNode){
    NodeList propertyChildNodes = propertyNode.getChildNodes();
    for (int k = 0; k < propertyChildNodes.getLength(); k++) {
      Node childNode = propertyChildNodes.item(k);
      if ("value".equals(childNode.getNodeName()) || "ns1:value".equals(childNode.getNodeName())){
        return getText(childNode);
      }
    }
    return null;
  }

  private Resource parseResource(Node resourceNode)
      throws MalformedURLException {
    Resource resource = new Resource();
    NodeList childNodes = resourceNode.getChildNodes();
    for (int j = 0; j < childNodes.getLength(); j++) {
      Node node = childNodes.item(j);
      String nodeName = node.getNodeName();
      // Example: ns2:title becomes title; other prefixes, and #text nodes if whitespace was kept,
      // fall through to the warning.
      if (nodeName.startsWith("ns1:") || nodeName.startsWith("ns2:")) {
        nodeName = nodeName.substring(4);
      }
      switch (nodeName) {
        case "id":
          resource.id = getText(node);
          break;
        case "title":
          resource.title = getText(node);
          break;
        case "summary":
          resource.summary = getText(node);
          break;
        case "contentlocation":
          resource.contentLocation = getText(node);
          break;
        case "resourcetype":
          resource.resourceType = getText(node);
          break;
        case "path":
          resource.path = getText(node);
          break;
        case "icon":
          resource.icon = getUrl(node);
          break;
        case "image":
          resource.image = getUrl(node);
          break;
        case "imagehash":
          resource.imageHash = getText(node);
          break;
        case "link":
          resource.link = getUrl(node);
          break;
        case "accessonetimeticket":
          resource.accessOneTimeTicket = getUrl(node);
          break;
        case "subscriptionstatus":
          resource.subStatus = getText(node);
          break;
        case "enabled":
          // Case-insensitive true gives true; anything else, including a null from an empty
          // element, gives false.
          resource.enabled = Boolean.parseBoolean(getText(node));
          break;
        case "workflowwithoutclientinteraction":
          resource.workflowWithoutClientInteraction = Boolean.parseBoolean(getText(node));
          break;
        case "properties":
          parseProperties(resource, node);
          break;
        case "images":
          parseImages(resource, node);
          break;
        case "workflowenabled":
          resource.workflowEnabled = Boolean.parseBoolean(getText(node));
          break;
        case "subscriptionactions":
          // This element may repeat, and each occurrence appends, including null when it has no
          // usable url child.
          resource.subscriptionActions.add(getUrl(node));
          break;
        // Known items ignored on purpose, so they do not produce the unhandled warning.
        case "clienttypes":
          break;
        case "keywords":
          break;
        default:
          logger.warning("Unhandled resource item = " + nodeName);
      }
    }
    return resource;
  }

  /**
   * Only the first unprefixed url child is considered; empty or missing text gives null, and
   * malformed text throws MalformedURLException out of parse.
   */
  private URL getUrl(Node node) throws MalformedURLException {
    NodeList childNodes = node.getChildNodes();
    for(int i = 0; i < childNodes.getLength(); i ++){
      Node item = childNodes.item(i);
      if ("url".equals(item.getNodeName())){
        String urlString = getText(item);
        if (urlString != null && urlString.length() > 0) {
          return new URL(urlString);
        }
        break;
      }
    }
    return null;
  }
}
