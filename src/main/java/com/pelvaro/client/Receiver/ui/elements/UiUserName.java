/*
 * Declares a user-name edit field that adds nothing to the inherited behaviour except its type and
 * its own hint and error string resources; validation, error display and widget handling all come
 * from the base class.
 */
package com.pelvaro.client.Receiver.ui.elements;

import com.pelvaro.Receiver_Classic.R;

public class UiUserName extends UiEditText {
	private final int mDefaultUserNameHint = R.string.DefaultUserNameHint;
	private final int mDefaultUserNameError = R.string.DefaultUserNameError;

	public UiUserName(String id) {
		super(id, true);
	}

	@Override
	public UIType getType() {
		return UIType.USERNAME;
	}

	@Override
	public int getDefaultHint() {
		return mDefaultUserNameHint;
	}

	@Override
	public int getDefaultError() {
		return mDefaultUserNameError;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("UiUserName{");
		sb.append(super.toString());
		sb.append("mDefaultUserNameHint='").append(mDefaultUserNameHint).append('\'');
		sb.append(", mDefaultUserNameError='").append(mDefaultUserNameError).append('\'');
		sb.append('}');
		return sb.toString();
	}

}
