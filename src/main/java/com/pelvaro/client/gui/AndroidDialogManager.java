/*
 * Shows a connection progress spinner as soon as it is constructed, and later replaces it with
 * alert dialogs that report errors or ask an allow/deny question. All dialog work is posted to the
 * handler, while the calling thread blocks on m_syncLock until a button callback notifies it.
 * Exception dialogs choose their title and message by classifying the throwable as an SSL,
 * connect/proxy or virtual driver failure, and exit the process once the user presses OK. When
 * cancelling is enabled, cancelling the spinner enqueues a cancel-connection work item that
 * carries the registered action listeners.
 */
package com.pelvaro.client.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.CtxActionListener;
import com.pelvaro.client.Localization;
import com.pelvaro.client.LogHelper;
import com.pelvaro.client.SystemExitManager;
import com.pelvaro.client.asyncProtocolGenerator.IAsyncProtocolGenerator;
import com.pelvaro.client.gui.workitems.CancelConnectionWorkItem;
import com.pelvaro.client.io.net.ip.proxy.ProxyException;
import com.pelvaro.client.module.vd.FatalVirtualDriverException;
import com.pelvaro.client.module.vd.thinwire.two.TwTwoDriver;
import com.pelvaro.client.util.ReflectionUtilities;
import com.pelvaro.cck.jsse.ssl.CitrixSSLException;

import java.net.ConnectException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

/**
 * A Utility class to enable the display of messages to the user
 *
 */
public class AndroidDialogManager implements DialogManager, ProgressMonitor
{
	/**
	 * Static, so it is shared by every instance and filled from Localization only by the first
	 * constructor that finds it null.
	 */
	private static ResourceBundle messages ;

	private boolean m_bAccept ;
	/**
	 * Set to true only by m_generalExceptionListener, and waitForDialogSynchronization keeps
	 * waiting until it is true.
	 */
	private boolean m_bAcknowledged = false;
	/**
	 * Read by the spinner's cancel listener; when it is false, cancelling the spinner neither
	 * enqueues a cancel item nor calls the outer listener.
	 */
	private boolean m_bCancellable = true;
	private Context m_context;
	/**
	 * Monitor for wait/notify between a blocked caller thread and the dialog button callbacks that
	 * run on the handler's thread.
	 */
	private Object m_syncLock;
	private Handler m_handler;
	/**
	 * Filled by addListener without duplicates and handed to every CancelConnectionWorkItem
	 * created on cancel.
	 */
	private Vector<CtxActionListener> m_actionListeners;

	private DialogInterface.OnCancelListener m_innerCancelLister;

	/**
	 * Both stay null until setupClasses runs, and isSslSdkException checks each for null before
	 * use, so before that call only the javax SSL exceptions are recognised.
	 */
	private static Class sslJsseExceptionClass = null;
	private static Class sslAndroidnativeExceptionClass = null;

	private android.app.ProgressDialog m_progressDialog;

    public AndroidDialogManager(Context context, Activity activity, final Handler handler, final IAsyncProtocolGenerator asyncProtocolGenerator, final DialogInterface.OnCancelListener outerCancelListener)
    {
        if (messages == null) {
            Localization.initResourceBundle();
            messages = Localization.Messages;
        }

        m_context = context;
        m_handler = handler;
        m_syncLock = new Object();
        m_actionListeners = new Vector<CtxActionListener>();

        // Reused by showMonitor, so a recreated spinner behaves the same on cancel as the first
        // one.
        m_innerCancelLister = new DialogInterface.OnCancelListener(){
            public void onCancel(DialogInterface dialog)
            {
                if (m_bCancellable)
                {
                    asyncProtocolGenerator.enqueue(new CancelConnectionWorkItem(m_actionListeners));
                    // The outer listener receives the current progress dialog rather than the
                    // dialog argument it was called with.
                    if(outerCancelListener != null) outerCancelListener.onCancel(m_progressDialog);
                }
            }
        };

        // Shown directly in the constructor, not posted, as an indeterminate spinner that the user
        // can cancel and that uses m_innerCancelLister.
        m_progressDialog = android.app.ProgressDialog.show(m_context, null,
                m_context.getResources().getString(R.string.strConnectionDialogMsg),
                true,
                true,
                m_innerCancelLister);
    }

    /**
     * Resolves two SSL exception classes by name through reflection so that the SSL classification
     * can match them without a compile-time reference.
     */
    public static void setupClasses() {
        sslJsseExceptionClass = ReflectionUtilities.getClass("com.pelvaro.sdk.jsse.CitrixSSLException");
        sslAndroidnativeExceptionClass = ReflectionUtilities.getClass("com.pelvaro.sdk.ssl.CitrixSSLException");
    }

    /**
     * Posts to the handler a task that first dismisses the spinner so the alert is not left
     * underneath it, then builds an alert with a single OK button that runs onOk.
     */
    private void coreShowDialog(final String title, final String message, final DialogInterface.OnClickListener onOk)
    {
    	m_handler.post(new Runnable(){
			public void run() {
		    	synchronized(this)
		    	{
		    		if (m_progressDialog != null && m_progressDialog.isShowing())
		    		{
		    		    m_progressDialog.dismiss() ;
		    		}
		    	}

				AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
				builder.setTitle(title);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setView(CenteredAlertDialogView.getAlertDialogMessageView(m_context, message));
				builder.setPositiveButton(R.string.strOk, onOk);
				// The alert cannot be dismissed with the back key, so the OK click is the only way
				// out; a caller blocked in waitForDialogSynchronization depends on this.
				builder.setCancelable(false);
				builder.show();
			}
		});
    }

    /**
     * Waits till the dialog shown as a result of a call to one of the coreShowDialog()
     * methods is accepted by the user.
     */
    private void waitForDialogSynchronization()
    {
        synchronized(m_syncLock)
        {
            // The loop repeats until m_bAcknowledged is true, so a notify from another dialog
            // sharing m_syncLock, a spurious wakeup or an interrupt (which is swallowed) does not
            // end the wait.
            do {
                try
                {
                    m_syncLock.wait();
                }
                catch (InterruptedException e)
                {
                }
            } while (!m_bAcknowledged);
        }
    }

	/**
	 * Starts from the general-problem title and replaces it only for a non-null throwable. The SSL
	 * check comes first, so an SSL exception takes the SSL title even when another branch would
	 * also match. ConnectException and ProxyException share the cannot-connect title.
	 */
	private String getTitleFor(Throwable throwable) {
		String title;
		title = m_context.getResources().getString(R.string.inSessionErrorGeneralProblemTitle);
		if(throwable != null){
			if(isSslSdkException(throwable)){
				CitrixSSLException sslEx = retrieveCitrixSSLException(throwable);
				title = SslSdkErrorMap.instance.getTitleString(sslEx.getRelatedSslsdkStatus(), m_context);
			} else if (throwable instanceof ConnectException || throwable instanceof ProxyException) {
				title = m_context.getResources().getString(R.string.inSessionErrorTitleCannotConnect) ;
			} else if(throwable instanceof FatalVirtualDriverException){
				title = m_context.getResources().getString(R.string.thinWireExceptionTitle);
			}
		}
		return title;
	}

	/**
	 * Follows the same order as getTitleFor but splits ConnectException from ProxyException. A
	 * proxy failure shows its localized message and a virtual driver failure shows its raw
	 * message. An unsupported thin-wire mode has its message formatted into the twModeNotSupported
	 * template, even though getTitleFor keeps the general title for it.
	 */
	private String getMessageFor(Throwable throwable) {
		String msg = m_context.getResources().getString(R.string.inSessionRuntimeErrorMessage);
		if(throwable != null){
			if(isSslSdkException(throwable)){
				CitrixSSLException sslEx = retrieveCitrixSSLException(throwable);
				msg = SslSdkErrorMap.instance.getMessageString(sslEx.getRelatedSslsdkStatus(), m_context);
			} else if (throwable instanceof ConnectException) {
				msg = m_context.getResources().getString(R.string.inSessionNotAcceptingConnectionsErrorMessage);
			} else if (throwable instanceof ProxyException) {
				msg = ((ProxyException)throwable).getLocalizedMessage();
			} else if(throwable instanceof FatalVirtualDriverException){
				msg = ((FatalVirtualDriverException) throwable).getMessage();
			} else if(throwable instanceof TwTwoDriver.ThinWireModeUnsupportedException) {
				msg = String.format(m_context.getResources().getString(R.string.twModeNotSupported), throwable.getMessage());
			}
		}
		return msg;
	}

	/**
	 * Looks only at the throwable and its direct cause, one level deep. For example, an
	 * SSLHandshakeException wrapped twice is not matched.
	 */
	private boolean isSslSdkException(Throwable throwable){
		return (throwable instanceof SSLHandshakeException ||
				(throwable.getCause() != null && throwable.getCause() instanceof SSLHandshakeException) ||
				throwable instanceof SSLProtocolException ||
				(throwable.getCause() != null && throwable.getCause() instanceof SSLProtocolException) ||
				(sslJsseExceptionClass != null && sslJsseExceptionClass.isInstance(throwable)) ||
				(sslAndroidnativeExceptionClass != null && sslAndroidnativeExceptionClass.isInstance(throwable)) ||
				(throwable.getCause() != null && (
					(sslJsseExceptionClass != null && sslJsseExceptionClass.isInstance(throwable.getCause())) ||
					(sslAndroidnativeExceptionClass != null && sslAndroidnativeExceptionClass.isInstance(throwable.getCause())))
				)
		);
	}

	/**
	 * Returns the throwable itself, or else its direct cause, when it is an instance of the native
	 * SSL exception class; in any other case it throws IllegalStateException, which propagates out
	 * of getTitleFor or getMessageFor.
	 */
	private CitrixSSLException retrieveCitrixSSLException(Throwable throwable){
		CitrixSSLException sslEx;
		if(sslAndroidnativeExceptionClass.isInstance(throwable)){
			sslEx = (CitrixSSLException) throwable;
		} else if (throwable.getCause() != null && sslAndroidnativeExceptionClass.isInstance(throwable.getCause())){
			sslEx = (CitrixSSLException) throwable.getCause();
		} else {
			throw new IllegalStateException();
		}
		return sslEx;
	}

    /**
     * Logs the stack trace, shows the classified error, blocks the caller until OK is pressed, and
     * then calls SystemExitManager.exit(0). It must not run on the handler's thread, because the
     * dialog is posted there and could never be shown while that thread waits.
     */
    public void showExceptionDialog(Throwable throwable)
    {

        // When tracing is enabled for these arguments, the trace goes through LogHelper; otherwise
        // it goes straight to the Android error log.
        if (LogHelper.TraceEnabled(6, 512L))
        {
            String strThrownStackTrace = Log.getStackTraceString(throwable);
            LogHelper.e(512L, "ICA client process exiting from throwable:");
            LogHelper.e(512L, strThrownStackTrace);
        }
        else
        {
            Log.e("AndroidDialogManager", Log.getStackTraceString(throwable));
        }
        coreShowDialog(getTitleFor(throwable), getMessageFor(throwable), m_generalExceptionListener);
        waitForDialogSynchronization();
        SystemExitManager.exit(0);
    }

	/**
	 * bForceWarning has no effect; the call behaves exactly like the single-argument overload,
	 * including the exit.
	 */
	public void showExceptionDialog(Throwable throwable, boolean bForceWarning) {
        this.showExceptionDialog(throwable);
	}

    /**
     * Unlike showExceptionDialog, it neither blocks nor exits, so the caller's listener alone
     * decides what happens after OK.
     */
    public void showExceptionDialogForUiThreadError(Throwable reason, DialogInterface.OnClickListener onClickListener){
        Log.e("AndroidDialogManagerForUiThread", Log.getStackTraceString(reason));
        coreShowDialog(getTitleFor(reason), getMessageFor(reason), onClickListener);
    }

    public void showWarningDialog(String title, String message)
    {
    }

	/**
	 * Clears m_bAccept, posts an allow/deny dialog, waits once on m_syncLock, and returns the
	 * flag. It returns true for Allow and false for Deny or a cancel. An InterruptedException from
	 * the wait is passed on to the caller.
	 */
	public boolean showYesNoDialog(final String title, final String message) throws InterruptedException
	{
		m_bAccept = false ;

		m_handler.post(new Runnable(){

			public void run() {
    	    	synchronized(this)
    	    	{
    	    		if (m_progressDialog != null && m_progressDialog.isShowing())
    	    		{
    	    		    m_progressDialog.dismiss() ;
    	    		}
    	    	}

    	    	AlertDialog.Builder builder = new AlertDialog.Builder(m_context) ;
    	    	// The dialog is created first and then configured through the AlertDialog setters,
    	    	// which is why the buttons are attached with setButton instead of through the
    	    	// builder.
    	    	AlertDialog dialog = builder.create() ;
    	    	dialog.setTitle(title) ;
    	    	dialog.setView(CenteredAlertDialogView.getAlertDialogMessageView(m_context, message));
    	    	dialog.setIcon(android.R.drawable.ic_dialog_alert) ;

	            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    m_bAccept = true ;
	                    synchronized(m_syncLock){
	                        m_syncLock.notify() ;
	                    }
	                }
	            };
	            dialog.setButton(DialogInterface.BUTTON_POSITIVE, m_context.getResources().getString(R.string.strAllow), listener) ;

	            listener = new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    m_bAccept = false ;
	                    synchronized(m_syncLock){
	                        m_syncLock.notify() ;
	                    }
	                }
	            };
	            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, m_context.getResources().getString(R.string.strDeny), listener) ;

                // Backing out of the question counts as Deny and still wakes the waiting caller.
                dialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                             m_bAccept = false;
                             synchronized(m_syncLock)
                             {
                                 m_syncLock.notify() ;
                             }
                        }
                    });
	            dialog.show() ;
			}
		}) ;

		synchronized(m_syncLock)
		{
		    // A single wait with no condition loop, so any notify on m_syncLock wakes this caller,
		    // not only the buttons of this dialog.
		    m_syncLock.wait();
		}

		return m_bAccept ;
	}

	public void updateProgress(int percentComplete, String status)
	{
	}

	public void updateProgressLabel(String label)
	{
	}

	public void reset()
	{
	}

	/**
     * @see com.pelvaro.client.gui.ProgressMonitor#dismissProgress()
     */
	public void dismissProgress()
	{
		// The null check runs on the caller's thread, while the dismissal itself is posted to the
		// handler.
		if (m_progressDialog != null) {
			m_handler.post(new Runnable(){
				public void run() {
					m_progressDialog.dismiss() ;
				}
			}) ;
		}
	}


    /**
     * Null listeners and listeners that are already present, compared by equals, are ignored.
     */
    public void addListener(CtxActionListener listener)
    {
        if (listener != null) {
            if (m_actionListeners.contains(listener) == false){
                m_actionListeners.add(listener);
            }
        }

    }

    public synchronized void setCancelEnabled(boolean enable)
    {
        m_bCancellable = enable;
    }

    /**
     * Recreates the spinner only when one existed and is no longer showing, and it replaces the
     * field so that later dismissals and cancels act on the new instance.
     */
    public void showMonitor()
    {
        m_handler.post(new Runnable(){

            public void run() {

                if ((m_progressDialog != null) && (m_progressDialog.isShowing() == false)) {
                    String msg = m_context.getResources().getString(R.string.strConnectionDialogMsg);
                    m_progressDialog = android.app.ProgressDialog.show(m_context, null,
                                                                       msg,
                                                                       true,
                                                                       true,
                                                                       m_innerCancelLister);

                }
            }
        });
    }

    public void dispose()
    {
        m_actionListeners.removeAllElements();
    }

    /**
     * The OK handler for exception dialogs, which sets the flag and notifies while holding
     * m_syncLock so that the waiting thread sees the flag when it wakes.
     */
    private DialogInterface.OnClickListener m_generalExceptionListener = new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface dialog, int which)
        {
            synchronized(m_syncLock)
            {
                m_bAcknowledged = true;
                m_syncLock.notify();
            }
        }
    };
}
