package com.pelvaro.client.gui;

import android.support.annotation.NonNull;
import android.view.View;

import com.pelvaro.client.graphics.CtxPoint;
import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;

public interface IViewportScrollController {
    /* Moves the viewport for scroll input, depending on whether the cursor is visible and whether
       the cursor's current location is at the boundary of the visible area*/
    void scroll(float distanceX, float distanceY);

    class Impl {
        public static IViewportScrollController create(@NonNull final IViewportController viewportController,
                                                       @NonNull final ReceiverICACanvas canvas,
                                                       @NonNull final IICACanvas.ICursorLocation cursorLocation,
                                                       @NonNull final View cursor) {
            return new IViewportScrollController() {
                private CtxPoint m_localCursorLocation = new CtxPoint();

                @Override
                public void scroll(float distanceX, float distanceY) {
                    if (distanceX != 0 || distanceY != 0) {
                        // With a hidden cursor, scrolling pans the view directly, in session units
                        // converted from display lengths.
                        if (cursor.getVisibility() != View.VISIBLE) {
                            //The cursor is not visible, so the scroll moves the viewport directly.
                            viewportController.moveBy((int) canvas.m_viewportInfo.convertDisplayLengthToSession(distanceX),
                                    (int) canvas.m_viewportInfo.convertDisplayLengthToSession(distanceY));
                        } else {
                            //If the cursor is at the boundary of the display and the scroll points outward,
                            //move the view instead.
                            cursorLocation.copyTo(m_localCursorLocation);
                            int x = m_localCursorLocation.x;
                            int y = m_localCursorLocation.y;
                            ViewportInfo.ImmutableDimension displayViewSize = canvas.m_viewportInfo.getDisplayViewSize();
                            // When the cursor is visible, the view pans only if the cursor sits on
                            // the display edge and the scroll points outward past that edge.
                            // Otherwise the scroll moves nothing here.
                            if ((x <= 0 && distanceX > 0) || (x >= displayViewSize.x && distanceX < 0) ||
                                    (y <= 0 && distanceY > 0) || (y >= displayViewSize.y && distanceY < 0)) {
                                // The distances are negated here, the opposite sign to the
                                // hidden-cursor branch.
                                viewportController.moveBy((int) canvas.m_viewportInfo.convertDisplayLengthToSession(-distanceX),
                                        (int) canvas.m_viewportInfo.convertDisplayLengthToSession(-distanceY));
                            }
                        }
                    }
                }
            };
        }
    }
}
