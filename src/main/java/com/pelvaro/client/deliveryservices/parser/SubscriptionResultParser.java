/*
 * Parses a subscription result XML stream into three string fields by reading it into a DOM
 * document and running one XPath query per field.
 */
package com.pelvaro.client.deliveryservices.parser;

import android.util.Log;

import com.pelvaro.client.util.XmlUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class SubscriptionResultParser
{

	public static final String SubscriptionResultContentType = "application/vnd.citrix.subscriptionresult+xml";

	private static final String resourceIdQueryString = "//subscriptionResult/resourceid";

	private static final String subscriptionIdQueryString = "//subscriptionResult/subscriptionid";

	private static final String statusQueryString = "//subscriptionResult/status";

	// P U B L I C  M E M B E R S
    public String subscriptionId = new String();
    public String resourceId = new String();
    public String status = new String();

    /**
     * Never returns null: a parse or query failure is printed and the result keeps whatever was
     * set before it, so a failure while reading the stream leaves all three fields at their empty
     * defaults.
     */
    public static SubscriptionResultParser createFromStream(InputStream inputStream)
    {
    	SubscriptionResultParser result = new SubscriptionResultParser();
    	
    	try
        {
    		Document document = XmlUtils.readXml(inputStream, false);
    		XPathFactory factory   = XPathFactory.newInstance();
    		
            XPath xpath = factory.newXPath();
            
            // With XPathConstants.STRING, a query matching no node returns an empty string, and
            // several matches give the text of the first in document order; the leading // finds
            // subscriptionResult at any depth.
            result.subscriptionId = (String)xpath.evaluate(subscriptionIdQueryString, document, XPathConstants.STRING);
            result.resourceId = (String)xpath.evaluate(resourceIdQueryString, document, XPathConstants.STRING);
            result.status = (String)xpath.evaluate(statusQueryString, document, XPathConstants.STRING);
            
            // Logs the three extracted values at debug level, after all queries have succeeded.
            Log.d("SubscriptionResultParser", "subsciptionId = " + result.subscriptionId + " resourceId = " + result.resourceId + " status = " + result.status);
            
        }
    	catch ( XPathExpressionException e )
        {
            e.printStackTrace();
        }
        catch ( SAXException e )
        {
            e.printStackTrace();
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }
        catch ( ParserConfigurationException e )
        {
            e.printStackTrace();
        }    	
        
    	return result;
    }
}
