/*
 * Base type holding one BitmapDrawable, which a subclass constructor sets and getDrawable returns.
 */
package com.pelvaro.client.gui.taskswitcher;

import android.graphics.drawable.BitmapDrawable;

public abstract class CitrixBitmapDrawable
{
    BitmapDrawable m_drawable;

    public BitmapDrawable getDrawable()
    {
        return m_drawable;
    }
}
