/*
 * Shows credential dialogs on an Android activity and blocks the calling thread until the user
 * responds, returning the outcome as a DialogResult. showDialog first cancels any pending request
 * and makes sure a shared AuthDialogActivity exists and a DialogBuilder has been made from the
 * UiProvider. It then posts dialog construction to a main-looper Handler while the caller waits on
 * a one-count latch for up to timeoutSeconds. Each request's outcome goes through a
 * SingleFireCallback, so only the first of success, cancel, error or dismissal counts. That
 * callback is kept in a field so the next request, an activity dismissal or dispose can cancel it,
 * and dispose finishes the activity and drops the dialog and builder so the next call rebuilds
 * them.
 */
package com.pelvaro.auth.ui;

import citrix.auth.api.CredentialMap;

import app.ui.UiProvider;

import com.pelvaro.auth.ui.DialogBuilder.DialogCallback;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * <b>PLATFORM:</b> Android
 *
 * <b>PURPOSE:</b>
 * Implementation of {@link AuthDialogManager}
 *
 * This implementation uses an Activity to render the dialogs, and reports back the user response.
 * The activity itself is shared among all dialog requests made during the manager's lifetime, but
 * is discarded when the instance is {@link #dispose() disposed}.
 * <p>
 * The result of each dialog is returned as a {@link AuthDialogManager.DialogResult DialogResult}
 * based on user interaction.
 * </p>
 *
 * @exclude
 */
public class AuthDialogManagerImpl implements AuthDialogManager, AuthDialogActivity.DismissListener {

	/**
	 * Used only to get the main looper and to start or look up the shared AuthDialogActivity.
	 */
	private final Context context;
    private final Handler handler;
    /**
     * Upper bound, in seconds, on how long showDialog waits; 180 seconds is three minutes, after
     * which TIMEOUT_OCCURRED is returned while the dialog stays on screen.
     */
    public final int timeoutSeconds = 180;
    private final UiProvider dialogBuilderFactory;
    /**
     * Current dialog; each new request dismisses and replaces it on the main thread, and dispose
     * dismisses it.
     */
    private volatile Dialog dialog;

    private volatile AuthDialogActivity activity;
    /**
     * SingleFireCallback of the request in progress, kept so that a new request, an activity
     * dismissal or dispose can cancel it.
     */
    private volatile DialogCallback callback;
    private volatile DialogBuilder dialogBuilder;

	public AuthDialogManagerImpl(final Context ctx) {
        // A null factory makes the main constructor fall back to building a DialogBuilderImpl for
        // the parent activity.
        this(ctx, (UiProvider)null);
    }

	public AuthDialogManagerImpl(final Context ctx, final DialogBuilder builder) {
        this(ctx, new UiProvider(){
            @Override
            public DialogBuilder createUi(Activity parent) {
                // A non-null builder is reused for every activity; with null, a new
                // DialogBuilderImpl is made for the given parent on each call.
                return builder != null ? builder : new DialogBuilderImpl(parent);
            }
        });
	}

    public AuthDialogManagerImpl(final Context ctx, UiProvider builderFactory){
        this.context = ctx;
        this.handler = new Handler(ctx.getMainLooper());
        this.dialogBuilderFactory = builderFactory != null ?  builderFactory :
                new UiProvider() {
                    @Override
                    public DialogBuilder createUi(Activity parent) {
                        return new DialogBuilderImpl(parent);
                    }
                };
    }

    private Activity getOrCreateActivity(){
        if (this.activity == null) {
            // The activity is started only when none is cached, so all requests share it until
            // dispose clears the field; registering this as its dismiss listener makes dismissing
            // the activity cancel the pending request.
            this.activity = AuthDialogActivity.getOrStartActivity(context);
            this.activity.setDismissListener(this);
        }
        return this.activity;
    }

    private void initDialogBuilder(){
        if (dialogBuilder == null) {
            // Reads the activity field, so it must run after getOrCreateActivity; the builder is
            // then kept until dispose resets it.
            dialogBuilder = this.dialogBuilderFactory.createUi(activity);
        }
    }

    private void hideActivity() {
        // Posted to the main looper because the activity's views may only be touched there; the
        // progress dialog is dismissed before the next dialog is built.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (activity != null) {
                    activity.dismissProgressDialogSafely();
                }
            }
        });
    }

    /**
     * Synchronized with setCallback so a cancel always sees a fully published callback; because it
     * is a SingleFireCallback, cancelling an already finished request has no effect.
     */
    private synchronized void cancelCallback(){
        if (callback != null) {
            callback.onCancel();
        }
    }
    private synchronized void setCallback(DialogCallback cb) {
        callback = cb;
    }

    private void closeActivity() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (activity != null) {
                    activity.showProgressDialog();
                }
            }
        });
    }

    @Override
    public void onDismiss() {
        cancelCallback();
    }

	/**
	 * Blocks the calling thread, so it must not run on the main thread: the dialog is built by
	 * work posted to the main looper, which could not run until the 180-second wait gave up.
	 */
	@Override
	public DialogResult showDialog(final DialogRequest request){
        try {
            // cancel previous request
            cancelCallback();
            // make sure to hide the dialog from user view while the new one is not set up
            hideActivity();
            // creates activity if necessary
            if (getOrCreateActivity()==null) {
                return DialogResult.ofType(DialogResponseType.COULD_NOT_CREATE_ACTIVITY);
            }
            // may have been null after last dispose call, or never
            initDialogBuilder();
            // this will be the result
            final CountDownLatch latch = new CountDownLatch(1);
            final AtomicReference<DialogResult> responseReference = new AtomicReference<DialogResult>(null);
            // setup the callback
            final DialogCallback singleFire = new SingleFireCallback(new DialogCallback() {
                @Override
                public void onSuccess(CredentialMap bitmapInfo) {
                    responseReference.set(DialogResult.ofSubmission(bitmapInfo));
                    // Posts the activity's progress dialog to be shown before the waiting thread
                    // is released.
                    closeActivity();
                    latch.countDown();
                }

                @Override
                public void onCancel() {
                    responseReference.set(DialogResult.ofType(DialogResponseType.USER_CANCEL));
                    latch.countDown();
                }

                @Override
                public void onError(Exception e) {
                    responseReference.set(DialogResult.ofError(DialogResponseType.DIALOG_CALLBACK_EXCEPTION, e));
                    latch.countDown();
                }
            });
            // Published before the dialog exists so an early dismissal or the next request can
            // already cancel this one.
            setCallback(singleFire);
            // this needs to be configured and started from the UI thread
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Dismissing the previous dialog runs its own dismiss listener, which only
                        // cancels the previous single-fire callback, already cancelled at the
                        // start of this call.
                        if (dialog != null) {
                            dialog.dismiss();
                            dialog = null;
                        }
                        final Dialog dialog = dialogBuilder.createDialog(activity, request.getRequirements(), request.getTitle(), singleFire);
                        AuthDialogManagerImpl.this.dialog = dialog;
                        // Any dismissal counts as a cancel unless a result has already been
                        // delivered.
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                singleFire.onCancel();
                                if(dialogInterface != null) {
                                    dialogInterface.dismiss();
                                }
                            }
                        });
                        dialog.show();
                    } catch (Exception e) {
                        // dialog creation or show failed; indicate error to caller
                        responseReference.set(DialogResult.ofError(DialogResponseType.DIALOG_CREATION_FAILED, e));
                        latch.countDown();
                    }
                }
            });
            // await response and return
            try {
                // await returns false when 180 seconds pass without a countDown; the callback
                // stays registered, so the next request or dispose cancels it.
                if (!latch.await(timeoutSeconds, TimeUnit.SECONDS)) {
                    return DialogResult.ofType(DialogResponseType.TIMEOUT_OCCURRED);
                }
            } catch (InterruptedException e) {
                return DialogResult.ofError(DialogResponseType.APPLICATION_ERROR_OCCURRED, e);
            }
            final DialogResult result = responseReference.get();
            return result == null
                    ? DialogResult.ofError(DialogResponseType.APPLICATION_ERROR_OCCURRED, new Exception("no responseReference set? Logic failure."))
                    : result;
        } catch (Exception e) {
            // Anything thrown during setup, such as a failure while starting the activity, is
            // reported as APPLICATION_ERROR_OCCURRED instead of propagating.
            return DialogResult.ofError(DialogResponseType.APPLICATION_ERROR_OCCURRED, e);
        }
    }

	@Override
	public void dispose() {
        // Releases any caller still waiting, with USER_CANCEL, before the activity and dialog go
        // away; clearing activity and dialogBuilder makes the next showDialog start a fresh
        // activity and builder.
        cancelCallback();
        if (activity != null) {
            activity.finish();
            activity = null;
        }
        if (dialog!=null) {
            dialog.dismiss();
            dialog = null;
        }
        dialogBuilder = null;
	}

	/**
	 * Ten text style names in a fixed order.
	 */
	public static final String[] textStyles = new String[] {
        "heading",
        "heading2",
        "confirmation",
        "plain",
        "warning",
        "error",
        "information",
        "none",
        "image",
        "hyperlink"
	};
    public static final String[] credentialFields = new String[] {
            "username",
            "password",
            "passcode",
            "pin",
            "none",
            "newpassword",
            "textcredential",
            "domain",
            "realm",
            "savecredentials"
    };
    /**
     * The same ten names as credentialFields, with "webview" added as the eleventh entry.
     */
    public static final String[] credentialFieldsWithWebView = new String[] {
            "username",
            "password",
            "passcode",
            "pin",
            "none",
            "newpassword",
            "textcredential",
            "domain",
            "realm",
            "savecredentials",
            "webview",
    };
}
