/*
 * Shows a rating dialog whose star value picks the next step. Below 4 it offers sending logs by
 * email; at 4 or above it offers a Play Store review, or an info text and close button when no
 * Play Store activity resolves. Sending logs asks a FileStorage, created by ComponentFactory with
 * this fragment as its FileSelectionListener, to save the logs, and onFileSelected then mails them
 * with device info and the rating. The rating field is shared by the click paths and the analytics
 * call. answerSent lets onDismiss report a close only when no other path already did, and the
 * instance is retained across configuration changes.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import app.resources2.LayoutIds;
import resources.StringIds;
import app.resources2.ViewIds;
import baseresources.BaseStringIds;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import app.analytics.AnalyticsTracker;
import app.factory.ComponentFactory;

import com.pelvaro.client.Receiver.contracts.FileSelectionListener;
import com.pelvaro.client.Receiver.contracts.FileStorage;
import com.pelvaro.client.Receiver.contracts.PreferencesContract;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.android.webview.DeviceInfo;
import com.pelvaro.client.Receiver.ui.activities.FeedbackActivity;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.common.uihdx.util.PlatformUtils;

import java.io.File;
import java.util.List;

public class RatingDialogFragment extends DialogFragment 
implements FileSelectionListener {

	private final String tag = "RatingDialogFragment";

	/**
	 * Last value from the rating bar; 0 means no rating yet, and onDismiss resets it to 0.
	 */
	private float rating = 0.0f;

	private FileStorage fileStorage;

	/**
	 * Set once a close event is tracked, so onDismiss does not track a second one.
	 */
	private boolean answerSent = false;

	/**
	 * Throws with the resource id instead of returning null, so a view missing from the layout
	 * fails inside onCreateView.
	 */
	private View findRequiredView(View v, int id) {
		View view = v.findViewById(id);
		if (null == view)
			throw new RuntimeException("Failed to findViewById for resource id " + id);
		return view;
	}

	/**
	 * Resolves the market details intent for this app and returns the activity from the
	 * com.android.vending package, or null when nothing, or only other apps, handle it.
	 */
	private ActivityInfo findPlayStoreActivity() {
		Activity hostActivity = getActivity();
		Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+hostActivity.getPackageName()));
		List<ResolveInfo> otherApps = getActivity().getPackageManager().queryIntentActivities(marketIntent, 0);
		if (otherApps.size() == 0) {

			return null; 
		} 
		for(ResolveInfo otherApp: otherApps) {
			if (otherApp.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
				return otherApp.activityInfo;
			}
		}
		return null;
	}

	private void onSendLogsClick(View v) {
		Toast.makeText(getActivity(), getString(StringIds.sendingLogs), Toast.LENGTH_SHORT).show();
		exportLogs();
	}

	private void onReviewClick(ActivityInfo reviewActivity, View v) {

		Toast.makeText(getActivity(), getString(StringIds.openingPlayStore), Toast.LENGTH_SHORT).show();
		openPlayStoreReview(reviewActivity);
	}

	private void onCloseClick(View v) {
		if (getDialog().isShowing())
			dismiss();
	}

	/**
	 * Example: 3.5 shows only the send logs button; 4.0 shows the review button when
	 * reviewActivity is set, and otherwise the info text and close button.
	 */
	private void updateButtons(Button sendLogsButton, Button reviewButton, Button closeButton, TextView infoText, ActivityInfo reviewActivity, final RatingBar ratingBar, final float rating, final boolean userTouch) {
		this.rating = rating;
		if(rating < 4.0f) {
			sendLogsButton.setVisibility(View.VISIBLE);
			reviewButton.setVisibility(View.GONE);	
			closeButton.setVisibility(View.GONE);
			infoText.setVisibility(View.GONE);	

		} else if (reviewActivity == null) {
			closeButton.setVisibility(View.VISIBLE);
			infoText.setVisibility(View.VISIBLE);				
			reviewButton.setVisibility(View.GONE);
			sendLogsButton.setVisibility(View.GONE);
		} else { // If rating >= 4.0f
			reviewButton.setVisibility(View.VISIBLE);	
			sendLogsButton.setVisibility(View.GONE);
			closeButton.setVisibility(View.GONE);
			infoText.setVisibility(View.GONE);	

		}

	}

	public static RatingDialogFragment newInstance() {
		RatingDialogFragment frag = new RatingDialogFragment();

		return frag;
	}

	private void openPlayStoreReview(ActivityInfo reviewActivity) {
		Intent BrowserIntent =  new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+getActivity().getPackageName())); 
		// Setting the component sends the intent to the resolved Play Store activity rather than
		// to any other app that handles market links.
		BrowserIntent.setComponent(new ComponentName(reviewActivity.applicationInfo.packageName, reviewActivity.name));
		Activity hostActivity = getActivity();
		hostActivity.startActivity(BrowserIntent);
		// When usage stats are off, sendCloseEvent returns without tracking, so the flag passed
		// here is true whenever an event is actually tracked.
		boolean usageStatsEnabled = (ComponentFactory.createPreferencesStore().getSetting(PreferencesContract.SettingType.UsageStats)) != 0;
		sendCloseEvent(usageStatsEnabled);
		dismiss();

	}

	private void sendCloseEvent(boolean customerActed) {
		// A setting value of 0 disables tracking, and answerSent then stays false.
		if(ComponentFactory.createPreferencesStore().getSetting(PreferencesContract.SettingType.UsageStats) == 0) {
			return;
		}
		answerSent = true;
		AppLogger.warn(tag, "sendAnswerReviewCloseEvent");
		// A rating of 0 is tracked as a close with no rating whatever customerActed says;
		// otherwise the 4.0 threshold matches the one in updateButtons.
		if(rating == 0.0f) {
			AnalyticsTracker.getInstance().trackEvent("Receiver_Review",
					"Customer_Action",
					"Closed_with_no_rating");
		} else if (customerActed) {
			if(rating >= 4.0f) {
				AnalyticsTracker.getInstance().trackEvent("Receiver_Review",
						"Customer_Action",
						"Going_to_PlayStore_Review");
			} else {
				AnalyticsTracker.getInstance().trackEvent("Receiver_Review",
						"Customer_Action",
						"Sending_Feedback");
			}
		} else {
			if(rating >= 4.0f) {
				AnalyticsTracker.getInstance().trackEvent("Receiver_Review",
						"Customer_Action",
						"Closed_with_high_rating_and_no_PlayStore_review");
			} else {
				AnalyticsTracker.getInstance().trackEvent("Receiver_Review",
						"Customer_Action",
						"Closed_with_low_rating_and_no_feedback");
			}
		}
	}

	private void exportLogs() {
		Activity hostActivity = getActivity();
		// getExternalFilesDir returns null when shared storage is unavailable; the dialog then
		// closes with a failure toast.
		File dir = hostActivity.getExternalFilesDir(null);
		if(dir == null) {
			Toast.makeText(hostActivity, hostActivity.getString(StringIds.logExportFailed), Toast.LENGTH_SHORT).show();
			dismiss();
			return;
		}				
		// The outcome comes back later through onFileSelected.
		fileStorage.saveLogs(dir.getAbsolutePath());	
	}

	@Override	
	public void onFileSelected(Uri uri) {
		// Once the fragment is detached there is no activity to build the email with, so only the
		// close event below runs.
		if(this.isAdded()) {
			Activity hostActivity = getActivity();
			uri = PlatformUtils.getFileUri(getActivity(), uri.getPath());
			if(uri == null) {
				Toast.makeText(hostActivity, hostActivity.getString(StringIds.logExportFailed), Toast.LENGTH_SHORT).show();
				dismiss();
				return;
			}
			final String msgHeader = hostActivity.getString(StringIds.feedbackBodyHeader);
			final DeviceInfo deviceInfo = DeviceInfo.getInstance(hostActivity);
			final String deviceInfoStr = deviceInfo.buildDeviceInfo(true);
			// The cast drops the fraction, so a rating of 3.5 appears as 3 in both the body and
			// the subject.
			final String ratingLine = String.format(hostActivity.getString(StringIds.feedbackRatingLine), (int) rating);
			final String message = msgHeader + deviceInfoStr + "\n\n" + ratingLine;
			final PackageManager pm = hostActivity.getPackageManager();
			final String appName = hostActivity.getString(BaseStringIds.appName);
			final String [] to = { FeedbackActivity.SUPPORT_EMAIL }; 		
			final String subjectName = String.format(hostActivity.getString(StringIds.feedbackSubject), (int) rating);
			final boolean emailSent = FeedbackActivity.sendFeedbackEmail(
					hostActivity, pm, appName,
					to ,
					subjectName, 
					message, 
					uri);
			if(!emailSent) {
				Toast.makeText(hostActivity, getString(StringIds.emailNotSent), Toast.LENGTH_LONG).show();
			}
			dismiss();
		}
		// The close is tracked as acted on even when the email was not sent or the fragment was
		// detached.
		if(CitrixApplication.getInstance().getApplicationContext() != null) {
			sendCloseEvent(true);
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);   
	}
	
	@Override
	public void onStop(){
		AppLogger.warn(tag, "onStop");
		super.onStop();
	}

	@Override				
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps rating, answerSent and fileStorage across a configuration
		// change.
		this.setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(LayoutIds.ratingDialog, container, false);
		// requestFeature has to run before the dialog's content view is set, which DialogFragment
		// does after onCreateView returns.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE); // Hide title dialog.
		getDialog().setCanceledOnTouchOutside(false); // Prevent from closing dialog when touch outside of it.
		// Resolved once per view creation; the review button and updateButtons share this result.
		final ActivityInfo reviewActivity = findPlayStoreActivity();
		RatingBar ratingBar = (RatingBar)findRequiredView(v, ViewIds.ratingBar);
		Button sendLogsButton = (Button)findRequiredView(v, ViewIds.sendLogsButton);
		Button reviewButton = (Button)findRequiredView(v, ViewIds.reviewButton);
		Button closeButton = (Button)findRequiredView(v, ViewIds.closeButton);
		TextView infoText = (TextView)findRequiredView(v, ViewIds.infoText);
		// The fragment hands itself to the factory as the FileSelectionListener for the returned
		// FileStorage.
		fileStorage = ComponentFactory.createReviewPresenter(this);
		
		sendLogsButton.setOnClickListener(view -> onSendLogsClick(view));
		reviewButton.setOnClickListener(view -> onReviewClick(reviewActivity, view));
		closeButton.setOnClickListener(view -> onCloseClick(view));
		
		ratingBar.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
		// Each rating change stores the new value in the field and updates which buttons are
		// visible.
		ratingBar.setOnRatingBarChangeListener((changedBar, rating, fromUser) ->
		updateButtons(sendLogsButton, reviewButton, closeButton, infoText, reviewActivity, changedBar, rating, fromUser) );

		return v;
	}

	@Override
	public void onDestroy() {
		AppLogger.warn(tag, "onDestroy");
		super.onDestroy();
	}

	@Override				
	public void onDestroyView() {
		AppLogger.warn(tag, "onDestroyView.");
		// For a retained instance, clearing the dismiss message keeps the dialog's teardown during
		// a configuration change from calling onDismiss, which would track a close event and reset
		// rating.
		if ((getDialog() != null) && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override				
	public void onDetach() {
		AppLogger.warn(tag, "onDetach");
		super.onDetach();
	} 

	@Override        
	public void onDismiss(final DialogInterface dialog) {
		AppLogger.warn(tag, "onDismiss");
		// Only a close that the review and log email paths have not already reported is tracked,
		// and it is tracked as not acted on.
		if(!answerSent) {
			AppLogger.warn(tag, "onDismiss." + "send answer event here.");
			sendCloseEvent(false);
		}
		rating = 0.0f;
		super.onDismiss(dialog);
	}	
}
