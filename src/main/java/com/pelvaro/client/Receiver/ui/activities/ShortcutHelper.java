/*
 * Wraps ShortcutManagerCompat for one store. Every shortcut it pins, updates or disables is keyed
 * by the store id joined to the resource id, and pinning and refreshing both go through build, so
 * they produce the same entry for a resource.
 */
package com.pelvaro.client.Receiver.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.pelvaro.client.Receiver.repository.stores.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.factory.ComponentFactory;
import app.resources2.ShortcutIcons;

/**
 * Home screen shortcuts to a store's resources; each opens the store's screen, which launches the
 * resource named under "appID".
 */
public class ShortcutHelper {
    private final Context context;
    private final String storeId;

    public ShortcutHelper(Context context, String storeId) {
        this.context = context;
        this.storeId = storeId;
    }

    /**
     * A null or empty store id rules shortcuts out, since it would leave both the id prefix and
     * the launch extra blank.
     */
    public static boolean canPinShortcut(Context context, String storeId) {
        return !TextUtils.isEmpty(storeId) && ShortcutManagerCompat.isRequestPinShortcutSupported(context);
    }

    public void pinShortcut(Resource resource) {
        ShortcutManagerCompat.requestPinShortcut(context, build(resource), null);
    }

    /**
     * A pinned shortcut can't be taken off the home screen by the app: it is disabled instead.
     */
    public void unpinShortcut(Resource resource) {
        ShortcutManagerCompat.disableShortcuts(context, Collections.singletonList(shortcutId(resource)), null);
    }

    /**
     * updateShortcuts only changes shortcuts that already exist with matching ids, so a resource
     * that was never pinned is not added here.
     */
    public void refreshShortcuts(List<Resource> resources) {
        List<ShortcutInfoCompat> shortcuts = new ArrayList<>();
        for (Resource resource : resources) {
            shortcuts.add(build(resource));
        }
        ShortcutManagerCompat.updateShortcuts(context, shortcuts);
    }

    /**
     * For example, store "s1" and resource "r9" give "s1/r9", so equal resource ids in two stores
     * stay apart.
     */
    private String shortcutId(Resource resource) {
        return storeId + "/" + resource.getId();
    }

    private ShortcutInfoCompat build(Resource resource) {
        boolean desktop = resource.isOfType(Resource.ResourceType.DESKTOP);
        Intent intent = new Intent(context, ComponentFactory.getStoreWebActivityClass())
                .setAction(Intent.ACTION_VIEW)
                .putExtra(StoreWebActivity.STORE_ID, storeId)
                .putExtra("STORE_SHORTCUT_ID", storeId)
                .putExtra("appID", resource.getId())
                .putExtra("type", desktop ? "Desktop" : "App");
        // The resource's own image is preferred; without one, a bundled desktop or app icon is
        // picked by type.
        IconCompat icon = resource.getImage() != null ? IconCompat.createWithBitmap(resource.getImage())
                : IconCompat.createWithResource(context, desktop ? ShortcutIcons.desktopIcon : ShortcutIcons.appIcon);
        // A null or empty title falls back to the resource id.
        String label = TextUtils.isEmpty(resource.getTitle()) ? resource.getId() : resource.getTitle();
        return new ShortcutInfoCompat.Builder(context, shortcutId(resource))
                .setShortLabel(label)
                .setIntent(intent)
                .setIcon(icon)
                .build();
    }
}
