package com.pelvaro.auth.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.pelvaro.auth.CredentialMap;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * An instance of this class shows a dialog window containing the labels and credential
 * collection fields required for the supplied requirements (read from the AuthDialogParams).
 * <br>
 * The Dialog runs in an Activity within the application process.
 * <br>This instance must be dispose()d to clean up the android resources
 * (the Activity and the dialog).
 */
public class AuthDialog implements AuthDialogManager, AuthDialogActivity.CancelListener {

	/** How long to wait for the user to respond to the dialog */
	public final int DIALOG_TIMEOUT_SECONDS = 180;

	private final DialogBuilderFactory mDialogBuilderFactory;

	private final Context mContext;
	private final Handler mHandler;
	/**
	 * These arrays are public and not copied, so any caller can change their entries.
	 */
	public static final String[] SupportedLabelTypes = { "heading", "heading2", "confirmation", "plain", "warning", "error", "information", "none", "image", "hyperlink", };
	public static final String[] SupportedCredentialTypes = { "username", "password", "passcode", "pin", "none", "newpassword", "textcredential", "domain", "realm" , "savecredentials"};
	public static final String[] SupportedCredentialTypesAndWebView = { "username", "password", "passcode", "pin", "none", "newpassword", "textcredential", "domain", "realm", "savecredentials", "webview" };

	/** Variables which the UI Thread can modify during the life of a showDialog() call. They need to be declared volatile due
	 * to multithreaded access.
	 */	
	private volatile AuthDialogActivity mActivity;
	private volatile Dialog mDialog;
	private volatile DialogBuilder.DialogCallback mDialogCallback;
	private volatile DialogBuilder mDialogBuilder;

	/** Constructs a new instance of an AuthDialog.
	 * This instance must be dispose()d to clean up the android resources.
	 * 
	 * @param c The Android context to use to create the Dialog View
	 * @param dialogBuilderFactory a class which can build a DialogBuilder for a given Activity (can be null, resulting in a library default android view dialog)
	 */	
	public AuthDialog(Context c, DialogBuilderFactory dialogBuilderFactory) {

		mContext = c;
		// Posts go to the main looper, so dialog and spinner work always runs on the UI thread
		// while showDialog() blocks the calling thread.
		mHandler = new Handler(mContext.getMainLooper());
		mDialogBuilderFactory =
				dialogBuilderFactory == null
				? new DialogBuilderFactory() {
					@Override
					public DialogBuilder create(Activity activity) {
						// default to android dialog builder
						return new DialogBuilderImpl(activity);
					}
				}
				: dialogBuilderFactory;

	}
	
	/** Constructs a new instance of an AuthDialog using the default android dialog builder.
	 * This instance must be dispose()d to clean up the android resources.
	 * 
	 * @param c The Android context to use to create the Dialog View
	 */	
	public AuthDialog(Context c) {
		// default to android dialog builder
		this (c, (DialogBuilderFactory)null);

	}
	
	
	/**
	 * Constructs a new instance of an AuthDialog.
	 * This instance must be dispose()d to clean up the android resources.
	 * 
	 * @param c The Android context to use to create the Dialog View
	 * @param builder the DialogBuilder which this instance will use to actually create the dialog (can be null, resulting in an android default dialog)
	 */	
	public AuthDialog(Context c, final DialogBuilder builder) {

		this(c, new DialogBuilderFactory() {
			@Override
			public DialogBuilder create(Activity activity) {
				// default to android dialog builder
				return builder != null ? builder : new DialogBuilderImpl(activity);
			}
		});
	}

	/** Shows the UI Dialog for the requirements set within the AuthDialogParams provided, and waits for the response.
	 * 
	 * @param authDialogParams a AuthDialogParams object which contains:
	 * <br> the requirements representing all the fields and text labels to be rendered on the dialog
	 * <br> the 'Cancel' button text to be shown on the dialog
	 * @return the response of the dialog (submitted credentials or the failure reason)
	 */
	public AuthDialogResponse showDialog(final AuthDialogParams authDialogParams)  {

		try {
			
			// Must run before the new callback is set: it gives a USER_CANCEL to any earlier
			// showDialog() still waiting, so that call can return.
			makeCancellationCallback(); // ensure previous showDialogCall has concluded
			hideProgressSpinner();
	
			if (createGetActivity() == null) {
				return AuthDialogResponse.createFailure(DialogResponseType.COULD_NOT_CREATE_ACTIVITY);
			}
	
			
			createUIBuilder();
	
			// wait until we get a responseReference
			final CountDownLatch latch = new CountDownLatch(1);
			final AtomicReference<AuthDialogResponse> responseReference = new AtomicReference<AuthDialogResponse>();
	
			// hook up an intermediate callback wrapper
			// to ensure only one call is made on the AuthDialog
			final SingleDialogCallbackWrapper callbackWrapper =
				new SingleDialogCallbackWrapper(
					new DialogBuilder.DialogCallback() {
						
						@Override
						public void onCancelClicked() {
							responseReference.set(AuthDialogResponse.createFailure(DialogResponseType.USER_CANCEL));
							latch.countDown();
						}
						
						@Override
						public void onFormSubmitted(CredentialMap credentials) {
							responseReference.set(AuthDialogResponse.createSuccess(credentials));
							// The spinner is posted before the latch is released, so it shows
							// while the submitted credentials are being processed.
							showProgressSpinner();
							latch.countDown();
	
						}
						
						@Override
						public void onError(Exception ex) {
							responseReference.set(AuthDialogResponse.createFailure(DialogResponseType.DIALOG_CALLBACK_EXCEPTION, ex));
							latch.countDown();
						}
					}
				);
	
			// Stored so makeCancellationCallback() from dispose() or activity cancellation can
			// reach this call.
			setCallback(callbackWrapper);
	
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						// ensure any existing dialog is discarded
						if (mDialog != null) {
							mDialog.dismiss();
							mDialog = null;
						}
	
						final Dialog newDialog =
							mDialogBuilder.createAuthDialog(
								mActivity,
								authDialogParams.getRequirements(),
								authDialogParams.getCancelText(),
								callbackWrapper
							);
	
						mDialog = newDialog;
						// In case the dialog is dismissed (e.g. with the Back button), dispatch the cancel callback
						newDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								callbackWrapper.onCancelClicked();
								dialog.dismiss();
							}
						});
	
						newDialog.show();
	
					} catch (Exception ex) {
						// Set the response in case it was not already set.
						responseReference.set(AuthDialogResponse.createFailure(DialogResponseType.DIALOG_CREATION_FAILED, ex));
						latch.countDown();
					}
				}
			});
	
			// wait while the callback completes
			// if the timeout is reached, a timeout failure is returned.
			try {
				// Waits up to 180 seconds. A timeout or interrupt returns a failure but leaves the
				// dialog showing.
				if (!latch.await(DIALOG_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
					return AuthDialogResponse.createFailure(DialogResponseType.TIMEOUT_OCCURRED);
				}
			} catch (InterruptedException e) {
				return AuthDialogResponse.createFailure(DialogResponseType.APPLICATION_ERROR_OCCURRED, e);
			}
	
	
			final AuthDialogResponse ret = responseReference.get();
			if (ret == null) {
				return AuthDialogResponse.createFailure(DialogResponseType.APPLICATION_ERROR_OCCURRED,
						new Exception("no responseReference set? Logic failure."));
			}
			return ret;
		} catch (Exception e) {
			return AuthDialogResponse.createFailure(DialogResponseType.APPLICATION_ERROR_OCCURRED, e);
		}

	}


	private Activity createGetActivity() {
		if (mActivity == null) {
			// Whatever getActivity returns is used at once, before showDialog() checks it for
			// null.
			mActivity = AuthDialogActivity.getActivity(mContext);
			/** When the mActivity is cancelled we want to ensure 
			 * the callback on the active showDialog() is made 
			 */
			mActivity.setCancelListener(this);
		}

		return mActivity;
	}

	private void createUIBuilder() {
		// Built only once, for the first activity. It is reused until dispose() clears it.
		if (mDialogBuilder == null)
			mDialogBuilder = mDialogBuilderFactory.create(mActivity);
	}




	// individual atomic call variables

	private synchronized void setCallback(DialogBuilder.DialogCallback cb) {
		mDialogCallback = cb;
	}

	private synchronized void makeCancellationCallback() {
		DialogBuilder.DialogCallback cb = mDialogCallback;

		if (cb != null) {
			cb.onCancelClicked();
		}

	}


	@Override
	public void onActivityCancelled() {
		makeCancellationCallback();
	}

	private void showProgressSpinner() {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if (mActivity != null) {
					mActivity.showProgressSpinner();
				}
			}		
		});
	}
	
	private void hideProgressSpinner() {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if (mActivity != null) {
					mActivity.hideProgressSpinner();
				}
			}		
		});
	}
	


	// Disposes this instance
	// If a showDialog is in progress will return a user cancel to it.  
	public void dispose() {
		makeCancellationCallback();

		if (mActivity != null) {
			// The activity is finished before the dialog is dismissed. The dismiss listener then
			// sends a cancel, but the latch has already been released by the cancel above.
			mActivity.finish();
			mActivity = null;
		}

		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}

		mDialogBuilder = null;

	}
}
