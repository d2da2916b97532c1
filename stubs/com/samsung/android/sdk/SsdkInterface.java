// Stand-in for the Samsung SDK base library's SsdkInterface (not served by any registry): what each
// Samsung SDK package (here the HCI one, com.samsung.android.sdk.hci.Shci) offers its app.
package com.samsung.android.sdk;

import android.content.Context;

public interface SsdkInterface {
    void initialize(Context context) throws SsdkUnsupportedException;

    boolean isFeatureEnabled(int type);

    int getVersionCode();

    String getVersionName();
}
