/*
 * Provides the first-name edit field: the inherited validation runs first, then the edited text is
 * rejected when PatternUtil.containsInvalidCharacters returns true for it, with an error message
 * built from a format string resource.
 */
package com.pelvaro.client.Receiver.ui.elements;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.Receiver.util.PatternUtil;

public class UiFirstName extends UiEditText {
	private final int mDefaultFirstNameHint = R.string.DefaultFirstNameHint;
	private final int mDefaultFirstNameError = R.string.DefaultFirstNameError;

	public UiFirstName(String id) {
		super(id, true);
	}

	@Override
	public UIType getType() {
		return UIType.FIRST_NAME;
	}

	@Override
	public int getDefaultHint() {
		return mDefaultFirstNameHint;
	}

	@Override
	public int getDefaultError() {
		return mDefaultFirstNameError;
	}

	@Override
	protected boolean validate() {
		boolean isValid = super.validate();
		// Skipped when the base validation already failed, so only one error is shown per call.
		if (isValid && PatternUtil.containsInvalidCharacters(getUserEditedText())) {
			isValid = false;
			setError();
		}

		return isValid;
	}

	@Override
	protected void setError() {
		// Nothing is shown until an EditText is attached; the error resource is used as a format
		// string whose placeholder receives the list of rejected characters below.
		if (getEditText() != null) {
			String specialCharacters = "!@#$%^&*(){}[]:;'><\"?/~`| ";
			String errorStr = String.format(getEditText().getContext().getResources().getString(getDefaultError()), specialCharacters);
			getEditText().setError(errorStr);
		}

	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("UiFirstName{");
		sb.append(super.toString());
		sb.append("mDefaultFirstNameHint='").append(mDefaultFirstNameHint).append('\'');
		sb.append(", mDefaultFirstNameError='").append(mDefaultFirstNameError).append('\'');
		sb.append('}');
		return sb.toString();
	}

}
