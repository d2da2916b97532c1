/*
 * Starts ViewPropertyAnimator animations that move a view from a start position to an end
 * position, and reports whether setup finished without an exception. The animator starts by itself
 * once configured, so each method returns as soon as the animation is scheduled, and any given
 * listener receives its events.
 */
package com.pelvaro.client.VersionSpecific;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.ViewPropertyAnimator;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class HoneycombMR1Helper
{
    /**
     * Places the view at (xStart, yStart), then animates it to (xEnd, yEnd) and to the given scale
     * and alpha over duration milliseconds. Any exception is swallowed and false is returned.
     */
    public static boolean playViewPropertyAnimation(View v, int xStart, int xEnd, int yStart, int yEnd, int duration, Animator.AnimatorListener listener, float scaleX, float scaleY, float alpha)
    {
        boolean rslt = false;
        try
        {
            v.setX(xStart);
            v.setY(yStart);

            ViewPropertyAnimator vpa = v.animate();
            vpa.x(xEnd);
            vpa.y(yEnd);
            vpa.setDuration(duration);
            vpa.scaleX(scaleX);
            vpa.scaleY(scaleY);
            vpa.alpha(alpha);
            // With a null listener, setListener is skipped, so the animator keeps whatever
            // listener it already had.
            if (listener != null)
            {
                vpa.setListener(listener);
            }

            rslt = true;
        }
        catch (Exception e)
        {
        }
        return rslt;
    }

    /**
     * Animates only x, from xStart to xEnd; y, scale and alpha stay as they are. Returns false
     * only if an exception is thrown.
     */
    public static boolean playViewPropertyAnimationInXDirection(View v, int xStart, int xEnd, int duration, Animator.AnimatorListener listener)
    {
        boolean rslt = false;
        try
        {
            ViewPropertyAnimator vpa = v.animate();
            vpa.x(xEnd);
            vpa.setDuration(duration);
            if (listener != null)
            {
                vpa.setListener(listener);
            }

            v.setX(xStart);

            rslt = true;
        }
        catch (Exception e)
        {
        }
        return rslt;
    }
    
    /**
     * Mirrors the x version along y, leaving x, scale and alpha alone.
     */
    public static boolean playViewPropertyAnimationInYDirection(View v, int yStart, int yEnd, int duration, Animator.AnimatorListener listener)
    {
        boolean rslt = false;
        try
        {
            ViewPropertyAnimator vpa = v.animate();
            vpa.y(yEnd);
            vpa.setDuration(duration);
            if (listener != null)
            {
                vpa.setListener(listener);
            }

            v.setY(yStart);

            rslt = true;
        }
        catch (Exception e)
        {
        }
        return rslt;
    }
}
