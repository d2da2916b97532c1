package com.pelvaro.client;

/**
 * Exposes a fixed client product ID and a build timestamp string through static getters.
 */
public class ConfigInfo
{
    private static final int ANDROID_CLIENT_PRODUCT_ID = 84;
    private static final String Build_Date_Time = "06/20/2018:00:32:28";
    public static String getBuildDateTime()
    {
        return Build_Date_Time;
    }

    public static int getClientProductID()
    {
        return ANDROID_CLIENT_PRODUCT_ID;
    }
}
