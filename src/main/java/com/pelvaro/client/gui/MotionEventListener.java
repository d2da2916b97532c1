/*
 * Declares the callbacks for processed touch gestures: flings, scrolls, presses, taps, left and
 * right clicks, and two- and three-finger taps.
 */
package com.pelvaro.client.gui;

/**
 * 
 * Listener that would listen to processed touch events.
 *
 */
public interface MotionEventListener
{
    void onFlingStop();
    void onFlingStart();
    void onScroll(boolean stopScroll);
    void onShowPress(boolean bPressed, int x, int y);
    void onSingleTapUp(int x, int y);
    void onHideClickTimeOutOverlay();
    void onSingleLeftClick(int x, int y);
    void onRightClick(int x, int y);
    void onTwoFingerTap();
    void onThreeFingerTap();
}
