/*
 * Static helpers shared across the auth code for XML text handling, message formatting and
 * assertions, logging, duration formatting, deep copying, data URI decoding and attribute list
 * parsing. Every log method funnels into logMessage, which emits only when AuthEnvironment reports
 * support, and adds a thread id prefix in test environments. parseAttributeList drives
 * parseNextAttribute with one ParseCursor, which carries the start index of the next attribute and
 * the raw text of the last one between calls.
 */
package com.pelvaro.auth.impl;

import android.util.Base64;

import com.pelvaro.auth.AuthEnvironment;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.BadArgumentException;
import com.pelvaro.auth.exceptions.FormatException;

import citrix.auth.api.MessageListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Lots of logging stuff
 *
 */

public class AuthUtils {

    /**
     * Shared by every log call; logMessage checks it for null before each use.
     */
    private static MessageListener log = new BasicLogger("AuthMan");
	
	/**
	 * Result of parseDataUri; mediaType and data are meaningful only when valid is true.
	 */
	public static class DataUri {
		public boolean valid = false;
		public String mediaType;
		public byte[] data;
	}

	/**
	 * position is where the next attribute begins and becomes -1 once the input is exhausted;
	 * value holds the raw text of the attribute just read.
	 */
	static class ParseCursor {
		int position = 0;
		String value;
	}
	
	/**
	 * Wraps the fragment in a synthetic root so that text with no single element still parses. The
	 * fragment may contain only text and CDATA nodes; any element, comment or processing
	 * instruction raises a format error. Entities are decoded by the parser, so "a &amp; b"
	 * returns "a & b".
	 */
	public static String extractTextContent(String xml) throws AuthManException {
		try {
			Document document = XmlParser.parseXmlStringNonNamespaceAware("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><tag>" + xml + "</tag>");
			XPath compiledExpression = XPathFactory.newInstance().newXPath();
			NodeList returnedValue = (NodeList) compiledExpression.evaluate("/tag/node()", document, XPathConstants.NODESET);
			for (int i = 0; i < returnedValue.getLength(); i++) {
				Node node = returnedValue.item(i);
				// Any child that is neither text nor CDATA, such as an element or a comment, makes
				// the whole fragment invalid.
				if (!(node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)) {
					throw decodeError();
				}
			}
			return (String) compiledExpression.evaluate("/tag", document, XPathConstants.STRING);
		} catch (XPathExpressionException ex) {
			throw decodeError();
		}
	}

	private static AuthManException decodeError() {
		return AuthManException.formatError("htmlDecode failed");
	}
	
    /**
     * Escapes the five characters with predefined XML entities, so "a<b" becomes "a&lt;b". Every
     * other character, including control characters, is copied unchanged. A null input throws
     * NullPointerException.
     */
    public static String escapeXml(String str) {
        StringBuilder sb = new StringBuilder();
        int len = str.length();
        for (int i = 0 ; i < len; i++) {
            char c = str.charAt(i);
            switch(c) {
                case '&': sb.append("&amp;"); break;
                case '>': sb.append("&gt;"); break;
                case '<': sb.append("&lt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    static void logAuthException(AuthManException ex) {
    	logMessage(formatMessage("AuthManException: %s", ex));
    }

    /**
     * Locale.US keeps number formatting the same whatever the device locale, for example a decimal
     * point rather than a comma.
     */
    public static String formatMessage(final String message, final Object... args) {
        return String.format(Locale.US, message, args);
    }

    public static void assertTrue(final boolean test, final String message) {
        if (!test) {
            throw new AssertionError(message);
        }
    }    

    static void assertTrueFormatted(final boolean test, final String format, final Object... args) {
        if (!test) {
            throw new AssertionError(formatMessage(format, args));
        }
    }

    /**
     * Produces the class name, the message, then the printed stack trace nested under "Stack:".
     */
    public static String describeThrowable(final Throwable throwable) {
        final StringWriter string_writer = new StringWriter();

        throwable.printStackTrace(new PrintWriter(string_writer));

        String stack = string_writer.toString();

        // Frames printed as newline-tab are re-indented with eight spaces so they line up under
        // the "Stack:" heading.
        stack = stack.replace("\n\t", "\n        ");

        return formatMessage("%s\n    Message: (%s)\n    Stack:\n        %s", throwable.getClass().getName(), throwable.getMessage(), stack);
    }

    // Formats a duration in seconds as days.hh:mm:ss
    public static String formatTokenDuration(long seconds) throws BadArgumentException {
        // Negative input is rejected; zero gives "0.00:00:00".
        if (seconds < 0L) {
            throw AuthManException.badArgument("Bad token duration seconds" + seconds);
        }

        // Example: 93784 seconds gives secs 4, minutes 184/60 = 3, hours 7384/3600 = 2 and days 1,
        // so "1.02:03:04". Days are not padded and can run to any number of digits.
        long secs = seconds % 60L;
        long minutes = seconds % 3600L / 60L;
        long hours = seconds % 86400L / 3600L;
        long days = seconds / 86400L;

        return String.format(Locale.US, "%d.%02d:%02d:%02d", days, hours, minutes, secs);
    }

    
    public static void logError(String string) {
        logMessage(string);
    }
    
    static void logErrorFormatted(String format, Object... args) {
    	logError(formatMessage(format, args));
    }
    
    public static void logDebug(String string) {
        logMessage(string);
    }

    public static void logDebugFormatted(String format, Object... args) {
    	logDebug(formatMessage(format, args));
    }

    public static void logInfo(String string) {
        logMessage(string);
    }

    public static void logInfoFormatted(String format, Object... args) {
    	logInfo(formatMessage(format, args));
    }


    @SuppressWarnings("unused")
	static void logTrace(String string) {
    	logMessage(string);
    }

    static void logWarnFormatted(String format, Object... args) {
        logMessage(formatMessage(format, args));
    }

    /**
     * Silently drops the message when AuthEnvironment reports no support or no logger is set.
     * Every level reaches the listener the same way, with no level attached.
     */
    private static void logMessage(String message)
    {
        if(AuthEnvironment.isSupported() && log != null) {
            if (AuthEnvironment.isTestEnvironment()) {
                // Prepend a thread ID for nicer logs
                log.notifyMessage(threadPrefix() + message);
            }
            else {
                log.notifyMessage(message);
            }
        }
    }

    /**
     * Example: thread id 12 puts "12 " before the message.
     */
    private static String threadPrefix() {
        return Thread.currentThread().getId() + " ";
    }

    @SuppressWarnings("unused")
	public static boolean isLoggingEnabled(String string) {
        // Always reports false, whatever the argument.
        return false;
    }

    // Copies an object by serializing and deserializing it
    public static Object deepCopy(Object object) throws IOException, ClassNotFoundException {
        // The object and everything it references must be Serializable, or writeObject throws
        // NotSerializableException, which is an IOException.
        ObjectOutputStream outputStream = null;
        ObjectInputStream inputStream = null;

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            outputStream = new ObjectOutputStream(bos);
            outputStream.writeObject(object);
            outputStream.flush();

            ByteArrayInputStream bin = new ByteArrayInputStream(bos.toByteArray());
            inputStream = new ObjectInputStream(bin);
            return inputStream.readObject();
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Returns the text between the first occurrence of start and the next occurrence of end after
     * it. Example: "a[b]c]" with "[" and "]" yields "b". The result is empty when end directly
     * follows start. If either fragment is absent, the format error is thrown.
     */
    public static String substringBetween(String input, String start, String end)
            throws FormatException {
        int start_index = input.indexOf(start);
        if (start_index != -1) {
            String remainder = input.substring(start_index
                    + start.length());
            int end_index = remainder.indexOf(end);
            if (end_index != -1) {
                return remainder.substring(0, end_index);
            }
        }
        throw AuthManException
                .formatError("Utils.firstSubstringBetween - the supplied string did not contain the start and end string fragments");
    }

	/**
	 * Never throws and never returns null: null, malformed or undecodable input yields a result
	 * with valid false. Only base64 data URIs are accepted; "data:image/png;base64,AAAA" gives
	 * mediaType "image/png" plus the decoded bytes.
	 */
	public static DataUri parseDataUri(String dataUri)
	{
		DataUri result = new DataUri();
		result.valid = false;
		
		if (dataUri == null) {
			return result;
		}
	
		try
		{	
			if (!dataUri.startsWith("data:")) {
				return result;
			}
			
			int comma = dataUri.indexOf(",");
			if (comma < 0) {
				return result;
			}
		
			// Index 5 skips the "data:" prefix. The header ends at the first comma, so it cannot
			// itself contain a comma.
			String info = dataUri.substring(5, comma).trim();
			if (!info.endsWith(";base64")) {
				return result;
			}
			
			// The media type may be empty, as in "data:;base64,...".
			result.mediaType = info.substring(0, info.lastIndexOf(";base64")).trim();
			String encoded = dataUri.substring(comma+1);
			result.data = Base64.decode(encoded, Base64.DEFAULT);
			result.valid = (result.data != null);
		}
		catch (Throwable e)
		{
			// Can't decode this
		}
	
		return result;
	}
	
	/**
	 * Always throws, so a caller never proceeds past a rejection.
	 */
	static void rejectAttributeList(String attributeList) throws FormatException {
		throw AuthManException.formatError("parseAttributeList invalid list; list=%s", attributeList);
	}

	/**
	 * Parses a comma-separated list of name="value" pairs into a map. Example: a="1", b="x,y"
	 * yields a→1 and b→x,y, because commas inside quotes do not split. An empty string yields an
	 * empty map, and empty segments such as those in a="1",,b="2" are skipped.
	 */
	public static Map parseAttributeList(String attributeList) throws FormatException {
		Map result = new HashMap();
	
		ParseCursor cursor = new ParseCursor();
		while (true) {
			parseNextAttribute(attributeList, cursor);
			if (cursor.position == -1) {
				break;
			}
			
			String nv = cursor.value.trim();
			if (nv.length() == 0) {
				continue;
			}
			
			int equals = nv.indexOf('=');
			if (equals == -1) {
				rejectAttributeList(attributeList);
			}
			
			String attributeName = nv.substring(0, equals).trim();
			String attributeValue = nv.substring(equals+1, nv.length()).trim();
			
			// Names must be non-empty and hold no space or quote. Values must be wrapped in double
			// quotes with none inside. A repeated name rejects the whole list.
			if (attributeName.length() == 0 || attributeName.indexOf(' ') != -1 || attributeName.indexOf('"') != -1) {
				rejectAttributeList(attributeList);
			}

			if (attributeValue.length() < 2) {
				rejectAttributeList(attributeList);
			}
			
			if (attributeValue.charAt(0) != '"' || attributeValue.charAt(attributeValue.length()-1) != '"') {
				rejectAttributeList(attributeList);
			}
			
			// Strips the surrounding quotes, so "" yields an empty value.
			attributeValue = attributeValue.substring(1, attributeValue.length()-1);
			if (attributeValue.indexOf('"') != -1) {
				rejectAttributeList(attributeList);
			}
					
			if (result.containsKey(attributeName)) {
				rejectAttributeList(attributeList);
			}
			
			result.put(attributeName, attributeValue);
		}

		return result;
	}

	/**
	 * Scans from cursor.position to the next comma outside double quotes, stores the text before
	 * it and moves position past the comma. At the end of input it returns the remaining text and
	 * sets position to the length, so the following call sets it to -1.
	 */
	static void parseNextAttribute(String attributeList, ParseCursor cursor)
	{
		if (cursor.position >= attributeList.length()) {
			cursor.position = -1;
			cursor.value = null;
			return;
		}
		
		boolean inString = false;
		int i = cursor.position;
		while (i < attributeList.length()) {
			char ch = attributeList.charAt(i);
			if (ch == '"') {
				// Quotes toggle without escape handling, so an odd number of quotes keeps the rest
				// of the list in one segment.
				inString = !inString;
			}
			else if (ch == ',' && inString == false) {
				// End of attribute
				String attr = attributeList.substring(cursor.position, i);
				
				cursor.position = i+1;
				cursor.value = attr;
				return;
			}
			i += 1;
		}
		
		String attr = attributeList.substring(cursor.position);
		cursor.position = attributeList.length();
		cursor.value = attr;
	}

	/**
	 * Joins with commas and no spaces. An empty collection yields "", and a null element appears
	 * as "null".
	 */
	public static String joinCollection(Collection<String> elements) {
		StringBuilder builder = new StringBuilder();
		boolean first = true;

        for(String element : elements) {
            if (first) {
                first = false;
            } else {
                builder.append(",");
            }

            builder.append(element);
        }

        return builder.toString();
	}

	/**
	 * Lowercasing with Locale.ENGLISH keeps the result independent of the device locale, which
	 * matters for the Turkish dotted and dotless i. Example: ["A","Bc"] yields "a,bc".
	 */
	public static String joinLowerCaseArray(String[] elements) {
		StringBuilder builder = new StringBuilder();
		
		for(int index = 0; index < elements.length; ++index) {
			if(index != 0) {
				builder.append(",");
			}

			builder.append(elements[index].toLowerCase(Locale.ENGLISH));
		}

        return builder.toString();
		
	}

    public static Date now() {
        return new Date();
    }
}
