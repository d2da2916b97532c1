/*
 * Provides a passcode field whose input is masked: setEditText first lets the base class attach
 * the widget, then switches it to the text-password input type and a password transformation so
 * typed characters are hidden. Hint and error come from passcode string resources, and validation
 * is inherited unchanged.
 */
package com.pelvaro.client.Receiver.ui.elements;

import android.support.annotation.NonNull;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.pelvaro.Receiver_Classic.R;

public class UiPasscode extends UiEditText {
	private final int mDefaultPasscodeHint = R.string.DefaultPasscodeHint;
	private final int mDefaultPasscodeError = R.string.DefaultPasscodeError;

	public UiPasscode(String id) {
		super(id, true);
	}

	@Override
	public UIType getType() {
		return UIType.PASSCODE;
	}

	@Override
	public void setEditText(@NonNull EditText editText) {
		super.setEditText(editText);
		// Runs after super.setEditText so these settings are applied on top of whatever the base
		// call configures.
		getEditText().setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		getEditText().setTransformationMethod(new PasswordTransformationMethod());
	}

	@Override
	public int getDefaultHint() {
		return mDefaultPasscodeHint;
	}

	@Override
	public int getDefaultError() {
		return mDefaultPasscodeError;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("UiPasscode{");
		sb.append(super.toString());
		sb.append("mDefaultPasscodeHint='").append(mDefaultPasscodeHint).append('\'');
		sb.append(", mDefaultPasscodeError='").append(mDefaultPasscodeError).append('\'');
		sb.append('}');
		return sb.toString();
	}

}
