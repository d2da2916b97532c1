/*
 * Models one button element of a form and maps a list of them onto a dialog's positive and
 * negative buttons. setLabel matches the label against known affirmative strings and marks the
 * button positive on a match. addButtons stamps DialogInterface button ids on the chosen buttons.
 * setPressed later flags the button whose id equals the clicked one. recordButtonResponse writes
 * that button's name into the response map, so addButtons must run before setPressed for any id to
 * match.
 */
package com.pelvaro.client.Receiver.ui.elements;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.Receiver.ui.dialogs.BaseDialog;

import java.util.List;
import java.util.Map;

public class UiButton extends IElement
{
	private static final String TAG = "UiButton";

	private final Context mContext;

	@Nullable
	private String mLabel;

	private int mButtonId;

	/**
	 * Checked in this order and the first match wins, so earlier entries take precedence when a
	 * label contains several.
	 */
	private final int[] mPositiveStrings = new int[]{
		android.R.string.ok,
		R.string.Login,
		R.string.Confirm,
		R.string.Submit};

	/**
	 * Changed only through the static setPressed, when this button's stamped id equals the clicked
	 * button id.
	 */
	private boolean isPressed = false;

	private boolean isPositive = false;

	public boolean isPositive()
	{
		return isPositive;
	}

	public void setPositive(boolean positive)
	{
		isPositive = positive;
	}

	private boolean isPressed()
	{
		return isPressed;
	}

	private void setPressed(boolean pressed)
	{
		this.isPressed = pressed;
	}

	public UiButton(@NonNull String id, Context context)
	{
		super(id);
		mContext = context;
	}

	/**
	 * A null or empty label falls back to the element name. A label containing a known string,
	 * ignoring case, is replaced by that string's resource text; for example, if the Submit string
	 * is "Submit", a label of "submit form" becomes "Submit".
	 */
	public void setLabel(@NonNull String label)
	{
		if (label == null || label.isEmpty())
		{
			label = getName();
		}

		mLabel = getKnownLabel(label);
		if(mLabel == null) {
			mLabel = label;
		}
		// True exactly when a known string matched, because mLabel is then that string and so
		// contains itself.
		isPositive = isPositiveButton();
	}

	private void setButtonId(int id)
	{
		mButtonId = id;
	}

	private int getButtonId()
	{
		return mButtonId;
	}

	@Override
	public UIType getType()
	{
		return UIType.BUTTON;
	}

	@Override
	public String getLabel()
	{
		return mLabel;
	}


	private boolean isPositiveButton()
	{
		return mLabel != null && getKnownLabel(mLabel) != null;
	}

	/**
	 * Both sides are lowercased and compared by substring; the returned value is the resource
	 * text, not the input.
	 */
	private String getKnownLabel(@NonNull final String label)
	{
		final String localLabel = label.toLowerCase();
		for (int s : mPositiveStrings)
		{
			final String knownLabel = mContext.getResources().getString(s);
			if (localLabel.contains(knownLabel.toLowerCase()))
			{
				return knownLabel;
			}

		}
		return null;
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder("UiButton{");
		sb.append(super.toString());
		sb.append("mLabel='").append(mLabel).append('\'');
		sb.append(", mButtonId=").append(mButtonId);
		sb.append(", isPressed=").append(isPressed);
		sb.append(", isPositive=").append(isPositive);
		sb.append('}');
		return sb.toString();

	}

	/**
	 * No buttons gives a default OK button, and one button is forced positive. With more, the
	 * first positive button (else the first in the list) becomes positive and the first button
	 * with a different label becomes negative; any further buttons are not added.
	 */
	public static void addButtons(@NonNull BaseDialog dialog, @NonNull List<UiButton> buttons)
	{
		if (buttons.isEmpty())
		{
			addDefaultButtons(dialog);
		}
		else if (buttons.size() == 1)
		{
			UiButton positiveButton = buttons.get(0);
			positiveButton.setPositive(true);
			addPositiveButton(dialog, positiveButton);
		}
		else
		{
			UiButton posButton = getPositiveButton(buttons);
			addPositiveButton(dialog, posButton);
			// Labels are compared, so a second button sharing the positive button's label yields
			// no negative button.
			UiButton negButton = getSecondButton(posButton, buttons);
			if (negButton != null)
			{
				addNegativeButton(dialog, negButton);
			}
		}
	}

	/**
	 * Buttons never passed to addButtons keep id 0, so they never match BUTTON_POSITIVE or
	 * BUTTON_NEGATIVE.
	 */
	public static void setPressed(List<UiButton> uButtons, int whichButton, boolean isPressed)
	{
		if (uButtons.isEmpty())
		{
			return;
		}

		for (UiButton b : uButtons)
		{
			if (b.getButtonId() == whichButton)
			{
				b.setPressed(isPressed);
			}
		}

	}
	/**
	 * The name is used as both key and value. The other button's key is removed so the map holds
	 * only the pressed choice, and nothing changes when no button is pressed.
	 */
	public static void recordButtonResponse(List<UiButton> uButtons, Map<String, String> responseMap)
	{
		if (uButtons.isEmpty())
		{
			return;
		}

		UiButton pressedButton = getPressedButton(uButtons);
		if (pressedButton != null)
		{
			UiButton secondButton = getSecondButton(pressedButton, uButtons);
			if (secondButton != null)
			{
				responseMap.remove(secondButton.getName());
			}

			responseMap.put(pressedButton.getName(), pressedButton.getName());
		}
	}

	/**
	 * Pressed buttons are counted only for logging; the first pressed one in list order is
	 * returned.
	 */
	public static UiButton getPressedButton(List<UiButton> uButtons)
	{
		if (uButtons.isEmpty())
		{
			return null;
		}

		int count = 0;
		for (UiButton b : uButtons)
		{
			if (b.isPressed())
			{
				count++;
				Log.i(TAG, b.toString());
			}
		}

		if (count > 1)
		{
			Log.w(TAG, "More than one buttons were pressed");
		}

		for (UiButton b : uButtons)
		{
			if (b.isPressed())
			{
				return b;
			}
		}
		return null;
	}

	private static UiButton getSecondButton(UiButton filter, List<UiButton> uButtons)
	{
		if (uButtons.isEmpty())
		{
			return null;
		}

		for (UiButton b : uButtons)
		{
			if (!filter.getLabel().equals(b.getLabel()))
			{
				return b;
			}
		}

		return null;
	}

	@Nullable
	private static UiButton getPositiveButton(List<UiButton> uButtons)
	{
		if (uButtons.isEmpty())
		{
			return null;
		}

		for (UiButton l : uButtons)
		{
			if (l.isPositive())
			{
				return l;
			}
		}
		// With no positive button, the list's first element stands in as positive.
		return uButtons.get(0);
	}

	private static void addDefaultButtons(@NonNull BaseDialog dialog)
	{
		addPositiveButton(dialog, null);
	}

	/**
	 * Text falls back from label to name, or to the platform OK string when no button is given.
	 * Stamping BUTTON_POSITIVE is what lets setPressed find this button later.
	 */
	private static void addPositiveButton(@NonNull BaseDialog dialog, @Nullable UiButton button)
	{
		String buttonText;
		if (button != null)
		{
			buttonText = button.getLabel();
			if (buttonText == null || buttonText.isEmpty())
			{
				buttonText = button.getName();
			}
			button.setButtonId(DialogInterface.BUTTON_POSITIVE);
		}
		else
		{
			buttonText = dialog.getContext().getResources().getString(android.R.string.ok);
		}
		dialog.setMessage(buttonText);
	}

	/**
	 * Same fallbacks as the positive case with the platform Cancel string; addButtons only calls
	 * this with a non-null button.
	 */
	private static void addNegativeButton(@NonNull BaseDialog dialog, @Nullable UiButton button)
	{
		String buttonText;
		if (button != null)
		{
			buttonText = button.getLabel();
			if (buttonText == null || buttonText.isEmpty())
			{
				buttonText = button.getName();
			}
			button.setButtonId(DialogInterface.BUTTON_NEGATIVE);
		}
		else
		{
			buttonText = dialog.getContext().getResources().getString(android.R.string.cancel);
		}
		dialog.setTitleText(buttonText);
	}
}
