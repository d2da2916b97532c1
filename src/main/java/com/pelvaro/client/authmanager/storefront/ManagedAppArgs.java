package com.pelvaro.client.authmanager.storefront;

import android.graphics.Bitmap;

public class ManagedAppArgs
{
    /**
     * Raised by StorefrontAuthenticator for each sign-in form answered.
     */
    public int attempts;
    public int attemptsAllowed = 1;
    public Bitmap appIcon;
    public String appName;
    public String storeDescription;
}
