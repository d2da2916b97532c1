/*
 * Shows the About tab. tabInfo builds the tab entry from the title string, the tab icon and this
 * class. onCreate inflates the about layout and fills one text view with the PC/SC-Lite version
 * reported by IPCService.
 */
package com.galrinex.android.credential.library.tabs.about;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TextView;

import com.galrinex.android.credential.library.R;
import com.galrinex.android.credential.library.TabInfo;
import com.galrinex.android.pcsc.IPCService;

public class AboutActivity extends Activity {
    // helper function to generate this activity's tab object
    public static TabInfo tabInfo(Resources res) {
        return new TabInfo(
                res.getText(R.string.about_title).toString(),
                res.getDrawable(R.drawable.icon_about_tab, null),
                AboutActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or the lookup below finds no view and
        // returns null.
        setContentView(R.layout.about);

        TextView pcscVersion = (TextView) findViewById(R.id.mainPcscVersion);
        pcscVersion.setText("PC/SC-Lite v" + IPCService.pcscVersion());
    }
}
