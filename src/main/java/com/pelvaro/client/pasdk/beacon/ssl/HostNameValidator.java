/*
 * Checks that a TLS socket finished a real handshake and that its peer host matches the
 * certificate, using the platform's default hostname verifier. On a mismatch, the connection goes
 * ahead if the hub session is already trusted or its uuid is in the stored trusted set; otherwise
 * the user is asked, and a refusal becomes an SSLHandshakeException.
 */
package com.pelvaro.client.pasdk.beacon.ssl;

import android.content.Context;
import android.util.Log;

import com.pelvaro.client.pasdk.beacon.HubSession;
import com.pelvaro.client.pasdk.beacon.ssl.certPrompt.DialogController;
import com.pelvaro.client.pasdk.beacon.ssl.certPrompt.UntrustedHubException;

import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class HostNameValidator {

    private static final String TAG = "BeaconRanger";

    public void verifyHostname(SSLSocket socket) throws SSLException {
        SSLSession session = socket.getSession();
        // An invalid session or the null cipher suite means no real handshake took place.
        if (!session.isValid() || session.getCipherSuite().equals("SSL_NULL_WITH_NULL_NULL")) {
            throw new SSLHandshakeException("SSL handshake failed");
        }
        String hostname = session.getPeerHost();
        Log.i(TAG, "HostNameValidator.verifyHostname.hostname=" + hostname);
        // With no peer host there is nothing to compare, so the check passes.
        if (hostname == null) {
            return;
        }

        HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
		if (!hv.verify(hostname, session)) {
            Log.w(TAG, "HostNameValidator.verifyHostname.failed. Expected " + hostname + ", found " + session.getPeerPrincipal());
		    // DialogController adds to this set when the user picks OK; a missing key gives an
		    // empty set.
		    Set<String> set = HubSession.getActivity().getSharedPreferences("workspaceHubPreference", Context.MODE_MULTI_PROCESS).getStringSet("trusted_hub", new HashSet<String>());
		    Log.i(TAG, "HostNameValidator.trust hub " + set.toString() + " " + set.size());

			// Hubs the user already trusted skip the prompt
			if (HubSession.getSslInfo().trusted || set.contains(HubSession.getSslInfo().uuid)) {				
				Log.i(TAG, "checkServerTrusted.already trusted" + set.contains(HubSession.getSslInfo().uuid));
			} else {
				DialogController c = new DialogController(HubSession.getActivity(),
						HubSession.getActivity().getLayoutInflater());

				try {
					// Blocks until the user answers or the wait times out.
					c.promptUser();
				} catch (UntrustedHubException e) {
					throw new SSLHandshakeException("Expected " + hostname + ", found " + session.getPeerPrincipal());
				}
			}
		}
    }
}
