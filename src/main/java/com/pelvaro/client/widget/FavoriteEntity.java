package com.pelvaro.client.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.pelvaro.client.Platform;
import com.pelvaro.client.pnagent.PNAgent;
import com.pelvaro.client.pnagent.PNAgentTablet;

/**
 *
 * Simple class to hold a favorite element/entry.
 * A favorite element is an app which has been added to favorites.
 *
 */
public class FavoriteEntity
{
    /**
     * Read back by the launch intent as the "intentKeyFavoriteApp" extra, so it must stay the
     * database row id of the favorite's app.
     */
    protected int m_appRowId;
    private String m_appName;
    private String m_storeName;
    private Bitmap m_icon;

    /**
     * Constructs a new FavoriteEntity with the given params.
     *
     * @param rowId the row identifier in the database for the app for this favorite
     * @param appName the name of the app
     * @param storeName the name of the store
     * @param icon the icon of the app
     */
    protected FavoriteEntity(int rowId, String appName, String storeName, Bitmap icon)
    {
        m_appRowId = rowId;
        m_appName = appName;
        m_storeName = storeName;
        m_icon = icon;
    }

    /**
     * Generates an intent which when triggered launches an app represented by the favorite.
     * The intent will be generated with the appropriate activity depending upon the form factor
     * (phone or a tablet).
     *
     * @param context the context for which the intent is being constructed
     * @return the intent to launch the app held by the favorite
     */
    public Intent getLaunchIntent(Context context)
    {
        Intent startAppIntent = new Intent();
        // Required because the widget service starts this from a non-activity context.
        startAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startAppIntent.putExtra("intentKeyFavoriteApp", m_appRowId);
        startAppIntent.setAction("android.intent.action.VIEW");
        // The target activity is picked per call, so the same favorite opens the tablet or phone
        // UI depending on the device it runs on.
        startAppIntent.setClass(context, Platform.isTabletDevice(context) ? PNAgentTablet.class : PNAgent.class);

        return startAppIntent;
    }


    /**
     * Gets the name of the app.
     *
     * @return the app name
     */
    public String getAppName()
    {
        return m_appName;
    }

    /**
     * Gets the name of the store.
     *
     * @return the app's store name
     */
    public String getStoreName()
    {
        return m_storeName;
    }

    /**
     * Gets the icon of the app, as a bitmap image.
     * This value can be null if no icon was set for the favorite.
     *
     * @return the app's icon or null
     */
    public Bitmap getIcon()
    {
        return m_icon;
    }
}
