/*
 * Builds the two link parsers from literal URIs and checks their getters and their failures. The
 * create-profile parser percent-decodes each query value and turns numeric options into booleans
 * and ints. A wrong host, an out-of-range gateway flag or a non-numeric option makes its
 * constructor throw URISyntaxException. The launch parser reads the app name, the server and a
 * numeric account row id, and rejects a non-numeric row id the same way.
 */
package com.pelvaro.client.UriParsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URISyntaxException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's links: one that creates an account and a home-screen shortcut that launches an app. */
@RunWith(RobolectricTestRunner.class)
public class UriParsersTest {

    @Test
    public void createProfileLinkFillsTheNewAccountWithDecodedValues() throws Exception {
        // %20 decodes to a space and %2B to a plus, so the gateway name comes back as Main+GW. The
        // values gw=1 and useds=1 read as true.
        CreateProfileUriParser parser = new CreateProfileUriParser("citrixreceiver://createprofile?pname=My%20Store"
                + "&s=store.example.test&u=alice&d=CORP&gw=1&gwt=2&gwa=3&useds=1"
                + "&defaultgateway=https%3A%2F%2Fgw.example.test&gatewayname=Main%2BGW");

        assertEquals("My Store", parser.getProfileName());
        assertEquals("store.example.test", parser.getHostAddress());
        assertEquals("alice", parser.getUserName());
        assertEquals("CORP", parser.getDomain());
        assertTrue(parser.getUseAccessGateway());
        assertEquals(2, parser.getAccessGatewayType());
        assertEquals(3, parser.getAccessGatewayAuthentication());
        assertTrue(parser.isUsingDeliveryServices());
        assertFalse(parser.isWebInterface());
        assertEquals("https://gw.example.test", parser.getDefaultGatewayAddress());
        assertEquals("Main+GW", parser.getGatewayName());
    }

    @Test
    public void createProfileLinkRejectsOtherHostsAndOutOfRangeOrNonNumericOptions() {
        // Each URI fails for one reason: launchapp is not the createprofile host, gw=5 is outside
        // the accepted range, and gwt=abc is not a number.
        String[] bad = {
                "citrixreceiver://launchapp?s=store.example.test",
                "citrixreceiver://createprofile?gw=5",
                "citrixreceiver://createprofile?gwt=abc",
        };
        for (String uri : bad) {
            try {
                new CreateProfileUriParser(uri);
                fail("accepted " + uri);
            } catch (URISyntaxException expected) {
            }
        }
    }

    @Test
    public void shortcutLinkNamesTheAppAndTheAccountRow() throws Exception {
        LaunchAppUriParser parser = new LaunchAppUriParser("ctxs://ws/account/launchapp?s=server.example.test&inname=Note%20pad&pid=7");

        assertEquals("Note pad", parser.getAppInName());
        assertEquals("server.example.test", parser.getAddress());
        assertEquals(7, parser.getDatabaseProfileRowId());
        // A pid that does not parse as an integer is rejected at construction, just as the
        // create-profile options are.
        try {
            new LaunchAppUriParser("ctxs://ws/account/launchapp?pid=seven");
            fail("a non-numeric account row was accepted");
        } catch (URISyntaxException expected) {
        }
    }
}
