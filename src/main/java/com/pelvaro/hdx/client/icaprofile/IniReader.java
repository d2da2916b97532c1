package com.pelvaro.hdx.client.icaprofile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * IniReader reads an input stream assumed to be in an INI file format and
 * returns its contents via an IniListener callback. Section names appear in
 * square brackets, lines starting with a semicolon are comments, and entries
 * have the form <code>key = value</code>.
 *
 */
class IniReader {
	private InputStream stream;
	private String charset;
	private boolean echo;

	/**
	 * Initializes this reader for use with a stream, using the default
	 * character set and no echo.
	 *
	 * @param ins
	 *            InputStream to be read.
	 */
	public IniReader(InputStream ins) {
		this(ins, null, false);
	}

	/**
	 * Initializes this reader for use with a stream.
	 *
	 * @param ins
	 *            InputStream to be read.
	 * @param cset
	 *            Character set name as supported by the Java character
	 *            conversion engine, or null for the default.
	 * @param debug
	 *            true if an echo (to System.out) is required.
	 *
	 */
	private IniReader(InputStream ins, String cset, boolean debug) {
		stream = ins;
		charset = cset;
		echo = debug;
	}

	/**
	 * IniListener is implemented by actual INI file reader clients, and
	 * receives notifications on sub-event read from the stream.
	 */
	public interface IniListener {

		/**
		 * Receives notification for each named "section" encountered in the
		 * stream.
		 *
		 * @param name
		 *            section name as decoded
		 */
		public void onSection(String name);

		/**
		 * Receives notification for each key=value entry found in the stream.
		 *
		 * @param section
		 *            section name in which the entry was encountered
		 * @param key
		 *            the key (or name) as decoded from the entry
		 * @param value
		 *            the value associated with the key
		 */
		public void onEntry(String section, String key, String value);

		/**
		 * Receives notification for each content line encountered in the
		 * stream which cannot parsed in any manner.
		 *
		 * @param section
		 *            the name of the last decoded section, possibly
		 *            <code>null</code>.
		 * @param line
		 *            the content line itself.
		 * @return the result does not change how the line is handled.
		 */
		public boolean onUnrecognized(String section, String line);
	}

	/**
	 * Parses and classifies a content line from an INI file.
	 *
	 * @param line
	 *            the line to be parsed.
	 * @param section
	 *            the current section, updated as applicable.
	 * @param listener
	 *            the listener to receive results.
	 * @return The updated section header, if applicable.
	 */
	public static String parseLine(final String line, final String section,
			final IniListener listener) {

		final String ln = line.trim();
		// Comment lines are checked after trimming, so an indented ";" still marks a comment.
		if (ln.startsWith(";")) {
			return section;
		}
		if (ln.length() >= 1) {
			if (ln.charAt(0) == '[') {
				final int index = ln.lastIndexOf(']');
				// Index 1 would be "[]"; at least one character must sit between the brackets.
				// lastIndexOf allows "]" inside the name.
				if (index >= 2) {
					final String entry = ln.substring(1, index);
					String card = entry.trim();
					// A header of only blanks, such as "[  ]", falls through to the end and leaves
					// the section unchanged, without calling onUnrecognized.
					if (card.length() != 0) {
						listener.onSection(card);
						return card;
					}
				}
				else if (listener.onUnrecognized(section, ln) == true) {
					return section;
				}
			}
			else if (section != null) {
				final int index = ln.indexOf('=');
				// Splits at the first "=", so values may contain "="; a line starting with "=" has
				// no key and is unrecognized.
				if (index >= 1) {
					listener.onEntry(section, ln.substring(0, index).trim(),
							ln.substring(index + 1).trim());
				}
				else if (listener.onUnrecognized(section, ln) == true) {
					return section;
				}
			}
			else if (listener.onUnrecognized(null, ln) == true) {
				return null;
			}
		}
		return section;
	}

	/**
	 * Reads and parses the input stream, notifying a listener of relevant
	 * content.
	 *
	 * @param listener
	 *            The receiver for parsed file contents.
	 */
	public void read(final IniListener listener) {
		InputStreamReader istr = null;
		try {
			if (charset == null) {
				istr = new InputStreamReader(stream);
			}
			else {
				istr = new InputStreamReader(stream, charset);
			}
		}
		catch (Exception ex) {
			/* Fall back to the default character set. */
			istr = new InputStreamReader(stream);
		}
		final BufferedReader rdr = new BufferedReader(istr);
		String section = null;
		try {
			for (;;) {
				String line = rdr.readLine();
				if (line == null) {
					break;
				}
				if (echo) {
					System.out.println(line);
				}
				section = IniReader.parseLine(line, section, listener);
			}
		} catch (IOException ex) {
		}
	}
}
