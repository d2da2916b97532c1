/*
 * Turns launch and session events into user-facing dialogs: a progress dialog while a session
 * starts, error alerts whose text depends on the throwable's type, and an accept/decline prompt.
 * UI work is posted to handler, and dialogs are queued through the window manager's dialog manager
 * rather than shown directly. When DeviceType.isReady() is true, status and failures go to the
 * CalraNia helper dialog and UiServiceConnector instead. Worker threads block on the shared lock
 * monitor in waitForDialog and awaitResponse until a dialog listener or a posted launch-failure
 * action notifies it. A fatal error goes through exitSession, then waitForDialog, then process
 * exit.
 */
package com.pelvaro.hdx.client.gui;

import app.receiver.DiagnosticLogger;
import app.receiver.ErrorMessageResolver;
import app.receiver.SessionCallback;

import app.resources.ResourceIds;

import settings.Defaults;

import app.ui2.AlertDialogWrapper;
import app.ui2.ProgressBarDialog;

import input.InputEventQueue;

import launch.LaunchController;

import app.inspect.DeviceType;
import app.calrania.CalraNiaDialogHelper;

import events.CancelEvent;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.pelvaro.cck.jsse.ssl.CitrixSSLException;
import com.pelvaro.client.module.vd.FatalVirtualDriverException;
import com.pelvaro.client.module.vd.thinwire.two.TwTwoDriver;
import com.pelvaro.client.module.vd.twi.twiWindowManager.TwiWindowManager;
import com.pelvaro.client.sessionmanager.SessionManager;
import com.pelvaro.common.uihdx.util.ReflectUtils;
import com.pelvaro.hdx.client.SessionExitHandler;
import com.pelvaro.hdx.client.CapabilityRequest;
import com.pelvaro.hdx.client.gui.windowmanager.CtxWindowManager;
import com.pelvaro.hdx.client.io.net.ip.proxy.ProxyException;
import com.pelvaro.hdx.client.EngineStrings;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.util.ExitMethod;
import com.pelvaro.hdx.client.util.SessionInfo2;
import com.pelvaro.hdx.client.util.TapAnalytics;
import com.pelvaro.hdx.client.util.TapEventName;
import com.pelvaro.util.LogFacade;

import java.net.ConnectException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

public class DialogManager implements DiagnosticLogger, SessionCallback {

    /**
     * Loaded once, by the first instance constructed, from EngineStrings, and shared by all later
     * instances.
     */
    private static ResourceBundle resourceBundle;
    /**
     * Set by name lookup in initSslClass. It is null until then, or when the class cannot be
     * found, and the SSL helpers below test instances against it reflectively.
     */
    static Class citrixSslExceptionClass;
    private final CtxWindowManager windowManager;
    /**
     * Shared monitor: waitForDialog and awaitResponse wait on it, while exitListener, the
     * launch-failure action and the prompt's accept and cancel listeners notify it.
     */
    private Object lock;
    /**
     * Written by the prompt listeners and read by the thread blocked in awaitResponse once that
     * thread is notified.
     */
    private boolean dialogResult;
    /**
     * Set true by exitListener or the launch-failure action. waitForDialog loops until it is true,
     * so a wakeup before either has run keeps waiting.
     */
    private boolean waitDone = false;
    private Context context;
    private Handler handler;
    /**
     * Default listener for the fatal-error dialog: pressing its button releases the thread blocked
     * in waitForDialog.
     */
    private DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            synchronized (lock) {
                waitDone = true;
                lock.notify();
            }
        }
    };
    private ProgressBarDialog progressDialog;
    private DialogInterface.OnCancelListener cancelListener;
    private DialogInterface.OnClickListener negativeListener;
    /**
     * Updated by onConnectionChanged. When it is false, cancelling the progress dialog posts no
     * CancelEvent and skips the cancel callback.
     */
    private boolean active = true;
    /**
     * Capability requests collected by onSessionReady without duplicates and handed to each
     * CancelEvent posted on cancel.
     */
    private Vector pendingListeners;

    public DialogManager(
            Context context,
            Handler handler,
            final InputEventQueue eventQueue, final DialogInterface.OnCancelListener cancelCallb,
            final CtxWindowManager windowManager2) {

        if (resourceBundle == null) {
            EngineStrings.loadEngineStrings();
            resourceBundle = EngineStrings.getBundle();
        }
        this.context = context;
        this.handler = handler;
        this.lock = new Object();
        this.windowManager = windowManager2;
        pendingListeners = new Vector();

        cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (active) {
                    eventQueue.post(new CancelEvent(pendingListeners));
                    if (cancelCallb != null) {
                        // Passes the framework dialog of whatever progressDialog is current at
                        // cancel time, which may be one recreated later by onStarted.
                        cancelCallb.onCancel(progressDialog.getProgressDialog());
                    }
                }
            }
        };

        negativeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Android's cancel() invokes the dialog's cancel listener, which
                // createProgressDialog sets to cancelListener, so the Cancel button ends up there.
                dialog.cancel();
            }
        };

        // Built last because createProgressDialog reads cancelListener and negativeListener; any
        // earlier, the dialog would get null listeners.
        progressDialog = createProgressDialog(LaunchController.Companion.getProgressMessageId());
    }

    /**
     * Builds an indeterminate, non-cancelable progress wrapper whose only cancel route wired here
     * is the negative button; nResID selects the message.
     */
    private ProgressBarDialog createProgressDialog(int nResID) {
        ProgressBarDialog dialog = new ProgressBarDialog();
        dialog.setMessageResId(nResID);
        dialog.setOnCancelListener(cancelListener);
        dialog.setCancelable(false);
        dialog.setIndeterminate(true);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, ResourceIds.cancelLabel, negativeListener);
        return dialog;
    }

    private void dismissDialog(ProgressBarDialog dialog) {
        if (null == dialog) {
            return;
        } else {
            try {
                Dialog progDialog = dialog.getProgressDialog();
                // Only a dialog that is actually showing gets dismissed; otherwise the wrapper is
                // just flagged as dismissed.
                if (progDialog != null && progDialog.isShowing()) {
                    progDialog.dismiss();
                } else {
                    dialog.setDismissed(true);
                }
            } catch (IllegalArgumentException e) {
                LogFacade.logError("AndroidDialogManager", "Dialog dismiss with IllegalArgumentException: " + e.getMessage());
            } catch (Exception e) {
                LogFacade.logError("AndroidDialogManager", "Dialog dismiss with Exception: " + e.getMessage());
            }

        }
    }

    /**
     * Static variant for callers without an instance: a framework ProgressDialog with theme 0, no
     * title, and a cancel listener that closes the TWI progress splash.
     */
    public static ProgressDialog createProgressDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context, 0);
        dialog.setMessage(context.getString(ResourceIds.progressMessage));
        dialog.setCancelable(false);
        dialog.setTitle((CharSequence) null);
        dialog.setOnCancelListener(di -> onProgressCancel(di));
        return dialog;
    }

    @Override
    public synchronized void onConnectionChanged(boolean active) {
        this.active = active;
    }

    /**
     * True when the throwable or its direct cause is an SSLHandshakeException, an
     * SSLProtocolException, or an instance of citrixSslExceptionClass once that class is loaded.
     * Deeper causes are not examined. Example: a RuntimeException wrapping an
     * SSLHandshakeException gives true, but the same exception wrapped twice gives false.
     */
    public static boolean isSslException(Throwable throwable) {
        if (!(throwable instanceof SSLHandshakeException) && (throwable.getCause() == null || !(throwable.getCause() instanceof SSLHandshakeException))) {
            return throwable instanceof SSLProtocolException || throwable.getCause() != null && throwable.getCause() instanceof SSLProtocolException ? true : null != citrixSslExceptionClass && citrixSslExceptionClass.isInstance(throwable) || null != citrixSslExceptionClass && throwable.getCause() != null && citrixSslExceptionClass.isInstance(throwable.getCause());
        } else {
            return true;
        }
    }

    private void dismissProgress() {
        this.dismissProgressDialog(this.progressDialog);
    }

    /**
     * When DeviceType.isReady() holds, progress is ignored and the CalraNia helper is dismissed
     * via notifyLaunchStatus instead.
     */
    void dismissProgressDialog(final ProgressBarDialog progress) {
        LogFacade.logVerbose("AndroidDialogManager", "dismissProgressDialog from ADM");
        if (DeviceType.isReady()) {
            notifyLaunchStatus();
        } else {
            dismissDialog(progress);
        }
    }

    private static void closeSplash() {
        TwiWindowManager.closeProgressSplash();
    }

    private static void onProgressCancel(DialogInterface dialog) {
        closeSplash();
    }

    /**
     * Does nothing unless the CalraNia helper is visible. In that case it queues
     * UiServiceConnector message 3, whose action dismisses the helper.
     */
    private void notifyLaunchStatus() {
        if (CalraNiaDialogHelper.Companion.getInstance().isVisible()) {
            UiServiceConnector.Companion.getOrCreateInstance(SessionManager.getInstance().getContext()).postMessage(new UiServiceConnector.MessageToBeSent(3, () -> {
                LogFacade.logVerbose("AndroidDialogManager", "Session Launched Successfully. Dismissing CalraNia Dialog");
                CalraNiaDialogHelper.Companion.getInstance().dismiss();
            }));
        } else {
            LogFacade.logVerbose("AndroidDialogManager", "CalraNia Dialog is not visible. No need to update session launch status");
        }

    }

    /**
     * Runs closeSplash on the main thread after delayMillis, whichever thread calls it.
     */
    public static void postCloseSplash(long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> closeSplash(), delayMillis);
    }

    /**
     * Exceptions from show() are only logged, so a dialog that can't be shown does not stop the
     * caller.
     */
    private static void showProgress(ProgressDialog dialog) {
        try {
            dialog.show();
        } catch (Exception e) {
            LogFacade.logVerbose("AndroidDialogManager", "showProgressDialog() " + e.getMessage());
        }

    }

    /**
     * Reports the failure to the CalraNia side as UiServiceConnector message 4, with a bundle of
     * fixed status keys plus the given title and message.
     */
    void sendLaunchFailure(String errorTitle, String errorMessage) {
        LogFacade.logVerbose("AndroidDialogManager", "Exception Reported Sending to Receiver CalraNia Dialog");
        Bundle bundle = new Bundle();
        bundle.putString("sessionLaunchStatusFailure", "internalError");
        bundle.putString("sessionLaunchErrorCodeType", "internal");
        bundle.putInt("sessionLaunchErrorCode", 0);
        bundle.putString("errorTitle", errorTitle);
        bundle.putString("errorMessage", errorMessage);
        UiServiceConnector.Companion.getOrCreateInstance(SessionManager.getInstance().getContext()).postMessage(new UiServiceConnector.MessageToBeSent(4, new UiServiceConnector.PostMessageAction() {
            @Override
            public void run() {
                LogFacade.logVerbose("AndroidDialogManager", "Session Launch Failed!!!");
                // Setting waitDone before notify lets waitForDialog's loop exit, which is how a
                // fatal error in ready mode proceeds to app exit.
                synchronized (lock) {
                    waitDone = true;
                    lock.notify();
                }
            }
        }, bundle));
    }

    /**
     * The message argument is used only for logging; the text shown comes from messageId. Without
     * a showing progress dialog, the text goes to the CalraNia helper when DeviceType.isReady(),
     * and is dropped otherwise.
     */
    private void updateMessage(int messageId, String message) {
        if (this.progressDialog != null && this.progressDialog.getProgressDialog() != null && this.progressDialog.getProgressDialog().isShowing()) {
            this.progressDialog.updateMessage(this.context, messageId);
        } else {
            LogFacade.logVerbose("AndroidDialogManager", "update Message - dialog is empty " + message);
            if (DeviceType.isReady()) {
                CalraNiaDialogHelper.Companion.getInstance().updateStatus(this.context.getResources().getString(messageId));
            }
        }
    }

    /**
     * Picks the text by throwable type, checking SSL first; any other type, or null, keeps the
     * default resource string. Example: a ConnectException that is not SSL-related gives the
     * connect error resource.
     */
    String getErrorTitle(Throwable throwable) {
        String str = this.context.getResources().getString(ResourceIds.defaultErrorMessage);
        if (throwable != null) {
            if (isSslException(throwable)) {
                // asSslException unwraps to the throwable itself or its cause, and throws
                // IllegalStateException when neither is an instance of citrixSslExceptionClass.
                CitrixSSLException sslException = asSslException(throwable);
                str = ErrorMessageResolver.INSTANCE.getErrorText(sslException.getRelatedSslsdkStatus(), this.context);
            } else if (throwable instanceof ConnectException) {
                str = this.context.getResources().getString(ResourceIds.connectErrorMessage);
            } else if (throwable instanceof ProxyException) {
                str = throwable.getLocalizedMessage();
            } else if (throwable instanceof FatalVirtualDriverException) {
                str = throwable.getMessage();
            } else if (throwable instanceof TwTwoDriver.ThinWireModeUnsupportedException) {
                str = String.format(this.context.getResources().getString(ResourceIds.thinWireModeUnsupportedMessage), new Object[] {throwable.getMessage()});
            }

            LogFacade.logError("AndroidDialogManager", "error with throwable:" + throwable.getCause() + " " + str);
        }
        return str;
    }

    /**
     * Uses the same SSL-first order as getErrorTitle. SSL gives the resolver's hint,
     * ConnectException and ProxyException share connectErrorTitle, FatalVirtualDriverException
     * gets its own resource, and anything else keeps the default.
     */
    String getErrorMessage(Throwable throwable) {
        String str = this.context.getResources().getString(ResourceIds.defaultErrorTitle);
        if (throwable != null) {
            if (isSslException(throwable)) {
                CitrixSSLException sslException = asSslException(throwable);
                str = ErrorMessageResolver.INSTANCE.getErrorHint(sslException.getRelatedSslsdkStatus(), this.context);
            } else if (!(throwable instanceof ConnectException) && !(throwable instanceof ProxyException)) {
                if (throwable instanceof FatalVirtualDriverException) {
                    str = this.context.getResources().getString(ResourceIds.virtualDriverErrorTitle);
                }
            } else {
                str = this.context.getResources().getString(ResourceIds.connectErrorTitle);
            }
        }
        return str;
    }

    /**
     * The alert is queued through the window manager's dialog manager rather than shown here, and
     * its single positive button calls listener.
     */
    void showErrorDialog(final String title, final String message, final DialogInterface.OnClickListener listener) {
        AlertDialogWrapper dialog = new AlertDialogWrapper();
        dialog.setTitle(title);
        dialog.setMessageResId(android.R.drawable.ic_dialog_alert);
        dialog.setMessage(message);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, Defaults.errorButtonLabel, listener);
        dialog.setCancelable(false);
        this.windowManager.getDialogManager().enqueueDialogRequest(dialog);
    }

    /**
     * Precondition: initSslClass has run so that citrixSslExceptionClass is set. Only the
     * throwable itself and its direct cause are checked.
     */
    public static CitrixSSLException asSslException(Throwable throwable) {
        if (citrixSslExceptionClass.isInstance(throwable)) {
            return (CitrixSSLException) throwable;
        } else if (throwable.getCause() != null && citrixSslExceptionClass.isInstance(throwable.getCause())) {
            return (CitrixSSLException) throwable.getCause();
        }
        throw new IllegalStateException();
    }

    public static void initSslClass() {
        citrixSslExceptionClass = ReflectUtils.findClassOrNull("com.pelvaro.cck.jsse.ssl.CitrixSSLException");
    }

    public static void postShowProgress(ProgressDialog pdlg) {
        new Handler(Looper.getMainLooper()).post(() -> showProgress(pdlg));
    }

    /**
     * Records the exit as a disconnect, with the message as failure reason, and sends SESSION_END
     * before any UI work. In ready mode the failure goes to the CalraNia side; otherwise the
     * handler dismisses the progress dialog before the error dialog is queued.
     */
    void exitSession(String errorTitle, String errorMessage, DialogInterface.OnClickListener exitListener) {
        SessionInfo2.getInstance().setExitMethod(ExitMethod.disconnect);
        SessionInfo2.getInstance().setFailureReason(errorMessage);
        TapAnalytics.sendEventWithObject(TapEventName.SESSION_END, SessionInfo2.getInstance().toExitJson());

        if (DeviceType.isReady()) {
            sendLaunchFailure(errorTitle, errorMessage);
            CalraNiaDialogHelper.Companion.getInstance().dismiss();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (this) {
                        dismissProgressDialog(progressDialog);
                    }
                    showErrorDialog(errorTitle, errorMessage, exitListener);
                }
            });
        }
    }

    /**
     * Logs through LogHelper when its level check passes and through LogFacade otherwise. It then
     * shows the error, blocks the calling thread until the dialog is acknowledged, and exits the
     * process with status 0. In the branch that posts to handler, calling this on the handler's
     * own thread leaves the wait unreleased, since the posted dialog work cannot run.
     */
    public void handleFatalError(Throwable e) {
        if (LogHelper.shouldLog(6, 512L)) {
            String errorString = LogFacade.describeThrowable(e);
            LogHelper.error(512L, "ICA client process exiting from throwable:");
            LogHelper.error(512L, errorString);
        } else {
            LogFacade.logError("AndroidDialogManager", LogFacade.describeThrowable(e));
        }

        exitSession(getErrorMessage(e), getErrorTitle(e), exitListener);
        waitForDialog();
        SessionExitHandler.exitApp(0, context);
    }

    /**
     * Follows the same dialog path as handleFatalError but returns at once: it neither waits nor
     * exits, leaving that to listener.
     */
    public void showErrorWithListener(Throwable e, DialogInterface.OnClickListener listener) {
        LogFacade.logThrowable("AndroidDialogManagerForUiThread", "Exception: ", e);
        exitSession(getErrorMessage(e), getErrorTitle(e), listener);
    }

    public void showMessage(final int messageId) {
        // The string is resolved on the calling thread; only the dialog update is posted to
        // handler.
        final String mnt = context.getResources().getString(messageId);

        handler.post(() -> updateMessage(messageId, mnt));
    }

    // Blocks until the error dialog has been acknowledged.
    void waitForDialog() {
        synchronized (lock) {
            // Re-waits after spurious wakeups and swallowed interrupts until waitDone is set.
            do {
                try {
                    lock.wait();
                } catch (InterruptedException ignored) {
                }
            } while (!this.waitDone);
        }

    }

    @Override
    public void reportError(Throwable throwable, boolean fatal) {
        // The fatal flag is not consulted: every reported error takes the fatal path and ends the
        // process.
        handleFatalError(throwable);
    }

    @Override
    public void onStarted() {
        handler.post(new Runnable() {
            @Override
            public void run() {

                if (progressDialog != null) {
                    // A new progress dialog is created and queued as a dialog action only when
                    // none is showing; one already on screen is kept. With progressDialog null,
                    // nothing happens.
                    if (progressDialog.getProgressDialog() == null || progressDialog.getProgressDialog() != null && !progressDialog.getProgressDialog().isShowing()) {
                        progressDialog = createProgressDialog(LaunchController.Companion.getProgressMessageId());
                        LaunchController.Companion.setProgressShown(true);
                        windowManager.getDialogManager().enqueueDialogAction(progressDialog);
                    }
                }
            }
        });
    }

    @Override
    public void onCode(int code, String message) {
    }

    @Override
    public void onSessionReady(CapabilityRequest listener) {
        // Null and already-held listeners are ignored, so each request appears once in
        // CancelEvent.
        if (listener != null && !pendingListeners.contains(listener)) {
            pendingListeners.add(listener);
        }
    }

    @Override
    public void onMessage(String message) {
    }

    @Override
    public void logEvent(String name, String value) {
    }

    /**
     * Blocks the caller until the prompt's accept button or a cancel notifies lock, then returns
     * true for accept and false for cancel. The progress dialog is put away first on the handler
     * thread, with the same show-or-flag rule as dismissDialog.
     */
    @Override
    public boolean awaitResponse(final String title, final String message)
            throws InterruptedException {
        // Reset before posting so that a true left over from an earlier prompt is not returned.
        dialogResult = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    if (progressDialog != null) {
                        if (progressDialog.getProgressDialog() != null && progressDialog.getProgressDialog().isShowing()) {
                            progressDialog.getProgressDialog().dismiss();
                        } else {
                            progressDialog.setDismissed(true);
                        }
                    }
                }
                AlertDialogWrapper dialog = new AlertDialogWrapper();
                dialog.setTitle(title);
                dialog.setMessage(message);
                dialog.setMessageResId(android.R.drawable.ic_dialog_alert);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, ResourceIds.acceptLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialogResult = true;
                        synchronized (lock) {
                            lock.notify();
                        }
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, ResourceIds.declineLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialogResult = false;
                        synchronized (lock) {
                            lock.notify();
                        }
                    }
                });
                windowManager.getDialogManager().enqueueDialogRequest(dialog);
            }
        });
        // Must not run on handler's thread: the posted prompt could then never be built, and the
        // wait would not end.
        synchronized (lock) {
            lock.wait();
        }
        return dialogResult;
    }

    @Override
    public void onClosed() {
        // Dismissal is posted to handler, so it runs on that thread after any work already queued
        // there, such as onStarted's dialog creation.
        if (progressDialog != null) {
            handler.post(() -> dismissProgress());
        }
    }
}
