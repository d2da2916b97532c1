/*
 * Blocks the calling thread until the user answers a certificate trust prompt or 300 seconds pass,
 * then acts on the answer. A CertHandle gets an IResponse callback that stores the answer in a
 * volatile field and releases a one-count latch, and promptUser waits on that latch. If the
 * callback runs on the waiting thread, the wait only ends at the timeout. No answer or a cancel
 * throws UntrustedHubException. Any other answer marks the hub trusted, and USER_OK also stores
 * the hub's id in a persisted set of trusted hubs. The handle is dismissed on every exit path
 * through finally.
 */
package com.pelvaro.client.hdxcast.ssl.certPrompt;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;

import com.pelvaro.client.hdxcast.HubScreen;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DialogController {
    /**
     * Seconds, as passed to latch.await.
     */
    private final static int TIMEOUT_FOR_USER_DIALOG = 300;
    private static final String TAG = "HubScreen";

    private final Context mContext;
    private final LayoutInflater mInflater;

    /**
     * volatile because the callback writes it on a thread other than the one waiting in
     * promptUser.
     */
    private volatile PromptResponse.PromptResponseType mResponse;

    public DialogController(Context context, LayoutInflater inflater) {
        mContext = context;
        mInflater = inflater;
    }

    public void promptUser() throws UntrustedHubException {
        final CountDownLatch latch = new CountDownLatch(1);

        CertHandle handle = new CertHandle(mContext, mInflater, new IResponse() {
            @Override
            public void receiveResponse(PromptResponse.PromptResponseType prompt) {
                mResponse = prompt;
                latch.countDown();
            }
        });

        try {

            // A timeout is only logged, and the code goes on with whatever mResponse holds; a null
            // there leads to the exception below.
            Boolean onTime = latch.await(TIMEOUT_FOR_USER_DIALOG, TimeUnit.SECONDS);
            if (!onTime) {
                Log.w(TAG, "Timeout Occurred while getting user response");
            }

            SharedPreferences pref = mContext.getSharedPreferences("workspaceHubPreference", Context.MODE_MULTI_PROCESS);

            Set<String> hubUUIDs = pref.getStringSet("trusted_hub", new HashSet<String>());//Retrieve trusted hubs

            // The set from getStringSet is copied before editing, as SharedPreferences requires.
            Set<String> newTrustedSet = new HashSet<String>(hubUUIDs);

            if (mResponse == null || mResponse ==  PromptResponse.PromptResponseType.USER_CANCEL) {
                UntrustedHubException untrustedHubException = new UntrustedHubException("untrusted hub");
                throw untrustedHubException;
            }
            else {
                Log.i(TAG, "user trusts the cert");
                HubScreen.getInstance().setTrusted();
            }


            if (mResponse == PromptResponse.PromptResponseType.USER_OK) {
                // At 1024 or more ids, entries are removed in HashSet iteration order, which is
                // arbitrary, until 512 remain. Example: with 1024 stored, 512 are removed, and
                // adding the current id makes 513, or 512 if that id was among those kept.
                if(newTrustedSet.size() >= 1024)
                {
                    //Just delete some of the stored items rather than store them forever.
                    Iterator<String> iter = newTrustedSet.iterator();
                    while(iter.hasNext() && newTrustedSet.size() > 512)
                    {
                        iter.next();
                        iter.remove();
                    }

                }

                Log.i(TAG, "user click always");
                newTrustedSet.add(HubScreen.getInstance().getHubUuid());

                SharedPreferences.Editor editor = pref.edit();
                editor.putStringSet("trusted_hub", newTrustedSet);//Store trusted hubs
                // apply() writes in the background and reports no failure to this method.
                editor.apply();
            }
            else if (mResponse == PromptResponse.PromptResponseType.USER_NETUAL) {
                Log.i(TAG, "user click netural");
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }finally {
            handle.dismiss();
        }

    }
}
