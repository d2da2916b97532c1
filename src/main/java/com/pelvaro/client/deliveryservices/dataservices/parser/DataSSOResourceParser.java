/*
 * SAX content handler that reads a SAML token response into a DataSAMLtokenGetTaskResult.
 * parseDataSSOresultXMLforSaml creates a reader and a handler seeded with a copy of the caller's
 * result, then parses the stream. characters collects text into m_element after each startElement,
 * and endElement stores that text according to the element name. The working result lives in the
 * static field m_parseResult, which each constructor call replaces and the entry method copies
 * back into the caller's object after parsing. Only the Status, SubDomain, AccessToken and NameID
 * elements change the result.
 */
package com.pelvaro.client.deliveryservices.dataservices.parser;

import android.text.TextUtils;

import com.pelvaro.client.deliveryservices.dataservices.asynctasks.results.DataSAMLtokenGetTaskResult;
import com.pelvaro.client.pnagent.contenthandlers.ContentHandlersUtil;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * This class parses the Data SSO SAML token response xml
 */
public class DataSSOResourceParser implements ContentHandler
    {
        private static String TAG = "DataSSOResourceParser";

        /**
         * Starting capacity of the text buffer; StringBuilder grows past it when an element's text
         * is longer.
         */
        private static final int ALLOC_SIZE = 256;

        // DataSSO xml doc element names
        private static String SSOSubDominElementName = "SubDomain";
        private static String SSOSamlTokenElementName = "AccessToken";
        private static String SSOEmailIdElementName = "NameID";
        private static String SSOStatusElementName = "Status";
        private static String SSOSAMLExpiryName = "Conditions";
        private static String SSOSAMLNotOnOrAfterAttrName = "NotOnOrAfter";
        private static String SSOSAMLNotBeforeAttrName = "NotBefore";
        
        /** Holds the result of the Data SSO parse */
        private static DataSAMLtokenGetTaskResult m_parseResult;

        /** StringBuilder which holds the current value of the element being read from the XML */
        private StringBuilder m_element;
        /**
         * Cleared by the constructor and startDocument and set by endDocument; the entry method
         * waits on it.
         */
        private boolean m_doneParsing;

        /**
         * Replaces the static m_parseResult with a copy of parseResult, so any earlier parse's
         * working result is dropped. Fields that the XML does not mention keep the caller's
         * values.
         */
        public DataSSOResourceParser(DataSAMLtokenGetTaskResult parseResult)
            {
                m_element = new StringBuilder(ALLOC_SIZE);
                m_parseResult = new DataSAMLtokenGetTaskResult(parseResult);
                m_doneParsing = false;
            }

        /**
         * This method is called to get the characters of the current node
         */
        public void characters(char[] ch, int start, int length) throws SAXException
            {
                // SAX may deliver one text node in several calls, so the pieces are appended
                // rather than assigned.
                m_element.append(ch, start, length);
            }

        public void endDocument() throws SAXException
            {
                m_doneParsing = true;
            }

        /**
         * Because the buffer is reset here, it holds only the text since the most recent start
         * tag. For a parent element, the value at its end tag is therefore the last child's text
         * plus any text that follows it.
         */
        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
            {
                // Start collecting the text of the new element
                m_element.setLength(0);
            }
        
        /**
         * Local names are matched case-insensitively; any other element is ignored, and its text
         * is cleared at the next start tag.
         */
        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
            {
                String value;
                if (SSOStatusElementName.equalsIgnoreCase(localName))
                {
                    // Only the first non-empty Status is kept. Because the seed is copied from the
                    // caller, a result whose m_status is already non-empty keeps that value.
                    if(TextUtils.isEmpty(m_parseResult.m_status)){
                        m_parseResult.m_status = m_element.toString();                  
                    }
                }
                else if(SSOSubDominElementName.equalsIgnoreCase(localName))
                {
                    value = m_element.toString();
                    String subDomain = "";
                    // Keeps the lowercased text before the first dot, so "Acme.Example.com"
                    // becomes "acme". Text with no dot, or with a dot at index 0, yields "", which
                    // still overwrites any earlier subdomain.
                    if(!TextUtils.isEmpty(value) && value.indexOf(".") > 0)
                        subDomain = value.toLowerCase().substring(0, value.indexOf("."));
                    m_parseResult.m_subdomain = subDomain;
                }
                else if(SSOSamlTokenElementName.equalsIgnoreCase(localName))
                {
                    // A later AccessToken overwrites an earlier one; the text is stored as read,
                    // without trimming.
                    m_parseResult.m_samlToken = m_element.toString();
                }
                else if(SSOEmailIdElementName.equalsIgnoreCase(localName))
                {
                    // Stored as read; a later NameID replaces an earlier one.
                    m_parseResult.m_emailID = m_element.toString();
                }
            }

        public void endPrefixMapping(String arg0) throws SAXException
            {
                // Do nothing
            }

        public void ignorableWhitespace(char[] arg0, int arg1, int arg2) throws SAXException
            {
                // Do nothing
            }

        public void processingInstruction(String arg0, String arg1) throws SAXException
            {
                // Do nothing
            }

        public void setDocumentLocator(Locator arg0)
            {
                // Do nothing
            }

        public void skippedEntity(String arg0) throws SAXException
            {
                // Do nothing

            }

        public void startDocument() throws SAXException
            {
                m_doneParsing = false;
            }

        public void startPrefixMapping(String arg0, String arg1) throws SAXException
            {
                // Do nothing

            }

        /*
         * This is the method can be used to parse the XML.
         */
        public static void parseDataSSOresultXMLforSaml(InputStream istream, DataSAMLtokenGetTaskResult res) throws ParserConfigurationException, SAXException, IOException
            {
                SAXParserFactory sFactory = ContentHandlersUtil.getSaxParserFactoryInstance();
                SAXParser parser = sFactory.newSAXParser();
                XMLReader reader = parser.getXMLReader();
                // The handler works on its own copy, so res is changed only by the copy at the
                // end.
                final DataSSOResourceParser dataSSOParser = new DataSSOResourceParser(res);
                reader.setContentHandler(dataSSOParser);
                // Parsing runs synchronously inside this call. If it throws, the exception
                // propagates and res is left as it was.
                reader.parse(new InputSource(istream));

                // The loop exits once endDocument has set m_doneParsing.
                while (!dataSSOParser.m_doneParsing)
                    {
                    }
                
                // Copies the eight declared fields from the static working result into the
                // caller's object.
                res.copyFrom(m_parseResult);
                
            }
    }
