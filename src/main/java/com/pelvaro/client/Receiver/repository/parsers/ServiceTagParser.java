/*
 * Builds an AnnotatedService from one Service element of an XML pull stream by pulling events
 * forward. The constructor checks that the parser already sits on the Service start tag;
 * getService then reads its type attribute and walks the child elements, copying SRID, Name and
 * Address text and handing Beacons and Gateways to nested readers. Each reader loops until the
 * next END_TAG, so every branch must leave the parser on the end tag of the element it handled:
 * nextText does this for text elements, the nested readers do it by running their own loops, and
 * unknown elements go to skip(). All readers share the single mParser, so its position is the only
 * state passed between them.
 */
package com.pelvaro.client.Receiver.repository.parsers;

import com.pelvaro.client.Receiver.repository.stores.Beacon;
import com.pelvaro.client.Receiver.repository.stores.Gateway;
import com.pelvaro.client.Receiver.repository.stores.documents.AnnotatedService;
import com.pelvaro.client.Receiver.util.UrlUtil;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class ServiceTagParser extends BaseParser
{
    private static final String ACCOUNT_SERVICE = "Service";
    private static final String ACCOUNT_SERVICE_TYPE = "type";
    private static final String ACCOUNT_SERVICE_SRID = "SRID";
    private static final String ACCOUNT_SERVICE_NAME = "Name";
    private static final String ACCOUNT_SERVICE_ADDR = "Address";
    private static final String ACCOUNT_SERVICE_BEACONS = "Beacons";
    private static final String ACCOUNT_SERVICE_BEACON = "Beacon";
    private static final String ACCOUNT_SERVICE_BEACON_INTERNAL = "Internal";
    private static final String ACCOUNT_SERVICE_BEACON_EXTERNAL = "External";
    private static final String ACCOUNT_SERVICE_GATEWAY = "Gateway";
    private static final String ACCOUNT_SERVICE_GATEWAYS = "Gateways";
    private static final String GATEWAY_NAME = "Name";
    private static final String GATEWAY_EDITION = "Edition";
    private static final String GATEWAY_REWRITEMODE = "RewriteMode";
    private static final String GATEWAY_LOCATION = "Location";
    private static final String GATEWAY_AUTH = "Auth";
    private static final String GATEWAY_PREFERRED = "Default";

    ServiceTagParser(XmlPullParser parser)
            throws IOException, XmlPullParserException
    {
        super(parser);
        // Throws XmlPullParserException unless the current event is the Service start tag, so the
        // caller must position the parser before constructing.
        mParser.require(XmlPullParser.START_TAG, ns, ACCOUNT_SERVICE);
    }

    protected void parseXML() throws IOException, XmlPullParserException
    {
        // The generic parse entry always throws; results come only from getService.
        throw new XmlPullParserException("Not implemented call explict parser call");
    }

    public AnnotatedService getService() throws IOException, XmlPullParserException
    {
        AnnotatedService service = new AnnotatedService();

        // Attributes are readable only while the parser is on the start tag, so type is taken
        // before next() moves on; a missing attribute gives null.
        String type = mParser.getAttributeValue(ns, ACCOUNT_SERVICE_TYPE);
        service.setServiceType(type);

        // Stops at the first END_TAG at this depth, which is the Service end tag as long as each
        // branch below has consumed its whole child element.
        while (mParser.next() != XmlPullParser.END_TAG)
        {
            if (mParser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }

            String name = mParser.getName();
            // Matching here is case-sensitive, while the nested readers use equalsIgnoreCase; for
            // example a lowercase "srid" child falls to skip().
            switch (name)
            {
                case ACCOUNT_SERVICE_SRID:
                {
                    // nextText returns the element's text and leaves the parser on that element's
                    // END_TAG, so the loop's next next() moves to the following sibling.
                    String id = mParser.nextText();
                    service.setId(id);
                    break;
                }
                case ACCOUNT_SERVICE_NAME:
                {
                    service.setName(mParser.nextText());
                    break;
                }
                case ACCOUNT_SERVICE_ADDR:
                {
                    String addr = mParser.nextText();
                    // A null address leaves the discovery URL unset instead of passing null to
                    // UrlUtil.toUrl.
                    if(addr != null)
                    {
                        service.setDiscoveryUrl(UrlUtil.toUrl(addr));
                    }
                    break;
                }
                case ACCOUNT_SERVICE_BEACONS:
                {
                    getBeacons(service);
                    break;
                }
                case ACCOUNT_SERVICE_GATEWAYS:
                {
                    getGateways(service);
                    break;
                }
                default:
                {
                    skip();
                    break;
                }
            }
        }

        return service;
    }

    private void getBeacons(AnnotatedService service)
            throws IOException, XmlPullParserException
    {
        mParser.require(XmlPullParser.START_TAG, ns, ACCOUNT_SERVICE_BEACONS);
        // Internal and External children may appear any number of times and in any order; their
        // beacons all accumulate on the same service.
        while (mParser.next() != XmlPullParser.END_TAG)
        {
            if (mParser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }
            String name = mParser.getName();
            if (name.equalsIgnoreCase(ACCOUNT_SERVICE_BEACON_INTERNAL))
            {
                getInternalBeacons(service);
            }
            else if (name.equalsIgnoreCase(ACCOUNT_SERVICE_BEACON_EXTERNAL))
            {
                getExternalBeacons(service);
            }
            else
            {
                skip();
            }
        }
    }

    private void getInternalBeacons(AnnotatedService service)
            throws IOException, XmlPullParserException
    {
        mParser.require(XmlPullParser.START_TAG, ns, ACCOUNT_SERVICE_BEACON_INTERNAL);

        List<URL> urls = new ArrayList<URL>();
        while (mParser.next() != XmlPullParser.END_TAG)
        {
            if (mParser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }
            if (mParser.getName().equalsIgnoreCase(ACCOUNT_SERVICE_BEACON))
            {
                String url = mParser.nextText();
                // Each Beacon child adds one INTERNAL beacon in document order, so two Beacon
                // children under Internal add two entries.
                service.addBeacon(new Beacon(UrlUtil.toUrl(url), Beacon.BeaconType.INTERNAL));
            }
            else
            {
                skip();
            }
        }
    }

    private void getExternalBeacons(AnnotatedService service)
            throws IOException, XmlPullParserException
    {
        mParser.require(XmlPullParser.START_TAG, ns, ACCOUNT_SERVICE_BEACON_EXTERNAL);

        List<URL> urls = new ArrayList<URL>();
        while (mParser.next() != XmlPullParser.END_TAG)
        {
            if (mParser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }

            if (mParser.getName().equalsIgnoreCase(ACCOUNT_SERVICE_BEACON))
            {
                String url = mParser.nextText();
                // Same as the internal reader, but every beacon found here is tagged EXTERNAL.
                service.addBeacon(new Beacon(UrlUtil.toUrl(url), Beacon.BeaconType.EXTERNAL));
            }
            else
            {
                skip();
            }
        }
    }

    private void getGateways(AnnotatedService service)
            throws IOException, XmlPullParserException
    {
        mParser.require(XmlPullParser.START_TAG, ns, ACCOUNT_SERVICE_GATEWAYS);
        while (mParser.next() != XmlPullParser.END_TAG)
        {
            if (mParser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }

            // Each Gateway child adds at most one gateway; a failing one stops the whole parse.
            if (mParser.getName().equalsIgnoreCase(ACCOUNT_SERVICE_GATEWAY))
            {
                getGateway(service);
            }
            else
            {
                skip();
            }
        }
    }

    private void getGateway(AnnotatedService service)
            throws IOException, XmlPullParserException
    {
        mParser.require(XmlPullParser.START_TAG, ns, ACCOUNT_SERVICE_GATEWAY);

        // All five attributes are read while the parser is still on the Gateway start tag; any
        // that are missing are null and passed on unchanged.
        String gatewayName = mParser.getAttributeValue(ns, GATEWAY_NAME);
        String edition = mParser.getAttributeValue(ns, GATEWAY_EDITION);
        String mode = mParser.getAttributeValue(ns, GATEWAY_REWRITEMODE);
        String auth = mParser.getAttributeValue(ns, GATEWAY_AUTH);
        String isPreferred = mParser.getAttributeValue(ns, GATEWAY_PREFERRED);
        URL url = null;

        while (mParser.next() != XmlPullParser.END_TAG)
        {
            if (mParser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }

            if (mParser.getName().equalsIgnoreCase(GATEWAY_LOCATION))
            {
                String location = mParser.nextText();
                // If several Location children appear, the last one's URL is kept.
                url = UrlUtil.toUrl(location);
            }
            else
            {
                skip();
            }
        }

        // Without a Location the exception leaves getService, so the service being built is never
        // returned, even with gateways already added.
        if (url != null)
        {
            Gateway gateway = new Gateway(url, auth);
            // The Name attribute goes to setStoreUrl and the Default attribute to setEnabled, both
            // as the raw attribute strings.
            gateway.setStoreUrl(gatewayName);
            gateway.setRewriteMode(mode);
            gateway.setEdition(edition);
            gateway.setEnabled(isPreferred);
            service.addGateway(gateway);
        }
        else
        {
            throw new XmlPullParserException("Cannot determine URL for Gateway");
        }
    }
}
