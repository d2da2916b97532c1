/*
 * Parses filter XML through SAX callbacks into ApkManifestMAM objects and hands each finished one
 * to a callback. Each start of a "filter" element creates a fresh result. Later uses-feature,
 * supports-screens, uses-configuration and uses-library elements add entries to that result's
 * lists, so those elements are only valid after a filter start. Element names match ignoring case
 * on start. The closing "filter" must match exactly and a callback must be set before the result
 * is delivered.
 */
package com.pelvaro.client.deliveryservices.mam.parsers;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * SAX content handler that parses the apk filter elements into an
 * ApkManifestMAM.
 * 
 */
public class FilterContentHandler implements ContentHandler
{

    private static final String APP_FILTER = "filter";
    private static final String MANIFEST_USES_FEATURE = ApkManifestConstants.MANIFEST_USES_FEATURE;
    private static final String MANIFEST_SUPPORTS_SCREENS = ApkManifestConstants.MANIFEST_SUPPORTS_SCREENS;
    private static final String MANIFEST_USES_LIBRARY = ApkManifestConstants.MANIFEST_USES_LIBRARY;
    private static final String MANIFEST_USES_CONFIGURATION = ApkManifestConstants.MANIFEST_USES_CONFIGURATION;
    private static final String QNAME_ATTR_NAME = ApkManifestConstants.QNAME_ATTR_NAME;
    private static final String QNAME_ATTR_REQUIRED = ApkManifestConstants.QNAME_ATTR_REQUIRED;
    private static final String QNAME_ATTR_GLESVERSION = ApkManifestConstants.QNAME_ATTR_GLESVERSION;
    private static final String QNAME_ATTR_NAVIGATION = ApkManifestConstants.QNAME_ATTR_NAVIGATION;
    private static final String QNAME_ATTR_KEYBOARDTYPE = ApkManifestConstants.QNAME_ATTR_KEYBOARDTYPE;
    private static final String QNAME_ATTR_TOUCHSCREEN = ApkManifestConstants.QNAME_ATTR_TOUCHSCREEN;
    private static final String QNAME_ATTR_FIVEWAYNAV = ApkManifestConstants.QNAME_ATTR_FIVEWAYNAV;
    private static final String QNAME_ATTR_HARDKEYBOARD = ApkManifestConstants.QNAME_ATTR_HARDKEYBOARD;

    /**
     * Stays null after the no-argument constructor, in which case parsed results are built but
     * never delivered.
     */
    private IFilterParserCallback m_filterParserCallback;
    private static final int ALLOC_SIZE = 256;
    /**
     * Collects character data and is cleared at the end of every startElement, so it only ever
     * holds text that follows the latest start tag.
     */
    private StringBuilder m_element = new StringBuilder(ALLOC_SIZE);

    /**
     * Replaced at each filter start, so a callback may keep the object it was given without later
     * elements changing it.
     */
    private ApkManifestMAM m_apkmanifest;

    public FilterContentHandler()
    {
    }

    public FilterContentHandler(IFilterParserCallback callback)
    {

        // Rejects null so the callback form always has a receiver; the message names the bad
        // argument.
        if (callback == null)
            throw new IllegalArgumentException("callback");

        m_filterParserCallback = callback;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        // SAX may split one text run into several calls, so chunks are appended rather than
        // assigned.
        m_element.append(ch, start, length);
    }

    /**
     * This and the other empty overrides ignore their events; nothing is delivered at document
     * end, so only a closing filter element triggers the callback.
     */
    @Override
    public void endDocument() throws SAXException
    {

    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts)
            throws SAXException
    {
        if (APP_FILTER.equalsIgnoreCase(localName))
        {
            m_apkmanifest = new ApkManifestMAM();
        }
        else if (MANIFEST_USES_FEATURE.equalsIgnoreCase(localName))
        {

            int gleno = 0;
            ApkManifestMAM.ManifestUsesFeature manifestFeature = new ApkManifestMAM.ManifestUsesFeature();

            // getIndex returns -1 for an absent attribute, so a missing name leaves the feature
            // name null.
            if (atts.getIndex(QNAME_ATTR_NAME) != -1)
            {
                String m_attsvalue = atts.getValue(QNAME_ATTR_NAME);

                if (m_attsvalue != null)
                {
                    manifestFeature.m_attsName = m_attsvalue;
                }
            }
            if (atts.getIndex(QNAME_ATTR_REQUIRED) != -1)
            {
                String m_attsvalue = atts.getValue(QNAME_ATTR_REQUIRED);

                if (m_attsvalue != null)
                {
                    // Boolean.valueOf yields true only for "true" in any case, so "TRUE" gives
                    // true and "yes" gives false; an absent attribute keeps the default true.
                    manifestFeature.m_bRequired = Boolean.valueOf(m_attsvalue);
                }
            }

            if (atts.getIndex(QNAME_ATTR_GLESVERSION) != -1)
            {
                String m_attsvalue = atts.getValue(QNAME_ATTR_GLESVERSION);
                if (m_attsvalue != null)
                {
                    // Integer.decode accepts decimal or a 0x hex prefix, for example "0x10" gives
                    // 16; a non-numeric value throws NumberFormatException out of startElement.
                    gleno = Integer.decode(m_attsvalue);
                    manifestFeature.m_attsGlEsVersion = gleno;
                }
            }
            // The feature is added even when it carries none of the three attributes, leaving name
            // null, version 0 and required true.
            m_apkmanifest.m_feature.add(manifestFeature);
        }
        else if (MANIFEST_SUPPORTS_SCREENS.equalsIgnoreCase(localName))
        {
            int len;
            len = atts.getLength();
            // Attributes are taken by position, and the stored name is the local part, so
            // android:smallScreens="false" records "smallScreens"; any value other than "true",
            // even a non-boolean one, counts as unsupported.
            for (int s = 0; s < len; s++)
            {

                Boolean bvar = false;
                bvar = Boolean.valueOf(atts.getValue(s));
                if (bvar == false)
                {
                    m_apkmanifest.m_notsupportedscreens.add(atts.getLocalName(s));
                }
            }
        }
        else if (MANIFEST_USES_CONFIGURATION.equalsIgnoreCase(localName))
        {

            if (atts.getIndex(QNAME_ATTR_FIVEWAYNAV) != -1)
            {
                String m_attsvalue = atts.getValue(QNAME_ATTR_FIVEWAYNAV);
                // Flag attributes are stored as the bare qualified name and only when they read
                // "true".
                if ((m_attsvalue != null) && (Boolean.valueOf(m_attsvalue)))
                    m_apkmanifest.m_configuration.add(QNAME_ATTR_FIVEWAYNAV);
            }
    
            if (atts.getIndex(QNAME_ATTR_HARDKEYBOARD) != -1)
            {
                String m_attsvalue = atts.getValue(QNAME_ATTR_HARDKEYBOARD);
                if ((m_attsvalue != null)&&(Boolean.valueOf(m_attsvalue)))
                    m_apkmanifest.m_configuration.add(QNAME_ATTR_HARDKEYBOARD);
            }

            if (atts.getIndex(QNAME_ATTR_KEYBOARDTYPE) != -1)
            {
                String m_attsvalue = atts.getValue(QNAME_ATTR_KEYBOARDTYPE);
                if (m_attsvalue != null)
                    m_apkmanifest.m_configuration.add(QNAME_ATTR_KEYBOARDTYPE+ApkManifestConstants.MANIFEST_ELE_DELIMITER
                                                      + m_attsvalue);
            }

            if (atts.getIndex(QNAME_ATTR_NAVIGATION) != -1)
            {
                String m_attsvalue = atts.getValue(QNAME_ATTR_NAVIGATION);
                if (m_attsvalue != null)
                    m_apkmanifest.m_configuration.add(QNAME_ATTR_NAVIGATION+ApkManifestConstants.MANIFEST_ELE_DELIMITER
                                                      + m_attsvalue);
            }

            if (atts.getIndex(QNAME_ATTR_TOUCHSCREEN) != -1)
            {
                String m_attsvalue = atts.getValue(QNAME_ATTR_TOUCHSCREEN);
                if (m_attsvalue != null)
                    m_apkmanifest.m_configuration.add(QNAME_ATTR_TOUCHSCREEN+ApkManifestConstants.MANIFEST_ELE_DELIMITER
                                                      + m_attsvalue);
            }

        }
        else if (MANIFEST_USES_LIBRARY.equalsIgnoreCase(localName))
        {

            // A library name is recorded when android:required is absent or reads "true";
            // required="false" drops it, and a missing android:name records nothing.
            int requiredindex = atts.getIndex(QNAME_ATTR_REQUIRED);
            int libnameindex = atts.getIndex(QNAME_ATTR_NAME);
            if (requiredindex != -1)
            {
                String m_attsvalue = atts.getValue(QNAME_ATTR_REQUIRED);
                if (m_attsvalue != null)
                {
                    Boolean bvar = false;
                    bvar = Boolean.valueOf(m_attsvalue);

                    if ((bvar == true) && (libnameindex != -1))
                    {
                        m_attsvalue = atts.getValue(QNAME_ATTR_NAME);
                        if (m_attsvalue != null)
                            m_apkmanifest.m_library.add(m_attsvalue);
                    }
                }
                else
                {
                    if ((requiredindex == -1) && (libnameindex != -1))
                    {
                        m_attsvalue = atts.getValue(QNAME_ATTR_NAME);
                        if (m_attsvalue != null)
                            m_apkmanifest.m_library.add(m_attsvalue);
                    }
                }
            }
            else
            {
                if (libnameindex != -1)
                {
                    String m_attsvalue = atts.getValue(QNAME_ATTR_NAME);
                    if (m_attsvalue != null)
                        m_apkmanifest.m_library.add(m_attsvalue);
                }
            }
        }
        // Clearing here makes the text buffer per element rather than per document.
        m_element.setLength(0);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {

        // The callback fires only for the exact lowercase name "filter", unlike the
        // case-insensitive match in startElement.
        if (APP_FILTER.equals(localName) && m_filterParserCallback != null)
        {
            m_filterParserCallback.onApkManifestParsed(m_apkmanifest);
        }
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException
    {

    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
    {

    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException
    {

    }

    @Override
    public void setDocumentLocator(Locator locator)
    {

    }

    @Override
    public void skippedEntity(String name) throws SAXException
    {

    }

    @Override
    public void startDocument() throws SAXException
    {

    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException
    {

    }

}
