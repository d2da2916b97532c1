/*
 * An ImageView that fades with an alpha animation. show animates from the start alpha to the stop
 * alpha, and hide plays the same range in reverse. Both alphas are 0 until their setters are
 * called, and the duration is 500 ms unless changed.
 */
package com.pelvaro.client.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

public class FadeableImage extends ImageView
{
    private float m_startAlpha;
    private float m_stopAlpha;
    private int m_transitionTime = 500;

    public void setTransitionTime(int ms)
    {
        m_transitionTime = ms;
    }

    public void setStartAlpha(float startAlpha)
    {
        m_startAlpha = startAlpha;
    }

    public void setStopalpha(float stopAlpha)
    {
        m_stopAlpha = stopAlpha;
    }

    public FadeableImage(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void show()
    {
        fade(View.VISIBLE, m_startAlpha, m_stopAlpha);
    }

    public void hide()
    {
        fade(View.GONE, m_stopAlpha, m_startAlpha);
    }

    /**
     * Takes the target visibility along with the alpha range, so show and hide share one path and
     * differ only in direction.
     */
    private void fade(int visibility, float startAlpha, float endAlpha)
    {
        AlphaAnimation animation = new AlphaAnimation(startAlpha, endAlpha);
        animation.setDuration(m_transitionTime);
        startAnimation(animation);

        setVisibility(visibility);
    }
}
