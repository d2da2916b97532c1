/*
 * Spinner that tells one registered listener each time it is clicked, before the default handling
 * opens its dropdown. The constructors only forward to AppCompatSpinner, and each
 * setSpinnerClickListener call replaces the previous listener.
 */
package com.pelvaro.auth.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;

public class ClickNotifyingSpinner extends AppCompatSpinner {
    private SpinnerClickListener clickListener;

    public ClickNotifyingSpinner(@NonNull Context context) {
        super(context);
    }

    public ClickNotifyingSpinner(@NonNull Context context, int mode) {
        super(context, mode);
    }

    public ClickNotifyingSpinner(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ClickNotifyingSpinner(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ClickNotifyingSpinner(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
    }

    public ClickNotifyingSpinner(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int mode, @Nullable Resources.Theme popupTheme) {
        super(context, attrs, defStyleAttr, mode, popupTheme);
    }

    /**
     * Does nothing without a listener, so passing null to the setter turns notifications off.
     */
    protected void notifyClick() {
        if (this.clickListener != null) {
            this.clickListener.onSpinnerClick();
        }
    }

    @Override
    public boolean performClick() {
        notifyClick();
        return super.performClick();
    }

    public void setSpinnerClickListener(SpinnerClickListener listener) {
        this.clickListener = listener;
    }

    public interface SpinnerClickListener {
        void onSpinnerClick();
    }
}
