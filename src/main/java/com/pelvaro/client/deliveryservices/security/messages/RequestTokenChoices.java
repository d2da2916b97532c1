/*
 * Parses a requesttokenchoices XML stream into RequestTokenChoice entries using XPath. It first
 * counts the choice elements. Then it queries each one by its 1-based position for its protocol
 * and location child text. Read never throws the parsing exceptions it catches: it prints the
 * stack trace and returns the choices gathered so far, which may be none.
 */
package com.pelvaro.client.deliveryservices.security.messages;

import com.pelvaro.client.util.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class RequestTokenChoices 
{
	public static final String Namespace 				= "http://pelvaro.com/delivery-services/1-0/auth/requesttokenchoices";
	
	public static final String RootElementName 			= "requesttokenchoices";
	
	public static final String ChoicesElementName 		= "choices";
	
	public static final String ChoiceElementName 		= "choice";
	
	public static final String ProtocolName 			= "protocol";
	
	public static final String LocationName 			= "location";
	
	public static final String ContentType 				= "application/vnd.citrix.requesttokenchoices+xml";
	
	private static final String getCountChoicesExpression	= "count(//requesttokenchoices/choices/choice)";
	
	/**
	 * The parentheses make the position apply to the whole node-set, not to each parent. For index
	 * 2, the protocol query is "(//requesttokenchoices/choices/choice)[2]/protocol".
	 */
	private static final String getChoiceForIndex = "(//requesttokenchoices/choices/choice)[%d]/";
	
	private List<RequestTokenChoice> m_choices = new ArrayList<RequestTokenChoice>();
	
	
	public int getChoicesCount()
	{
		return m_choices.size();
	}
	
	/**
	 * Returns the internal list itself, so changes a caller makes show up in this object.
	 */
	public List<RequestTokenChoice> getProtocolList()
	{
		return m_choices;
	}
	
	
	public static RequestTokenChoices Read(final InputStream stream)
	{
		RequestTokenChoices choices = new RequestTokenChoices();
		
		try 
		{
			Document doc = XmlUtils.readXml(stream, false);
			
			XPath xpath = XPathFactory.newInstance().newXPath();
			
			// XPath count() yields a Double, truncated here to an int. A count of zero leaves the
			// list empty.
			int numProtocols = ((Double) xpath.evaluate(getCountChoicesExpression, doc, XPathConstants.NUMBER)).intValue();
			
			if (numProtocols > 0)
			{
				// XPath positions start at 1, so the loop runs from 1 to the count inclusive.
				for(int index = 1; index <= numProtocols; index++)
				{
					// Locale.US keeps the formatted index in ASCII digits whatever the device
					// locale is.
					String baseQuery = String.format(Locale.US, getChoiceForIndex, index);
					String protcolQuery = baseQuery + ProtocolName;
					String locationQuery = baseQuery + LocationName;
					
					// A STRING evaluation of a missing child yields "", so a choice without a
					// protocol or location is still added, with empty text.
					String protcolValue = (String) xpath.evaluate(protcolQuery, doc, XPathConstants.STRING);
					String locationValue = (String) xpath.evaluate(locationQuery, doc, XPathConstants.STRING);
											
					choices.m_choices.add(new RequestTokenChoice(protcolValue, locationValue));
				}
			}
		} 
		
		catch (XPathExpressionException e) {			
			e.printStackTrace();
		} catch (SAXException e) {			
			e.printStackTrace();
		} catch (IOException e) {			
			e.printStackTrace();
		} catch (ParserConfigurationException e) {			
			e.printStackTrace();
		} catch (IllegalFormatException e) {			
			e.printStackTrace();
		}
		
		return choices;
	}
}
