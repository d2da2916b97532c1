/*
 * Shows the online help page in a JavaScript-enabled WebView placed in the base activity's content
 * frame, with a back arrow instead of the navigation drawer. The busy indicator turns on before
 * loading and off each time a page finishes. The up arrow walks back through the WebView history
 * before closing the screen, and the two menu items open the feedback screen with a chosen action.
 */
package com.pelvaro.client.Receiver.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.Receiver.injection.PresenterFactory;
import launcher.ActivityLauncher;

public class WebOnlineHelp extends BaseActivity
{
	private WebView mHelpWebView;
	private Menu mOptionsMenu;

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		FrameLayout content = (FrameLayout)findViewById(R.id.contentFrame);
		getLayoutInflater().inflate(R.layout.activity_web_online_help, content);

		replaceNavigationDrawerWithBackButton();

		ActionBar ab = getSupportActionBar();
		// The screen needs an action bar for its title and back arrow, so a missing one fails at
		// once.
		if (ab == null)
			throw new AssertionError("Action Bar cannot be null");
		ab.setTitle(R.string.Help);

		mHelpWebView = (WebView)findViewById(R.id.webViewOnlineHelp);
		mHelpWebView.setWebViewClient(new WebOnlineHelpClient());
		WebSettings webSettings = mHelpWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		showAppBusy(true);
		mHelpWebView.loadUrl(getString(com.pelvaro.Receiver.R.string.onlineHelpUrl));
	}

	private class WebOnlineHelpClient extends WebViewClient
	{
		@Override public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Loading every link in this WebView and returning true keeps navigation inside the
			// help screen.
			view.loadUrl(url);
			return true;
		}

		@Override public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			showAppBusy(false);
		}
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				if (mHelpWebView.canGoBack())
				{
					mHelpWebView.goBack();
				}
				else
					finish();
				return true;

			case R.id.support:
			case R.id.feedbackIdeas:
				// Both menu items are delegated to the override below, which opens feedback with a
				// matching action.
				return handleDefaultNavMenuItems(item.getItemId());

		}
		return super.onOptionsItemSelected(item);
	}

	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.online_help_nav_menu, menu);
		return true;
	}

	@Override protected boolean handleDefaultNavMenuItems(int menuOption)
	{
		boolean handled = true;

		switch (menuOption)
		{
			case R.id.support:
				Intent feedbackIntent = new Intent(this, PresenterFactory.getFeedbackActivity());
				Bundle bundle = new Bundle();
				// The action is passed as an enum ordinal, so the receiving screen must decode it
				// with the same FeedBackChoice order; reordering that enum changes which action is
				// requested.
				bundle.putInt("FeedbackAction", FeedBackChoice.RequestForHelp.ordinal());
				feedbackIntent.putExtras(bundle);
				ActivityLauncher.startActivity(this, feedbackIntent);
				break;
			case R.id.feedbackIdeas:
				Intent intent1 = new Intent(this, PresenterFactory.getFeedbackActivity());
				Bundle bundle1 = new Bundle();
				bundle1.putInt("FeedbackAction", FeedBackChoice.SendFeedback.ordinal());
				intent1.putExtras(bundle1);
				ActivityLauncher.startActivity(this, intent1);
				break;
			default:
				handled = false;
		}
		return handled;
	}
}
