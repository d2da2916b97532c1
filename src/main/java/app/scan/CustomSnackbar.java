/*
 * Builds a bottom bar from a custom layout that spans the parent's width, fades its content in and
 * out, and lets callers set message text, action text and a close button through chained setters.
 * create must come first because it inflates the layout and wires the fade callbacks. The setters
 * then look up child views inside that inflated layout.
 */
package app.scan;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import app.resources4.LayoutIds;
import app.resources4.ViewIds;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.ContentViewCallback;
import com.google.android.material.snackbar.Snackbar;

/**
 * Snackbar with a close button
 */
public class CustomSnackbar extends BaseTransientBottomBar<CustomSnackbar> {

    private CustomSnackbar(ViewGroup parent, View contentNew, SnackbarAnimator snackbarAnimator) {
        super(parent, contentNew, snackbarAnimator);
    }

    public static CustomSnackbar create(ViewGroup mParent, int duration) {
        final LayoutInflater inflater = LayoutInflater.from(mParent.getContext());
        // The content is inflated with the parent so it gets matching layout params, but it is not
        // attached here.
        final View contentView = inflater.inflate(LayoutIds.customSnackbar, mParent, false);
        final SnackbarAnimator animator = new SnackbarAnimator(contentView);
        CustomSnackbar snackbar = new CustomSnackbar(mParent, contentView, animator);
        snackbar.setDuration(duration);

        // Make the snack bar fill horizontally
        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        // This cast assumes the bar's view carries CoordinatorLayout params. A bar whose view has
        // any other kind of params would throw ClassCastException here.
        final ViewGroup.MarginLayoutParams params = (CoordinatorLayout.LayoutParams) layout.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layout.setLayoutParams(params);

        return snackbar;
    }


    /**
     * The close button becomes visible only once this is called. The caller's listener runs first,
     * then the bar dismisses itself.
     */
    public CustomSnackbar setCloseAction(final View.OnClickListener listener) {
        final ImageButton closeButton = getView().findViewById(ViewIds.snackbarClose);
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClick(view);
                dismiss();
            }
        });
        return this;
    }


    public CustomSnackbar setMessageText(CharSequence text) {
        final TextView textView = getView().findViewById(ViewIds.snackbarMessage);
        textView.setText(text);
        return this;
    }

    public CustomSnackbar setActionText(CharSequence text) {
        final TextView textView = getView().findViewById(ViewIds.snackbarAction);
        textView.setText(text);
        return this;
    }


    private static class SnackbarAnimator implements ContentViewCallback {

        private View view;

        public SnackbarAnimator(View view) {
            this.view = view;
        }

        @Override
        public void animateContentIn(int event, int duration) {
            ViewCompat.setAlpha(view, 0.0f);
            // The event argument is used as the start delay, so the fade begins that many
            // milliseconds after the call.
            ViewCompat.animate(view).alpha(1.0f).setDuration(duration).setStartDelay(event);
        }

        @Override
        public void animateContentOut(int event, int duration) {
            // Alpha is reset to opaque before fading out, so the fade always starts from full
            // visibility even if the fade-in was cut short.
            ViewCompat.setAlpha(view, 1.0f);
            ViewCompat.animate(view).alpha(0.0f).setDuration(duration).setStartDelay(event);
        }

    }

}
