/*
 * Picks a second-display implementation by platform level: a SecondDisplay on API 17 or newer,
 * otherwise the shared null display.
 */
package com.pelvaro.client.gui;

import android.content.Context;
import android.os.Build;

public class SecondDisplayFactory
{
    public static ISecondDisplay create(Context context, SecondDisplay.IScreenEnabled iScreenEnabled)
    {
        ISecondDisplay secondDisplay = ISecondDisplay.s_nullDisplay;
        if (Build.VERSION.SDK_INT >= 17)
        {
            secondDisplay = new SecondDisplay(context, iScreenEnabled);
        }
        return secondDisplay;
    }
}
