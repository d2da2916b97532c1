/*
 * Touch handler for a TextView: when the finger lifts, it finds the URL span under the touch point
 * and passes that URL to onLinkClicked, which subclasses supply.
 */
package app.ui;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public abstract class LinkClickMovementMethod extends LinkMovementMethod {
    public abstract void onLinkClicked(String url);

    @Override
    public boolean onTouchEvent(TextView widget,
                                Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(widget, buffer, event);
        }

        int x = (int) event.getX();
        int y = (int) event.getY();

        // These steps turn view coordinates into layout coordinates: for example, a touch at x=50
        // with 16 padding and 10 scroll maps to 44.
        x -= widget.getTotalPaddingLeft();
        y -= widget.getTotalPaddingTop();

        x += widget.getScrollX();
        y += widget.getScrollY();

        Layout layout = widget.getLayout();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);

        URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
        // Lift events are consumed even when no link is hit, so the base class never opens links
        // itself.
        if (link.length == 0)
            return true;

        onLinkClicked(link[0].getURL());
        return true;
    }
}
