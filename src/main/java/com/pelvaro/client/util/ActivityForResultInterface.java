/*
 * Starts a session's intent for a result and routes the result back to that session's listeners.
 * launchForResult either starts the intent directly from the current ReceiverViewActivity, or, for
 * externally launched sessions, parks it in pendingIntents, allocates a random request code and
 * starts this activity. onCreate then launches the parked intent. onActivityResult unpacks the
 * caller's code and session id from the code, looks up the session, dispatches on the original
 * code and finishes. Both maps are static and so are shared by every instance and every launch.
 */
package com.pelvaro.client.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.documentfile.provider.DocumentFile;
import androidx.appcompat.app.AppCompatActivity;
import android.widget.Toast;

import com.pelvaro.client.ActivityTracker;
import com.pelvaro.client.CasUtils;
import com.pelvaro.client.R;
import com.pelvaro.client.app.AppGlobals;
import com.pelvaro.client.app.session.SessionRegistry;
import com.pelvaro.client.app.ui.ToastHelper;
import com.pelvaro.client.gui.ReceiverViewActivity;
import com.pelvaro.client.gui.ResultCallbacks;
import com.pelvaro.client.gui.ResultDialog;
import com.pelvaro.client.module.vd.cdm.CDMUtils;
import com.pelvaro.client.session.LaunchRequest;
import com.pelvaro.client.session.Session;
import com.pelvaro.util.Log;

import java.util.HashMap;

/**
 * Proxy activity that starts an intent for result on behalf of a session
 * and routes the result back to the session's listeners.
 */
public class ActivityForResultInterface extends AppCompatActivity

{
    private static String                TAG               =
    "ActivityForResultInterface";

    /**
     * Holds intents waiting for the proxy to start, keyed by the millisecond timestamp taken in
     * launchForResult. Two launches in the same millisecond share one key, and the later intent
     * replaces the earlier one.
     */
    private static HashMap<Long, Intent> pendingIntents    =
    new HashMap<Long, Intent>();

    // Request code -> packed (request code << 32 | session id)
    private static HashMap<Integer, Long> requestCodeArgs = new HashMap<>();

    /**
     * Set on the first result from the session id carried in the request code.
     */
    private Session session = null;

    /**
     * Returns the proxy intent it started in the external case and null otherwise. This includes
     * the case where the current activity is not a ReceiverViewActivity, when nothing is launched
     * at all.
     */
    public static Intent launchForResult(Intent intent, int requestCode, LaunchRequest lr)

    {
        Intent rc = null;
        Activity currentActivity = ActivityTracker.getInstance().getCurrentActivity();
        Context c = AppGlobals.getInstance().getContext();
        long timeStamp     = System.currentTimeMillis();
        int reqCode        = requestCode;

        //Some apps can send requests when receiver is not launched, we need to launch it, save intent and unpack it
        if (lr.isLaunchedExternally())
        {
            //Store the intent
            pendingIntents.put(timeStamp, intent);
            //Launch a fake activity. In it go to onCreate and there unpack the intent and launch
            Intent i = new Intent();
            i.setClass(c, ActivityForResultInterface.class);
            // The timestamp extra is how onCreate finds the parked intent again.
            i.putExtra ("new_intent_extras", timeStamp);
            // NEW_TASK is required to start an activity from the application context used here.
            // MULTIPLE_TASK lets another proxy task open even if one already exists.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            // The random code, not the caller's code, is sent so that onActivityResult can recover
            // both values. For example, code 1001 with session 5 is stored as 1001<<32 | 5.
            i.putExtra("new_intent_request_code", allocateRequestCode(requestCode, lr.getSessionId()));
            c.startActivity(i);
            rc = i;
        }
        else if (currentActivity instanceof ReceiverViewActivity)
        {
            // On this path the result reaches ReceiverViewActivity's own onActivityResult, not
            // this class, and no entry is made in requestCodeArgs.
            currentActivity.startActivityForResult(intent, reqCode);
        }
        return rc;
    }

    /**
     * A code that was never allocated has no entry, and unboxing the missing Long to long throws
     * NullPointerException.
     */
    public long getPackedArgs(int requestCode) {
        Long t = requestCodeArgs.get(requestCode);

        return (t);
    }

    @Override
    protected void onActivityResult(int requestCode, int result, Intent returnIntent)

    {
        super.onActivityResult(requestCode, result, returnIntent);
        long intentArgs = getPackedArgs(requestCode);

        //Remove the req code. we dont need it anymore
        requestCodeArgs.remove(requestCode);
        // The high 32 bits hold the caller's request code and the low 32 bits hold the session id.
        // For example, 1001<<32 | 5 yields 1001 and 5.
        int reqCodeValue = (int)(intentArgs >> 32);
        int intentTag = (int) (intentArgs);

        // The session id as a decimal string is the registry key for both the launch request and
        // the session.
        LaunchRequest lr = SessionRegistry.getInstance().getLaunchRequest(Integer.toString(intentTag));

        if(null == session)
        {   //Get Session for the returned intent.
            session  = SessionRegistry.getInstance().getSession(Integer.toString(intentTag));
        }

        ResultCallbacks callback = null;
        if (null != session ) {
            // Listener 1 receives the result callbacks
            callback = (ResultCallbacks) session.getListeners().get(1);
        }
        // Dispatches on the caller's original code: 7000 persists a storage grant, 1000 and 1001
        // notify plain accept or picker results, 1002 and 1003 pass the returned data, and 2000
        // dismisses the dialog.
        if (reqCodeValue == 7000)
        {
            // Storage permission
            ActivityForResultInterface.persistUriPermission(returnIntent, getApplicationContext(), lr);
        }
        else if (reqCodeValue == 1000)
        {
            if (null != callback) {
                ActivityForResultInterface.notifyActivityResult(result, callback);
            }
        }
        else if (reqCodeValue == 1001)
        {
           if (null != callback) {
                ActivityForResultInterface.notifyPickerResult(result, callback);
            }
        }
        else if (reqCodeValue == 1002)
        {
            if (null != callback) {
                ActivityForResultInterface.notifyActivityResultWithData(returnIntent, result, callback);
            }
        }
        else if (reqCodeValue == 1003)
        {
            if (null != callback) {
                ActivityForResultInterface.notifyPickerResultWithData(returnIntent, result, callback);
            }
        }
        else if (reqCodeValue == 2000) {
            // Listener 2 is the progress dialog
            if (null != session)
                ActivityForResultInterface.dismissDialog((ResultDialog) session.getListeners().get(2));
        }
        else {
             // An unknown code is only logged, and the activity still finishes below.
             Log.e(TAG, "onActivityResult for unhandled request: " + reqCodeValue);
        }
        // For all REQUEST_CODEs of onActivityResult finish the activity as have already handled the method call.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Both extras default to -1, so an intent missing either one is logged and launches
        // nothing.
        long timeStamp = getIntent().getLongExtra("new_intent_extras", -1);
        Intent targetIntent = pendingIntents.get(timeStamp);
        int  reqCode = getIntent().getIntExtra("new_intent_request_code", -1);
        if (null != targetIntent && -1 != reqCode && -1 != timeStamp) {
            Log.i(TAG, "starting activity action:" + targetIntent.getAction() + " data:" + targetIntent.getDataString());
            startActivityForResult(targetIntent, reqCode);
            // Removed once started so the parked intent cannot be launched again and the map does
            // not grow.
            pendingIntents.remove(timeStamp);
        }
        else {
            Log.e(TAG,"Error in targetIntent or reqCode: " + targetIntent + reqCode);
        }
    }

    /**
     * Notify activity result back to the caller
     * @param result
     * @param callback
     */
    public static void notifyActivityResult(int result, ResultCallbacks callback) {
        if (null == callback) {
            return;
        }
        // Callbacks are posted to the main looper rather than run on the caller's thread. Result
        // codes other than OK or CANCELED are ignored.
        if (Activity.RESULT_OK == result) {
            Runnable resultCode = () -> {
                callback.onDataAccepted();
            };
            new Handler(Looper.getMainLooper()).post(resultCode);
        }
        else if (Activity.RESULT_CANCELED == result) {
            Runnable cancelCode = () -> {
                callback.onDataCancelled();
            };
            new Handler(Looper.getMainLooper()).post(cancelCode);
        }
    }

    /**
     * Notify activity result back to the caller
     * @param result
     * @param callback
     */
    public static void notifyActivityResultWithData(Intent intent, int result, ResultCallbacks callback) {
        // The intent is required as well, because the accepted callback receives its data URI.
        if ((null == callback) || (null == intent)) {
            return;
        }
        if (Activity.RESULT_OK == result) {
            Runnable resultCode = () -> {
                callback.onDataAcceptedWithResult(intent.getData());
            };
            new Handler(Looper.getMainLooper()).post(resultCode);
        }
        else if (Activity.RESULT_CANCELED == result) {
            Runnable cancelCode = () -> {
                callback.onDataCancelledWithResult();
            };
            new Handler(Looper.getMainLooper()).post(cancelCode);
        }
    }

    /**
     * Allocates an unused random request code and remembers the request code and session id for it
     * @param reqCode, to post back on session
     * @param sessionId
     * @return the allocated request code
     */
    public static int allocateRequestCode(int reqCode, int sessionId) {
        int retVal = 0;
        // The session id is masked so that a negative id does not sign-extend over the request
        // code in the high half. For example, id -1 becomes 0xFFFFFFFF in the low 32 bits only.
        long intentArgs = (((long) reqCode) << 32) | (sessionId & 0xFFFFFFFFL);
        // Retries random draws until the code is not already pending, so two outstanding launches
        // never share a request code.
        do {
            retVal = CasUtils.randomInt(50000);
        } while (requestCodeArgs.containsKey(retVal));
        // The entry stays until onActivityResult removes it for that code.
        requestCodeArgs.put(retVal, intentArgs);
        return (retVal);
    }

    /**
     * Persist the context permission so we can use this permission across device reboots
     * @param intent
     * @param context
     * @param lr
     */
    public static void persistUriPermission(Intent intent, Context context, LaunchRequest lr) {
        // Without a launch request there is no flag for the toast, so the method does nothing, and
        // a missing result intent is skipped too.
        if (null == lr || intent == null) {
            return;
        }
        try {
            synchronized (intent) {
                if (intent != null) {
                    // Takes persistable write access to the returned URI. If the URI resolves as a
                    // document tree, its root is registered under its display name in the shared
                    // map, where the same name replaces an earlier entry.
                    context.getContentResolver().takePersistableUriPermission(intent.getData(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    DocumentFile rootDriveFile = DocumentFile.fromTreeUri(context.getApplicationContext(), intent.getData());
                    if (rootDriveFile != null) {
                        CDMUtils.getRootDocFiles().put(rootDriveFile.getName(), rootDriveFile);
                    }
                }
            }
        }
        catch (Exception ex) {
            // Any failure while taking or registering the grant is logged and shown as a short
            // toast.
            Log.i(TAG, ex.getMessage());
            Toast toast = ToastHelper.makeText((Context)context,
                    context.getText(
                            R.string.extStorageWriteExceptionToast),
                            Toast.LENGTH_SHORT,
                            (boolean)lr.isLaunchedExternally());
            toast.show();
        }
    }

    public static void notifyPickerResult(int result, ResultCallbacks callback) {
        if (null == callback) {
            return;
        }
        // Follows the same rule as notifyActivityResult: callbacks go to the main looper, and
        // other result codes are dropped.
        if (Activity.RESULT_OK == result) {
            Runnable okCode = () -> {
                callback.onFilePicked();
            } ;
            new Handler(Looper.getMainLooper()).post(okCode);

        }
        else if (Activity.RESULT_CANCELED == result) {
            Runnable cancelCode = () -> {
                callback.onFilePickerCancelled();
            } ;
            new Handler(Looper.getMainLooper()).post(cancelCode);
        }
    }

    /**
     * Notify picker result back to the caller
     * @param result
     * @param callback
     */
    public static void notifyPickerResultWithData(Intent intent, int result, ResultCallbacks callback) {
        // The intent is required because the picked callback receives its data URI.
        if ((null == callback) || (null == intent)) {
            return;
        }
        if (Activity.RESULT_OK == result) {
            Runnable okCode = () -> {
                callback.onFilePickedWithResult(intent.getData());
            } ;
            new Handler(Looper.getMainLooper()).post(okCode);

        }
        else if (Activity.RESULT_CANCELED == result) {
            Runnable cancelCode = () -> {
                callback.onFilePickerCancelledWithResult();
            } ;
            new Handler(Looper.getMainLooper()).post(cancelCode);
        }
    }

    public static void dismissDialog(ResultDialog rs) {
        // Accepts null so that onActivityResult can pass whatever listener slot 2 holds.
        if(rs == null) {
            return;
        }
        rs.dismiss();
    }
}
