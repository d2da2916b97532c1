/*
 * Holds a DOM document parsed from bytes and serves it through three interfaces: text lookups by
 * tag name, indexed lookups, first-attribute reads, and flattening of whole sections into
 * SdtidField entries that carry dotted path prefixes. parse2 must run first. It reads the declared
 * encoding from the start of the bytes, keeps it in encoding, which getVersion returns, and then
 * builds the document. The lookups other than getSections return null while no document has been
 * parsed.
 */
package com.rsa.securidlib.android.xml;

import com.rsa.ctkip.client.CtkipXmlParser;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.XmlParseException;
import com.rsa.securidlib.sdtid.SdtidField;
import com.rsa.securidlib.sdtid.SdtidSource;
import com.rsa.securidlib.xml.XmlTokenCodec;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlDocument implements CtkipXmlParser, XmlTokenCodec, SdtidSource 
{
	protected Document document = null;
	/**
	 * This default is replaced by a non-empty constructor argument, and again by any encoding
	 * declaration that parse2 finds.
	 */
	protected String encoding = "UTF-8";
	
	public XmlDocument()
	{
	}
	
	@Override
	public String decodeField(String name)
	{
		if (document != null) {
			// Only the first element with this tag in document order is consulted.
			Element element = findElement(name, 0);
			if (element != null) {
				NamedNodeMap attribs = element.getAttributes();
				if (attribs != null && attribs.getLength() > 0) { 
					// Returns the value of whichever attribute comes first in the map, whatever
					// its name. DOM does not guarantee any order in a NamedNodeMap.
					Node attribNode = attribs.item(0);
					if (attribNode != null)
						return attribNode.getNodeValue();
				}
			}
		}
		return null;
	}
	
	@Override
	public String getVersion()
	{
		// Returns the encoding name, not a document version. collectNodes relies on this to
		// re-encode values.
		return encoding;
	}
	
	public XmlDocument(String encoding)
	{
		if (encoding != null && !encoding.equals(""))
			this.encoding = encoding;
	}
	
	/**
	 * num is a zero-based index, in document order, among the elements that have this tag. A
	 * negative or too-large index yields null.
	 */
	private Element findElement(String name, int num)
	{
		if (document == null || num < 0)
			return null;
		
		NodeList list = document.getElementsByTagName(name);
		if (list != null && num < list.getLength()) {
			return (Element) list.item(num);
		}
		return null;
	}
	
	@Override
	public String getField(String name)
	{
		if (document == null) 
			return null;
		
		NodeList nl = document.getElementsByTagName(name);
		NodeList l = null;
		Node n = null;
		if (nl.getLength() > 0) {
			n = nl.item(0);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				l = n.getChildNodes();
				int len = l.getLength();
				Node cn = l.item(0);
				// A value is returned only when the first matching element has exactly one child
				// and that child is text. Empty or mixed content gives null. Unlike getFieldAt,
				// the value here is trimmed.
				if (len == 1 && cn.getNodeType() == Node.TEXT_NODE)
					return cn.getNodeValue().trim();
			}
		}
		return null;
	}
	
	private void detectEncoding(byte[] bytes)
	{
		if (bytes == null) return;
		
		// Decodes the first 128 bytes with the platform default charset, only to search for the
		// declaration.
		String first128 = new String(bytes, 0, 128);
		int pos = first128.indexOf("encoding=");
		if (pos >= 0) {
			// value starts after the opening quote and ends at the matching quote
			String sub = first128.substring(pos+10);
			// pos+9 is the quote character just after "encoding=". For encoding="UTF-8", sub
			// starts at U, the closing quote is found at index 5, and encoding becomes "UTF-8".
			char quote = first128.charAt(pos+9);
			int len = sub.indexOf(quote);
			encoding = sub.substring(0, len);
		}
	}
	
	@Override
	public String getFieldAt(String name, int num) 
	{
		if (document == null) 
			return null;
		
		Element element = findElement(name, num);
		if (element == null)
			return null;
		
		NodeList l = element.getChildNodes();
		if (l.getLength() > 0) {
			StringBuffer sb = new StringBuffer();
			// Concatenates every direct text child without trimming and skips child elements. An
			// element that has only element children therefore yields "".
			for (int i = 0; i < l.getLength(); i++) {
				Node cn = l.item(i);
				if (Node.TEXT_NODE == cn.getNodeType()) {
					sb.append(cn.getNodeValue());
				}
			}
			return sb.toString();
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Vector getSections(String prefix, String[] sections, boolean include) throws InvalidParameterException
	{
		String tagname;
		if (sections == null) 
			throw new InvalidParameterException();
		
		int numSec = sections.length;
		Vector result = new Vector();
		for (int i = 0; i < numSec; i++) {
			tagname = sections[i];
			if (tagname == null) continue;
			// Requires a parsed document, because unlike the other readers this method does not
			// check for null.
			NodeList list = document.getElementsByTagName(tagname);
			int l = list.getLength();
			if (list.getLength() <= 0) continue;
			// Without include, only the first element for each section tag is flattened. With
			// include, every occurrence is flattened.
			if (!include) {
				collectNodes(prefix, list.item(0), include, result);
			}
			else {
				for (int j = 0; j < l; j++) {
					collectNodes(prefix, list.item(j), include, result);
				}
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private void collectNodes(String prefix, Node n, boolean include, Vector space) throws InvalidParameterException
	{
		// An empty prefix is allowed and marks the top level. Only null is rejected.
		if (prefix == null || n == null) throw new InvalidParameterException();
		
		if (n.getNodeType() == Node.ELEMENT_NODE) {
			String nodeName = n.getNodeName();
			// Without include, an element whose name ends in "MAC" is skipped together with its
			// whole subtree.
			if (nodeName.endsWith("MAC") && !include)
				return;
			
			NodeList nl = n.getChildNodes();
			int l = nl.getLength();
			Node cn = nl.item(0);
			// An element with exactly one text child becomes a field. Anything else is treated as
			// a container. An element with no children falls to the container branch and adds
			// nothing.
			if (l == 1 && cn.getNodeType() == Node.TEXT_NODE) {
				String value = cn.getNodeValue();
				try {
					String ver = getVersion();
					byte[] bytes = value.getBytes(ver);
					// Round-trips the text through the document's own charset. If the charset is
					// unknown, the catch leaves the value unchanged.
					value = new String(bytes, ver);				
				} catch (UnsupportedEncodingException e1) {
				}
				space.add(new SdtidField(prefix, n.getNodeName(), value));
			}
			else {
				String newPrefix;
				// For example, prefix "" and a container TokenHeader holding a leaf Serial produce
				// SdtidField("TokenHeader", "Serial", value). Deeper containers are joined with
				// dots.
				if (prefix.length() > 0)
					newPrefix = prefix + "." + n.getNodeName();
				else 
					newPrefix = n.getNodeName();
				
				for (int i = 0; i < l; i++) {
					cn = nl.item(i);
					// Non-element children, such as whitespace text, are passed down here and
					// ignored by the element check.
					collectNodes(newPrefix, cn, include, space); 
				}
			}
		}
	}
	
	@Override
	public void parse2(byte[] bytes) throws InvalidParameterException, XmlParseException
	{
		if (bytes == null || bytes.length == 0) 
			throw new InvalidParameterException();
		
		detectEncoding(bytes);
		ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
		InputSource source = new InputSource(stream);
		// The detected or default encoding is forced on the parser in place of its own detection.
		source.setEncoding(encoding);
		DocumentBuilderFactory builderFactory = null;
	    DocumentBuilder docBuilder = null;
		try {
			builderFactory = DocumentBuilderFactory.newInstance();
			// keep external entities out of the parsed document where the parser allows it
			try {
				builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
		    docBuilder = builderFactory.newDocumentBuilder();
		    // document changes only on a successful parse. Any failure, including parser
		    // configuration, becomes XmlParseException and leaves the earlier document in place.
		    document = docBuilder.parse(source);
		} catch (Exception e) {
	    	throw new XmlParseException();
	    }
	}
	
}
