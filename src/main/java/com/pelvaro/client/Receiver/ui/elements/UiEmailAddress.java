/*
 * Binds an email field to the inherited edit-text behaviour, adding a pattern check after the base
 * validation and an optional prefilled address. The address given to setEmail is only written into
 * the widget when setEditText runs, so it must be set before the widget is attached; a null or
 * empty value leaves the field as it is.
 */
package com.pelvaro.client.Receiver.ui.elements;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.EditText;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.Receiver.util.PatternUtil;

public class UiEmailAddress extends UiEditText {
	@NonNull
	private final int mDefaultEmailHint = R.string.DefaultEmailHint;
	@NonNull
	private final int mDefaultEmailError = R.string.DefaultEmailError;
	private @Nullable
	String mEmail = null;

	public UiEmailAddress(String id) {
		super(id, true);
	}

	@Override
	public UIType getType() {
		return UIType.EMAIL_ADDR;
	}

	@Override
	protected boolean validate() {
		boolean isValid = super.validate();
		// The pattern check runs only when the base validation passed, so at most one error is set
		// per call.
		if (isValid && !PatternUtil.isEmailAddress(getUserEditedText())) {
			isValid = false;
			setError();
		}

		return isValid;
	}

	@Override
	public void setEditText(@NonNull EditText editText) {
		super.setEditText(editText);
		if (mEmail != null && !mEmail.isEmpty()) {
			getEditText().setText(mEmail);
		}
	}

	public void setEmail(@NonNull String email) {
		mEmail = email;
	}

	@Override
	public int getDefaultHint() {
		return mDefaultEmailHint;
	}

	@Override
	public int getDefaultError() {
		return mDefaultEmailError;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("UiEmailAddress{");
		sb.append(super.toString());
		sb.append("mDefaultEmailHint='").append(mDefaultEmailHint).append('\'');
		sb.append(", mDefaultEmailError='").append(mDefaultEmailError).append('\'');
		sb.append('}');
		return sb.toString();
	}

}
