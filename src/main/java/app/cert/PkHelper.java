package app.cert;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.pelvaro.mvpn.mitm2.ProxyConnection;
import com.pelvaro.sdk.appcore.api.MamSdk;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;

/**
 * The client certificate's private-key operations for the MITM proxy: a server's CitrixPKOp challenge is signed with
 * the key of the certificate that the connection presents (the gateway's for an AG connection, else the app's), and
 * a certificate that the server imported is fetched again.
 */
public abstract class PkHelper {
    private static final String CHALLENGE_SCHEME = "CitrixPKOp";
    private static final Logger2 logger = Logger2.getInstance();

    /** The challenge of a 401's "WWW-Authenticate: CitrixPKOp <blob>", or null. */
    public static String extractBlob(HttpResponse response) {
        for (Header header : response.getHeaders("www-authenticate")) {
            String value = header.getValue();
            if (value != null && value.startsWith(CHALLENGE_SCHEME + " ")) {
                return value.substring(CHALLENGE_SCHEME.length() + 1).trim();
            }
        }
        return null;
    }

    /** The base64 signature of the base64 challenge with the connection's client key, or null without one. */
    public static String buildChallengeResponse(String blob, HttpContext httpContext, Context context) {
        CertEntry certEntry = currentCert(httpContext, context);
        PrivateKey key = certEntry == null ? null : certEntry.getPrivateKey();
        if (key == null) {
            logger.debug("MVPN-MITM-PkHelper", "No client key for the PK challenge");
            return null;
        }
        try {
            Signature signature = Signature.getInstance("SHA256with" + ("EC".equals(key.getAlgorithm()) ? "ECDSA" : key.getAlgorithm()));
            signature.initSign(key);
            signature.update(Base64.decode(blob, Base64.DEFAULT));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            logger.errorWithThrowable("MVPN-MITM-PkHelper", "Signing the PK challenge failed", e);
            return null;
        }
    }

    /** Fetches the connection's certificate again after the server imported a new one. */
    public static void importCertificate(HttpContext httpContext) {
        Context context = MamSdk.getAppContext();
        AppCertManager certManager = AppCertManager.getInstance(context);
        CertEntry certEntry = isGatewayConnection(httpContext) ? certManager.refreshAgCert(true) : certManager.refreshAppCert(true);
        if (certEntry == null || TextUtils.isEmpty(certEntry.getCertId())) {
            logger.error("MVPN-MITM-PkHelper", "Importing the new certificate failed");
        }
    }

    private static CertEntry currentCert(HttpContext httpContext, Context context) {
        AppCertManager certManager = AppCertManager.getInstance(context);
        return isGatewayConnection(httpContext) ? certManager.getAgCert() : certManager.getAppCert();
    }

    private static boolean isGatewayConnection(HttpContext httpContext) {
        ProxyConnection connection = (ProxyConnection) httpContext.getAttribute("wrappedSocket");
        return connection != null && connection.isMode("AG");
    }
}
