/*
 * Form element backed by an Android EditText. addEditTexts creates one EditText per element and
 * attaches it. validateEditTexts runs each element's validate, and recordEditTextsResponses writes
 * each element's name and text into a response map. The hint is chosen when setEditText runs, so
 * label and hint must be set beforehand. getUserEditedText and validate read the EditText and need
 * it attached first. Subclasses override getDefaultHint and getDefaultError to change the
 * messages.
 */
package com.pelvaro.client.Receiver.ui.elements;

import android.support.annotation.NonNull;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.pelvaro.Receiver_Classic.R;

import java.util.List;
import java.util.Map;

public class UiEditText extends IElement
{
	private static final String TAG = "UiEditText";

	/**
	 * When true, validation and recorded responses use the text without leading or trailing
	 * whitespace.
	 */
	private final boolean mTrimResult;

	/**
	 * Assigned only in setEditText despite the annotation; setError checks it for null.
	 */
	@NonNull
	private EditText mEditText;

	private final int mDefaultHint;

	private final int mDefaultError;

	private String mLabel;

	private String mHint;

	public UiEditText(@NonNull String id, @NonNull boolean trimResult)
	{
		super(id);

		mDefaultHint = R.string.DefaultEditTextHint;
		mDefaultError = R.string.DefaultEditTextError;

		mTrimResult = trimResult;
	}

	public String getUserEditedText()
	{
		return mTrimResult ? mEditText.getText().toString().trim() : mEditText.getText().toString();
	}

	protected EditText getEditText()
	{
		return mEditText;
	}

	/**
	 * Hint priority is the explicit hint, then the label, then the default hint resource; for
	 * example, setLabel("Username:") with no hint gives the hint "Username".
	 */
	public void setEditText(@NonNull EditText editText)
	{
		mEditText = editText;

		if (mHint != null && !mHint.isEmpty())
		{
			mEditText.setHint(getHint());
		}
		else
		{
			if (mLabel != null && !mLabel.isEmpty())
			{
				mEditText.setHint(getLabel());
			}
			else
			{
				mEditText.setHint(getDefaultHint());
			}
		}

		if (isErrorVisible())
		{
			mEditText.setError("");
		}

		// Every element, including subclasses, is forced to single-line plain text.
		mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		mEditText.setMaxLines(1);
	}

	/**
	 * With trimming on, whitespace-only input counts as empty and fails.
	 */
	protected boolean validate()
	{
		boolean validated = true;
		if (getUserEditedText().isEmpty())
		{
			setError();
			validated = false;
		}

		return validated;
	}

	/**
	 * The message is resolved through the EditText's context from getDefaultError, so a subclass
	 * override changes it; before setEditText this does nothing.
	 */
	protected void setError()
	{
		if (mEditText != null)
		{
			mEditText.setError(mEditText.getContext().getResources().getString(getDefaultError()));
		}
	}

	public int getDefaultHint()
	{
		return mDefaultHint;
	}

	public int getDefaultError()
	{
		return mDefaultError;
	}

	/**
	 * Only one trailing colon is dropped: "Email:" becomes "Email", "Email::" becomes "Email:".
	 */
	public void setLabel(String label)
	{
		if (label == null || label.isEmpty())
		{
			label = getName();
		}

		if (label.endsWith(":"))
		{
			mLabel = label.substring(0, label.length() - 1);
		}
		else
		{
			mLabel = label;
		}
	}

	public String getHint()
	{
		return mHint;
	}

	public void setHint(String toSet)
	{
		mHint = toSet;
	}

	@Override
	public String getLabel()
	{
		return mLabel;
	}

	@Override
	public UIType getType()
	{
		return UIType.EDITTEXT;
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder("UiEditText{");
		sb.append(super.toString());
		sb.append(", mLabel='").append(mLabel).append('\'');
		sb.append(", mHint='").append(mHint).append('\'');
		sb.append(", mDefaultHint='").append(mDefaultHint).append('\'');
		sb.append(", mDefaultError='").append(mDefaultError).append('\'');
		sb.append('}');
		return sb.toString();
	}

	/**
	 * A new EditText is made and appended in list order; setEditText runs first so the hint is in
	 * place before styling. Margins come from a dimension resource rounded to pixels and apply to
	 * the left, right and bottom.
	 */
	public static void addEditTexts(@NonNull ViewGroup parent, @NonNull List<UiEditText> uEditTexts)
	{
		if(uEditTexts.isEmpty()) {
			return;
		}

		for (UiEditText e : uEditTexts)
		{
			final EditText editText = new EditText(parent.getContext());
			e.setEditText(editText);
			editText.setTextColor(parent.getContext().getResources().getColor(android.R.color.black));
			editText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				parent.getContext().getResources().getDimension(R.dimen.dialog_edittext_text_size));

			final int margin = Math.round(parent.getContext().getResources().getDimension(R.dimen.dialog_edittext_margin));
			final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(margin, 0, margin, margin);
			editText.setLayoutParams(layoutParams);
			parent.addView(editText);
		}
	}

	/**
	 * Every element is validated without stopping early, so each invalid field shows its error.
	 * Returns -1 if any fails and 0 otherwise, including for an empty list.
	 */
	public static int validateEditTexts(@NonNull List<UiEditText> uEditText)
	{
		int res = 0;
		if(uEditText.isEmpty()) {
			return res;
		}

		for (UiEditText t : uEditText)
		{
			boolean isValid = t.validate();
			if (!isValid)
			{
				res = -1;
				Log.i(TAG, "EditText Validated false:"+ t.toString());
			}
		}

		return res;
	}

	/**
	 * Elements sharing a name overwrite each other, with the later one in the list kept.
	 */
	public static void recordEditTextsResponses(@NonNull List<UiEditText> uEditText, @NonNull Map<String, String> responseMap)
	{
		if(uEditText.isEmpty()) {
			return;
		}

		for (UiEditText t : uEditText)
		{
			String userEditedText = t.getUserEditedText();
			responseMap.put(t.getName(), userEditedText);
		}
	}
}
