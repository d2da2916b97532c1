/*
 * Describes a device's name, type, model, OS version and mobile identity, and builds a new DOM
 * document from them on each getAsXmlDocument call. The document has a Device root that carries
 * the namespace as an xmlns attribute. It has one child per non-null property, in a fixed order:
 * name, type, model, os_version, mobile_identity. The constructors set the fields, and setName is
 * the only mutator.
 */
package com.pelvaro.client.deliveryservices.devicemanagement;

import com.pelvaro.client.deliveryservices.resourcescommon.contract.datatransferobjects.IXmlDocumentProducer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class DevicePropertiesDto implements IXmlDocumentProducer
    {
        private static final String NAMESPACE = "http://pelvaro.com/SAC/2012/09/21/Device";
        private static final String ROOT_ELEMENT_NAME = "Device";
        private static final String NAME_ELEMENT_NAME = "name";
        private static final String TYPE_ELEMENT_NAME = "type";
        private static final String MODEL_ELEMENT_NAME = "model";
        private static final String OS_VERSION_ELEMENT_NAME = "os_version";
        private static final String MOBILE_ID_ELEMENT_NAME = "mobile_identity";

        /**
         * Null when the four-argument constructor is used; no name element is written until
         * setName supplies one.
         */
        private String m_name;
        private String m_type;
        private String m_model;
        private String m_osVersion;
        private String m_mobileIdentity;

        public DevicePropertiesDto(String name, String type, String model, String osVersion, String mobileIdentity)
            {
                m_name = name;
                m_type = type;
                m_model = model;
                m_osVersion = osVersion;
                m_mobileIdentity = mobileIdentity;
            }

        /**
         * Leaves m_name null, so documents omit the name element unless setName is called first.
         */
        public DevicePropertiesDto(String type, String model, String osVersion, String mobileIdentity)
            {
                m_name = null;
                m_type = type;
                m_model = model;
                m_osVersion = osVersion;
                m_mobileIdentity = mobileIdentity;
            }

        /**
         * Creates a fresh factory, builder and document on every call, so a later setName affects
         * only documents built afterwards. For example, with name null, type "phone" and model
         * "X", the result is a Device root containing a type element, then a model element, then
         * the remaining non-null properties.
         */
        @Override
        public Document getAsXmlDocument() throws IllegalStateException, ParserConfigurationException
            {
                    DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
                    DocumentBuilder parser = fact.newDocumentBuilder();

                    Document doc = parser.newDocument(); // Create from whole cloth

                    Element rootElement = doc.createElement(ROOT_ELEMENT_NAME);
                    // The root is made with createElement, not the namespace-aware variant, so
                    // xmlns is a plain attribute in the DOM. It acts as the default namespace only
                    // once the document is serialized.
                    rootElement.setAttribute("xmlns", NAMESPACE);
                    doc.appendChild(rootElement);

                    addElement(doc, rootElement, NAME_ELEMENT_NAME, m_name);
                    addElement(doc, rootElement, TYPE_ELEMENT_NAME, m_type);
                    addElement(doc, rootElement, MODEL_ELEMENT_NAME, m_model);
                    addElement(doc, rootElement, OS_VERSION_ELEMENT_NAME, m_osVersion);
                    addElement(doc, rootElement, MOBILE_ID_ELEMENT_NAME, m_mobileIdentity);

                    return doc;
            }

        /**
         * Skips null values entirely, while an empty string still yields an empty element. Each
         * new child is appended after the existing ones, which fixes the element order.
         */
        private static void addElement(Document doc, Element rootElement, String elementName, String elementValue)
            {
                if(elementValue != null)
                    {
                        Element element = doc.createElement(elementName);
                        Text text = doc.createTextNode(elementValue);
                        element.appendChild(text);
                        rootElement.appendChild(element);
                    }
            }

        public String getName()
            {
                return m_name;
            }

        public String getType()
            {
                return m_type;
            }

        public String getModel()
            {
                return m_model;
            }

        public String getOsVersion()
            {
                return m_osVersion;
            }

        public String getMobileIdentity()
            {
                return m_mobileIdentity;
            }

        /**
         * Only the name can change after construction.
         */
        public void setName(String name)
            {
                m_name = name;
            }

    }
