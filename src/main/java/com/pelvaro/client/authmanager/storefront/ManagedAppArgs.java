package com.pelvaro.client.authmanager.storefront;

import android.graphics.Bitmap;

public class ManagedAppArgs
{
    /**
     * Starts at zero; no code here raises it or compares it with attemptsAllowed.
     */
    public int attempts;
    public int attemptsAllowed = 1;
    public Bitmap appIcon;
    public String appName;
    public String storeDescription;
}
