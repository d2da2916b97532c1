/*
 * Checks the peer of an established SSL socket: the session must be valid and must not use the
 * null cipher suite, and the peer hostname must pass the platform's default HTTPS hostname
 * verifier. When hostname verification fails or no hostname is known, the hub is accepted if
 * HubScreen reports it trusted or its UUID is in the "trusted_hub" set in shared preferences.
 * Otherwise the user is prompted through DialogController. Only an UntrustedHubException from that
 * prompt, or a bad session, ends in SSLHandshakeException; a prompt that returns normally accepts
 * the connection.
 */
package com.pelvaro.client.hdxcast.ssl;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelvaro.client.hdxcast.HubScreen;
import com.pelvaro.client.hdxcast.ssl.certPrompt.DialogController;
import com.pelvaro.client.hdxcast.ssl.certPrompt.UntrustedHubException;

import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class HostNameValidator {

    private static final String TAG = "HubScreen";


     public void verifyHostname(final SSLSocket socket) throws SSLException {
         SSLSession session = socket.getSession();

         // Reject invalid sessions and the null cipher suite
         if (!session.isValid() || session.getCipherSuite().equals("SSL_NULL_WITH_NULL_NULL")) {
             throw new SSLHandshakeException("SSL handshake failed");
         }

         String hostname = session.getPeerHost();
         Log.i(TAG,"HostNameValidator.verifyHostname.hostname="+hostname);
         // Verify the cert name against the peer hostname; without a hostname
         // the hub has to be trusted explicitly
         if (hostname != null && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)) {
             return;
         }

         Log.w(TAG, "HostNameValidator.verifyHostname.failed. Expected " + hostname
                    + ", found " + session.getPeerPrincipal());
         SharedPreferences cdmPreferencesList= HubScreen.getInstance().getContext().getSharedPreferences("workspaceHubPreference", Context.MODE_MULTI_PROCESS);
         Set<String> setOfTrustedHubs =cdmPreferencesList.getStringSet("trusted_hub",new HashSet<String>());
         Log.i(TAG, "HostNameValidator.trust hub "+setOfTrustedHubs.toString()+" "+setOfTrustedHubs.size());
         // Either source of trust is enough; the prompt runs only when both say no.
         if(!HubScreen.getInstance().isTrusted() && ! setOfTrustedHubs.contains(HubScreen.getInstance().getHubUuid())){
             DialogController controller = new DialogController(HubScreen.getInstance().getContext(), HubScreen.getInstance().getContext().getLayoutInflater());
             try {

                 controller.promptUser();
             } catch (UntrustedHubException e) {
                 throw new SSLHandshakeException("Expected " + hostname + ", found " + session.getPeerPrincipal());
             }
         }else{
             Log.i(TAG, "checkServerTrusted.already trusted"+ setOfTrustedHubs.contains(HubScreen.getInstance().getHubUuid()));
         }
    }

}
