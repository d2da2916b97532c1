// Stand-in for the smart-card library's IPCService :
// the base of IPCServicePcsc, the in-app PC/SC service. In the library it starts the native PC/SC
// daemon; that daemon is a device stack not rebuilt here, so initialize has nothing to start and
// there is no daemon version to report.
package com.galrinex.android.pcsc;

import android.app.Service;
import android.content.Context;

public abstract class IPCService extends Service {
    /** Whether one reader list serves the credential and PC/SC clients; IPCServicePcsc.createIntent sets it. */
    public static boolean unify = true;

    protected void initialize(Context context, boolean unified) {
    }

    public static String pcscVersion() {
        return "(not available)";
    }
}
