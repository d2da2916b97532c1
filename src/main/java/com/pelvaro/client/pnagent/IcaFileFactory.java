package com.pelvaro.client.pnagent;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

/**
 * Utility class for manipulating an ICA file. This class works on a simple
 * string representation of the ICA file.
 * 
 * The methods take an ICA file and make any required modifications and return a 
 * new ICA file.
 *
 */
public class IcaFileFactory
{
	private static final String TAG = "IcaFileFactory";

	/**
	 * Modifies the ICA file to contain the given credentials and launch URL.
	 *
	 * @param icaFile the ICA file as a string
	 * @param username the credential to include in the ICA file
	 * @param password the credential to include in the ICA file
	 * @param domain the credential to include in the ICA file
	 * @param appLaunchUrl the launch URL to include in the ICA file
	 * @return a new ICA file as a string
	 */
	public static String modifyICAFileCreds(String icaFile, String username,
	        char[] password, String domain, String appLaunchUrl)
	{
		// Edits apply only inside the section named by the ApplicationServers entry; a file
		// without it is returned unchanged.
		int serverSectionIndex = findServerSection(icaFile);
		if (serverSectionIndex >= 0) {
			icaFile = replaceOrCreateParam(icaFile, serverSectionIndex, "username", username, false);
			icaFile = replaceOrCreateParam(icaFile, serverSectionIndex, "appLaunchUrl", appLaunchUrl, false);
			// Password and domain are added when absent but an existing value is kept, while
			// username and launch URL are always overwritten.
			icaFile = replaceOrCreateParam(icaFile, serverSectionIndex, "password", password, true);
			icaFile = replaceOrCreateParam(icaFile, serverSectionIndex, "domain", domain, true);
		}
		return icaFile;
	}

	public static String modifyICACommandLine(String icaFile, String commandLine)
	{
		// A null or empty command line leaves the file untouched rather than writing an empty
		// LongCommandLine.
		if ((commandLine != null) && (!commandLine.isEmpty())) {
			int serverSectionIndex = findServerSection(icaFile);
			if (serverSectionIndex >= 0) {
				icaFile = replaceOrCreateParam(icaFile, serverSectionIndex, "LongCommandLine", commandLine, false);
			}
		}
		return icaFile;
	}

	public static String setIsFTALaunch(String icaFile, boolean isFTALaunch) {
		String isFTALaunchStr = String.valueOf(isFTALaunch);
		int serverSectionIndex = findServerSection(icaFile);
		if (serverSectionIndex >= 0) {
			icaFile = replaceOrCreateParam(icaFile, serverSectionIndex, "IsFtaAppLaunch", isFTALaunchStr, false);
		}
		return icaFile;
	}
	
	public static String setCdmFtaMountPoint(String icaFile, String mountPoint) {
		int serverSectionIndex = findServerSection(icaFile);
		if (serverSectionIndex >= 0) {
			icaFile = replaceOrCreateParam(icaFile, serverSectionIndex, "CdmFtaMountPoint", mountPoint, false);
		}
		return icaFile;
	}
	/**
	 * When dontChange is true an existing key is left as is; a missing key is still created.
	 */
	private static String replaceOrCreateParam(String icaFile, int serverSectionIndex, String param, Object paramValue, boolean dontChange)
	{
		int valIndex;
		if ((valIndex = findKeyValue(icaFile, serverSectionIndex, param)) >= 0) {
			if (!dontChange) {
				icaFile = replaceParam(icaFile, valIndex, paramValue);
			}
		} else {
			icaFile = addParam(icaFile, serverSectionIndex, param, paramValue);
		}
		return icaFile;
	}

	private static String addParam(String icaFile, int parentSection, String key, Object val)
	{
		// The new line goes directly in front of the section name's position, reusing the file's
		// existing line ending so CRLF files stay consistent.
		int prevLineEnd = findLineEnd(icaFile, parentSection);
		StringBuilder file;
		String lineEndChars = findLineEndChars(icaFile, prevLineEnd);
		file = new StringBuilder(icaFile.length() + 100);
		file.append(icaFile.substring(0, parentSection));
		file.append(key).append('=');
		if (val instanceof String) {
			file.append((String)val);
		} else if (val instanceof char[]) {
			file.append((char[])val);
		} else {
			file.append(String.valueOf(val));
		}
		file.append(lineEndChars);
		file.append(icaFile.substring(parentSection));
		icaFile = file.toString();
		return icaFile;
	}
	
	private static String replaceParam(String icaFile, int sectionLine, Object val)
	{
		// The '=' must lie before the line end; otherwise the key has no value on its line and
		// nothing is replaced.
		int valueStart = icaFile.indexOf('=', sectionLine);
		StringBuilder file;
		int lineEnd = findLineEnd(icaFile, sectionLine);
		if ((valueStart >= 0) && (valueStart <= lineEnd))
		{
			file = new StringBuilder(icaFile.length() + 100);
			file.append(icaFile.substring(0, valueStart)).append('=');
			if (val instanceof String) {
				file.append((String)val);
			} else if (val instanceof char[]) {
				file.append((char[])val);
			} else {
				file.append(String.valueOf(val));
			}
			// A line end of -1 means the key sits on the last line, so nothing follows the new
			// value.
			if (lineEnd >= 0) {
				file.append(icaFile.substring(lineEnd));
			}
			icaFile = file.toString();
		}
		return icaFile;
	}

	private static String findLineEndChars(String icaFile, int lineEnd)
	{
		String eol;
		// An offset of 0 or a negative offset, or a character that is not a line break, falls back
		// to the platform line separator.
		if (lineEnd <= 0) {
		   	eol = System.getProperty("line.separator");
		} else {
			char eolChar = icaFile.charAt(lineEnd);
			if ((eolChar == '\n') || (eolChar == '\r')) {
				char firstChar = eolChar;
				try {
					eolChar = icaFile.charAt(lineEnd + 1);
					// Any two adjacent break characters count as one ending, so "\r\n" and "\n\r"
					// both become a two-character separator.
					if ((eolChar == '\n') || (eolChar == '\r')) {
						eol = new String(new char[] {firstChar, eolChar});
					} else {
						eol = String.valueOf(firstChar);
					}
				} catch (IndexOutOfBoundsException iiofe) {
					eol = String.valueOf(firstChar);
				}
			} else {
			   	eol = System.getProperty("line.separator");
			}
		}
		return eol;
	}

	private static int findLineEnd(String icaFile, int start)
	{
		int lf = icaFile.indexOf('\n', start);
		int cr = icaFile.indexOf('\r', start);
		// Returns whichever of '\n' or '\r' comes first, or -1 when neither occurs after start.
		if ((lf >= cr) || (lf < 0)) return cr;
		return lf;
	}

	private static int findKeyValue(String icaFile, int serverSection, String key)
	{
		int nextSection = findNextSection(icaFile, serverSection);
		int foundKey = indexOfIgnoreCase(icaFile, serverSection, key);
		// A match past the next section header belongs to another section and is discarded; the
		// search is by substring, so "username" would also match a longer key containing it.
		if ((nextSection >= 0) && (foundKey > nextSection)) foundKey = -1;
		return foundKey;
	}

	private static int findServerSection(String icaFile)
	{
		int sectIndex = findSection(icaFile, "ApplicationServers");
		if (sectIndex < 0) sectIndex = -1;
		else {
			// The value is taken from the start of the ApplicationServers name up to the first
			// '='; for "ApplicationServers\nMyApp=" it trims to the name beginning the section
			// searched next.
			int equalsIndex = icaFile.indexOf('=', sectIndex);
			String value = icaFile.substring(sectIndex, equalsIndex).trim();
			if ((sectIndex = findSection(icaFile, value)) < 0) sectIndex = -1;
		}
		return sectIndex;
	}

	private static int findSection(String icaFile, String sectionName)
	{
		int sectIndex = 0;
		do {
			sectIndex = findNextSection(icaFile, sectIndex);
			Log.v(TAG, "next section start: " + sectIndex);
			if ((sectIndex >=0) && (icaFile.charAt(sectIndex) == '[')) {
				int i = 1;
				// Blanks and tabs after '[' are skipped so "[ Name]" matches "Name".
				for (char c = icaFile.charAt(sectIndex+i); (c == ' ') || (c == '\t'); c = icaFile.charAt(sectIndex+i)) i++;
				sectIndex += i;
			}
			if (icaFile.regionMatches(true, sectIndex, sectionName, 0, sectionName.length())) return sectIndex;
		} while (sectIndex >= 0);
		return -1;
	}

	private static int findNextSection(String icaFile, int start) {
		int section = icaFile.indexOf('[', start);
		int sectionEnd = -1;
		int newLine = -1;
		if (section >= 0) {
			sectionEnd = icaFile.indexOf(']', section);
		}
		if (section >= 0) {
			newLine = findLineEnd(icaFile, section);
		}
		// A '[' counts as a header only if ']' and then a line end follow it on the same line;
		// otherwise the search moves on past it.
		if ((newLine <= section) || (sectionEnd <= section) || (newLine <= sectionEnd)) {
			boolean isSection = false;
			for (int i = section - 1; i >= start; i--) {
				char c = icaFile.charAt(i);
				if ((c == '\n') || (c == '\r')) {
					if (isSection) {
						return findNextSection(icaFile, section);
					}
				} else if ((c != ' ') && (c != '\t')) isSection = true;
			}
			section = -1;
		}
		return section;
	}

	/**
	 * Like {@link String#indexOf(String, int)}, but performs a case insensitive
	 * comparison.
	 *
	 * @param s1 the input
	 * @param offset the index in s1 to start matching
	 * @param s2 the string to match
	 * @return the index of the match, or -1 if there is none
	 */
	private static int indexOfIgnoreCase(String s1, int offset, String s2)
	{
		if (!s1.isEmpty() && !s2.isEmpty()) {
			int s1len = s1.length();
			int s2len = s2.length();
			int i = offset;
			for (; i < s1len; ++i) {
				if ((i+s2len) > s1len) return -1; //didn't find a match; not enough characters to compare string
				int j = 0;
				for (; j < s2len; ++j) {
					char c1 = s1.charAt(i+j);
					char c2 = s2.charAt(j);
					// Comparing both lower- and upper-case forms catches characters whose case
					// mappings are not one-to-one.
					if ((c1 != c2) && (Character.toLowerCase(c1) != Character.toLowerCase(c2)) && (Character.toUpperCase(c1) != Character.toUpperCase(c2))) {
						break; //break inner loop
					}
				}
				if (j == s2len) break; //found a match; break outer loop as well
			}
			if (i < s1len) return i; //found a match
			return -1; //did not find a match
		} else {
			return -1; //didn't find a match; one of the strings is empty
		}
	}

	public static String createICAFileFromStream(InputStream is)
	{
		StringBuilder sb = new StringBuilder();
		try {
			InputStreamReader isr = new InputStreamReader(is, "UTF-8");
			BufferedReader br = new BufferedReader(isr);
			String line = null;

			// Every line is rejoined with "\n", so the returned file always uses LF endings,
			// whatever the input used.
			while ((line = br.readLine()) != null)
			{
				sb.append(line);
				sb.append("\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return sb.toString();
	}

	public static boolean icaFileContainsWfClientSection(String icaFile)
	{
		StringReader sr = new StringReader(icaFile);
		BufferedReader br = new BufferedReader(sr);
		try
		{
			String line = null;
			while ((null != (line = br.readLine())))
			{
				// The whole line must equal "[WFClient]" ignoring case; surrounding blanks make it
				// miss.
				if ("[WFClient]".equalsIgnoreCase(line))
				{
					return true;
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return false;
	}
}
