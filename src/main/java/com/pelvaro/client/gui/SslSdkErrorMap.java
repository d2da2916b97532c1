/*
 * Maps numeric SSL SDK error codes to the string resource ids for an error dialog's title and
 * message, through one instance built eagerly when the class loads. Codes missing from the table
 * fall back to the default title and general problem message.
 */
package com.pelvaro.client.gui;

import android.content.Context;

import com.pelvaro.Receiver.R;

import java.util.HashMap;

public class SslSdkErrorMap {

	public static final SslSdkErrorMap instance = new SslSdkErrorMap();

	private final int def_titleid = R.string.strErrorReportTitle;
	private final int def_msgid = R.string.inSessionErrorGeneralProblemTitle;

	/**
	 * Keyed by error code; it is filled only in the constructor and not changed afterwards.
	 */
	private final HashMap<Integer, TitleMessage> m_hm_titleMessage;

	private static class TitleMessage {
		public final int title;
		public final int message;

		private TitleMessage(int title, int message) {
			this.title = title;
			this.message = message;
		}
	}

	private SslSdkErrorMap () {
		m_hm_titleMessage = new HashMap<Integer, TitleMessage>();
		// Every entry uses the default title, and several codes map to the same general message as
		// the fallback, so only the message differs between some codes.
		m_hm_titleMessage.put(3, new TitleMessage(R.string.strErrorReportTitle, R.string.inSessionErrorGeneralProblemTitle));
		m_hm_titleMessage.put(4, new TitleMessage(R.string.strErrorReportTitle, R.string.inSessionErrorGeneralProblemTitle));
		m_hm_titleMessage.put(5, new TitleMessage(R.string.strErrorReportTitle, R.string.inSessionErrorGeneralProblemTitle));
		m_hm_titleMessage.put(42, new TitleMessage(R.string.strErrorReportTitle, R.string.inSessionErrorTitleCannotConnect));
		m_hm_titleMessage.put(44, new TitleMessage(R.string.strErrorReportTitle, R.string.inSessionErrorGeneralProblemTitle));
		m_hm_titleMessage.put(47, new TitleMessage(R.string.strErrorReportTitle, R.string.strErrorTLSHandshakeFailureErrorMessage));
		m_hm_titleMessage.put(48, new TitleMessage(R.string.strErrorReportTitle, R.string.inSessionSslSdkErrorMessage));
		m_hm_titleMessage.put(49, new TitleMessage(R.string.strErrorReportTitle, R.string.inSessionSslSdkErrorMessage));
		m_hm_titleMessage.put(59, new TitleMessage(R.string.strErrorReportTitle, R.string.certCommonNameCheckErrorMessage));
	}

	public String getTitleString(int error_code, Context context) {
		TitleMessage tm = m_hm_titleMessage.get(error_code);
		// A code with no entry, e.g. 1, gets the default title.
		return tm == null ? context.getResources().getString(def_titleid) : context.getResources().getString(tm.title);
	}

	public String getMessageString(int error_code, Context context) {
		TitleMessage tm = m_hm_titleMessage.get(error_code);
		// E.g. 59 gives the certificate common-name message, while a code with no entry gets the
		// general problem message.
		return tm == null ? context.getResources().getString(def_msgid) : context.getResources().getString(tm.message);
	}

}
