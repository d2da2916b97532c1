package com.pelvaro.sdk.mamservices.implementation.services.device;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Device properties.
 */
public class DeviceProperties {
    private String name;
    private String type;
    private String model;
    private String osVersion;
    private String mobileIdentity;
    private String shVersionName;
    private int shVersionCode;
    private int passcodePresent;
    private int rooted;

    DeviceProperties(String name, String type, String model, String osVersion, String mobileIdentity, String shVersionName, int shVersionCode, int passcodePresent, int rooted) {
        this.name = name;
        this.type = type;
        this.model = model;
        this.osVersion = osVersion;
        this.mobileIdentity = mobileIdentity;
        this.shVersionName = shVersionName;
        this.shVersionCode = shVersionCode;
        this.passcodePresent = passcodePresent;
        this.rooted = rooted;
    }

    public static DevicePropertiesBuilder builder() {
        return new DevicePropertiesBuilder();
    }

    public Document toDocument() throws IllegalStateException, ParserConfigurationException {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

        Element rootElement = doc.createElement("Device");
        // The namespace is added as an ordinary attribute, so it appears in the serialized output,
        // but the child elements made with createElement carry no namespace in the DOM itself.
        rootElement.setAttribute("xmlns", "http://pelvaro.com/SAC/2012/09/21/Device");
        doc.appendChild(rootElement);

        // Children are appended in call order, so the output element order is exactly the order of
        // these lines. Null string fields produce no element at all rather than an empty one.
        appendTextElement(doc, rootElement, "name", name);
        appendTextElement(doc, rootElement, "type", type);
        appendTextElement(doc, rootElement, "model", model);
        appendTextElement(doc, rootElement, "os_version", osVersion);
        appendTextElement(doc, rootElement, "mobile_identity", mobileIdentity);
        // String concatenation turns null into "null", so this element is always emitted; for
        // example, name "5.2" with code 17 gives "5.2.17", and a null name with code 17 gives
        // "null.17".
        appendTextElement(doc, rootElement, "agent_version", shVersionName + "." + shVersionCode);
        // String.valueOf on an int never returns null, so both flag elements are always present,
        // and an unset builder value is written as "0".
        appendTextElement(doc, rootElement, "root_access", String.valueOf(rooted));
        appendTextElement(doc, rootElement, "passcode_present", String.valueOf(passcodePresent));

        return doc;
    }

    /**
     * Skips null values so that optional fields are left out instead of being written as empty
     * tags.
     */
    private static void appendTextElement(Document doc, Element parent, String tagName, String textValue) {
        if (textValue != null) {
            Element elementToAdd = doc.createElement(tagName);
            elementToAdd.appendChild(doc.createTextNode(textValue));
            parent.appendChild(elementToAdd);
        }
    }

    public static class DevicePropertiesBuilder {
        private String name;
        private String type;
        private String model;
        private String osVersion;
        private String mobileIdentity;
        private String shVersionName;
        /**
         * These int fields default to 0 when their setters are never called, and build() passes
         * that 0 on unchanged.
         */
        private int shVersionCode;
        private int passcodePresent;
        private int rooted;

        DevicePropertiesBuilder() {}

        public DevicePropertiesBuilder setPasscodePresent(int passcodePresent) {
            this.passcodePresent = passcodePresent;
            return this;
        }

        public DevicePropertiesBuilder setRooted(int rooted) {
            this.rooted = rooted;
            return this;
        }

        public DevicePropertiesBuilder setShVersionCode(int shVersionCode) {
            this.shVersionCode = shVersionCode;
            return this;
        }

        public DevicePropertiesBuilder setShVersionName(String shVersionName) {
            this.shVersionName = shVersionName;
            return this;
        }

        public DevicePropertiesBuilder setMobileIdentity(String mobileIdentity) {
            this.mobileIdentity = mobileIdentity;
            return this;
        }

        public DevicePropertiesBuilder setOsVersion(String osVersion) {
            this.osVersion = osVersion;
            return this;
        }

        public DevicePropertiesBuilder setModel(String model) {
            this.model = model;
            return this;
        }

        public DevicePropertiesBuilder setType(String type) {
            this.type = type;
            return this;
        }

        /**
         * Reads the builder's current values, so calling it again after more setter calls returns
         * a separate instance that reflects the updated values.
         */
        public DeviceProperties build() {
            return new DeviceProperties(name, type, model, osVersion, mobileIdentity, shVersionName, shVersionCode, passcodePresent, rooted);
        }

        /**
         * Prints the current builder field values, with the two flags shown as their raw int
         * values.
         */
        public String toString() {
            return "DevicePropertiesDto.DevicePropertiesDtoBuilder(mName=" + name + ", mType=" + type + ", mModel=" + model + ", mOsVersion=" + osVersion + ", mMobileIdentity=" + mobileIdentity + ", mSHVersionName=" + shVersionName + ", mSHVersionCode=" + shVersionCode + ", mIsPasscodePresent=" + passcodePresent + ", mIsRooted=" + rooted + ")";
        }
    }
}
