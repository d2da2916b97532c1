// Stand-in for the smart-card library's FipsOpenSSL :
// the handle on the library's FIPS OpenSSL module, which is native and not rebuilt; it only keeps the
// context it was made for. Used by IPCServicePcsc, InterfaceDetailsActivity, BAISmartCardSupport and
// CSSLSocketFactory.
package com.galrinex.android.middleware;

import android.content.Context;

public class FipsOpenSSL {
    private final Context context;

    public FipsOpenSSL(Context context) {
        this.context = context;
    }
}
