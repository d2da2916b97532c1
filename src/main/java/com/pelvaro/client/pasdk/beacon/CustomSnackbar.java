/*
 * Builds a bottom bar from the snackbar_view layout that shows a hub name, a resource title and an
 * optional disconnect button. make inflates the layout and hands it to BaseTransientBottomBar with
 * a callback that scales the content vertically in and out. It also stretches the bar to full
 * width and wraps its height. The setters each return the same bar, so they can be chained before
 * show().
 */
package com.pelvaro.client.pasdk.beacon;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.google.android.material.snackbar.Snackbar;
import androidx.core.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelvaro.client.pasdk.R;

public class CustomSnackbar extends BaseTransientBottomBar<CustomSnackbar> {
    private CustomSnackbar(ViewGroup parentView, View contentView, ContentViewCallback viewCallback) {
        super(parentView, contentView, viewCallback);
    }

    public static CustomSnackbar make(ViewGroup parentView, int duration) {
        ContentViewCallback callbacks;

        LayoutInflater inflater = LayoutInflater.from(parentView.getContext());
        // attachToRoot is false: the parent only supplies layout parameters, and the base class
        // adds the bar itself.
        View contentView = inflater.inflate(R.layout.snackbar_view, parentView, false);
        callbacks = new ContentViewCallback(contentView);
        CustomSnackbar customSnackbar = new CustomSnackbar(parentView, contentView, callbacks);
        customSnackbar.setDuration(duration);

        // These casts require the bar's view to be a Snackbar.SnackbarLayout holding
        // CoordinatorLayout parameters; any other type throws ClassCastException.
        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) customSnackbar.getView();
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) layout.getLayoutParams();
        params.height = CoordinatorLayout.LayoutParams.WRAP_CONTENT;
        params.width = CoordinatorLayout.LayoutParams.MATCH_PARENT;
        layout.setLayoutParams(params);

        return customSnackbar;
    }

    public CustomSnackbar setHubName(CharSequence hubName) {
        TextView hubNameText = (TextView)getView().findViewById(R.id.snackbar_hub_name);
        hubNameText.setText(hubName);
        return this;
    }

    public CustomSnackbar setResTitle(CharSequence resTitle) {
        TextView resTitleText = (TextView)getView().findViewById(R.id.snackbar_res_title);
        resTitleText.setText(resTitle);
        return this;
    }

    /**
     * Makes the disconnect button visible and wires it to run the caller's listener first and then
     * dismiss the bar, so every tap both reaches the caller and closes the bar.
     */
    public CustomSnackbar setAction(final View.OnClickListener listener) {
        ImageButton snackbarDisconnect = (ImageButton)getView().findViewById(R.id.snackbar_disconnect);
        snackbarDisconnect.setVisibility(View.VISIBLE);
        snackbarDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClick(view);
                dismiss();
            }

        });

        return this;
    }

    private static class ContentViewCallback implements BaseTransientBottomBar.ContentViewCallback {
        private View content;

        public ContentViewCallback(View content) {
            this.content = content;
        }

        @Override
        public void animateContentIn(int delay, int duration) {
            // Starting at scale 0 and animating to 1 makes the content grow vertically over the
            // given duration after the given delay; animateContentOut runs the reverse, from 1 to
            // 0.
            ViewCompat.setScaleY(content, 0f);
            ViewCompat.animate(content).scaleY(1f).setDuration(duration).setStartDelay(delay);

        }

        @Override
        public void animateContentOut(int delay, int duration) {
            ViewCompat.setScaleY(content, 1f);
            ViewCompat.animate(content).scaleY(0f).setDuration(duration).setStartDelay(delay);
        }
    }
}
