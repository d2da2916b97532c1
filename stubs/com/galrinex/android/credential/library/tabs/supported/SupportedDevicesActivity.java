// Stand-in for the smart-card library's SupportedDevicesActivity: its "Supported devices" tab. The
// library's list of supported readers and tokens is not in the first commit, so the tab says so.
package com.galrinex.android.credential.library.tabs.supported;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TextView;

import com.galrinex.android.credential.library.R;
import com.galrinex.android.credential.library.TabInfo;

public class SupportedDevicesActivity extends Activity {
    public static TabInfo tabInfo(Resources res) {
        return new TabInfo(
                res.getText(R.string.supported_devices_title).toString(),
                res.getDrawable(R.drawable.icon_supported_tab, null),
                SupportedDevicesActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(R.string.supported_devices_none);
        setContentView(text);
    }
}
