/*
 * Renders a subscription update as a subscriptionupdate DOM document. The updateType and
 * updateDataMode strings become attributes of the root. A data element is always added. Each entry
 * of the SubscriptionData property map becomes a property element with a key attribute, holding
 * one value element per string in that entry's list. For example, key "a" with list ["1","2"]
 * yields a property with key "a" containing two value elements, "1" then "2". Property order
 * follows the map's iteration order.
 */
package com.pelvaro.client.deliveryservices.resourcescommon.contract.datatransferobjects;

import com.pelvaro.client.deliveryservices.parser.SubscriptionData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class SubscriptionUpdateDto implements IXmlDocumentProducer
{
    private static final String Namespace = "http://pelvaro.com/delivery-services/2-0/subscriptions";
    private static final String RootElementName = "subscriptionupdate";
    private static final String updateTypeAttributeName = "updateType";
    private static final String updateDataModeAttributeName = "updateDataMode";    
    private static final String dataElementName = "data";
    private static final String propertyElementName = "property";
    private static final String valueElementName = "value";
    
    private String m_updateType;
    private String m_updateDataMode;
    private SubscriptionData m_subscriptionData;

    /**
     * subsData may be null, which leaves the data element empty. Each list inside its map must be
     * non-null, because the list is iterated.
     */
    public SubscriptionUpdateDto(String updateType, String updateMode, SubscriptionData subsData)
    {
        m_updateType = updateType;
        m_updateDataMode = updateMode;
        m_subscriptionData = subsData;
    }
    
    @Override
    public Document getAsXmlDocument() throws IllegalStateException, ParserConfigurationException
    {
        DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
        DocumentBuilder parser = fact.newDocumentBuilder();
        Document doc = parser.newDocument();
        
        
        // The root attributes are set in the order type, data mode, namespace. The namespace is a
        // plain xmlns attribute, as in LaunchParametersDto.
        Element root = doc.createElement(RootElementName);
        root.setAttribute(updateTypeAttributeName, m_updateType);
        root.setAttribute(updateDataModeAttributeName, m_updateDataMode);
        root.setAttribute("xmlns", Namespace);
        doc.appendChild(root);
        
        // The data element is added even when there is no subscription data, so the document
        // always has the same root-and-data shape.
        Element dataElement = doc.createElement(dataElementName);
        root.appendChild(dataElement);
        
        if(m_subscriptionData != null)
        {
            Iterator<Map.Entry<String, ArrayList<String>>> it =
                     m_subscriptionData.m_propertyHashMap.entrySet().iterator();
            // Explicit iterators walk the map entries and then each entry's list. Value elements
            // keep the list's order.
            while (it.hasNext()) 
            {                
                Map.Entry<String, ArrayList<String>> pairs = it.next();                                
                Element propertyElement = doc.createElement(propertyElementName);
                propertyElement.setAttribute("key", pairs.getKey());
                dataElement.appendChild(propertyElement);
               
               
                ArrayList<String> list = (ArrayList<String>)pairs.getValue();
                Iterator<String> itList =  list.iterator();
                 
                 while(itList.hasNext()) 
                 {
                     Element valueElement = doc.createElement(valueElementName);
                     propertyElement.appendChild(valueElement);
                     Text text = doc.createTextNode( itList.next());
                     valueElement.appendChild(text);
                 } 
            }
        }
        return doc;
    }

}
