package com.pelvaro.client.deliveryservices.parser;

import android.util.Log;

import com.pelvaro.client.util.XmlUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Reads a subscription conflict document, the answer to a subscription update that clashes with
 * the resource's current subscription. The reason stays null when the document cannot be read.
 */
public class SubscriptionConflictParser
{
	private static final String reasonQueryString = "//subscriptionConflict/reason";

	public String reason;

	public static SubscriptionConflictParser createFromStream(InputStream inputStream)
	{
		SubscriptionConflictParser result = new SubscriptionConflictParser();
		try
		{
			Document document = XmlUtils.readXml(inputStream, false);
			result.reason = (String) XPathFactory.newInstance().newXPath().evaluate(reasonQueryString, document, XPathConstants.STRING);
			Log.d("SubscriptionConflictParser", "reason = " + result.reason);
		}
		catch (XPathExpressionException | SAXException | IOException | ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		return result;
	}
}
