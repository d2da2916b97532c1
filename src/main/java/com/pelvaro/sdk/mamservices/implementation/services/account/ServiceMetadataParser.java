package com.pelvaro.sdk.mamservices.implementation.services.account;

import com.pelvaro.sdk.mamservices.api.AccountsDoc;

import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads plugins, trust settings and properties from a metadata element into a ServiceMetadata.
 */
public class ServiceMetadataParser {
 // 7.1 Service Metadata
    // TODO: for now just named as services metadata but could move it to one more inner restriction
    public static AccountsDoc.ServiceMetadata parseMetadata(Node metadataNode)
            throws XPathExpressionException {
        // Create xpath
        XPathFactory xPathfactory = XPathFactory.newInstance();
        XPath xpath = xPathfactory.newXPath();
        
        // Relative paths are evaluated against metadataNode; missing child elements give empty
        // lists rather than errors.
        NodeList pluginsNode = (NodeList) xpath.evaluate("plugins/plugin", metadataNode, XPathConstants.NODESET);
        // 7.1.1 Plugin list: text content of each plugin
        // NB. May yield Empty Array List
        ArrayList<String> plugins = parsePlugins(pluginsNode);
        NodeList trustSettingsNode = (NodeList) xpath.evaluate("trustSettings/trustSetting", metadataNode, XPathConstants.NODESET);
        // 7.1.2 Trust List: trust key name(Stg), value(TrustSettingValueType)
        // NB. May yield Empty Array List
        ArrayList<AccountsDoc.TrustSetting> trustSettings = parseTrustSettings(xpath, trustSettingsNode);
        // 7.1.3 Props List: name(String), value(String)
        NodeList propertiesNode = (NodeList) xpath.evaluate("properties/property", metadataNode, XPathConstants.NODESET);
        // Properties are kept in document order.
        ArrayList<AccountsDoc.AccountRecordProperty> properties = parseProperties(xpath, propertiesNode);
        
        // 8. Assign service metadata
        AccountsDoc.ServiceMetadata serviceMetadata = new AccountsDoc.ServiceMetadata(
                plugins,
                trustSettings,
                properties);
        
        return serviceMetadata;
    }

    /**
     * 
     * NB Parses into an List<> with no null entries.
     *  
     * @param xpath
     * @param propertiesNode
     * @return
     * @throws XPathExpressionException
     */
    private static ArrayList<AccountsDoc.AccountRecordProperty> parseProperties(
            XPath xpath, NodeList propertiesNode) throws XPathExpressionException {

        ArrayList<AccountsDoc.AccountRecordProperty> properties = new ArrayList<AccountsDoc.AccountRecordProperty>();
            
        if (propertiesNode != null) {
            int propertyNodeCount = propertiesNode.getLength();
            for (int k = 0; k < propertyNodeCount; k++) {
                // A string evaluation of a missing attribute yields an empty string, not null, so
                // an absent name or value still produces an entry.
                String propName = (String) xpath.evaluate("@name", propertiesNode.item(k), XPathConstants.STRING);
                String propVal = (String) xpath.evaluate("@value", propertiesNode.item(k), XPathConstants.STRING);
                // Only create if both values are present.
                if ( propName != null &&  propVal != null){
                    AccountsDoc.AccountRecordProperty accRecProp = new AccountsDoc.AccountRecordProperty(
                    propName,
                    propVal );
                properties.add(accRecProp);
                }
            }

        } 
        return properties;
    }

    /**
     * Parse plugins node (if present).
     * 
     * Note: Returns an empty array list if plugins Node isn't present or the child nodes not present 
     * 
     * @param pluginsNode
     * @return ArrayList<String>, never null
     */
    private static ArrayList<String> parsePlugins(NodeList pluginsNode) {
        // NB. pluginsNode.getLength == 0 = OK
        int plugInSize = (pluginsNode==null)? 0 : pluginsNode.getLength();
        ArrayList<String> plugins = new ArrayList<String>(plugInSize);
        
        if(pluginsNode!=null){
            int pluginNodeCount = pluginsNode.getLength();
            for (int k = 0; k < pluginNodeCount; k++) {
                // getTextContent includes text of nested elements and keeps surrounding
                // whitespace.
                String plugin = pluginsNode.item(k).getTextContent();
                plugins.add(plugin);
            }
        }
        return plugins;
    }

    /**
     * Parse settings node (if present).
     * Note: Returns an empty array list if certtrustsetting Node isn't present or the child nodes not present 
     *          
     * 
     * @param xpath
     * @param certtrustSettingsNode
     * @return ArrayList<TrustSetting>, never null
     * @throws XPathExpressionException
     */
    private static ArrayList<AccountsDoc.TrustSetting> parseTrustSettings(
            XPath xpath, NodeList certtrustSettingsNode) throws XPathExpressionException {
        // NB. certtrustSettingsNode.getLength == 0 = OK
        int trustSettingsSize = (certtrustSettingsNode==null)? 0 : certtrustSettingsNode.getLength();
        ArrayList<AccountsDoc.TrustSetting> trustSettings = new ArrayList<AccountsDoc.TrustSetting>(trustSettingsSize);
        
        if (certtrustSettingsNode != null) {
            int  trustsettingNodeCount = certtrustSettingsNode.getLength();
            for (int k = 0; k < trustsettingNodeCount; k++) {
                // As with properties, a missing attribute comes back as an empty string.
                String trustName = (String) xpath.evaluate("@name", certtrustSettingsNode.item(k), XPathConstants.STRING);
                String trustValue = (String) xpath.evaluate("@value", certtrustSettingsNode.item(k), XPathConstants.STRING);
                // Only create if both values are present.
                if (trustName != null && trustValue != null) {
                    AccountsDoc.TrustSetting trustSetting = new AccountsDoc.TrustSetting(
                            trustName,
                            AccountsDoc.TrustSetting.TrustSettingValueType.valueOf(trustValue));
                    trustSettings.add(trustSetting);
                }
            }
        }
        
        return trustSettings;
    }

}
