/*
 * Reads INI text line by line and reports sections and key=value pairs to an IniParserListener,
 * leaving storage to the caller. parseStream decodes an InputStream with an optional charset and
 * threads the current section through parseLine, which the string-based ICA adapter also calls
 * directly. getEncoding peeks at a leading [Encoding] block to choose that charset.
 */
package com.pelvaro.client.icaprofile;

import com.pelvaro.client.Platform;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class IniParser
{
    /**
     * foundSection receives each non-empty section name, foundProperty each key and value with its
     * section, and foundError each line that cannot be placed.
     */
    public interface IniParserListener
    {
        public void foundSection(String section);
        public void foundProperty(String section, String key, String value);
        public boolean foundError(String section, String line);
    }

    private InputStream gIniStream;
    private String encoding;
    private boolean debug;

    public IniParser(InputStream is)
    {
        this(is, null, false);
    }

    public IniParser(InputStream is, String enc, boolean dbg)
    {
        gIniStream = is;
        encoding = enc;
        debug = dbg;
    }

    /**
     * An encoding name that cannot be used falls back to the platform default charset; an
     * IOException while reading ends parsing quietly, keeping whatever was already reported.
     */
    public void parseStream(IniParserListener listener)
    {
        InputStreamReader reader;

        try
        {
            if (encoding == null)
            {
            	reader = new InputStreamReader(gIniStream);
            }
            else
            {
            	reader = new InputStreamReader(gIniStream, encoding);
            }
        }catch (Exception e)
        {
        	reader = new InputStreamReader(gIniStream);
        }
    	BufferedReader dis = new BufferedReader(reader);
        String section = null;
        try
        {
            while (true)
            {
                String line = dis.readLine();
                if (line == null)
                {
                    break;
                }
                else if (debug)
                {
                    // With debug set, each raw line is echoed to standard output before it is
                    // parsed.
                    System.out.println(line);
                }
                section = parseLine(line, section, listener);
            }
            // Closing the InputStream needs to be done at the calling level.
        }
        catch (IOException ex)
        {
            return;
        }
    }

    /**
     * Returns the section in effect after aLine, so the caller passes it back with the next line.
     * Lines are trimmed, those starting with a semicolon are comments, and a property splits at
     * its first equals sign, so a=b=c gives key a and value b=c.
     */
    public static String parseLine(String aLine, String defaultSection, IniParserListener listener)
    {
        String section = defaultSection;
        String line;

        line = aLine.trim();
        if (line.startsWith(";"))
        {
            return section;
        }
        if (line.length() < 1)
        {
            /* skip empty line */
        }
        else
        {
            char c = line.charAt(0);
            if (c == '[')
            {
                int ncharpos = line.lastIndexOf(']');
                // The last closing bracket must sit at index 2 or later: [] goes to foundError, [
                // ] trims to an empty label and is ignored with no callback, and [WFClient] gives
                // ncharpos 9 and label WFClient.
                if (ncharpos >= 2)
                {
                    String sectionLabel = line.substring(1, ncharpos).trim();
                    if (sectionLabel.length() != 0)
                    {
                        section = sectionLabel;
                        listener.foundSection(section);
                    }
                }
                else if (listener.foundError(section, line))
                {
                    return section;
                }
            }
            else if (section != null)
            {
                // An equals sign at index 0, as in =value, leaves no key and is reported as an
                // error.
                int ncharpos = line.indexOf('=');
                if (ncharpos >= 1)
                {
                    String key = line.substring(0, ncharpos).trim();
                    String val = line.substring(ncharpos + 1).trim();
                    listener.foundProperty(section, key, val);
                }
                else if (listener.foundError(section, line))
                {
                    return section;
                }
            }
            else if (listener.foundError(section, line))
            {
                // Lines before any section header produce no property and are reported as errors.
                return section;
            }
        }
        return section;
    }

    /**
     * Reads with the encoding Platform gives for ASCII, skips blank lines, and returns the mapped
     * charset only when the first non-blank line is exactly [Encoding] and the very next line has
     * key InputEncoding; any other layout, end of stream or IOException gives null. BufferedReader
     * reads ahead, so the stream is left past the lines examined.
     */
    public static String getEncoding(InputStream stream)
    {
        try
        {
            String line;
            BufferedReader in;
            
        	String parsingEncoding = Platform.getEncodingFor("ASCII");
            in = new BufferedReader(new InputStreamReader(stream, parsingEncoding));
            
            do
            {
                line = in.readLine(); // skip empty lines
            }
            while ((line != null) && (line.trim().equals("")));

            if (line == null)
            {
                return null;
            }
            
            line = line.trim();
            if ("[Encoding]".equals(line))
            {
                line = in.readLine();
                if (line != null)
                {
                    line = line.trim();
                    int pos = line.indexOf('=');
                    if (pos >= 0)
                    {
                        String key = line.substring(0, pos).trim();
                        if ("InputEncoding".equals(key))
                        {
                            String val = line.substring(pos + 1).trim();
                            return getJavaEncoding(val);
                        }
                    }
                }
            }
        }
        catch (IOException e)
        {}
        return null;
    }

    private static String getJavaEncoding(String enc)
    {
    	return Platform.getEncodingFor(enc);
    }
}
