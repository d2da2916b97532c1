/*
 * Builds AppData objects from an application enumeration document through SAX callbacks.
 * startElement creates a fresh AppData at each AppData element, reads icon and settings
 * attributes, and clears the shared text buffer. characters accumulates text, and endElement
 * copies the buffered text into the matching field. On the closing AppData tag, endElement hands
 * the finished object to the callback. The buffer and the current AppData are shared across calls,
 * so events must come in document order from one parser.
 */
package com.pelvaro.client.pnagent.contenthandlers;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * SAX Parsing handler for Application Enumeration
 * 
 */
public class AppEnumXmlHandler implements ContentHandler {

    /**
     * Replaced at each AppData start, so IconData and Settings elements must appear inside an
     * AppData for this to be non-null.
     */
    private AppData m_appData;
    private IApplicationParsedCallback m_callback;
    /**
     * Cleared at every start tag, so at an end tag it holds only the text after the most recent
     * start tag, which for a leaf element is its whole content.
     */
    private StringBuilder m_element = new StringBuilder(12800); // Enough to buffer a big icon

    private static final String AppDataElementName = "AppData";
    private static final String ClientTypeElementName = "ClientType";
    private static final String SettingsAppIsDesktopAttrName = "appisdesktop";
    private static final String SettingsElementName = "Settings";
    private static final String FileExtensionElementName = "FileExtension";
    private static final String IconDataElementName = "IconData";
    private static final String IconSizeAttrName = "size";
    private static final String IconFormatAttrName = "format";
    private static final String IconBppAttrName = "bpp";
    private static final String FolderElementName = "Folder";
    private static final String DescriptionElementName = "Description";
    private static final String ContentAddressElementName = "ContentAddress";
    private static final String InNameElementName = "InName";
    private static final String FNameElementName = "FName";
    private static final String IconElementName = "Icon";

    public AppEnumXmlHandler(IApplicationParsedCallback callback)
    {
        m_callback = callback;
    }
    
    /**
     * append character to the member variable "element".
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
        m_element.append(ch, start, length);
    }

    public void endDocument() throws SAXException {
    }

    /**
     * Update application specific data structure as and when start of an xml element is encountered. This function also resets the
     * member variable (of type StringBuilder) element, which is filled via handler function characters. This is the case for each
     * xml element that has some data associated with it.
     */
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        // Names are compared with localName, which SAX fills only when namespace processing is on;
        // with it off localName is empty and no branch matches.
        if (AppDataElementName.equals(localName))
            m_appData = new AppData();
        else if (IconDataElementName.equals(localName))
        {
            String requestedSize = atts.getValue(IconSizeAttrName);
            String requestedFormat = atts.getValue(IconFormatAttrName);
            String requestedBpp = atts.getValue(IconBppAttrName);
            
            // A missing bpp or size counts as 0, and a non-numeric value throws
            // NumberFormatException out of the parse.
            int bpp = (requestedBpp == null) ? 0 : Integer.parseInt(requestedBpp);
            int size = (requestedSize == null) ? 0 : Integer.parseInt(requestedSize);
            // Higher bpp wins, and at equal bpp the larger size wins. For example, variants (bpp
            // 4, size 32), (32, 48) and (32, 32) in that order are accepted, accepted and
            // rejected, so the 32bpp size-48 icon is kept. A variant with neither attribute never
            // beats a fresh AppData, whose bpp and size are 0.
            if(bpp > m_appData.iconBpp || (size > m_appData.iconSize && bpp == m_appData.iconBpp)) {
                m_appData.iconBpp = bpp;
                m_appData.iconSize = size;
                m_appData.iconFormat = requestedFormat;
                m_appData.bWantIcon = true;
            } else {
                m_appData.bWantIcon = false;
            }
            
        }
        else if (SettingsElementName.equals(localName))
        {
            String requestedAppIsDesktop = atts.getValue(SettingsAppIsDesktopAttrName);
            m_appData.bAppIsDesktop = (requestedAppIsDesktop == null) ? false : Boolean.parseBoolean(requestedAppIsDesktop);
        }

        m_element.setLength(0);
    }

    /**
     * Update the application specific data structure as and when an end of an xml element is encountered.
     * 
     */
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // ClientType and FileExtension append, so repeats accumulate, while the other fields keep
        // only their last occurrence.
        if (localName.equals(AppDataElementName)) {
            m_callback.onAppParsed(m_appData);
        } else if (ClientTypeElementName.equals(localName)) {
            m_appData.clientTypes.add(m_element.toString());
        } else if (IconElementName.equals(localName)) {
            m_appData.icon = m_element.toString();
        } else if (IconDataElementName.equals(localName)) {
            // Text of a rejected variant is dropped, so iconData stays paired with the variant
            // recorded at its start tag.
            if (m_appData.bWantIcon)
                m_appData.iconData = m_element.toString();
        } else if (FNameElementName.equals(localName)) {
            m_appData.fName = m_element.toString();
        } else if (InNameElementName.equals(localName)) {
            m_appData.inName = m_element.toString();
        } else if (ContentAddressElementName.equals(localName)) {
            m_appData.contentAddress = m_element.toString();
        } else if (DescriptionElementName.equals(localName)) {
            m_appData.description = m_element.toString();
        } else if (FolderElementName.equals(localName)) {
            m_appData.folder = m_element.toString();
        } else if (FileExtensionElementName.equals(localName)) {
            m_appData.fileExtensions.add(m_element.toString());
        }

    }

    public void endPrefixMapping(String prefix) throws SAXException {
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    }

    public void processingInstruction(String target, String data) throws SAXException {
    }

    public void setDocumentLocator(Locator locator) {
    }

    public void skippedEntity(String name) throws SAXException {
    }

    
    public void startDocument() throws SAXException {
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
    }

}
