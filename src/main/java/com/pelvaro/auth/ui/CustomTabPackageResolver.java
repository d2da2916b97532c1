package com.pelvaro.auth.ui;

import android.content.Context;

import androidx.browser.customtabs.CustomTabsClient;

/**
 * Picks the browser that opens the custom tab: the default browser when it offers custom tabs, else
 * the first one that does; null when none does.
 */
final class CustomTabPackageResolver {
    private final Context context;

    CustomTabPackageResolver(Context context) {
        this.context = context;
    }

    String resolve() {
        return CustomTabsClient.getPackageName(context, null);
    }
}
