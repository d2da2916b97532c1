/*
 * Shows the License tab. tabInfo builds its tab entry from the license title, icon and this class.
 * onCreate fills two heading views in the license layout with bracketed version strings: one from
 * the native OpenSSL version call on IPCInterfaceBtStatus, and one built from the PC/SC-Lite
 * version on IPCService.
 */
package com.galrinex.android.credential.library.tabs.license;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TextView;

import com.galrinex.android.credential.library.R;
import com.galrinex.android.credential.library.TabInfo;
import com.galrinex.android.pcsc.IPCService;
import com.galrinex.android.pcsc.ifdh.bt.IPCInterfaceBtStatus;

public class LicenseActivity extends Activity {
    // helper function to generate this activity's tab object
    public static TabInfo tabInfo(Resources res) {
        return new TabInfo(
                res.getText(R.string.license_title).toString(),
                res.getDrawable(R.drawable.icon_license_tab, null),
                LicenseActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.license);

        TextView licenseTitleOpenSSL = (TextView) findViewById(R.id.licenseTitleOpenSSL);
        // The OpenSSL version text comes from a native call and is shown as returned, only wrapped
        // in brackets.
        String s = IPCInterfaceBtStatus.nativeOpenSslVersion();
        licenseTitleOpenSSL.setText("[" + s + "]");

        TextView licenseTitlePcsc = (TextView) findViewById(R.id.licenseTitlePcsc);
        // s is reused for the second heading, so a version X shows as "[PC/SC-Lite vX]".
        s = "PC/SC-Lite v" + IPCService.pcscVersion();
        licenseTitlePcsc.setText("[" + s + "]");
    }
}
