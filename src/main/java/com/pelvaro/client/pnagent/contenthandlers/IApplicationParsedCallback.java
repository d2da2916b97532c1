package com.pelvaro.client.pnagent.contenthandlers;

import org.xml.sax.SAXException;

/**
 * Callback which is invoked by the AppEnumXmlHandler as soon as an AppData object 
 * is constructed
 *
 */
public interface IApplicationParsedCallback {
    public void onAppParsed(AppData d) throws SAXException;
}
