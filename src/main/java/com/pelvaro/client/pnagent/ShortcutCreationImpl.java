/*
 * Asks the home-screen launcher to add a shortcut for a published application by broadcasting an
 * INSTALL_SHORTCUT intent. The broadcast carries the app's friendly name, an icon scaled to the
 * screen density or a bundled fallback resource, and an inner launch intent whose URI carries the
 * profile row id, a shortcut id and either DS identifiers or the app's names.
 */
package com.pelvaro.client.pnagent;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.pelvaro.Receiver_Classic.R;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;

public class ShortcutCreationImpl
{
    // Screen density thresholds and the shortcut icon size used for each
    private static final int DENSITY_LOW     = 120;
    private static final int DENSITY_MEDIUM  = 160;
    private static final int DENSITY_HIGH    = 240;
    private static final int DENSITY_XHIGH   = 320;

    /**
     * Side lengths in pixels for the square scaled icon, paired in order with the thresholds
     * above.
     */
    private static final int SIZE_LOW        = 36;
    private static final int SIZE_MEDIUM     = 48;
    private static final int SIZE_HIGH       = 72;
    private static final int SIZE_XHIGH      = 96;
    
    public static void createApplicationShortcut(PublishedApplication app, Activity activity, int profileRowId, int uniqueShortcutID) throws UnsupportedEncodingException, MalformedURLException
    {
        // Shortcut intent as launch from the home screen
        final Intent shortcutIntent = new Intent();
        
        // Since the shortcut intent to be launched already has 
        // been created, create a new instance of an Intent to
        // contain that intent and set the icon/name for the app.
        final Intent intent = new Intent();
    
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, app.getFName());
    
        Bitmap iconBitmap = app.getIcon();
        if (iconBitmap != null)
        {
                // Select an appropriate icon size given the device specifics and the icon resolution
                int bitmapSize;

                DisplayMetrics dm = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                // Ranges are half-open: 213 dpi falls in 160 to 239 and gets 48, 480 dpi gets 96,
                // and anything under 120 drops to the final else and gets 36.
                if(dm.densityDpi >= DENSITY_LOW && dm.densityDpi < DENSITY_MEDIUM )
                { 
                        bitmapSize = SIZE_LOW;
                }
                else if(dm.densityDpi >= DENSITY_MEDIUM && dm.densityDpi < DENSITY_HIGH )
                {
                        bitmapSize = SIZE_MEDIUM;
                }
                else if(dm.densityDpi >= DENSITY_HIGH && dm.densityDpi < DENSITY_XHIGH )
                {
                        bitmapSize = SIZE_HIGH;
                }
                else if(dm.densityDpi >= DENSITY_XHIGH  )
                {
                        bitmapSize = SIZE_XHIGH;
                }
                else 
                {
                        bitmapSize = SIZE_LOW;
                }
				
                // Both sides get the same size, so a non-square icon is stretched to a square;
                // filtering is on for smoother scaling.
                iconBitmap = Bitmap.createScaledBitmap(iconBitmap, bitmapSize, bitmapSize, true);
                
                intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, iconBitmap);
        }
        else
        {
            // Without a stored icon the shortcut uses the bundled app icon resource instead of a
            // bitmap.
            Intent.ShortcutIconResource iconResource =
                    Intent.ShortcutIconResource.fromContext(
                            activity,
                            R.drawable.icon);

            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
        }

        String launchUriString;

        String dbRowIdEncoded = URLEncoder.encode(Integer.toString(profileRowId), "UTF-8");
        String shortcutCookieEncoded = URLEncoder.encode(Integer.toString(uniqueShortcutID), "UTF-8");

        // DS apps are identified by database row id and DS resource id, others by internal and
        // friendly name plus the mobile flag; both forms carry the unikey flag as 1 or 0.
        if(app.isDSApp())
        {
            // The long row id is narrowed to int before encoding, and getDSResourceId must not be
            // null because URLEncoder.encode needs a string.
            String approwid = URLEncoder.encode(Integer.toString((int) app.getRowId()), "UTF-8");
            String dsresourceId = URLEncoder.encode(app.getDSResourceId(), "UTF-8");
            launchUriString = "citrixreceiver://launchapp?pid=" + dbRowIdEncoded + "&useds=1" +
                                "&approwid=" + approwid + "&dsresourceid=" + dsresourceId +
                                "&shortcutCookie="+shortcutCookieEncoded +
                                "&unikey="+(app.isUnikey() ? "1":"0");
        }
        else
        {
            // Form encoding turns spaces into plus signs, so a name such as My App is sent as
            // My+App.
            String appFNameEncoded = URLEncoder.encode(app.getFName(), "UTF-8");
            String appInNameEncoded = URLEncoder.encode(app.getInName(), "UTF-8");
            launchUriString = "citrixreceiver://launchapp?pid=" + dbRowIdEncoded +
                                "&inname=" + appInNameEncoded + "&fname=" + appFNameEncoded +
                                "&shortcutCookie="+shortcutCookieEncoded +
                                "&mobile="+(app.isMobileFriendly() ? "1":"0") +
                                "&unikey="+(app.isUnikey() ? "1":"0");
        }
        Uri uri = Uri.parse(launchUriString);
    
        shortcutIntent.setData(uri);
        // NEW_TASK lets the launcher start the activity in its own task, and CLEAR_TOP drops any
        // activities above an existing instance of the target.
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Set the action for the intent to create the shortcut and broadcast it.
        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        activity.sendBroadcast(intent);
    }
}
