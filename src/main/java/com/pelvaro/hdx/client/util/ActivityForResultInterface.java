package com.pelvaro.hdx.client.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.receiver.PermissionDialogController;

import app.session.SessionManagerClient;

import com.pelvaro.client.module.vd.cdm.CDMUtils;

import com.pelvaro.client.sessionmanager.SessionManager;

import com.pelvaro.hdx.client.ActivityHolder;
import com.pelvaro.hdx.client.ClientUtil;
import com.pelvaro.hdx.client.gui.CallScope;
import com.pelvaro.hdx.client.gui.ReceiverViewActivity;
import com.pelvaro.hdx.client.session.IcaSessionManager;
import com.pelvaro.hdx.client.session.SessionSettings;
import com.pelvaro.util.LogFacade;

import java.util.HashMap;

import androidx.documentfile.provider.DocumentFile;

import resources.Strings;

import servicehelper.SessionManagerUtil;

/**
 * Launches a target intent for result on behalf of a session and dispatches
 * the result to the session's device host.
 * 
 * Note that pending requests are allocated unique Ids.
 * These Ids come back with the result to find the originating request and session.
 * Multiple invocations of launchForResult will be handled separately.
 */
public class ActivityForResultInterface extends AppCompatActivity
{
    /**
     * Lives in its own task and only relays one target intent for result to the session that asked
     * for it.
     */
    private static String TAG = "ActivityForResultInterface";
    /**
     * Keyed by the launch time in milliseconds; each entry is removed in onCreate once the target
     * intent has been started.
     */
    private static HashMap pendingIntents = new HashMap();
    /**
     * Maps each random request code to its packed request value; the entry is removed when the
     * result arrives.
     */
    private static HashMap pendingRequests = new HashMap();
    // session looked up on the first result
    private IcaSessionManager session = null;

    /**
     * Packs the request and the session instance into one long and maps it to a fresh random code.
     * For example, request 1002 with instance 5 gives 0x000003EA00000005.
     */
    public static int allocateRequestCode(int request, int instance)
    {
        // high 32 bits hold the request, low 32 bits the session instance
        long requestValue = instance & 0xffffffffL | (long) request << 32;
        int uniqueReqCode = -1;
        // Only codes from 0 to 49999 can be handed out, and a code already pending is drawn again,
        // so each pending code is unique.
        do {
            uniqueReqCode = ClientUtil.nextRandomIntBelow(50000);
            // Sanity check to avoid code duplicaton
            // this may be very unefficient on pending requests queue approaching 50k
        } while (pendingRequests.containsKey(uniqueReqCode));
        pendingRequests.put(uniqueReqCode, requestValue);
        return uniqueReqCode;
        
    }

    /**
     * Returns false for any code it does not handle, leaving that result to the caller. 7000 needs
     * the session settings; the other codes need the device host.
     */
    public static boolean dispatchResult(int reqCode, int resCode, Intent intent, Context context, CallScope activeDeviceDescriptor, SessionSettings session)
    {
        // Must stay in step with isHandledRequest.
        if(reqCode == 7000){
            persistUriPermission(intent, context, session);
        } else if(reqCode == 1000){
            handleAcceptDecline(resCode, activeDeviceDescriptor);
        } else if (reqCode == 1001){ 
            handleOkCancel(resCode, activeDeviceDescriptor);
        } else if (reqCode ==1002){
            handleUriDataResult(intent, resCode, activeDeviceDescriptor);
        } else if (reqCode == 1003){ 
            handleUriResult(intent, resCode, activeDeviceDescriptor);
        } else {
            return false;
        };

        return true;
    }

    private static void deliverUriResult(CallScope activeDeviceDescriptor, Intent intent) {
        activeDeviceDescriptor.onAudioResult(intent.getData());
    }

    private static void deliverCancelledUri(CallScope activeDeviceDescriptor) {
        activeDeviceDescriptor.notifyAudioFailed();
    }

    private static void notifyOk(CallScope activeDeviceDescriptor) {
        activeDeviceDescriptor.loadPendingCameraPicture();
    }

    private static void notifyCancelled(CallScope activeDeviceDescriptor) {
        activeDeviceDescriptor.notifyPictureFailed();
    }

    private static void deliverUriResultWithData(CallScope activeDeviceDescriptor, Intent intent) {
        activeDeviceDescriptor.onVideoResult(intent.getData());
    }

    private static void notifyUriCancelled(CallScope activeDeviceDescriptor) {
        activeDeviceDescriptor.notifyVideoFailed();
    }

    private static void notifyAccepted(CallScope activeDeviceDescriptor) {
        activeDeviceDescriptor.onCameraPictureResult();
    }

    private static void notifyDeclined(CallScope activeDeviceDescriptor) {
        activeDeviceDescriptor.notifyCameraPictureCancelled();
    }

    /**
     * Same code set as dispatchResult; keep the two lists in step.
     */
    public static boolean isHandledRequest(int reqCode) {
        return reqCode == 7000|| reqCode == 1000|| reqCode == 1001|| reqCode == 1002|| reqCode == 1003;
    }

    /**
     * A null target means no session was found, so nobody is notified.
     */
    private static void finishCallback(PermissionDialogController callbackTarget) {
        if (null == callbackTarget)
        {
            return;
        }
        callbackTarget.onStoreAccessChanged();
    }

    /**
     * Does nothing when the host or the intent is null. Result codes other than OK and CANCELED
     * are dropped silently.
     */
    public static void handleUriResult(Intent intent, int resCode, CallScope activeDeviceDescriptor) {
        if (activeDeviceDescriptor != null && intent != null) {
            if (resCode == Activity.RESULT_OK) {
                // Start URI result task on main thread
                new Handler(Looper.getMainLooper()).post(() -> deliverUriResult(activeDeviceDescriptor, intent));
            } else if (resCode == Activity.RESULT_CANCELED) {
                // Start cancellation task on main thread
                new Handler(Looper.getMainLooper()).post(() -> deliverCancelledUri(activeDeviceDescriptor));
            }
        }
        return;
    }

    /**
     * Unlike the URI handlers this needs no intent; only the result code matters.
     */
    public static void handleOkCancel(int resCode, CallScope activeDeviceDescriptor) {
        if (activeDeviceDescriptor == null){
            return;
        }
        if(resCode  == Activity.RESULT_OK) {
            // Start OK/cancel task on main thread
            new Handler(Looper.getMainLooper()).post(() -> notifyOk(activeDeviceDescriptor));
        } else if (resCode == Activity.RESULT_CANCELED) {
            // Start picture cancellation notification task on main thread
            new Handler(Looper.getMainLooper()).post(() -> notifyCancelled(activeDeviceDescriptor));
        }
        return;
    }

    /**
     * Same rules as handleUriResult, but it delivers the data URI as a video result.
     */
    public static void handleUriDataResult(Intent intent, int resCode, CallScope activeDeviceDescriptor) {
        if (activeDeviceDescriptor != null && intent != null) {
            if (resCode == Activity.RESULT_OK) {
                // Start URI data publish task on main thread
                new Handler(Looper.getMainLooper()).post(() -> {deliverUriResultWithData(activeDeviceDescriptor, intent);});
            } else if (resCode == Activity.RESULT_CANCELED){
                // Start URI with data cancellation task on main thread
                new Handler(Looper.getMainLooper()).post(() -> notifyUriCancelled(activeDeviceDescriptor));
            }
        }
        return;
        
    }

    /**
     * Result codes other than OK and CANCELED produce no callback.
     */
    public static void handleAcceptDecline(int resCode, CallScope activeDeviceDescriptor) {
        if (activeDeviceDescriptor == null){
            return;
        }
        if (resCode == Activity.RESULT_OK) {
            // Start OK/cancel task on main thread
            new Handler(Looper.getMainLooper()).post(() -> notifyAccepted(activeDeviceDescriptor));
        } else if (resCode == Activity.RESULT_CANCELED) {
            // Start picture cancellation notification task on main thread
            new Handler(Looper.getMainLooper()).post(() -> notifyDeclined(activeDeviceDescriptor));
        }
        return;
    }

    /**
     * Keeps write access to the picked tree across restarts and registers its root document under
     * its name. A later pick with the same name replaces the earlier entry.
     */
    public static void persistUriPermission(Intent intent, Context context, SessionSettings session)
    {
        if (session == null || intent == null)
        {
            return;
        }
        try {
            
            synchronized(intent) {
                context.getContentResolver().takePersistableUriPermission(intent.getData(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                DocumentFile rootDoc = DocumentFile.fromTreeUri(context.getApplicationContext(), intent.getData());
                if (rootDoc != null) {
                    CDMUtils.getRootDocFiles().put(rootDoc.getName(), rootDoc);
                }
            }
        }catch(Exception e)
        {
            LogFacade.logInfo(TAG, e.getMessage());
            
            SessionManagerUtil.makeTextToast(context, context.getText(Strings.persistPermissionError), Toast.LENGTH_SHORT, session.isReady()).show();
        }
    }
    /**
     * If the session is ready, starts this activity in a new task to launch the target intent for result,
     * keeping the request and session in the pending maps for the result to find them.
     * Otherwise the target intent is launched from the current ReceiverViewActivity, if any.
     * 
     * @param targetIntent intent to launch for result
     * @param reqCode Hdx request to respond to upon completion
     * @param activeSessionSettings is the handle for the session
     * @return the intent that started this activity, or null if the session is not ready
     */
    public static Intent launchForResult(Intent targetIntent, int reqCode, SessionSettings activeSessionSettings) {
        // Used only when the session is not ready.
        Activity curActivity = ActivityHolder.getInstance().getActivity();
        Context viewContext = SessionManager.getInstance().getContext();
        
        long currentTime = System.currentTimeMillis();
        Intent intent = null;
        // Only a ready session goes through this relay activity; otherwise the caller's raw
        // reqCode is used directly.
        if(activeSessionSettings.isReady()){
            // Stored before startActivity so that onCreate can find the target by this time key.
            pendingIntents.put(currentTime, targetIntent);
            intent = new Intent();
            intent.setClass(viewContext, ActivityForResultInterface.class);
            // "new_intent_extras" is the key for the key-value pair of the launch intent
            intent.putExtra("new_intent_extras", currentTime);
            intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
            // The session status is packed as the instance; onActivityResult uses it to look the
            // session up again by key.
            intent.putExtra("new_intent_request_code", allocateRequestCode(reqCode, activeSessionSettings.getStatus()));
            viewContext.startActivity(intent);
        } else {
            // if there is an active foreground activity, start it from theit ctx
            if (curActivity instanceof ReceiverViewActivity)
            curActivity.startActivityForResult(targetIntent, reqCode);
        }
        // if session is not ready, pass null
        return intent;
    }

    /**
     * Unboxes the value, so an unknown code raises a NullPointerException.
     */
    public long getRequestValue(int reqCode) 
    {
        return (Long) pendingRequests.get(reqCode);
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent intent) {
        super.onActivityResult(reqCode, resCode, intent);
        // Unpacks the value that allocateRequestCode stored: the high 32 bits give the request and
        // the low 32 bits the instance.
        long requestValue = getRequestValue(reqCode);
        pendingRequests.remove(reqCode);
        int actualCode = (int) (requestValue >> 32);
        int instance = (int) requestValue;

        SessionSettings activeSessionSettings = SessionManagerClient.getInstance().getSessionWithKey(String.valueOf(instance));

        // The session is looked up once and cached for this activity instance.
        if(session == null) {
            this.session = SessionManagerClient.getInstance().getSessionClient(String.valueOf(instance)); // grab it while it is active
        }
        IcaSessionManager session = this.session;

        CallScope activeDeviceDescriptor = null;
        if (null != session) {
            activeDeviceDescriptor = (CallScope)session.getSessionHandler().getInstance(1);
        }

        if(actualCode == 7000){
            persistUriPermission(intent, getApplicationContext(), activeSessionSettings);
        } else if(actualCode == 1000){
            if (activeDeviceDescriptor != null) {handleAcceptDecline(resCode, activeDeviceDescriptor);}
        } else if (actualCode == 1001){
            if(activeDeviceDescriptor !=  null) { handleOkCancel(resCode, activeDeviceDescriptor); } 
        } else if (actualCode == 1002){
            if(activeDeviceDescriptor !=  null) { handleUriDataResult(intent, resCode, activeDeviceDescriptor); } 
        } else if (actualCode == 1003){
            if(activeDeviceDescriptor !=  null) { handleUriResult(intent, resCode, activeDeviceDescriptor); }
        } else if (actualCode == 2000) {
            // 2000 is handled only here, not in dispatchResult.
            finishCallback(session != null ? (PermissionDialogController)session.getSessionHandler().getInstance(2) : null);
        } else {
            LogFacade.logError(TAG, "onActivityResult for unhandled request: " + actualCode);
        }
        // Always finishes, so the relay activity never lingers after one result.
        finish();
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
        // A missing extra reads as -1, which the check below treats as invalid.
        long code = getIntent().getLongExtra("new_intent_extras", -1);
        Intent targetIntent = (Intent)pendingIntents.get(code);
        int reqCode = getIntent().getIntExtra("new_intent_request_code", -1);
        if(targetIntent != null && -1 != reqCode && -1 != code) {
            LogFacade.logInfo(TAG, "starting activity action:" + targetIntent.getAction() + " data:" + targetIntent.getDataString());
          startActivityForResult(targetIntent, reqCode);
          // Removed only after starting, so a failed launch leaves no entry behind for that key.
          pendingIntents.remove(code);
        } else {
            LogFacade.logError(TAG, "Error in targetIntent or reqCode: "+ targetIntent + reqCode);
          // don't start anything
        }
        return;
    }
}
