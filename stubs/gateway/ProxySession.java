// Stand-in for the MVPN SDK's ProxySession (the micro-VPN library's gateway session, not in the first commit and served
// by no registry; the first commit imports it as gateway., session. and app.proxy.ProxySession): the session that the
// MITM proxy hands to its RequestRewriter, one for the process until stop() ends it. Its gateway host, session
// cookie and user agent are those of the managing MAM client's tunnel configuration; an error is reported to the
// app's Messengers as the SDK reports the tunnel's state (MicroVPNTunnelHelper).
package gateway;

import android.content.Context;
import android.os.Message;

import com.pelvaro.mvpn.api.ResponseStatusCode;
import com.pelvaro.mvpn.helper.MicroVPNTunnelHelper;
import com.pelvaro.sdk.appcore.api.MamSdk;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;

import org.apache.http.HttpHost;

public class ProxySession {
    private static ProxySession instance;

    public static ProxySession createDefault() {
        return new ProxySession();
    }

    public static synchronized ProxySession getInstance() {
        if (instance == null) {
            instance = createDefault();
        }
        return instance;
    }

    public static synchronized void stop() {
        instance = null;
    }

    /** The gateway, at port 443 unless its host names another. */
    public HttpHost getGatewayHost() {
        TunnelConfiguration configuration = configuration();
        return configuration == null || configuration.getAgHost() == null ? null : HttpHost.create(configuration.getAgHost());
    }

    public String getSessionCookie() {
        TunnelConfiguration configuration = configuration();
        return configuration == null ? null : configuration.getCookie();
    }

    public String getUserAgentSuffix() {
        TunnelConfiguration configuration = configuration();
        return configuration == null || configuration.getUserAgent() == null ? "" : configuration.getUserAgent();
    }

    public void reportError(ResponseStatusCode errorCode, Context context) {
        MicroVPNTunnelHelper.j(Message.obtain(null, errorCode.getValue()));
    }

    private static TunnelConfiguration configuration() {
        Context context = MamSdk.getAppContext();
        return context == null ? null : TunnelConfiguration.getInstance(context);
    }
}
