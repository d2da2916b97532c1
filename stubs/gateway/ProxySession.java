// Stand-in for the MVPN SDK's ProxySession (the micro-VPN library's gateway session, not in the first commit and served
// by no registry; the first commit imports it as gateway., session. and app.proxy.ProxySession): the session that the
// MITM proxy hands to its RequestRewriter, one for the process until stop() ends it.
package gateway;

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
}
