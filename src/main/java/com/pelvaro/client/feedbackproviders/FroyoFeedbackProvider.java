/*
 * Builds a plain-text device report from Build fields, OS version values and two touchscreen
 * feature checks, and caches it in the inherited m_feedbackString. The first call does all the
 * work and later calls return the cached text, so the package manager is queried only once.
 */
package com.pelvaro.client.feedbackproviders;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.pelvaro.client.VERSION;

/**
 * The suppression covers Build.CPU_ABI and Build.CPU_ABI2, which the platform has deprecated.
 */
@SuppressWarnings("deprecation")
public class FroyoFeedbackProvider extends FeedbackProvider
{
    private Context	m_context;
    
    public FroyoFeedbackProvider(Context context) {
    	m_context = context;
    }
    
    @Override
    public String getFeedbackInformationString(boolean forceEnglish) {
    	// Executing the below block only if necessary
    	if (m_feedbackString == null) {
    		// Each entry is a NAME=value line under a section heading, with blank lines between
    		// sections; the SDK level is reported as the integer SDK_INT.
    		m_feedbackString =	"Device Information\n" +
				"\n" +
				"Build.BOARD=" + Build.BOARD + "\n" +
				"Build.BRAND=" + Build.BRAND + "\n" +
				"Build.CPU_ABI=" + Build.CPU_ABI + "\n" +
				"Build.CPU_ABI2=" + Build.CPU_ABI2 + "\n" +
				"Build.DEVICE=" + Build.DEVICE + "\n" +
				"Build.DISPLAY=" + Build.DISPLAY + "\n" +
				"Build.FINGERPRINT=" + Build.FINGERPRINT + "\n" +
				"Build.HARDWARE=" + Build.HARDWARE + "\n" +
				"Build.ID=" + Build.ID + "\n" +
				"Build.MANUFACTURER=" + Build.MANUFACTURER + "\n" +
				"Build.MODEL=" + Build.MODEL + "\n" +
				"Build.PRODUCT=" + Build.PRODUCT + "\n" +
				"Build.TYPE=" + Build.TYPE + "\n" +
				"\n" +
				"Android Operating System Version Information\n" +
				"\n" +
				"Version.INCREMENTAL=" + Build.VERSION.INCREMENTAL + "\n" +
				"Version.RELEASE=" + Build.VERSION.RELEASE + "\n" +
				"Version.SDK=" + Build.VERSION.SDK_INT;

    		PackageManager pm = m_context.getPackageManager();
    		// hasSystemFeature returns false for any feature the device does not declare, so the
    		// report shows false rather than failing.
    		boolean bMt = pm.hasSystemFeature("android.hardware.touchscreen.multitouch");
    		m_feedbackString += "\n\n" +
    			"Other Android Features\n" +
    			"\n" + 
    			"FEATURE_TOUCHSCREEN_MULTITOUCH=" + bMt;
    		
    		boolean bMtDistinct = pm.hasSystemFeature("android.hardware.touchscreen.multitouch.distinct");

    		m_feedbackString += "\n" + 
    							"FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT=" + bMtDistinct +
                            "\n\nCitrix Receiver Version=" + VERSION.getVersionString();
    	}
    	return m_feedbackString;
    }
}
