/*
 * XML is built by string concatenation and handed to AccountsDocParser.parseStream as UTF-8 bytes.
 * The returned AccountsDoc is then walked from account to details to services to store and
 * metadata fields. The same document is parsed a second time with an empty address, and that parse
 * must fail.
 */
package com.pelvaro.sdk.mamservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvaro.sdk.mamservices.api.AccountsDoc;
import com.pelvaro.sdk.mamservices.exception.MAMServicesException;
import com.pelvaro.sdk.mamservices.implementation.services.account.AccountsDocParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An accounts document read as the MAM services read it: each store service with its gateways,
 * beacons and metadata; a store without an address makes the document invalid.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsDocParserTest {

    /**
     * The document holds one account with two annotated services: a store service with one
     * gateway, one internal and one external beacon, and metadata, plus a service of type "other".
     * The address argument is spliced in unescaped, so "" yields an empty Address element.
     */
    private static String doc(String address) {
        return "<accountsDoc><accounts><account><id>a1</id><name>Main</name><published>true</published>"
                + "<details><annotatedServices>"
                + "<annotatedService><Service type=\"store\"><SRID>s1</SRID><Name>Store</Name><Address>" + address + "</Address>"
                + "<Gateways><Gateway Name=\"gw\" Auth=\"Domain\" Edition=\"Enterprise\" RewriteMode=\"None\"><Location>https://gw.example</Location></Gateway></Gateways>"
                + "<Beacons><Internal><Beacon>http://in.example</Beacon></Internal><External><Beacon>http://out.example</Beacon></External></Beacons></Service>"
                + "<metadata><plugins><plugin>p1</plugin></plugins><properties><property name=\"k\" value=\"v\"/></properties></metadata></annotatedService>"
                + "<annotatedService><Service type=\"other\"/></annotatedService>"
                + "</annotatedServices><metadata/></details></account></accounts></accountsDoc>";
    }

    @Test
    public void parsesStoreServicesOfEachAccount() throws Exception {
        AccountsDoc parsed = AccountsDocParser.parseStream(new ByteArrayInputStream(doc("https://store.example/Citrix/Store/discovery").getBytes(StandardCharsets.UTF_8)));

        AccountsDoc.Account account = parsed.getAccounts().get(0);
        assertEquals("a1", account.id);
        assertTrue(account.published);
        AccountsDoc.ServiceInfo service = account.details.get(0).services.get(0);
        // Only the store service survives parsing, so the "other" service is not counted and the
        // size is 1.
        assertEquals(1, account.details.get(0).services.size());
        // The address comes back as a parsed object; for the discovery URL its host is
        // "store.example".
        assertEquals("store.example", service.store.address.getHost());
        // The sole gateway comes out marked default even though the XML has no attribute saying
        // so.
        assertTrue(service.store.gateways.get(0).bDefault);
        // Two beacons appear because the internal and external beacons are merged into one list.
        assertEquals(2, service.store.beacons.size());
        assertEquals("p1", service.metadata.plugins.get(0));
        // The property value is read from the value attribute of the property element.
        assertEquals("v", service.metadata.properties.get(0).value);

        try {
            AccountsDocParser.parseStream(new ByteArrayInputStream(doc("").getBytes(StandardCharsets.UTF_8)));
            // This throw sits outside the catch, so an accepted empty address fails the test
            // instead of being swallowed.
            throw new AssertionError("a store without an address was accepted");
        } catch (MAMServicesException e) {
            assertEquals("StatusErrorInvalidDiscoveryDocument", e.getMessage());
        }
    }
}
