/*
 * A button that reflects a favorite or in-progress state through custom drawable states and the
 * enabled flag. setSpinner disables it while a favorite change is pending. setFavorite ends that
 * wait and records the result, and onCreateDrawableState turns the two flags into drawable states.
 */
package com.pelvaro.client.Receiver.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import app.resources2.AttributeIds;

public class FavoriteButton extends AppCompatButton {
    private static final int[] FAVORITE_STATE_SET = {AttributeIds.stateFavorite};
    private static final int[] SPINNER_STATE_SET = {AttributeIds.stateSpinner};

    private boolean favorite = false;
    private boolean spinning = false;

    public FavoriteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clearSpinner() {
        spinning = false;
        setEnabled(true);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace)
    {
        // One extra slot is reserved because at most one custom state is merged below.
        final int[] drawableState = super.onCreateDrawableState(extraSpace+1);
        // The spinner state takes priority, so a pending change hides the favorite look until
        // setFavorite or clearSpinner runs.
        if (spinning) {
            mergeDrawableStates(drawableState, SPINNER_STATE_SET);
        } else if (favorite) {
            mergeDrawableStates(drawableState, FAVORITE_STATE_SET);
        }
        return drawableState;
    }

    public void setFavorite(boolean isFavorite) {
        // Any pending spinner ends whenever a favorite result arrives, which also re-enables the
        // button.
        clearSpinner();
        favorite = isFavorite;
        if (isFavorite) {
            setSelected(true);
        } else {
            setSelected(false);
        }
        refreshDrawableState();
    }

    /**
     * The drawable state is not refreshed here; the change shows when the view next rebuilds its
     * state, for example when disabling triggers a refresh.
     */
    public void setSpinner() {
        spinning = true;
        setEnabled(false);
    }
}
