/*
 * Turns a WebView download callback into a system DownloadManager request. The request carries the
 * cookies stored for the URL, the user agent, MIME type and content disposition, so the server
 * sees the same session as the page. The file is saved in the public Downloads folder under a name
 * guessed from the URL, disposition and MIME type, and it is listed in the downloads UI.
 */
package com.pelvaro.client.webview;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.Util;
import com.pelvaro.client.VersionSpecific.HoneycombHelper;

public class WebViewDownloadManager {
	private static final String TAG = "WebViewDownloadManager";

	public static void startDownload(String url, String mimeType, String userAgent,
			String contentDisposition, Context c) {
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

		// getCookie may return null or an empty string when the URL has no cookies, and then no
		// header is added; the other optional fields are skipped the same way.
		String cookieString = CookieManager.getInstance().getCookie(url);
		if (!Util.isNullOrEmptyString(cookieString)) {
			request.addRequestHeader("Cookie", cookieString);
		}
		if (!Util.isNullOrEmptyString(mimeType)) {
			request.setMimeType(mimeType);
		}

		if (!Util.isNullOrEmptyString(userAgent)) {
			request.addRequestHeader("User-Agent", userAgent);
		}

		if (!Util.isNullOrEmptyString(contentDisposition)) {
			request.addRequestHeader("Content-Disposition", contentDisposition);
		}

		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
				URLUtil.guessFileName(url, contentDisposition, mimeType));

		request.setVisibleInDownloadsUi(true);

		// API level 11 is Honeycomb and 14 is Ice Cream Sandwich. Below 11 neither helper is
		// called, and levels 11 to 13 get a different notification visibility value than 14 and
		// up.
		if (Build.VERSION.SDK_INT >= 11) {
			HoneycombHelper.allowScanningByMediaScanner(request);
		}

		if ((Build.VERSION.SDK_INT >= 11) && (Build.VERSION.SDK_INT < 14)) {
			HoneycombHelper.setNotificationVisibility(request, 0);
		}
		else if (Build.VERSION.SDK_INT >= 14) {
			HoneycombHelper.setNotificationVisibility(request, 1);
		}

		Log.d(TAG, "Enqueing download for url=" + url);
    Toast t = Toast.makeText(c, c.getString(R.string.startingDownloadToast),
        Toast.LENGTH_SHORT);
    t.show();
		DownloadManager dlm = (DownloadManager)c.getSystemService(Context.DOWNLOAD_SERVICE);
		dlm.enqueue(request);
	}
}
