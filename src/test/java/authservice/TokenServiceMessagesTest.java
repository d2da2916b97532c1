/*
 * Walks one token exchange end to end: AuthChallenge2.extractIfPresent reads a CitrixAuth
 * challenge from response headers for a store URL, RequestTokenRequest turns that challenge and a
 * requested lifetime into a requesttoken XML document, and RequestTokenResponse2.parse reads the
 * token from the reply. Each step's output feeds the next, except that the reply is a literal
 * document.
 */
package authservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.FormatException;
import com.pelvaro.auth.impl.XmlParser;
import javax.xml.xpath.XPathFactory;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;

/**
 * A store answers 401 with a CitrixAuth challenge; the client asks the token service named there for a token,
 * and reads the token from the service's requesttokenresponse.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenServiceMessagesTest {

    private static final String CHALLENGE = "CitrixAuth realm=\"Store\", reqtokentemplate=\"\", reason=\"Authenticate\", "
            + "locations=\"https://sf.example.com/Auth/v1/token\", serviceroot-hint=\"https://sf.example.com/Store\"";

    @Test
    public void challengeLeadsToTokenRequestAndTokenIsRead() throws Exception {
        AMUrl store = new AMUrl("https://sf.example.com/Store/resources/v2");
        // With only a Basic challenge present, extractIfPresent is expected to return null rather
        // than a challenge.
        assertNull(AuthChallenge2.extractIfPresent(new Header[] {new BasicHeader("WWW-Authenticate", "Basic realm=\"x\"")}, store));
        // The CitrixAuth header comes after a Negotiate one and has a lowercase name; the test
        // expects it still to be found.
        AuthChallenge2 challenge = AuthChallenge2.extractIfPresent(new Header[] {
                new BasicHeader("WWW-Authenticate", "Negotiate"), new BasicHeader("www-authenticate", CHALLENGE)}, store);
        assertEquals("https://sf.example.com/Auth/v1/token", challenge.getFirstLocation().getCanonicalUrlStr());

        // The lifetime is passed as a string and is expected to appear unchanged in
        // requested-lifetime.
        Document request = new RequestTokenRequest(challenge, "57600").toDocument();
        assertEquals("Store", XPathFactory.newInstance().newXPath().evaluate("/requesttoken/for-service", request));
        assertEquals("57600", XPathFactory.newInstance().newXPath().evaluate("/requesttoken/requested-lifetime", request));

        String ns = "http://pelvaro.com/delivery-services/1-0/auth/requesttokenresponse";
        // The reply's elements sit in the default namespace ns, so the reply is parsed
        // namespace-aware before RequestTokenResponse2 reads it.
        RequestTokenResponse2 response = RequestTokenResponse2.parse(XmlParser.parseXmlStringNamespaceAware(
                "<requesttokenresponse xmlns=\"" + ns + "\"><for-service>Store</for-service><token>tkn-1</token>"
                        + "<lifetime>16:00:00</lifetime></requesttokenresponse>"));
        assertEquals("tkn-1", response.token);
        // This reply has for-service but no token element; parse must throw FormatException, and
        // fail is reached only if it returns.
        try {
            RequestTokenResponse2.parse(XmlParser.parseXmlStringNamespaceAware(
                    "<requesttokenresponse xmlns=\"" + ns + "\"><for-service>Store</for-service></requesttokenresponse>"));
            fail("a response without a token is refused");
        } catch (FormatException expected) {
            // no token
        }
    }
}
