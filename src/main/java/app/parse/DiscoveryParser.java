/*
 * Reads a "Discovery" XML document into a DiscoveryDocument. Endpoint text from the AuthEnd-point,
 * End-point and named EndpointsService elements is converted with UrlUtil.toUrl and stored through
 * setters. A Services element yields services through ServiceParser. parseDocument creates the
 * document and walks child start tags until the end of the document; generate returns the result.
 */
package app.parse;

import app.cache.DiscoveryDocument;

import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.UrlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DiscoveryParser extends BaseParser implements DocumentParser {

    /**
     * Null until parseDocument creates it. parseEndpointsService writes into this field, so that
     * method relies on being called from within parseDocument.
     */
    private DiscoveryDocument discovery;

    public DiscoveryParser(XmlPullParser parser) {
        super(parser);
    }

    /**
     * Routes on the name attribute, compared case-sensitively: deviceRegistration goes to
     * setMapUrl, leasingService to setLogoutUrl, leasingSyncService to setTokenUrl and
     * WebSaaSServicesEndpoint to setSessionUrl. DevicePostureService is only logged.
     */
    private void parseEndpointsService() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "EndpointsService");

        String name = parser.getAttributeValue(namespace, "name");
        if("deviceRegistration".equals(name)) {
            String endPoint = parser.nextText();
            discovery.setMapUrl(UrlUtil.toUrl(endPoint));
        } else if("leasingService".equals(name)) {
            String endPoint = parser.nextText();
            discovery.setLogoutUrl(UrlUtil.toUrl(endPoint));
        } else if("leasingSyncService".equals(name)) {
            String endPoint = parser.nextText();
            discovery.setTokenUrl(UrlUtil.toUrl(endPoint));
        } else if("WebSaaSServicesEndpoint".equals(name)) {
            String endPoint = parser.nextText();
            discovery.setSessionUrl(UrlUtil.toUrl(endPoint));
        } else if ("DevicePostureService".equals(name)) {
            AppLogger.verbose("Discovery","DevicePostureService found in Discovery document");
        }
    }
    /**
     * setService is called once for each Service child, in document order. Each Service is read by
     * a ServiceParser that shares this pull parser.
     */
    private void parseServices(DiscoveryDocument  discovery) throws IOException,
            XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, namespace, "Services");
        while(parser.next() != XmlPullParser.END_TAG) {

            if(parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tag = parser.getName();
            if(tag.equals("Service"))  {
                discovery.setService(new ServiceParser(parser).parseService());
            } else {
                skipElement();
            }
        }
    }

    @Override
    protected void parseDocument() throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, namespace, "Discovery");

        discovery = new DiscoveryDocument();

        while (parser.next() != XmlPullParser.END_DOCUMENT) {

            if(parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tag = parser.getName();
            // Tag names in this parser are compared case-sensitively with equals.
            if(tag.equals("AuthEnd-point"))  {
                String url = parser.nextText();
                discovery.setAuthEndPointUrl(UrlUtil.toUrl(url));
            } else if(tag.equals("End-point")) {
                String url = parser.nextText();
                if(url != null)
                    discovery.setEndPointUrl(UrlUtil.toUrl(url));
            } else if(tag.equals("Services")) {
                parseServices(discovery);
            } else if(tag.equals("EndpointsService")) {
                parseEndpointsService();
            } else {
                skipElement();
            }
        }
    }

    @Override
    public DiscoveryDocument generate() {
        return  discovery;
    }
}
