/*
 * Builds a namespaced service record in XML and parses it with
 * ServiceRecordParser.createFromStream. The record holds one store service, one service of another
 * type and an end-point. Each test passes in its own gateways fragment, while the store's name,
 * SRID, address and three beacons stay fixed. The tests check the parsed store and, for each
 * gateway, the default flag, auth, edition and rewrite mode. They also check the beacon types in
 * order, and that a gateway missing its Auth attribute fails the whole parse with an
 * invalid-service-record code.
 */
package com.pelvaro.client.deliveryservices.servicerecord.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvaro.client.UrlRewriter.UrlRewriter;
import com.pelvaro.client.authmanager.networklocation.Beacon;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A store's service record file (the XML that provisions an account) read into stores, gateways and beacons. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRecordParserTest {

    private static ServiceRecordParser parse(String gateways) throws Exception {
        // Only the Service of type store should become a StoreInfo. The other-typed Service is
        // there to be skipped, and End-point sits outside any Service.
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<Services version=\"1.0\" xmlns=\"urn:test:servicerecord\">"
                + "<Service type=\"store\"><Name>Main Store</Name><SRID>srid-1</SRID>"
                + "<Address>https://store.example.test/discovery</Address>"
                + "<Gateways>" + gateways + "</Gateways>"
                + "<Beacons><Internal><Beacon>http://intranet.example.test</Beacon></Internal>"
                + "<External><Beacon>http://www.example.test</Beacon><Beacon>http://other.example.test</Beacon></External></Beacons>"
                + "</Service>"
                + "<Service type=\"other\"><Name>Ignored</Name></Service>"
                + "<End-point>https://store.example.test/endpoints</End-point>"
                + "</Services>";
        return ServiceRecordParser.createFromStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void readsStoresGatewaysBeaconsAndEndpointFromANamespacedRecord() throws Exception {
        ServiceRecordParser parser = parse(
                "<Gateway Name=\"gw-a\" Auth=\"RSA\" Edition=\"Standard\" RewriteMode=\"NONE\"><Location>https://a.example.test</Location></Gateway>"
                + "<Gateway Name=\"gw-b\" Auth=\"Domain\" Edition=\"Advanced\" RewriteMode=\"SG_RW\" Default=\"true\"><Location>https://b.example.test</Location></Gateway>");

        // Exactly one store results although the record holds two Service elements, so the other
        // type is ignored.
        assertEquals(1, parser.m_stores.size());
        StoreInfo store = parser.m_stores.get(0);
        assertEquals("srid-1", store.srid);
        assertEquals("Main Store", store.name);
        assertEquals("https://store.example.test/discovery", store.discoveryUrl.toString());
        assertEquals("https://store.example.test/endpoints", parser.m_endPointServiceUrl);

        assertEquals(2, store.gateways.size());
        GatewayInfo a = store.gateways.get(0);
        GatewayInfo b = store.gateways.get(1);
        assertFalse(a.bDefault);
        // The expected codes pair RSA with 2, Domain with 1, Standard with 0 and Advanced with 1.
        // RewriteMode NONE maps to NoRewrite and SG_RW maps to SG.
        assertEquals(2, a.auth);
        assertEquals(0, a.edition);
        assertEquals(UrlRewriter.UrlRewriteMode.NoRewrite, a.rewriteMode);
        assertTrue(b.bDefault);
        assertEquals(1, b.auth);
        assertEquals(1, b.edition);
        assertEquals(UrlRewriter.UrlRewriteMode.SG, b.rewriteMode);
        assertEquals("https://b.example.test", b.location.toString());

        // Beacons keep document order, the internal one first and then the two external ones, so
        // index 0 is Internal and index 2 is External.
        assertEquals(3, store.beacons.size());
        assertEquals(Beacon.BeaconType.Internal, store.beacons.get(0).beaconType);
        assertEquals(Beacon.BeaconType.External, store.beacons.get(2).beaconType);
    }

    @Test
    public void firstGatewayBecomesDefaultWhenNoneIsAndAnIncompleteGatewayRejectsTheRecord() throws Exception {
        ServiceRecordParser parser = parse(
                "<Gateway Name=\"gw-a\" Auth=\"DomainAndRSA\" Edition=\"Enterprise\" RewriteMode=\"ENTCVPN_RW\"><Location>https://a.example.test</Location></Gateway>"
                + "<Gateway Name=\"gw-b\" Auth=\"SMS\" Edition=\"Enterprise\" RewriteMode=\"NONE\"><Location>https://b.example.test</Location></Gateway>");
        StoreInfo store = parser.m_stores.get(0);
        // Neither gateway sets Default, so the first one in the record is made default and the
        // other stays false.
        assertTrue(store.gateways.get(0).bDefault);
        assertFalse(store.gateways.get(1).bDefault);

        try {
            // Dropping Auth from an otherwise complete gateway makes the parse throw
            // DeliveryServicesException instead of returning a gateway with a missing field.
            parse("<Gateway Name=\"gw-a\" Edition=\"Enterprise\" RewriteMode=\"NONE\"><Location>https://a.example.test</Location></Gateway>");
            fail("a gateway without Auth was accepted");
        } catch (DeliveryServicesException e) {
            assertEquals(AsyncTaskStatus.StatusErrorInvalidServiceRecord, e.getErrorCode());
        }
    }
}
