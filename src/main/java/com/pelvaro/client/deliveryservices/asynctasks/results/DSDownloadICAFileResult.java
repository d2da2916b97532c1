/*
 * Parses the XML reply to a launch request into public fields: the status attribute of launch, the
 * type attribute of result, and then either the ICA text or an error id. These fields start as
 * empty strings, so a missing element or attribute leaves a field empty rather than null. Only the
 * result type decides the return value.
 */
package com.pelvaro.client.deliveryservices.asynctasks.results;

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
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class DSDownloadICAFileResult extends DeliveryServicesResult
{
	/**
	 * Absolute XPath expressions for the launch element, its result child, and the ica text or
	 * error id under that result.
	 */
	public static final String	RESULT_EXP				= "//launch/result";

	public static final String	LAUNCH_EXP				= "//launch";

	public static final String	ICA_EXP					= "//launch/result/ica";

	public static final String	ERROR_EXP				= "//launch/result/error/id";

	public static final String	ICA						= "ica";

	public static final String	ERROR					= "error";

	public static final String	SUCCESS					= "success";

	public static final String	STATUS_EXP				= "status";

	public static final String	TYPE_EXP				= "type";

	public String				launchStatus			= "";

	public String				resultType				= "";

	public String				errorId					= "";

	public String icaFile = null;

	/**
	 * Parses the XML response obtained from the Launch call to get the ICA file
	 */
	public boolean parseICAInputStream(InputStream is) throws XPathExpressionException, SAXException, IOException,
			ParserConfigurationException
	{
		boolean bResult = false;

		Document doc = XmlUtils.readXml(is);
		XPath xpath = XPathFactory.newInstance().newXPath();

		Node launch = (Node)xpath.evaluate(LAUNCH_EXP, doc, XPathConstants.NODE);

		if (launch != null)
		{
			if (launch.getAttributes() != null)
			{
				NamedNodeMap map = launch.getAttributes();
				if (map.getNamedItem(STATUS_EXP) != null)
				{
					launchStatus = map.getNamedItem(STATUS_EXP).getNodeValue();
				}
			}
		}

		Node result = (Node)xpath.evaluate(RESULT_EXP, doc, XPathConstants.NODE);

		if (result != null)
		{
			if (result.getAttributes() != null)
			{
				NamedNodeMap map = result.getAttributes();
				if (map.getNamedItem(TYPE_EXP) != null)
				{
					resultType = map.getNamedItem(TYPE_EXP).getNodeValue();
				}
			}
		}

		// Example: for <launch status="success"><result
		// type="ica"><ica>text</ica></result></launch>, this gives launchStatus "success",
		// resultType "ica" and icaFile "text". This test ignores case, but the error test below is
		// case-sensitive.
		if (resultType.equalsIgnoreCase(ICA))
		{
			// The launch was successful, so get the ICA file
			Log.d("parseICAInputStream", "Successfully obtained ICA file");
			// A STRING evaluation gives an empty string, not null, when there is no ica element,
			// so the flag is true whenever the type is ica.
			icaFile = (String)xpath.evaluate(ICA_EXP, doc, XPathConstants.STRING);
			bResult = icaFile != null;
		}
		else if (resultType.equals(ERROR))
		{
			// The launch was not successful, report the error
			errorId = (String)xpath.evaluate(ERROR_EXP, doc, XPathConstants.STRING);
			Log.e("parseICAInputStream", "launch failed with error id = " + errorId);
		}
		else
		{
			Log.e("parseICAInputStream", "Launch failed with result " + resultType);
		}

		return bResult;
	}
}
