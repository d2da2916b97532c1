// Stand-in for the smart-card library's PcscActivity: the base of its reader screens
// (InterfaceDetailsActivity, CertificateDetailsActivity). It binds the library's PC/SC client
// (PcscLite) while the screen lives and hands reader attach and detach on as interface availability.
// Card state events come from the native PC/SC daemon, a device stack that is not rebuilt, so no
// credential availability arrives.
package com.galrinex.android.credential.library.tabs.status;

import android.app.Activity;
import android.os.Bundle;

import com.galrinex.android.credential.library.R;
import com.galrinex.android.pcsc.type.InterfaceDescription;
import com.galrinex.android.pcsc.type.VendorDescription;
import com.galrinex.android.pcsclite.client.JniPcscLite;
import com.galrinex.android.pcsclite.client.PcscLite;
import com.galrinex.android.pcsclite.client.PcscReaderCallback;
import com.galrinex.android.pcsclite.client.PcscStatusCallback;

public abstract class PcscActivity extends Activity implements PcscStatusCallback, PcscReaderCallback {
    protected PcscLite pcsc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pcsc = new PcscLite(this);
        pcsc.register((PcscStatusCallback) this, this);
        pcsc.register((PcscReaderCallback) this, this);
        pcsc.bindPcscService();
    }

    @Override
    protected void onDestroy() {
        if (pcsc != null) {
            pcsc.unregister((PcscReaderCallback) this);
            pcsc.unregister((PcscStatusCallback) this);
            pcsc.unbindPcscService();
            pcsc = null;
        }
        super.onDestroy();
    }

    protected void onCredentialAvailability(InterfaceDescription interfaceDescription, String state, int insertionCounter) {
    }

    protected void onInterfaceAvailability(InterfaceDescription interfaceDescription, VendorDescription vendorDescription, String state) {
    }

    @Override
    public void onPcscBound(JniPcscLite pcscLite) {
    }

    @Override
    public void onPcscRefused(JniPcscLite pcscLite, String reason, int code) {
    }

    @Override
    public void onPcscUnbound() {
    }

    @Override
    public void readerAttached(InterfaceDescription interfaceDescription, VendorDescription vendorDescription) {
        onInterfaceAvailability(interfaceDescription, vendorDescription, getString(R.string.credential_interface_state_attached));
    }

    @Override
    public void readerDetached(InterfaceDescription interfaceDescription) {
        onInterfaceAvailability(interfaceDescription, null, getString(R.string.credential_interface_state_detached));
    }

    @Override
    public void remoteServiceDoesNotSupportThisInterface() {
    }
}
