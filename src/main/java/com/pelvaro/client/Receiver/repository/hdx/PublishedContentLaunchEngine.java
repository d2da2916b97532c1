/*
 * Opens published content and web links outside the HDX session path. Resource launches and
 * launchSessionContent trim the address, check that it is a valid URL, and send an ACTION_VIEW
 * intent so the system chooses a handler. The three-argument overload instead opens its string in
 * a Custom Tab with the page title shown and URL bar hiding on. An address that fails the URL
 * check gives -1.
 */
package com.pelvaro.client.Receiver.repository.hdx;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import androidx.browser.customtabs.CustomTabsIntent;
import android.webkit.URLUtil;

import launcher.ActivityLauncher;
import com.pelvaro.client.Receiver.repository.stores.Resource;

public class PublishedContentLaunchEngine implements ILaunchEngine {
    private static final String TAG = "PublishedContentLaunchEngine";

    /**
     * The holder class gives one lazily created instance shared by every caller of getInstance.
     */
    private static class LazyHolder {
        static final PublishedContentLaunchEngine INSTANCE = new PublishedContentLaunchEngine();
    }

    public static PublishedContentLaunchEngine getInstance() {
        return LazyHolder.INSTANCE;
    }

    private PublishedContentLaunchEngine() {
    }

    @Override
    public int launchSession(@NonNull Activity activity, @NonNull Resource resource, @NonNull String storeId) {
        // With no content location, nothing is started and the method still returns 0.
        if (resource.getContentLocation() != null) {
            // Trimming first lets a location with leading or trailing spaces pass the URL check
            // and parse cleanly.
            String contentAddress = resource.getContentLocation().toString().trim();
            if (!URLUtil.isValidUrl(contentAddress)){
                return -1;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(contentAddress));
            ActivityLauncher.startActivity(activity, intent);
        }
        return 0;
    }

    public int launchSessionContent(@NonNull Activity activity, @NonNull String resourceContentAddress) {
        if (resourceContentAddress != null) {
            String contentAddress = resourceContentAddress.toString().trim();
            if (!URLUtil.isValidUrl(contentAddress)){
                return -1;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(contentAddress));
            ActivityLauncher.startActivity(activity, intent);
        }
        return 0;
    }

    @Override
    public int launchSession(@NonNull Activity activity, @NonNull String icaFile, @NonNull String storeId) {
        // Here the icaFile argument is treated as a web address rather than ICA content, and
        // storeId is not used.
        if (URLUtil.isValidUrl(icaFile)) {
            // The builder settings show the page title and let the URL bar hide while the user
            // scrolls.
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setShowTitle(true);
            builder.enableUrlBarHiding();
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(activity, Uri.parse(icaFile));
            return 0;
        } else {
            return -1;
        }
    }

    @Override
    public int launchSession(@NonNull Activity activity, @NonNull String icaFile, @NonNull String storeId, String path) {
        return 0;
    }
}
