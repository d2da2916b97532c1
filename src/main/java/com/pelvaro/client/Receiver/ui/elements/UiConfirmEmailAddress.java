/*
 * Edit-text element for re-entering an email address. Validation requires non-empty text (from
 * UiEditText) and then a match with PatternUtil.isEmailAddress. confirmEmailAddress compares this
 * field's text with another field. Its own hint and error resource ids replace the parent's
 * defaults, so setError shows the confirm-email message.
 */
package com.pelvaro.client.Receiver.ui.elements;

import android.support.annotation.NonNull;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.Receiver.util.PatternUtil;

public class UiConfirmEmailAddress extends UiEditText
{
	private final int mDefaultEmailHint;

	private final int mDefaultEmailError;

	public UiConfirmEmailAddress(String id)
	{
		// Trimming is on, so surrounding spaces do not affect the pattern or the comparison.
		super(id, true);

		mDefaultEmailHint = R.string.DefaultConfirmEmailHint;
		mDefaultEmailError = R.string.DefaultConfirmEmailError;
	}

	@Override
	public UIType getType()
	{
		return UIType.CONFIRM_EMAIL_ADDR;
	}

	@Override
	protected boolean validate()
	{
		// The pattern is checked only after the non-empty check passes, so at most one error is
		// set per call.
		boolean res = super.validate();
		if (res)
		{
			if (!PatternUtil.isEmailAddress(getUserEditedText()))
			{
				setError();
				res = false;
			}
		}

		return res;
	}

	@Override
	public int getDefaultHint()
	{
		return mDefaultEmailHint;
	}

	@Override
	public int getDefaultError()
	{
		return mDefaultEmailError;
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder("UiConfirmEmailAddress{");
		sb.append(super.toString());
		sb.append("mDefaultEmailHint='").append(mDefaultEmailHint).append('\'');
		sb.append(", mDefaultEmailError='").append(mDefaultEmailError).append('\'');
		sb.append('}');
		return sb.toString();
	}

	public int confirmEmailAddress(@NonNull UiEditText emailAddress)
	{
		int res = 1;
		String first = this.getUserEditedText();
		String second = emailAddress.getUserEditedText();

		if (first.equals(second))
		{
			res = 0;
		}
		else
		{
			this.setError();
		}
		return res;
	}
}
