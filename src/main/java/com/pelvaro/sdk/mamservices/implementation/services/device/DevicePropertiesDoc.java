package com.pelvaro.sdk.mamservices.implementation.services.device;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

/** The device registration's answer: the Device document (as DeviceProperties.toDocument writes it) the server registered. */
public class DevicePropertiesDoc {
    private final String deviceName;

    private DevicePropertiesDoc(String deviceName) {
        this.deviceName = deviceName;
    }

    public static DevicePropertiesDoc parse(Document document) throws XPathExpressionException {
        String name = (String) XPathFactory.newInstance().newXPath().evaluate("/*[local-name()='Device']/*[local-name()='name']", document, XPathConstants.STRING);
        return new DevicePropertiesDoc(name == null || name.isEmpty() ? null : name);
    }

    /** The registered device's name, null when the answer holds none. */
    public String getDeviceName() {
        return deviceName;
    }
}
