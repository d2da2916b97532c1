/*
 * Checks a connected TLS socket after its handshake. The session must be real, and the peer
 * certificate should match the host name. When it does not match, the code consults the hub trust
 * state held in HubSession and in shared preferences. A mismatch is accepted silently if the
 * current hub is marked trusted or its uuid is in the stored set. Otherwise the user is prompted
 * through DialogController, and a refusal becomes an SSLHandshakeException.
 */
package app.beacon.ssl;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelvaro.client.pasdk.beacon.HubSession;
import com.pelvaro.client.pasdk.beacon.ssl.certPrompt.DialogController;
import com.pelvaro.client.pasdk.beacon.ssl.certPrompt.UntrustedHubException;

import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class HubHostnameVerifier {

    public void verifyHostname(SSLSocket socket) throws SSLHandshakeException, SSLPeerUnverifiedException {
        // getSession runs the handshake if it has not happened yet. A failed handshake gives an
        // invalid session with the null cipher suite, and both cases are rejected here.
        final SSLSession session = socket.getSession();
        if ((!session.isValid()) || session.getCipherSuite().equals("SSL_NULL_WITH_NULL_NULL"))
            throw new SSLHandshakeException("SSL handshake failed");

        String hostname = session.getPeerHost();

        Log.i("BeaconRanger", "HostNameValidator.verifyHostname.hostname=" + hostname);
        // With no peer host name there is nothing to compare, so the socket is accepted without a
        // check.
        if (hostname == null) {
            return;
        }

        HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
        if (!hv.verify(hostname, session))
        {
            Log.w("BeaconRanger", "HostNameValidator.verifyHostname.failed. Expected " + hostname + ", found " + session.getPeerPrincipal());
            // Same preference file and key that HubTrustManager reads, so both checks agree on
            // which hubs are trusted.
            SharedPreferences sslTrustedHubs = HubSession.getActivity().getSharedPreferences("workspaceHubPreference", Activity.MODE_MULTI_PROCESS);
            Set<String> hubSet  = sslTrustedHubs.getStringSet("trusted_hub", new HashSet<String>());
            Log.i("BeaconRanger", "HostNameValidator.trust hub "+ hubSet.toString()+" "+hubSet.size());
            if(HubSession.getSslInfo().trusted || hubSet.contains(HubSession.getSslInfo().uuid)){
                Log.i("BeaconRanger", "checkServerTrusted.already trusted"+hubSet.contains(HubSession.getSslInfo().uuid));
            }else {
                DialogController certPrompt = new DialogController(HubSession.getActivity(), HubSession.getActivity().getLayoutInflater());
                //show prompt to user and if user choose to trust, accept it, or else throw a handshake exception.
                try {
                    // A normal return means the user chose to trust the hub. Only
                    // UntrustedHubException counts as refusal.
                    certPrompt.promptUser();
                } catch (UntrustedHubException uh) {
                    throw new SSLHandshakeException("Expected " + hostname + ", found " + session.getPeerPrincipal());
                }
                return;
            }
        }
    }
}
