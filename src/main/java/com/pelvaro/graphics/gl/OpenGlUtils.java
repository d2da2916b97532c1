/*
 * Checks the device's declared OpenGL ES support through ActivityManager's configuration info.
 */
package com.pelvaro.graphics.gl;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;

public class OpenGlUtils
{
	/**
	 * Whether the device supports OpenGL ES 2.0 or later.
	 */
	public static boolean SupportsOpenGLES20(Context context)
	{
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am == null ? null : am.getDeviceConfigurationInfo();
		// reqGlEsVersion keeps the major version in the high 16 bits, so 2.0 is 0x20000 and 3.1 is
		// 0x30001; a missing manager or missing info gives false.
		return info != null && info.reqGlEsVersion >= 0x20000;
	}
}
