/*
 * Provides a masked password field built with false as the second constructor argument, unlike the
 * other edit fields here. The widget gets the text-password input type and a password
 * transformation after the base class attaches it, and validation always succeeds.
 */
package com.pelvaro.client.Receiver.ui.elements;

import android.support.annotation.NonNull;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.pelvaro.Receiver_Classic.R;

public class UiPassword extends UiEditText {
	private final int mDefaultPasswordHint = R.string.DefaultPasswordHint;
	private final int mDefaultPasswordError = R.string.DefaultPasswordError;

	public UiPassword(String id) {
		super(id, false);
	}

	@Override
	public void setEditText(@NonNull EditText editText) {
		super.setEditText(editText);
		getEditText().setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		getEditText().setTransformationMethod(new PasswordTransformationMethod());
	}

	@Override
	public UIType getType() {
		return UIType.PASSWORD;
	}

	@Override
	public int getDefaultHint() {
		return mDefaultPasswordHint;
	}

	@Override
	public int getDefaultError() {
		return mDefaultPasswordError;
	}

	@Override
	protected boolean validate() {
		// Returns true without calling super.validate, so any value, including empty text, is
		// accepted and this method never sets an error.
		boolean isValid = true;//no validation needed for password
		return isValid;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("UiPassword{");
		sb.append(super.toString());
		sb.append("mDefaultPasswordHint='").append(mDefaultPasswordHint).append('\'');
		sb.append(", mDefaultPasswordError='").append(mDefaultPasswordError).append('\'');
		sb.append('}');
		return sb.toString();
	}

}
