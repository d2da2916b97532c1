/*
 * Models dialog buttons, chooses which ones a BaseDialog shows, and later records which one the
 * user pressed. setLabel matches the label against a fixed set of positive-label resources and
 * sets the positive flag from that match. applyButtons picks a positive button and one other
 * button and gives each a DialogInterface button id. setPressedById finds buttons by that id, and
 * putPressedButton writes the pressed button's name into a values map. Ids are assigned only
 * inside applyButtons, so it must run before setPressedById.
 */
package com.pelvaro.client.Receiver.ui.elements;

import android.content.Context;
import android.content.DialogInterface;

import com.pelvaro.client.Receiver.ui.dialogs.BaseDialog;
import com.pelvaro.client.Receiver.util.AppLogger;

import resources.ResourceIds;

import java.util.List;
import java.util.Map;

public class ButtonElement extends IElement {

    private static final String LOG_TAG = "UiButton";

    /**
     * Used only to resolve the label resources in findMatchingLabel.
     */
    private final Context context;
    // Labels that mark a button as positive
    private final int[] labelResIds = {
            android.R.string.ok,
            ResourceIds.positiveButtonLabel,
            ResourceIds.altPositiveButtonLabel,
            ResourceIds.extraPositiveButtonLabel
    };
    /**
     * Stays 0 until applyPositive or applyNegative assigns DialogInterface.BUTTON_POSITIVE or
     * BUTTON_NEGATIVE; setPressedById matches buttons on this value.
     */
    private int buttonId;
    /**
     * Derived by setLabel from the label match, or forced by setPositive, as applyButtons does for
     * a lone button.
     */
    private boolean isPositive = false;
    private boolean isPressed = false;
    private String label;

    public ButtonElement(String name, Context context) {
        super(name);

        this.context = context;
    }

    /*
     * Returns the known label contained in the candidate, or null if there is none
     */
    private String findMatchingLabel(String candidate) {
        // Both sides are lowercased, so the match ignores case. It is a substring test, so a
        // candidate "click ok" matches a resource whose lowercased text is "ok". The first
        // matching resource in array order wins, and the resource's own text is returned, not the
        // candidate's.
        candidate = candidate.toLowerCase();

        for (int resId : labelResIds) {
            String label = context.getResources().getString(resId);

            if (candidate.contains(label.toLowerCase())) {
                return label;
            }
        }

        return null;
    }

    public String getLabel() {
        return this.label;
    }

    public boolean isPositive() {
        return isPositive;
    }

    public void setLabel(String aLabel) {
        // An empty or null label falls back to the element's name, so the label is never left
        // empty.
        if (aLabel == null || aLabel.isEmpty()) {
            aLabel = getName();
        }

        // A recognised label is replaced by the resource's exact text; anything else is kept as
        // given.
        this.label = findMatchingLabel(aLabel);
        if (this.label == null) {
            this.label = aLabel;
        }

        this.isPositive = isLabelValid();
    }

    private boolean isLabelValid() {
        return this.label != null && findMatchingLabel(this.label) != null;
    }

    private int getButtonId() {
        return buttonId;
    }

    public void setPositive(boolean positive) {
        isPositive = positive;
    }

    /**
     * Returns the first button flagged positive, else the first button in the list. It returns
     * null only for an empty list.
     */
    private static ButtonElement findPositive(List<ButtonElement> buttons) {
        if (buttons.isEmpty()) {
            return null;
        }

        for (ButtonElement button : buttons) {
            if (button.isPositive()) {
                return button;
            }
        }

        return buttons.get(0);
    }


    /**
     * Compares labels, not identity, so a button sharing the given button's label is never chosen.
     * Returns null when every label equals the given one.
     */
    private static ButtonElement findOther(ButtonElement button, List<ButtonElement> buttons) {
        if (buttons.isEmpty()) {
            return null;
        }

        for (ButtonElement btn : buttons)
            if (!button.getLabel().equals(btn.getLabel())) {
                return btn;
            }

        return null;
    }

    private static void applyEmptyButtons(BaseDialog dialog) {
        // With no buttons, null makes applyPositive fall back to the platform OK string.
        ButtonElement.applyPositive(dialog, null);
    }

    /**
     * Label falls back to the button's name when empty. Assigning BUTTON_POSITIVE here is what
     * lets a later click with that id mark this button as pressed.
     */
    private static void applyPositive(BaseDialog dialog, ButtonElement positive) {
        String label;

        if (positive != null) {
            label = positive.getLabel();

            if (label == null || label.isEmpty()) {
                label = positive.getName();
            }

            positive.setButtonId(DialogInterface.BUTTON_POSITIVE);
        } else {
            label = dialog.getContext().getResources().getString(android.R.string.ok);
        }

        dialog.setMessage(label);
    }

    /**
     * Mirrors applyPositive: assigns BUTTON_NEGATIVE, falls back to the name, and uses the
     * platform cancel string when no button is given. The label goes to the dialog's title text.
     */
    private static void applyNegative(BaseDialog dialog, ButtonElement negative) {
        String label;

        if (negative != null) {
            label = negative.getLabel();

            if (label == null || label.isEmpty()) {
                label = negative.getName();
            }

            negative.setButtonId(DialogInterface.BUTTON_NEGATIVE);
        } else {
            label = dialog.getContext().getResources().getString(android.R.string.cancel);
        }

        dialog.setTitleText(label);
    }

    private void setButtonId(int buttonId) {
        this.buttonId = buttonId;
    }


    private boolean isPressed() {
        return isPressed;
    }

    private void setPressed(boolean pressed) {
        isPressed = pressed;
    }

    /*
     * Finds the first pressed button; logs when more than one button is pressed
     */
    public static ButtonElement findPressed(List<ButtonElement> buttons) {
        // The first pass logs every pressed button and counts them; the second pass returns the
        // first pressed one in list order.
        if (buttons.isEmpty()) {
            return null;
        }

        int count = 0;
        for (ButtonElement button : buttons) {
            if (button.isPressed()) {
                count++;
                AppLogger.warn(LOG_TAG, button.toString());
            }
        }

        if (count > 1) {
            AppLogger.severe(LOG_TAG, "More than one buttons were pressed");
        }

        for (ButtonElement button : buttons) {
            if (button.isPressed()) {
                return button;
            }
        }

        return null;
    }

    /*
     * Applies the buttons to the supplied dialog
     */
    public static void applyButtons(BaseDialog dialog, List<ButtonElement> buttons) {
        // At most two buttons receive ids; any further buttons keep id 0. Example: labels "Skip"
        // and "Later", neither matching a positive resource, make "Skip" positive as the first in
        // the list and "Later" negative as the first with a different label.
        if (buttons.isEmpty()) {
            ButtonElement.applyEmptyButtons(dialog);
            return;
        }

        if (buttons.size() == 1) {
            // A lone button is forced positive whatever its label says.
            buttons.get(0).setPositive(true);
            applyPositive(dialog, buttons.get(0));
            return;
        }

        ButtonElement positive = findPositive(buttons);
        applyPositive(dialog, positive);

        // For a non-empty list findPositive never returns null, so this check only guards the call
        // below.
        if (positive != null) {
            ButtonElement negative = findOther(positive, buttons);
            if (negative != null) {
                applyNegative(dialog, negative);
            }
        }
    }

    /**
     * Every button whose id equals the given id is updated, so several buttons can change in one
     * call.
     */
    public static void setPressedById(List<ButtonElement> buttons, int buttonId, boolean isPressed) {
        if (buttons.isEmpty()) {
            return;
        }

        for (ButtonElement button : buttons) {
            if (button.getButtonId() == buttonId) {
                button.setPressed(isPressed);
            }
        }
    }

    /*
     * Stores the pressed button's name in the values and removes the other button's entry
     */
    public static void putPressedButton(List<ButtonElement> buttons,
                                        Map<String, String> uiValues) {
        // The other button's entry is removed before the pressed one is written. If both share a
        // name, the pressed entry therefore survives. Key and value are both the pressed button's
        // name.
        if (buttons.isEmpty()) {
            return;
        }

        ButtonElement pressed = ButtonElement.findPressed(buttons);
        if (pressed == null) {
            return;
        }

        ButtonElement other = findOther(pressed, buttons);
        if (other != null) {
            uiValues.remove(other.getName());
        }

        uiValues.put(pressed.getName(), pressed.getName());
    }


    @Override
    public String toString() {

        return "UiButton{" +
                super.toString() +
                "mLabel='" + label + '\'' +
                ", mButtonId=" + buttonId +
                ", isPressed=" + isPressed +
                ", isPositive=" + isPositive +
                '}';
    }
}
