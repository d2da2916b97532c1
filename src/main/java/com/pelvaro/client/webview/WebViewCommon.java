/*
 * Replaces the activity's action bar title with a centered custom view inflated from the actionbar
 * layout, showing the given page title. The view is inflated and filled even when the activity has
 * no action bar, in which case nothing is attached.
 */
package com.pelvaro.client.webview;

import android.app.ActionBar;
import android.app.ActionBar.LayoutParams;
import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelvaro.Receiver_Classic.R;

public class WebViewCommon {
	public static void drawActionBarTitle(Activity activity, String pageTitle) {
		LayoutInflater inflater = activity.getLayoutInflater();
		View actionBarView = inflater.inflate(R.layout.actionbar, null);
		TextView tv = (TextView) actionBarView.findViewById(R.id.actionBarTitle);
		tv.setText(pageTitle);
		ActionBar actionBar = activity.getActionBar();
		if (actionBar != null) {
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			//layout params with CENTER gravity keep the custom title centered
			actionBar.setCustomView(actionBarView, params);
			actionBar.setDisplayShowHomeEnabled(false);
			// Setting only DISPLAY_SHOW_CUSTOM turns off every other display option, including the
			// standard title and home.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		}
	}
}
