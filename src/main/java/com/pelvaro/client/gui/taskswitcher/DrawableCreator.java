/*
 * Turns a Bitmap into a BitmapDrawable by building a FullBitmapDrawable and returning its
 * drawable. The task switcher calls it for each gallery icon.
 */
package com.pelvaro.client.gui.taskswitcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class DrawableCreator
{
    public static BitmapDrawable createBitmapDrawable(Bitmap bitmap, Context context)
    {

        CitrixBitmapDrawable cbm;

        cbm = new FullBitmapDrawable(bitmap, context);

        return cbm.getDrawable();

    }

}
