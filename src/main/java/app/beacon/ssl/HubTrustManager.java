/*
 * An X509TrustManager for hub connections. It accepts a server chain without inspecting it when
 * the current hub is already trusted. Trust comes from HubSession.getSslInfo() or from the
 * "trusted_hub" string set in shared preferences. Otherwise it defers to the platform default
 * trust store. If that store rejects the chain, it asks the user through DialogController, and a
 * refusal rethrows the original error.
 */
package app.beacon.ssl;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelvaro.client.pasdk.beacon.HubSession;
import com.pelvaro.client.pasdk.beacon.ssl.certPrompt.DialogController;
import com.pelvaro.client.pasdk.beacon.ssl.certPrompt.UntrustedHubException;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HubTrustManager implements X509TrustManager {


    /**
     * Platform trust manager. It stays null if the default factory cannot be obtained, and then
     * verifyWithDefault fails every chain, sending each untrusted hub to the prompt.
     */
    private X509TrustManager defaultTrustManager;

    public HubTrustManager() {
        defaultTrustManager = null;

        TrustManagerFactory trustManagerFactory = null;
        try {
            trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore initialises the factory with the system default trusted certificate
            // authorities.
            trustManagerFactory.init((KeyStore)null);
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }catch (KeyStoreException e) {
            e.printStackTrace();
        }
        if(trustManagerFactory != null)
            defaultTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];

    }

    private void verifyWithDefault(X509Certificate chain[], String authType)
            throws CertificateException {
        // Throwing here rather than returning makes checkServerTrusted treat a missing default
        // exactly like a rejected chain.
        if (defaultTrustManager == null)
            throw new CertificateException("no Default TrustManager");
        defaultTrustManager.checkServerTrusted(chain, authType);
    }


    @Override
    public void checkClientTrusted(X509Certificate[] arg0, String arg1)
    {
        // Only logs; no client chain is ever rejected here.
        Log.i("BeaconRanger", "checkClientTrusted =============");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] arg0, String arg1) throws CertificateException
    {
        Log.i("BeaconRanger", "checkServerTrusted =============");
        SharedPreferences sslTrustedHubs = HubSession.getActivity().getSharedPreferences("workspaceHubPreference", Activity.MODE_MULTI_PROCESS);
        Set<String> hubSet  = sslTrustedHubs.getStringSet("trusted_hub", new HashSet<String>());
        Log.i("BeaconRanger", "trusted hub size is "+ hubSet.size()+" "+hubSet.size());
        try {
            // The trusted shortcut skips even the default trust store check.
            if (HubSession.getSslInfo().trusted||hubSet.contains(HubSession.getSslInfo().uuid)) {
                Log.i("BeaconRanger", "checkServerTrusted.already trusted "+hubSet.contains(HubSession.getSslInfo().uuid)+" "+hubSet.size());
                return;
            }else{
                verifyWithDefault(arg0, arg1);		///check whether the certificate is in the trust store
            }
        } catch (CertificateException e){

            // Reached when the default store rejected the chain or no default manager exists.
            Log.i("BeaconRanger","untrusted certificates.");
            DialogController certPrompt = new DialogController(HubSession.getActivity(), HubSession.getActivity().getLayoutInflater());
            //show prompt to user and if user choose to trust, accept it, or else throw certificate exception.
            try{
                // Blocks until the user answers. A normal return accepts the chain, and a refusal
                // rethrows the CertificateException from the default check.
                certPrompt.promptUser();
            }catch(UntrustedHubException uh){
                throw e;
            }
        }

    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        System.out.println("getAcceptedIssuers =============");
        return null;
    }

}
