/*
 * Acts as a short-lived bridge activity for three kinds of authentication request, and takes no
 * part in the authentication itself. The static start methods put one of three action strings on
 * an intent and launch it only while the app is in the foreground; onCreate and onNewIntent then
 * route that intent by its action. For auth-SDK and Secure Hub requests, the caller's Messenger is
 * kept in replyMessenger and the work is handed to MamServicesClient or SecureHubMamClient.
 * handleResult, reached from onActivityResult for request code 49425 or called directly, sends the
 * outcome to that Messenger and finishes. The STA ticket request is answered at once through
 * setResult and finish.
 */
package com.pelvaro.sdk.appcore.implementation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pelvaro.sdk.appcore.client.MamServicesClient;
import com.pelvaro.sdk.appcore.exception.MamSdkException;
import com.pelvaro.sdk.appcore.mdx.SecureHubMamClient;
import com.pelvaro.sdk.apputils.api.AppUtils;
import com.pelvaro.sdk.logging.api.Logger;

public class MamClientAuthActivity extends Activity {
    // Logging init stuff.
    private static final Logger logger = Logger.getLogger(MamClientAuthActivity.class.getSimpleName());

    private static final String ACTION = "com.pelvaro.sdk.intent.action";
    private static final String ACTION_AUTH_SDK_AUTH = ACTION + "AuthSdkAuth";
    private static final String ACTION_SECURE_HUB_AUTH = ACTION + "SecureHubAuth";
    private static final String ACTION_STA_TICKET = ACTION + "STATicket";
    private static final String STA_TICKET = "STATicket";

    /**
     * Set from the "MVPNMessenger" extra by onAuthSdkAuth and onSecureHubAuth, and replaced by
     * each such intent; handleResult reports results only through this Messenger.
     */
    Messenger replyMessenger;

    /**
     * Sends the result to replyMessenger and then calls finish().
     */
    public void handleResult(int requestCode, int resultCode, Intent data)
    {
        logger.enter("handleResult", resultCode);
        // The reply carries the request code in what, the result code in arg1 and the result
        // extras as its data, so the receiver needs no other channel to read the outcome.
        Message msg = Message.obtain();
        msg.what = requestCode;
        msg.arg1 = resultCode;

        if(data != null) {
            msg.setData(data.getExtras());
        }

        // Any code other than RESULT_OK, including RESULT_CANCELED, attaches an exception to obj,
        // so the receiver can tell failure by obj being non-null.
        if(resultCode != RESULT_OK) {
            msg.obj = new MamSdkException("Failed auth attempt");
        }

        //Send the message off
        try {
            logger.debug1("Sending response message, reqCode=" + requestCode + ", resultCode=" + resultCode);
            replyMessenger.send(msg);
        } catch (RemoteException e) {
            // A failed send is only logged; the activity still finishes below, so the request's
            // result is lost rather than retried.
            logger.error("Unable to send message back to handler " + e.getMessage());
        }
        this.finish();
        logger.exit("handleResult");
    }

    private void handleIntent(Intent intent) {
        logger.enter("handleIntent", intent);
        // A null intent or a null action is only logged, and the activity is not finished on that
        // path.
        if(null != intent) {
            String action = intent.getAction();
            if(null != action) {
                // The action strings are the prefix joined directly to a suffix with no separator,
                // e.g. "com.pelvaro.sdk.intent.actionSecureHubAuth"; callers must build them the
                // same way.
                switch (action) {
                    case ACTION_AUTH_SDK_AUTH:
                        onAuthSdkAuth(intent);
                        break;

                    case ACTION_SECURE_HUB_AUTH:
                        onSecureHubAuth(intent);
                        break;

                    case ACTION_STA_TICKET:
                        onCEMStaTicket(intent);
                        break;

                    default:
                        // Unrecognised actions are logged and the activity is left open, because
                        // only the three handlers below finish it or hand it off.
                        logger.warning("handleIntent unhandled action = " + action);
                }
            } else {
                logger.warning("handleIntent got null action");
            }
        }
        logger.exit("handleIntent");
    }

    // Static entry points that start this activity; they return false when the app is not in the foreground.
    public static boolean startActivityForCemStaTicket(Activity callingActivity, int aRequestCode, String staTicket) {
        boolean bActivityStarted = false;
        logger.enter("startActivityForCemStaTicket");
        if (AppUtils.isAppInForeground()) {
            Intent communicateWithClientAuthIntent = new Intent(callingActivity, MamClientAuthActivity.class);
            communicateWithClientAuthIntent.setAction(ACTION_STA_TICKET);
            // onCEMStaTicket reads the ticket back under this same key and accepts it only if it
            // is non-empty.
            communicateWithClientAuthIntent.putExtra(STA_TICKET, staTicket);
            // Uses startActivityForResult so that the setResult in onCEMStaTicket reaches
            // callingActivity's onActivityResult under aRequestCode.
            callingActivity.startActivityForResult(communicateWithClientAuthIntent, aRequestCode);
            bActivityStarted = true;
        }
        logger.exit("startActivityForCemStaTicket");
        return bActivityStarted;
    }

    public static boolean startActivityForAuthSdk(Context context, Messenger msgr) {
        boolean bActivityStarted = false;
        logger.enter("startActivityForAuthSdk");
        if (AppUtils.isAppInForeground()) {
            Intent communicateWithClientAuthIntent = new Intent(context, MamClientAuthActivity.class);
            // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity
            // context such as an application or service; setFlags also replaces any flags already
            // on the intent.
            if (!(context instanceof Activity)) {
                communicateWithClientAuthIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            communicateWithClientAuthIntent.setAction(ACTION_AUTH_SDK_AUTH);
            // The key must match the one that onAuthSdkAuth and onSecureHubAuth use to read the
            // Messenger back.
            communicateWithClientAuthIntent.putExtra("MVPNMessenger", msgr);
            context.startActivity(communicateWithClientAuthIntent);
            bActivityStarted = true;
        }
        logger.exit("startActivityForAuthSdk");
        return bActivityStarted;
    }

    public static boolean startActivityForSecureHubAuth(Context context, Messenger msgr, boolean getClientProperties, boolean getResources, boolean getState, boolean getSTATicket) {
        boolean bActivityStarted = false;
        logger.enter("startActivityForSecureHubAuth");
        if (AppUtils.isAppInForeground()) {
            Intent communicateWithClientAuthIntent = new Intent(context, MamClientAuthActivity.class);
            if (!(context instanceof Activity)) {
                communicateWithClientAuthIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            communicateWithClientAuthIntent.setAction(ACTION_SECURE_HUB_AUTH);
            communicateWithClientAuthIntent.putExtra("MVPNMessenger", msgr);
            // The whole intent goes to SecureHubMamClient.handleIntent, which receives these flags
            // under keys that differ from the parameter names: getClientProperties as "Refresh",
            // getResources as "GetPolicies" and getState as "DoDeviceCheck".
            communicateWithClientAuthIntent.putExtra("Refresh", getClientProperties);
            communicateWithClientAuthIntent.putExtra("GetPolicies", getResources);
            communicateWithClientAuthIntent.putExtra("DoDeviceCheck", getState);
            communicateWithClientAuthIntent.putExtra("GetSTATicket", getSTATicket);
            context.startActivity(communicateWithClientAuthIntent);
            bActivityStarted = true;
        }
        logger.exit("startActivityForSecureHubAuth");
        return bActivityStarted;
    }

    // Following methods are those which deal with specific type of user authentications.
    private void onAuthSdkAuth(Intent intent) {
        logger.enter("onAuthSdkAuth");
        // The Messenger is stored before the hand-off so that a later handleResult has somewhere
        // to reply.
        replyMessenger = intent.getParcelableExtra("MVPNMessenger");
        MamServicesClient.startAuthSdk(this);
        logger.exit("onAuthSdkAuth");
    }

    private void onCEMStaTicket(Intent intent) {
        logger.enter("onCEMStaTicket");
        if (!TextUtils.isEmpty(intent.getStringExtra(STA_TICKET))) {
            // The incoming intent itself, ticket extra included, becomes the result data; a
            // missing or empty ticket gives RESULT_CANCELED with no data.
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
        logger.exit("onCEMStaTicket");
    }

    private void onSecureHubAuth(Intent intent) {
        logger.enter("onSecureHubAuth");
        replyMessenger = intent.getParcelableExtra("MVPNMessenger");
        SecureHubMamClient.handleIntent(this, intent);
        logger.exit("onSecureHubAuth");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        logger.enter("onActivityResult", requestCode, resultCode);
        // Only request code 49425 is forwarded; any other result is logged and dropped, and the
        // activity stays open.
        if (requestCode == 49425) {
            // send to Authentication Process.
            handleResult(requestCode, resultCode, data);
        } else {
            logger.error("Unknown requestCode = " + requestCode);
        }
        logger.exit("onActivityResult");
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // The launch intent is routed here on first creation.
        handleIntent(this.getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles intents delivered to an instance that is already running, where onCreate does
        // not run again.
        handleIntent(intent);
    }
}
