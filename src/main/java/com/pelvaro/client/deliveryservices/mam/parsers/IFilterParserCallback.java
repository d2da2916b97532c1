package com.pelvaro.client.deliveryservices.mam.parsers;

import org.xml.sax.SAXException;

/**
 * Interface class for receiving the parsed results from apk filter parser
 *
 */
public interface IFilterParserCallback
{
    /*
     * Called when filter parsing is completed.
     * @param apkManifestMAM
     * @throws SAXException
     */
    public void onApkManifestParsed(ApkManifestMAM apkManifestMAM) throws SAXException;
}
