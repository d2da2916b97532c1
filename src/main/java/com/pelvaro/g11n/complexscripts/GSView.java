/*
 * Reports whether the device's default locale lays text out right to left, so a view can mirror
 * its layout.
 */
package com.pelvaro.g11n.complexscripts;

import androidx.core.text.TextUtilsCompat;
import android.view.View;

import java.util.Locale;

/******************************************************************************
 * Provides information required for rendering the View.  
 *******************************************************************************/
public class GSView
{
	public boolean layoutDirectionNeedRTL()
	{
		// The default locale is read on every call, so a changed locale is seen on the next call.
		return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
	}
}
