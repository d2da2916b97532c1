/*
 * Reads an application-cache style manifest from a stream and keeps, in order, the entries this
 * device needs. parse walks the lines once with a flag that says whether entries are being
 * collected. The CACHE MANIFEST header and CACHE: turn the flag on, SETTINGS:, NETWORK: and
 * FALLBACK: turn it off, and lines starting with '#' set it by subsection type. generate then
 * hands out the list that parse built.
 */
package com.pelvaro.client.Receiver.repository.parsers;

import app.parse.DocumentParser;

import com.pelvaro.client.Receiver.exceptions.ParserException;
import com.pelvaro.client.Receiver.repository.authMan.AMUtils;
import com.pelvaro.client.Receiver.util.AndroidUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SFWebManifestParser implements DocumentParser
{
    /**
     * Effect of a '#' line on collection: COMMENT_LINE and SECTION_NOT_REQUIRED both stop it, and
     * SECTION_REQUIRED starts it.
     */
    private enum SectionType {COMMENT_LINE, SECTION_REQUIRED, SECTION_NOT_REQUIRED}

    private ArrayList manifestLines;

    /**
     * Matches case-insensitively by upper-casing first. A line without the ##SUBSECTION prefix, or
     * with an unknown subsection name, counts as a comment.
     */
    private SectionType sectionType(String currentLine)
    {
        currentLine = currentLine.toUpperCase();
        if(!currentLine.startsWith("##SUBSECTION"))
            return SectionType.COMMENT_LINE;

        String subSection = currentLine.substring("##SUBSECTION".length()).trim();

        if(subSection.equals("PHONE")
           || subSection.equals("MEDIUM")
           || subSection.equals("LARGE")
           || subSection.equals("IMAGES")
           || subSection.equals("JS"))
        {
            return SectionType.SECTION_REQUIRED;
        }

        // LDPI and HDPI exclude each other: a low-density screen keeps only LDPI entries and any
        // other screen keeps only HDPI ones. For example, "##subsection hdpi" on a low-density
        // screen switches collection off until the next marker.
        if(subSection.equals("LDPI"))
        {
            if(AndroidUtil.isLowDensityScreen())
                return SectionType.SECTION_REQUIRED;
            else
                return SectionType.SECTION_NOT_REQUIRED;
        }

        if(subSection.equals("HDPI"))
        {
            if(AndroidUtil.isLowDensityScreen())
                return SectionType.SECTION_NOT_REQUIRED;
            else
                return SectionType.SECTION_REQUIRED;
        }

        return SectionType.COMMENT_LINE;
    }

    @Override
    public void parse(InputStream inputStream) throws ParserException
    {
        String manifestStr = AMUtils.readStreamAsString(inputStream);
        if(manifestStr == null)
            throw new ParserException("Invalid input");

        // Splitting on "\n" and then trimming each line also strips a trailing "\r" from CRLF
        // input.
        List lines = Arrays.asList(manifestStr.split("\n"));
        manifestLines = new ArrayList(lines.size());
        boolean manifestFound = false;
        boolean cacheEntryFound = false;

        for (Object line : lines)
        {
            String currentLine = ((String) line).trim();

            if (currentLine.isEmpty())
                continue;

            // Every '#' line resets the flag, so a plain comment inside a CACHE section stops
            // collection until a later marker turns it back on.
            if (currentLine.charAt(0) == '#')
            {
                cacheEntryFound = (sectionType(currentLine)== SectionType.SECTION_REQUIRED);
            }
            else
            {
                // Entries right after the manifest header belong to the cache section
                if (currentLine.compareToIgnoreCase("CACHE MANIFEST") == 0)
                {
                    manifestFound = true;
                    cacheEntryFound = true;
                    continue;
                }

                if (currentLine.compareToIgnoreCase("CACHE:") == 0)
                {
                    cacheEntryFound = true;
                    continue;
                }

                if (currentLine.compareToIgnoreCase("SETTINGS:") == 0
                        || currentLine.compareToIgnoreCase("NETWORK:") == 0
                        || currentLine.compareToIgnoreCase("FALLBACK:") == 0)
                {
                    cacheEntryFound = false;
                    continue;
                }

                if (cacheEntryFound)
                    manifestLines.add(currentLine);
            }
        }

        // Without the header, generate returns an empty list, even if subsection markers had
        // already caused entries to be gathered.
        if (!manifestFound)
            manifestLines.clear();
    }

    /**
     * Returns the list built by the last parse, or null if parse has not run yet.
     */
    @Override
    public List generate()
    {
        return manifestLines;
    }
}
