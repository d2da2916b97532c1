/*
 * Builds a UrlRewriter the way a gateway logon result leaves it and checks how it translates one
 * store URL. rewriterAfterLogon sets the gateway address on the result's rewriter and then sets
 * the mode on the result. The rewriter it returns sees that mode. The second test round-trips the
 * rewriter through Java serialization and expects the same mode and translation.
 */
package com.pelvaro.client.UrlRewriter;

import static org.junit.Assert.assertEquals;

import com.pelvaro.client.authmanager.accessgateway.authentication.AgAuthResult;
import com.pelvaro.client.authmanager.accessgateway.authentication.AgAuthResultEntEdition;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Store requests made across an Access Gateway go through the rewriter that the gateway logon
 * leaves in its result (AgEntEdition sets the gateway address and the rewrite mode).
 */
@RunWith(RobolectricTestRunner.class)
public class UrlRewriterTest {

    private static final String STORE_URL = "http://storefront.corp.example/Citrix/Store/resources/v2?sort=name";

    private static UrlRewriter rewriterAfterLogon(UrlRewriter.UrlRewriteMode mode) throws Exception {
        AgAuthResult result = new AgAuthResultEntEdition();
        result.getUrlRewriter().setGatewayAddress(new URL("https://gateway.example.com"));
        result.setUrlRewriteMode(mode);
        return result.getUrlRewriter();
    }

    @Test
    public void rewritesStoreAddressesThroughTheGatewayByMode() throws Exception {
        URL store = new URL(STORE_URL);
        // EntCvpn keeps the whole original address in the path. It puts /cvpn/, the scheme, the
        // host with explicit port 80, and the original path and query under the gateway, whose
        // port 443 is filled in.
        assertEquals("https://gateway.example.com:443/cvpn/http/storefront.corp.example:80/Citrix/Store/resources/v2?sort=name",
                rewriterAfterLogon(UrlRewriter.UrlRewriteMode.EntCvpn).translateUrl(store).toExternalForm());
        // SG drops the store host and keeps only its path and query on the gateway.
        assertEquals("https://gateway.example.com:443/Citrix/Store/resources/v2?sort=name",
                rewriterAfterLogon(UrlRewriter.UrlRewriteMode.SG).translateUrl(store).toExternalForm());
        assertEquals(STORE_URL, rewriterAfterLogon(UrlRewriter.UrlRewriteMode.NoRewrite).translateUrl(store).toExternalForm());
        // A fresh result's rewriter, with no gateway or mode set, leaves the URL unchanged, just
        // like NoRewrite.
        assertEquals(STORE_URL, new AgAuthResultEntEdition().getUrlRewriter().translateUrl(store).toExternalForm());
    }

    @Test
    public void theStoredRewriterKeepsItsGatewayAndMode() throws Exception {
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(blob)) {
            out.writeObject(rewriterAfterLogon(UrlRewriter.UrlRewriteMode.SG));
        }
        UrlRewriter restored;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(blob.toByteArray()))) {
            restored = (UrlRewriter) in.readObject();
        }
        assertEquals(UrlRewriter.UrlRewriteMode.SG, restored.getUrlRewriteMode());
        assertEquals("https://gateway.example.com:443/Citrix/Store/resources/v2?sort=name",
                restored.translateUrl(new URL(STORE_URL)).toExternalForm());
    }
}
