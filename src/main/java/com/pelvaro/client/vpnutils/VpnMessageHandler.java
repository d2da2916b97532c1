package com.pelvaro.client.vpnutils;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelvaro.client.pnagent.PNAgentCore;

import java.lang.ref.WeakReference;

// Forwards messages from the VPN service to PNAgentCore
public class VpnMessageHandler extends Handler {
    private static final String TAG = "VpnMessageHandler";
    /**
     * Held weakly, so this handler never keeps PNAgentCore alive. Every message re-reads the
     * reference and is dropped quietly once it has been cleared.
     */
    private WeakReference<PNAgentCore> pnagentCoreWeakReference = null;
    /**
     * This only caches the last value read from the weak reference. Every case overwrites it
     * before use, so it should not be relied on between messages.
     */
    private PNAgentCore pnagentCore = null;

    public VpnMessageHandler(WeakReference<PNAgentCore> pnagentCoreWeakReference) {
        this.pnagentCoreWeakReference = pnagentCoreWeakReference;
    }

    @Override
    public void handleMessage(Message msg) {
        Log.d(TAG, "received message from VPNService: " + msg.what);
        switch (msg.what) {
            // VPN established
            case 5001: {
                Log.d(TAG, "Vpn established, starting launchDsConfigAndEndpointTask (VPN + CVPN)");

                // vpnService asked to handshake, meaning that VPN conn established
                // get the messenger so that in the future we can send messages to the VPN service
                VpnServiceMessenger.instance().setMessanger(msg.replyTo);

                // Once the both VPN/CVPN are established we continue with the setup
                pnagentCore = pnagentCoreWeakReference.get();
                if (pnagentCore != null) {
                    pnagentCore.VPNEstablishedStartDSAuth();
                }
            }
            break;

            // VPN disconnected
            case 5002: {
                pnagentCore = pnagentCoreWeakReference.get();
                if (pnagentCore != null) {
                    pnagentCore.VPNDisconnected();
                }
            }
            break;

            // VPN error codes, passed on as they are
            case 7000:
            case 7001:
            case 7002:
            case 7003:
            case 7004:
            case 7005: {
                // Codes 7000 to 7005 all go through one call, so PNAgentCore receives the raw code
                // and has to tell the errors apart itself.
                pnagentCore = pnagentCoreWeakReference.get();
                if (pnagentCore != null) {
                    pnagentCore.VPNError(msg.what);
                }
            }
            break;

            // Codes this handler does not know are passed to the base Handler and are not
            // forwarded to PNAgentCore.
            default: {
                super.handleMessage(msg);
            }
        }
    }
}
