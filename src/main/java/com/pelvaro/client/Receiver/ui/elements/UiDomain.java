/*
 * Edit-text element for a domain entry, with trimming on and its own hint and error resources. It
 * adds no validation beyond the parent's non-empty check and exposes the text through getDomain.
 */
package com.pelvaro.client.Receiver.ui.elements;

import com.pelvaro.Receiver_Classic.R;

public class UiDomain extends UiEditText
{
	private final int mDefaultDomainHint;

	private final int mDefaultDomainError;

	public UiDomain(String id)
	{
		super(id, true);

		mDefaultDomainHint = R.string.DefaultDomainHint;
		mDefaultDomainError = R.string.DefaultDomaintError;
	}

	/**
	 * Returns the trimmed text; it needs setEditText to have been called first.
	 */
	public String getDomain()
	{
		return super.getUserEditedText();
	}

	@Override
	public UIType getType()
	{
		return UIType.DOMAIN;
	}

	@Override
	public int getDefaultHint()
	{
		return mDefaultDomainHint;
	}

	@Override
	public int getDefaultError()
	{
		return mDefaultDomainError;
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder("UiDomain{");
		sb.append(super.toString());
		sb.append("mDefaultDomainHint='").append(mDefaultDomainHint).append('\'');
		sb.append(", mDefaultDomainError='").append(mDefaultDomainError).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
