/*
 * Reads one Service element from a pull parser on its start tag into an AnnotatedService with
 * name, id, discovery address, beacons and gateways. parseService drives the walk and hands the
 * Beacons and Gateways subtrees to nested readers, which share one pattern. Each requires its own
 * start tag, calls next until an END_TAG and ignores non-start events. It consumes each child
 * fully through nextText, a nested reader or skipElement. Because each child is consumed through
 * its end tag, the first END_TAG a loop sees is its own element's, which leaves the parser there
 * for the caller.
 */
package app.parse;

import com.pelvaro.client.Receiver.repository.stores.Beacon;
import com.pelvaro.client.Receiver.repository.stores.Gateway;
import com.pelvaro.client.Receiver.repository.stores.documents.AnnotatedService;
import com.pelvaro.client.Receiver.util.UrlUtil;

import java.io.IOException;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a <Service /> element
 * and returns a {@link AnnotatedService} object
 */
class ServiceParser extends BaseParser {

    /**
     * The parser must already sit on the Service start tag when this is constructed; require
     * throws otherwise.
     */
    ServiceParser(XmlPullParser parser) throws IOException, XmlPullParserException {
        super(parser);
        parser.require(XmlPullParser.START_TAG, namespace, "Service");
    }

    /**
     * Sorts beacons by their enclosing element: children of Internal and External go to separate
     * readers that tag each beacon with its type, and other children are skipped.
     */
    private void readBeacons(final AnnotatedService service) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "Beacons");
        // check if next is internal or external
        while(parser.next()!=XmlPullParser.END_TAG){
            if(parser.getEventType() != XmlPullParser.START_TAG){
                continue;
            }
            String tagName = parser.getName();
            if(tagName.equalsIgnoreCase("Internal")){
                readInternalBeacons(service);
            }
            else if(tagName.equalsIgnoreCase("External")){
                readExternalBeacons(service);
            }
            else{
                skipElement();
            }
        }
    }


    private void readExternalBeacons(final AnnotatedService service) throws IOException, XmlPullParserException{
        parser.require(XmlPullParser.START_TAG, namespace, "External");
        while(parser.next()!=XmlPullParser.END_TAG){
            if(parser.getEventType()!=XmlPullParser.START_TAG)
                continue;
            if(parser.getName().equalsIgnoreCase("Beacon")){
                // nextText returns the element text and leaves the parser on the Beacon end tag,
                // so the loop's next call moves on to the following sibling.
                String text = parser.nextText();
                service.addBeacon(new Beacon(UrlUtil.toUrl(text), Beacon.BeaconType.EXTERNAL));
            }else {
                skipElement();
            }
        }
    }

    /**
     * Attributes are read first, while the parser is still on the Gateway start tag; once next has
     * moved past it they are no longer there. Missing attributes come back as null and are passed
     * on as such.
     */
    private void readGateway(final AnnotatedService annotated_service) throws IOException, XmlPullParserException{
        parser.require(XmlPullParser.START_TAG, namespace, "Gateway");

        String name = parser.getAttributeValue(namespace,"Name");
        String edition = parser.getAttributeValue(namespace, "Edition");
        String rewriteMode = parser.getAttributeValue(namespace, "RewriteMode");
        String authType = parser.getAttributeValue(namespace, "Auth");
        String defaultEnabled = parser.getAttributeValue(namespace, "Default");

        URL gateway_url=null;

        while(parser.next()!=XmlPullParser.END_TAG){
            if(parser.getEventType()!=XmlPullParser.START_TAG)
                continue;

            // If several Location children appear, the last one wins.
            if(parser.getName().equalsIgnoreCase("Location")){
                gateway_url = UrlUtil.toUrl(parser.nextText());
            } else {
                skipElement();
            }
        }

        // A gateway without a Location aborts the whole parse with an exception rather than being
        // dropped.
        if(gateway_url == null) throw new XmlPullParserException("Cannot determine URL for Gateway");

        Gateway gateway = new Gateway(gateway_url, authType);
        gateway.setStoreUrl(name);
        gateway.setRewriteMode(rewriteMode);
        gateway.setEdition(edition);
        gateway.setEnabled(defaultEnabled);
        annotated_service.addGateway(gateway);
    }

    private void readGateways(final AnnotatedService annotated_service) throws IOException, XmlPullParserException{
        parser.require(XmlPullParser.START_TAG, namespace, "Gateways");
        while(parser.next() != XmlPullParser.END_TAG){
            if(parser.getEventType() != XmlPullParser.START_TAG){
                continue;
            }
            if(parser.getName().equalsIgnoreCase("Gateway")){
                readGateway(annotated_service);
            }else{
                skipElement();
            }
        }
    }

    private void readInternalBeacons(final AnnotatedService service) throws IOException, XmlPullParserException{
        parser.require(XmlPullParser.START_TAG, namespace, "Internal");
        while(parser.next() != XmlPullParser.END_TAG){
            if(parser.getEventType()!= XmlPullParser.START_TAG){
                continue;
            }
            if(parser.getName().equalsIgnoreCase("Beacon")){
                String text = parser.nextText();
                service.addBeacon(new Beacon(UrlUtil.toUrl(text), Beacon.BeaconType.INTERNAL));
            }else {
                skipElement();
            }
        }
    }

    /**
     * Always throws; ServicesParser reads services through parseService instead.
     */
    @Override
    protected void parseDocument() throws XmlPullParserException {
        throw new XmlPullParserException("Not implemented call explict parser call");
    }

    public AnnotatedService parseService() throws IOException, XmlPullParserException{
        final AnnotatedService s = new AnnotatedService();

        // Read before the loop for the same reason as the gateway attributes: only the start tag
        // carries them.
        s.setServiceType(parser.getAttributeValue(namespace, "type"));

        while(parser.next() != XmlPullParser.END_TAG){
            if(parser.getEventType() != XmlPullParser.START_TAG){
                continue;
            }
            String tag = parser.getName();
            // Unlike the nested readers, this switch matches tag names case-sensitively, so for
            // example a "name" element falls to skipElement.
            switch(tag){
                case "Name": s.setName(parser.nextText()); break;
                case "SRID": s.setId(parser.nextText()); break;
                case "Address":
                    String url = parser.nextText();
                    if(url!= null)
                        s.setDiscoveryUrl(UrlUtil.toUrl(url));
                    break;
                case "Beacons": readBeacons(s); break;
                case "Gateways": readGateways(s); break;
                default: skipElement();
            }
        }
        return s;
    }
}
