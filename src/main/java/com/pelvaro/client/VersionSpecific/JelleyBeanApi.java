/*
 * Jelly Bean level wrappers: one sets an ImageView's image alpha, the other reports whether the
 * device lock screen is secured.
 */
package com.pelvaro.client.VersionSpecific;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.widget.ImageView;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class JelleyBeanApi
{
    public static void setImageAlpha(ImageView v, int alpha)
    {
        v.setImageAlpha(alpha);
    }
    /**
     * isKeyguardSecure is true when a PIN, pattern or password is set, or when the SIM is locked.
     */
    public static final boolean isPinOrPasswordEnabled(Context context)
    {
        KeyguardManager kgm = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return kgm.isKeyguardSecure();
    }
}
