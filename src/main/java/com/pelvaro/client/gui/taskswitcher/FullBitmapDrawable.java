/*
 * Wraps the whole bitmap in a BitmapDrawable built with the context's resources, so the drawable
 * uses the display density from them.
 */
package com.pelvaro.client.gui.taskswitcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class FullBitmapDrawable extends CitrixBitmapDrawable
{
    public FullBitmapDrawable(Bitmap bitmap, Context context)
    {
        m_drawable = new BitmapDrawable(context.getResources(), bitmap);
    }
}
