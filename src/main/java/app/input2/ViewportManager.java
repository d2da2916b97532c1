/*
 * Records the area last requested through moveToShow. When a touch lands inside that area while
 * the soft keyboard is not up, the keyboard is shown, and once it reports its state the same area
 * is moved back into view. resizeSession and refresh reset the record to a shared default. Every
 * overridden call except refresh also reaches the wrapped controller. batchStart before showing
 * the keyboard is paired with batchEnd in the state callback.
 */
package app.input2;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.hdx.client.gui.keyboard.ISoftKeyboard;
import com.pelvaro.hdx.client.gui.sessionUiConnection.ViewportRenderer;

import app.session.input.InputEventListener;
import viewport2.ViewportController;

public class ViewportManager extends ViewportController.ViewportControllers.ViewportControllerDelegate {
    /**
     * Shared default assigned whenever the recorded area is reset.
     */
    private static final ViewportInfo.ImmutableRect DEFAULT_VIEWPORT = new ViewportInfo.ImmutableRect(-1, 0, -1, 0);
    private ViewportInfo.ImmutableRect viewport = DEFAULT_VIEWPORT;

    public ViewportManager(ViewportController delegate) {
        super(delegate);
    }

    @Override // viewport2.ViewportController.ViewportControllers.ViewportControllerDelegate
    public boolean moveToShow(int i, int i2, int i3, int i4, boolean z, boolean z2) {
        this.viewport = new ViewportInfo.ImmutableRect(i, i2, i3, i4);
        return super.moveToShow(i, i2, i3, i4, z, z2);
    }

    @Override // viewport2.ViewportController.ViewportControllers.ViewportControllerDelegate
    public boolean resizeSession(int i, int i2, int i3, int i4, boolean z) {
        this.viewport = DEFAULT_VIEWPORT;
        return super.resizeSession(i, i2, i3, i4, z);
    }

    @Override // viewport2.ViewportController.ViewportControllers.ViewportControllerDelegate
    public void refresh() {
        this.viewport = DEFAULT_VIEWPORT;
    }

    public InputEventListener createTouchListener(InputEventListener input, final ViewportRenderer renderer, final ISoftKeyboard keyboard) {
        return new InputEventListener.ForwardingInputListener(input) { // from class: app.input2.ViewportManager.1
            @Override // app.session.input.InputEventListener.ForwardingInputListener
            public boolean mouseDown2(long eventTime, int pointerId, float displayX, float displayY, int buttonsState) {
                // Display coordinates are converted to viewport coordinates before the inclusive
                // bounds test against the recorded area.
                float x = renderer.getViewportInfo2().convertDisplayPointToViewport(displayX, ViewportInfo.Axis.HORIZONTAL);
                float y = renderer.getViewportInfo2().convertDisplayPointToViewport(displayY, ViewportInfo.Axis.VERTICAL);
                // A null keyboard or one already in the UP state skips the show; the touch is
                // forwarded in every case.
                if (x >= ViewportManager.viewportOf(ViewportManager.this).left && x <= ViewportManager.viewportOf(ViewportManager.this).right && y >= ViewportManager.viewportOf(ViewportManager.this).top && y <= ViewportManager.viewportOf(ViewportManager.this).bottom && keyboard != null && keyboard.getState() != ISoftKeyboard.State.UP) {
                    ViewportManager.this.batchStart();
                    keyboard.show2(state -> {
                        onStateChanged(state);
                    });
                }
                return super.mouseDown2(eventTime, pointerId, displayX, displayY, buttonsState);
            }

            private void onStateChanged(ISoftKeyboard.State newState) {
                ViewportManager.this.batchEnd();
                ViewportManager viewportManager = ViewportManager.this;
                // Calls the wrapped controller directly, so this move does not overwrite the
                // recorded area.
                viewportManager.delegate.moveToShow(viewportManager.viewport.left, ViewportManager.this.viewport.top, ViewportManager.this.viewport.right, ViewportManager.this.viewport.bottom, true, false);
            }
        };
    }

    /**
     * Lets the anonymous listener read the recorded rectangle.
     */
    static ViewportInfo.ImmutableRect viewportOf(ViewportManager viewportManager) {
        return viewportManager.viewport;
    }
}
