package com.pelvaro.auth.impl;

import android.util.Base64;

import com.pelvaro.auth.AuthManLogger;
import com.pelvaro.auth.AuthSettings;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.BadArgumentException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// Support class for various useful utility functions.

public class Utils
{
	// The implementation of AuthManLogger.
	private static AuthManLogger logger = new BasicLogger("AuthMan");

	// Sets the AuthManLogger for writing logging information to. This logger
	// is used for writing logging statements from all the AuthMan components.
	// The default logger uses the tag "AuthMan".
	public static void setLogger(AuthManLogger newLogger)
	{
		Utils.logger = newLogger;
	}

	public static void 	amAssert(boolean b, String message)
	{
		if (!b) throw new AssertionError(message);
	}

	/**
	 * Assertion, supports format and arguments. Example: amAssert(x == 5, "x: %d", x);
	 * @param b assertion
	 * @param formatString format
	 * @param args arguments
	 */

	static void 	amAssert(boolean b, String formatString, Object... args)
	{
		if (!b) throw new AssertionError(format(formatString, args));
	}

	/**
	 * Return stack trace in a formatted string.
	 * @param ex
	 * @return information.
	 */

	public static String toVerboseString(Throwable ex)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);
		String stackPrintout = sw.toString(); 
		return format("%s\n    Message: (%s)\n    Stack:\n        %s", ex.getClass().getName(), ex.getMessage(),stackPrintout.replace("\n\t", "\n        "));
	}
	

	private static String getThreadIdPrefix()
	{
		return Thread.currentThread().getId() + " ";
	}

	private static void writeToLogger(String message)
	{
		if (AuthSettings.isAMTracingEnabled() && logger != null)
		{
			if (AuthSettings.writeThreadIdInAMTracing())
			{
				message = getThreadIdPrefix() + message;
			}
			logger.d(message);
		}
	}

	/**
	 * Write message to debug log.
	 * @param message 
	 */

	static void amLog(String message)
	{
		writeToLogger(message);
	}

	/**
	 * Write format message to debug log
	 * @param formatString format string
	 * @param args arguments 
	 */

	public static void amLog(String formatString, Object... args)
	{
		writeToLogger(format(formatString, args));
	}


	/**
	 * Write warning to debug log
	 * @param message
	 */

	public static void amWarn(String message)
	{
		writeToLogger(message);
	}


	public static void amWarn(String formatString, Object... args)
	{
		writeToLogger(format(formatString, args));
	}


	/**
	 * Write message to debug log
	 * @param message
	 */

	public static void msg(String message)
	{
		writeToLogger(message);
	}


	/**
	 * Write format message to debug log
	 * @param formatString format string
	 * @param args arguments
	 */

	static void msg(String formatString, Object... args)
	{
		writeToLogger(format(formatString, args));
	}


	public static void block(String message)
	{
		writeToLogger(message);
	}


	/**
	 * Writes the formatted string to the log.
	 * @param formatString
	 * @param args
	 */

	static void block(String formatString, Object... args)
	{
		writeToLogger(format(formatString, args));
	}

	/**
	 * Log exception with description
	 * @param e exception
	 */
	static void logException(AuthManException e)
	{
		writeToLogger(format("AuthManException: %s", e));
	}


	// Currently no string is reported as containing XML control characters.
	public static boolean containsXMLControlChars(String str)
	{
		return false;
	}


	/**
	 * 
	 * @param duration
	 * @return Given a long indicating the number of seconds, such as 2282, convert it to a string like
	0.00:38:02 indicating [days].[hours]:[minutes]:[seconds]. 
	 * @throws BadArgumentException
	 */

	public static String formatTokenLifetimeSeconds(long duration) throws BadArgumentException
	{
		// Negative durations are rejected before the arithmetic; zero is allowed and formats as
		// 0.00:00:00.
		if (duration < 0) throw AuthManException.badArgument("Bad token duration seconds" + duration);
		// Each field takes the remainder below its own unit, so 90061 seconds gives 1 day, 1 hour,
		// 1 minute and 1 second, shown as 1.01:01:01.
		long secs = duration % 60;
		long mins = (duration % 3600) / 60;
		long hours = (duration % 86400) / 3600;
		// Days are not capped, so any non-negative long formats without wrapping.
		long days = duration / 86400;
		return String.format("%d.%02d:%02d:%02d", days, hours, mins, secs);
	}



	/**
	 * Parses a comma separated list of name="value" pairs into a map. Blank items, such as those
	 * made by a trailing comma, are skipped. A missing '=', an empty or spaced name, an unquoted
	 * value, an inner quote or a repeated name all throw a format error.
	 */
	public static Map<String, String> parseAttributeList(String attributeListString) throws AuthManException
	{
		Map<String, String> result = new HashMap<String, String>();

		final GetAttributeListItemResult itemResult = new GetAttributeListItemResult();
		// The loop ends only when getAttributeListItem sets the start index to -1 after the last
		// item.
		for(;;)
		{
			getAttributeListItem(attributeListString, itemResult);

			if (itemResult.m_startIndex == -1) break;

			String element = itemResult.m_element;
			element = element.trim();
			if (element.length() == 0) continue;

			int equalsSignIndex = element.indexOf('=');

			// throwParseAttributeException always throws, so the code below runs only when an '='
			// was found.
			if (equalsSignIndex == -1) throwParseAttributeException(attributeListString);

			String name = element.substring(0, equalsSignIndex).trim();
			String value = element.substring(equalsSignIndex + 1, element.length()).trim();

			// Name can't be empty or contain spaces or quotes.
			if (name.length() == 0 || name.indexOf(' ') != -1 || name.indexOf('"') != -1) throwParseAttributeException(attributeListString);
			// Value enclosed in required quotes, min length 2
			if (value.length() < 2) throwParseAttributeException(attributeListString);
			// The length check above ensures charAt(0) and the last char are two different
			// characters, so a lone '"' is never taken as a quoted value.
			boolean valueEnclosedInQuotes = value.charAt(0) == '\"' && value.charAt(value.length() - 1) == '\"';
			if (!valueEnclosedInQuotes) throwParseAttributeException(attributeListString);

			// Remove quotes
			value = value.substring(1,value.length() - 1);
			// Contains inner quote?
			if (value.indexOf('\"') != -1) throwParseAttributeException(attributeListString);
			// Double entry?
			if (result.containsKey(name)) throwParseAttributeException(attributeListString);

			result.put(name,value);
		}

		return result;
	}

	/**
	 * Mutable cursor shared across calls. The start index begins at 0, is moved past each comma,
	 * and is set to -1 once the input is used up.
	 */
	static class GetAttributeListItemResult
	{
		String m_element;
		int m_startIndex = 0;
	}

	/**
	 * Helper method used by parseAttributeList to get the next comma separated item.
	 * @param attribtueList
	 * @param result
	 */

	static void getAttributeListItem(String attribtueList, GetAttributeListItemResult result)
	{
		// Are we at the end?
		if (result.m_startIndex >= attribtueList.length())
		{
			result.m_startIndex = -1;
			result.m_element = null;
			return;
		}

		// We search for a comma outside of quotes
		boolean inQuotes = false;

		// Quotes toggle inQuotes, so a comma inside a quoted value does not split the item. For
		// a="x,y",b="z" the items are a="x,y" and b="z".
		for (int ix=result.m_startIndex; ix<attribtueList.length(); ix++)
		{
			char ch = attribtueList.charAt(ix);

			switch(ch)
			{
			case '\"':
			{
				if (inQuotes)
				{
					inQuotes = false;
				}

				else
				{
					inQuotes = true;
				}

				break;
			}

			case ',':
			{
				if (!inQuotes)
				{
					// Get the substring
					String item = attribtueList.substring(result.m_startIndex,ix);
					result.m_startIndex = ix+1;
					result.m_element = item;
					return;
				}

				break;
			}
			}
		}

		// Didnt find a comma so its the end
		String item = attribtueList.substring(result.m_startIndex);
		// Moving the start index to the end makes the next call report -1. This way the final
		// item, which has no comma after it, is still returned once.
		result.m_startIndex = attribtueList.length();
		result.m_element = item;
	}

	/**
	 * Helper method to simply create and throw a formatError AuthManException.
	 * @param attribtueList
	 * @throws AuthManException
	 */

	static void throwParseAttributeException(String attribtueList) throws AuthManException
	{
		throw AuthManException.formatError("parseAttributeList invalid list; list=%s", attribtueList);
	}


	/**
	 * 
	 * @param format
	 * @param arguments
	 * @return uses the format and arguments in the format method. 
	 */

	public static String format(String format, Object... arguments)
	{
		// Locale.US keeps digits and separators the same whatever the device locale, so logs and
		// formatted protocol strings stay stable.
		return String.format(Locale.US, format, arguments);
	}


	/**
	 * Html encode a value for output.
	 * @param content
	 * @return encoded information
	 */

	public static String htmlEncode(String content)
	{
		// Encodes '&' along with the other markup characters, so the output can be put back
		// through htmlDecode.
		StringBuilder sb = new StringBuilder();

		for (int ix=0; ix<content.length(); ix++)
		{
			char ch = content.charAt(ix);

			switch (ch)
			{
			case '\"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			default: sb.append(ch); break;
			}
		}

		return sb.toString();		 
	}



	/**
	 * Html decode a string. Method: first make it a xml. Then parse it, and walk all the child
	nodes. If you find any that arent characters or cdata, then immediately die. Otherwise form a string and return.
	 * @param str
	 * @return html decoding 
	 * @throws AuthManException
	 */

	public static String htmlDecode(String str) throws AuthManException
	{
		try
		{
			// The input is wrapped in a single root element so that entity references inside it
			// are resolved by the XML parser.
			String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><tag>" +
					str + "</tag>";

			Document xmlDoc = XmlParser.parseXmlStringNonNamespaceAware(xml);

			final XPath xPath = XPathFactory.newInstance().newXPath();

			final NodeList nodeList = (NodeList) xPath.evaluate("/tag/node()", xmlDoc, XPathConstants.NODESET);

			for (int nodeIx=0;nodeIx<nodeList.getLength();nodeIx++)
			{
				final Node node = nodeList.item(nodeIx);

				// Only text and CDATA children are accepted. Any element, comment or processing
				// instruction in the input makes the decode fail, rather than having its markup
				// dropped from the result.
				boolean nodeOk = (node.getNodeType() == Node.TEXT_NODE) ||
						(node.getNodeType() == Node.CDATA_SECTION_NODE);

				if (!nodeOk) throw htmlDecodeFailed();
			}

			// Get everything out
			return (String) xPath.evaluate("/tag", xmlDoc, XPathConstants.STRING);
		}

		catch(XPathExpressionException e)
		{
			throw htmlDecodeFailed();
		}
	}


	private static AuthManException htmlDecodeFailed()
	{
		return AuthManException.formatError("htmlDecode failed");
	}


	/**
	 * Used to get a sub string between the first occurrence of start string and the first occurrence of the end string that follows it.
	 * @param stringToParse the source string being searched
	 * @param startString the string that the start of the string to be returned follows on from
	 * @param endString the string that follows on from the string to be returned
	 * @return Method returns the string that occurs in stringToParse between the first occurrence of startString and the first occurrence of endString. 
	 * @throws AuthManException
	 */

	public static String firstSubstringBetween (String stringToParse, String startString, String endString) throws AuthManException
	{
		int startPos = stringToParse.indexOf(startString);
		if (startPos != -1)
		{
			// The search for the end string starts only after the start string, so an earlier
			// occurrence of the end string is ignored.
			String workingStr = stringToParse.substring(startPos + startString.length());

			int endPos = workingStr.indexOf(endString);
			if (endPos != -1)
			{
				return workingStr.substring(0, endPos);
			}
		}
		throw AuthManException.formatError("Utils.firstSubstringBetween - the supplied string did not contain the start and end string fragments");
	}


	/**
	 * Get deepest exception
	 * @param ex source exception
	 * @return the deepest exception .
	 */

	public static Exception getDeepestException(Exception ex)
	{
		try
		{
			// Get the deepest exception:
			Exception deepestException = ex;
			// Throws ClassCastException if any cause in the chain is an Error or some other
			// non-Exception Throwable. In that case the method returns null, so callers must
			// handle null.
			Exception currentException = (Exception) ex.getCause();
			while (currentException != null)
			{
				deepestException = currentException;
				currentException = (Exception) currentException.getCause();
			}

			return deepestException;
		}
		catch (ClassCastException e)
		{
			// In case if the getCause return non Exception type.
			return null;
		}
	}



	private static DateProvider s_DateProvider;

	public static void setDateProvider(final DateProvider dateProvider)
	{
		s_DateProvider = dateProvider;
	}

	public static DateProvider getDateProvider()
	{
		return s_DateProvider;
	}

	/**
	 * When a DateProvider is set, it replaces the system clock for every caller of
	 * getCurrentDateTime.
	 */
	public static Date getCurrentDateTime()
	{
		if (s_DateProvider != null) 
			return s_DateProvider.getCurrentDateTime();
		else 
			return new Date();
	}


	/**
	 * Determines if two arrays of EquaityForTesting objects are equal 
	 * @param c1
	 * @param c2
	 * @return true if two arrays of EquaityForTesting objects are equal.
	 */

	public static boolean equalityForTesting(final EqualityForTesting[] c1, final EqualityForTesting[] c2)
	{
		return Utils.equalityForTesting(Arrays.asList(c1), Arrays.asList(c2));
	}


	/**
	 * Determines if two lists of EquaityForTesting objects are equal
	 * @param c1
	 * @param c2
	 * @return true if two lists of EquaityForTesting objects are equal .
	 */

	public static boolean equalityForTesting(final List<? extends EqualityForTesting> c1, final List<? extends EqualityForTesting> c2)
	{
		// The same list instance, or two nulls, count as equal. Exactly one null counts as
		// unequal.
		if (c1 == c2)
		{
			return true;
		}

		if (c1 == null && c2 == null)
		{
			return true;
		}

		if ((c1 == null && c2 != null) ||
				(c1 != null && c2 == null))
		{
			return false;
		}

		assert(c1 != null);
		assert(c2 != null);

		if (c1.size() != c2.size())
		{
			return false;
		}

		for (int i=0; i<c1.size(); i++)
		{
			final EqualityForTesting o1 = c1.get(i);
			final EqualityForTesting o2 = c2.get(i);

			// Shortcut
			if (o1 == o2)
			{
				continue;
			}

			if (!o1.equalityForTesting(o2))
			{
				return false;
			}
		}

		return true;
	}

	public static class ParseBase64DataURIResult
	{
		/* Return the media type specified in the data URI. If data was not embedded this will be null. */
		public String mediaType;

		/* Return the binary data embedded in the URI. If data was not embeddeded this will be null. */
		public byte[] binaryData;

		/* Returns true if string was a correctly formatted data URI with embedded base 64 data. */
		public boolean stringWasValidBase64DataURI = false;
	}

	/**
	 * Parses a data: URI such as might be submitted by some server form fields. 
	 * 
	 * @param string
	 * @return If input string is formatted as a valid data URI this returns the details of the embedded data. 
	 * If the input string was not match this format then ParseBase64DataURIResult.stringWasValidBase64DataURI will be set to false. 
	 */

	public static ParseBase64DataURIResult parseBase64DataURI(String string)
	{
		// Example string:
		// data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAMgAAADICAYAAACtWK6eAAANnUlEQVR4Xu2dTasdRRCGy1/gooKKihAExATBzdXc/F3xH3iEcJU ...

		ParseBase64DataURIResult result = new ParseBase64DataURIResult();
		result.stringWasValidBase64DataURI = false;

		try
		{
			// Media type is the text between "data:" and the first comma. It must end in
			// ";base64", and anything else leaves the result marked invalid. For
			// data:image/png;base64,AAAA the media type is image/png.
			if (string != null && string.startsWith("data:"))
			{
				// Find initial comma
				int indexOfComma = string.indexOf(",");
				if (indexOfComma >= 0)
				{
					String mediaType = string.substring("data:".length(), indexOfComma);

					mediaType = mediaType.trim();
					boolean isbase64 = mediaType.endsWith(";base64");
					if (isbase64)
					{
						result.mediaType = mediaType.substring(0, mediaType.lastIndexOf(";base64")).trim();

						// Base 64 decode the binary data.
						String base64EncodedBinaryData = string.substring(indexOfComma+1);
						result.binaryData = Base64.decode(base64EncodedBinaryData, Base64.DEFAULT);
						result.stringWasValidBase64DataURI = result.binaryData != null;
					}
				}
			}
		}

		catch (Throwable t)
		{
			// Any failure means the string was not a valid data URI.

			result.stringWasValidBase64DataURI = false;
		}

		return result;
	}


	/*
	 * Make a string of all the strings concatenated together in lower case with
	 * commas in between. e.g. ("A","B","C") -> "a,b,c"
	 * 
	 * @param Array of Strings
	 *            
	 * e.g. ("A","B","C") -> "a,b,c"
	 */
	public static String makeLowerCaseCommaSeparatedList(String[] _strings)
	{
		StringBuilder sb = new StringBuilder();
		for (int i  = 0; i < _strings.length; ++i)
		{
			if (i !=0)
			{
				sb.append(",");
			}
			// Locale.ENGLISH keeps the lowercase mapping independent of the device locale.
			sb.append(_strings[i].toLowerCase(Locale.ENGLISH));
		}
		return sb.toString();
	}

	/*
	 * Make a comma separated string from a collection
	 * 
	 * @param collection of Strings
	 *            
	 * returns a string such as "a,b,c"
	 */
	public static String makeCommaSeparatedList(Collection<String> strings)
	{
		StringBuilder sb = new StringBuilder(); 
		Iterator<String> itr = strings.iterator();
		boolean first = true;
		while (itr.hasNext())
		{
			if (first)
			{
				first = false;
			}
			else
			{
				sb.append(",");
			}
			sb.append(itr.next());
		}
		return sb.toString();
	}

	/**
	 * Make a deep copy of an object using serialization.
	 * 
	 * @param objectToCopy
	 *            the object to copy.
	 */
	public static Object deepCopyUsingSerialization(final Object objectToCopy) throws Exception
	{
		ObjectOutputStream oos = null;
		ObjectInputStream ois = null;
		try
		{
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(bos);
			// The object graph must be Serializable, or writeObject throws. The copy is read back
			// from a separate byte buffer, so it shares no references with the original.
			oos.writeObject(objectToCopy);
			oos.flush();
			final ByteArrayInputStream bin = new ByteArrayInputStream(bos.toByteArray());
			ois = new ObjectInputStream(bin);
			return ois.readObject();
		}
		finally
		{
			if (oos != null) oos.close();
			if (ois != null) ois.close();
		}
	}

}
