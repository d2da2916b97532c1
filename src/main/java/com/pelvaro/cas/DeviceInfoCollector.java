package com.pelvaro.cas;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device facts sent with each event when the configuration asks for device information.
 */
public class DeviceInfoCollector {
    private final Context context;

    public DeviceInfoCollector(Context context) {
        this.context = context;
    }

    public JSONObject collect() {
        JSONObject info = new JSONObject();
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            info.put("manufacturer", Build.MANUFACTURER);
            info.put("model", Build.MODEL);
            info.put("os", "Android");
            info.put("osVersion", Build.VERSION.RELEASE);
            info.put("sdkInt", Build.VERSION.SDK_INT);
            info.put("locale", Locale.getDefault().toLanguageTag());
            info.put("timeZone", TimeZone.getDefault().getID());
            info.put("screenWidth", metrics.widthPixels);
            info.put("screenHeight", metrics.heightPixels);
        } catch (JSONException e) {
            // put only throws for non-finite numbers, which none of these are.
        }
        return info;
    }
}
