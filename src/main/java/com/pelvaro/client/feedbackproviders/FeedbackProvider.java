/*
 * Declares the device-feedback text builder and hands out one shared PostFroyoFeedbackProvider,
 * created on first request.
 */
package com.pelvaro.client.feedbackproviders;

import android.content.Context;

public abstract class FeedbackProvider
{
    protected String m_feedbackString;

    protected FeedbackProvider()
    {
    }

    public abstract String getFeedbackInformationString(boolean forceEnglish);

	private static FeedbackProvider m_provider;
	/**
	 * Later calls reuse the first instance, and the context passed then is ignored.
	 */
	public static FeedbackProvider getInstance(Context context)
	{
		if (m_provider == null)
			m_provider = new PostFroyoFeedbackProvider(context);
		
		return m_provider;
	}
}
