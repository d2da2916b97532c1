/*
 * Decorates a viewport controller so that it remembers the last rectangle passed to moveToShow as
 * a focus area, and forgets it on a session resize or clearFocusArea. wrapWithFocusAreaCache adds
 * a HID pass-through. When a mouse-down lands inside that area while the soft keyboard is not up,
 * it opens a batch, shows the keyboard, and once the keyboard changes state it ends the batch and
 * moves the inner controller back onto the area.
 */
package com.pelvaro.client.gui;

import com.pelvaro.client.io.hid.IAndroidHidDispatcher;
import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.hdx.client.gui.keyboard.ISoftKeyboard;

public class FocusAreaController extends IViewportController.Impl.ViewportControllerWrapper{

    /**
     * Has left=right=-1 and top=bottom=0, so the containment test in mouseDown can match only the
     * single session point (-1, 0).
     */
    private static final ViewportInfo.ImmutableRect NullFocusArea = new ViewportInfo.ImmutableRect(-1, 0, -1, 0);

    private ViewportInfo.ImmutableRect m_focusArea;

    protected FocusAreaController(IViewportController innerViewportController){
        super(innerViewportController);
        m_focusArea = NullFocusArea;
    }

    @Override
    public boolean resizeSession(int width, int height, boolean bMaintainAspectRatio){
        m_focusArea = NullFocusArea;
        return super.resizeSession(width, height, bMaintainAspectRatio);
    }

    @Override
    public boolean moveToShow(int x1, int y1, int x2, int y2, boolean bHideSoftKeyboard, boolean allowZooming){
        // The area is recorded before delegating, so it is kept even if the inner controller
        // returns false.
        m_focusArea = new ViewportInfo.ImmutableRect(x1, y1, x2, y2);
        return super.moveToShow(x1, y1, x2, y2, bHideSoftKeyboard, allowZooming);
    }

    @Override
    public void clearFocusArea(){
        m_focusArea = NullFocusArea;
    }

    public IAndroidHidDispatcher wrapWithFocusAreaCache(IAndroidHidDispatcher hid, final ReceiverICACanvas canvas, final ISoftKeyboard softKeyboard){
        return new IAndroidHidDispatcher.PassThroughIAndroidHidDispatcher(hid){
            @Override
            public boolean mouseDown(long eventTime, int modifierStateCurrentValue, float x1, float y1, int buttonNumber){
                // The tap is converted from display coordinates to viewport coordinates so that it
                // can be compared with the rectangle that moveToShow received.
                float sessionX = canvas.m_viewportInfo.convertDisplayPointToViewport(x1, ViewportInfo.Axis.HORIZONTAL);
                float sessionY = canvas.m_viewportInfo.convertDisplayPointToViewport(y1, ViewportInfo.Axis.VERTICAL);
                if(sessionX >= m_focusArea.left && sessionX <= m_focusArea.right && sessionY >= m_focusArea.top && sessionY <= m_focusArea.bottom){
                    if(softKeyboard.getState() != ISoftKeyboard.State.UP){
                        // Paired with batchEnd in the keyboard callback, so the batch stays open
                        // until the keyboard reports a state change.
                        batchStart();
                        softKeyboard.show2(new ISoftKeyboard.StateListener(){
                            @Override
                            public void onStateChanged(ISoftKeyboard.State state){
                                batchEnd();
                                // Calls the inner controller directly, bypassing this wrapper's
                                // override, with keyboard hiding on and zooming off. It reads
                                // m_focusArea when the callback runs, so if the area was cleared
                                // in the meantime it uses the sentinel rectangle.
                                m_innerViewportController.moveToShow(m_focusArea.left, m_focusArea.top, m_focusArea.right, m_focusArea.bottom, true, false);
                            }
                        });
                    }
                }
                // The mouse-down is always forwarded, whether or not the keyboard was shown.
                return super.mouseDown(eventTime, modifierStateCurrentValue, x1, y1, buttonNumber);
            }
        };
    }

}
