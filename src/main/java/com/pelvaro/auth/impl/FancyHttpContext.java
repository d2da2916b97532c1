package com.pelvaro.auth.impl;

import org.apache.http.protocol.BasicHttpContext;

/**
 * A HttpContext that notifies a listener when the user token is set in the
 * HttpContext. This allows use of a shared HttpClient between multiple
 * simultaneous sessions, and having that client call per-session actions
 * correctly.
 */
public class FancyHttpContext extends BasicHttpContext {
	/**
	 * The attribute key under which the HTTP client stores the user token.
	 */
	public static final String userTokenAttributeName = "http.user-token";

	public interface UserTokenListener {
		void onUserTokenSet(Object userTokenSet);
	}

	private UserTokenListener m_userTokenListener;

	public FancyHttpContext(UserTokenListener userTokenListener) {
		m_userTokenListener = userTokenListener;
	}

	@Override
	public void setAttribute(String id, Object obj) {
		// The listener is told before the value is stored, so it runs even if the same token is
		// set again.
		if (userTokenAttributeName.equals(id) && m_userTokenListener != null) {
			m_userTokenListener.onUserTokenSet(obj);
		}
		super.setAttribute(id, obj);
	}
}
