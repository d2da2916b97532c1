/*
 * Handles page events for the app's web views. It syncs cookies after each page, shows load errors
 * as toasts and asks the user for HTTP auth credentials. It also hands a custom scheme, mailto
 * links and video watch pages to other apps. An SSL error proceeds only if its certificate is
 * already accepted or the user accepts it. Accepted certificates are stored in the shared
 * SSLCertificateManager. Prompts run on worker threads synchronized on this client, so errors
 * queued behind an accepted prompt proceed without asking again.
 */
package com.pelvaro.client.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.util.Log;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.pelvaro.client.Util;
import com.pelvaro.client.certificatehandling.CertificateValidator;
import com.pelvaro.client.certificatehandling.SSLCertificateManager;
import com.pelvaro.client.gui.credentialsgatherer.CredentialsGatherer;
import com.pelvaro.client.gui.credentialsgatherer.CredentialsGathererInterface;

import java.util.Date;

public class WebViewClientBase extends WebViewClient {
	private SSLCertificateManager certMgr = null;
	private CertificateValidator m_certValidator = null;
	public Activity m_activity = null;
	private static final String TAG = "WebViewClientBase";

	/**
	 * The single address is wrapped in a one-element array because EXTRA_EMAIL takes a String
	 * array. The message/rfc822 type makes the chooser offer mail apps.
	 */
	public static Intent newEmailIntent(Context context, String address, String subject,
			String body, String cc) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
		intent.putExtra(Intent.EXTRA_TEXT, body);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_CC, cc);
		intent.setType("message/rfc822");
		return intent;
	}

	public WebViewClientBase(Activity activity) {
		m_activity = activity;
		certMgr = SSLCertificateManager.getInstance();
		// new Handler() binds to the calling thread's Looper, so the constructor must run on a
		// thread that has one, such as the UI thread.
		m_certValidator = new CertificateValidator(m_activity, new Handler(),
		    m_activity.getResources());
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// Pushes cookies set by the finished page to persistent storage so they outlive the
		// process.
		CookieSyncManager.getInstance().sync();
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		Toast.makeText(m_activity, description, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler,
	    String host, String realm) {
		// The dialog is shown only while the activity is alive; otherwise the request is cancelled
		// so the load does not wait on an answer that will never come.
		if (!m_activity.isFinishing()) {
			Log.d(TAG, "onReceivedHttpAuthRequest displaying auth dialog");
			// The prompt reads as the sign-in text, a space, then the host, plus the realm in
			// quotes when there is one, for example sign-in text + " intranet \"Corp\"".
			StringBuilder sb = new StringBuilder(
			    m_activity.getString(com.pelvaro.Receiver.R.string.signInWebView));
			sb.append(" ");
			sb.append(host);
			if (!Util.isNullOrEmptyString(realm)) {
				sb.append(" \"");
				sb.append(realm);
				sb.append("\"");
			}

			CredentialsGatherer.collectUsernamePassword(sb.toString(), m_activity,
			    m_activity.getString(com.pelvaro.Receiver.R.string.signInButtonWebView),
			    m_activity.getString(com.pelvaro.Receiver_Classic.R.string.strCancel),
			    new CredentialsGathererInterface.CollectUsernamePasswordCallback() {

				    // The auth handler is answered from whichever dialog callback fires, with the
				    // typed credentials or a cancel.
				    @Override
				    public void onPositiveButton(String username, String password) {
					    handler.proceed(username, password);
				    }

				    @Override
				    public void onCancel() {
					    handler.cancel();
				    }
			    });
		}
		else {
			Log.d(TAG, "onReceivedHttpAuthRequest activity is finishing");
			handler.cancel();
		}

	}

	@Override
	public void onLoadResource(WebView view, String url) {
		if (matchYouTubeWatchUrl(url)) {
			invokeYouTubePlayer(m_activity, url);
		}
	}

	private static boolean matchYouTubeWatchUrl(String url) {
		return (url.startsWith("http://m.youtube.com/watch?") || url.startsWith("http://www.youtube.com/watch?")
		    || url.startsWith("https://m.youtube.com/watch?") || url
		    .startsWith("https://www.youtube.com/watch?"));
	}

	/**
	 * Takes the v query parameter as the video id and does nothing if it is absent. It tries an
	 * app for the vnd.youtube scheme first and falls back to the web watch URL. NEW_TASK is set
	 * because the context need not be an activity. Launch and null failures are only printed.
	 */
	private static void invokeYouTubePlayer(Context c, String url) {
		try {
			String videoId = Uri.parse(url).getQueryParameter("v");

			if (videoId != null) {
				Intent youtubeIntent = new Intent(android.content.Intent.ACTION_VIEW);
				youtubeIntent.setData(Uri.parse("vnd.youtube://" + videoId));
				youtubeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (com.pelvaro.client.Util.isIntentCallable(youtubeIntent, c)) {
					Log.d(TAG, "Intent handler present on system for vnd.youtube://");
					c.startActivity(youtubeIntent);
				}
				else {
					// no youtube handler on this device, fall back to the web player
					Log.d(TAG, "No intent handler present on system for vnd.youtube://");

					Intent webIntent = new Intent(Intent.ACTION_VIEW);
					webIntent.setData(Uri.parse("http://www.youtube.com/watch?v=" + videoId));

					if (com.pelvaro.client.Util.isIntentCallable(webIntent, c)) {
						c.startActivity(webIntent);
					}
					else {
						Log.d(TAG,
						    "No intent handler present on the system for youtube playback - period");
					}
				}
			}
		}
		catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
		catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean bResult = false;

		// URLs with this custom scheme are sent to whatever app handles them, and returning true
		// keeps the WebView from trying to load them.
		if (url.startsWith("citrixreceiver:")) {
			m_activity.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri
			    .parse(url)));
			bResult = true;
		}
		else if (url.startsWith("mailto:")) {
			// The mailto fields become the recipient, subject, body and cc of a send intent; the
			// WebView does not load the link.
			final MailTo mt = MailTo.parse(url);
			final Intent i = newEmailIntent(m_activity, mt.getTo(), mt.getSubject(), mt.getBody(),
			    mt.getCc());
			m_activity.startActivity(i);
			bResult = true;
		}
		else {
			bResult = super.shouldOverrideUrlLoading(view, url);
		}

		return bResult;
	}

	@Override
	public void onReceivedSslError(WebView view, final SslErrorHandler handler,
	    final SslError error) {
		final SslCertificate sslCert = error.getCertificate();
		Log.d("onReceivedSslError", "Error: " + error.getPrimaryError());
		// A quick check without the lock skips the thread when the certificate is already
		// accepted. It is checked again inside the lock because another worker may have accepted
		// it meanwhile.
		if (!certMgr.isCertificateAccepted(sslCert)) {
			// The validator returns the user's decision as its result, so the wait happens on this
			// worker thread rather than on the UI thread that delivered the error.
			Thread validateCert = new Thread(new Runnable() {
				@Override
				public void run() {
					synchronized (WebViewClientBase.this) {
						if (!certMgr.isCertificateAccepted(sslCert)) {
							if (m_certValidator.promptUserForCertificateChainTrust(sslCert,
							    getMostSevereSSLError(sslCert, error))) {
								certMgr.addAcceptedCertificate(sslCert);
								handler.proceed();
							}
							else {
								handler.cancel();
							}
						}
						else {
							handler.proceed();
						}
					}
				}
			});
			validateCert.start();
		}
		else {
			handler.proceed();
		}
	}

	/**
	 * Reduces the error to a single code, preferring the expired, not-yet-valid and invalid flags
	 * in that order. With none of those flags set, it compares the current time against the
	 * certificate's validity dates and otherwise defaults to untrusted. Example: an error flagged
	 * only untrusted, on a certificate that ran out yesterday, yields SSL_EXPIRED.
	 */
	private int getMostSevereSSLError(SslCertificate cert, SslError sslError) {

		int error = SslError.SSL_UNTRUSTED;
		if (sslError.hasError(SslError.SSL_EXPIRED)) {
			error = SslError.SSL_EXPIRED;
		}
		else if (sslError.hasError(SslError.SSL_NOTYETVALID)) {
			error = SslError.SSL_NOTYETVALID;
		}
		else if (sslError.hasError(SslError.SSL_INVALID)) {
			error = SslError.SSL_INVALID;
		}
		else {
			Date currentDate = new Date();
			if (currentDate.before(cert.getValidNotBeforeDate())) {
				error = SslError.SSL_NOTYETVALID;
			}
			else if (currentDate.after(cert.getValidNotAfterDate())) {
				error = SslError.SSL_EXPIRED;
			}
		}
		return error;
	}
}
