/*
 * Lazily creates one shared SAXParserFactory on the first request. If creation throws, null is
 * returned and the next call tries again.
 */
package com.pelvaro.client.pnagent.contenthandlers;

import javax.xml.parsers.SAXParserFactory;

public class ContentHandlersUtil {
    private static SAXParserFactory factory = null;

    static public SAXParserFactory getSaxParserFactoryInstance() {
        if (factory == null) {
            try {
                factory = SAXParserFactory.newInstance();
            } catch (Exception e) {
                factory = null;
            }
        }
        return factory;
    }

}
