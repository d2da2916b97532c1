/*
 * Callback for view size changes, with a base class for decorators that hold an inner listener and
 * a factory that adds logging in front of any listener.
 */
package com.pelvaro.client.gui;

import com.pelvaro.client.LogHelper;

public interface ViewOnSizeChangedListener {
    abstract class Wrapper implements ViewOnSizeChangedListener {
        protected final ViewOnSizeChangedListener m_innerListener;

        public Wrapper(ViewOnSizeChangedListener innerListener) {
            m_innerListener = innerListener;
        }

        /**
         * With a null logger the given listener is returned unchanged; otherwise each call is
         * logged, e.g. "onSizeChanged(800,600,0,0)", before being forwarded.
         */
        public static ViewOnSizeChangedListener wrapWithLogging(final ViewOnSizeChangedListener viewOnSizeChangedListener,
                                                                final LogHelper.ILogger logger) {
            return logger == null ? viewOnSizeChangedListener : new ViewOnSizeChangedListener() {
                @Override
                public void onSizeChanged(int w, int h, int oldw, int oldh) {
                    logger.log("onSizeChanged(" + w + "," + h + "," + oldw + "," + oldh + ")");
                    viewOnSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
                }
            };
        }
    }

    /**
     * New width and height first, then the previous ones.
     */
    void onSizeChanged(int w, int h, int oldw, int oldh);
}
