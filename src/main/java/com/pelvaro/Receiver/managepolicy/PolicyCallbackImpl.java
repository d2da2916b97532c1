/*
 * Keeps the registered PolicyCallback listeners and fans a policy change out to all of them.
 * registerCallback adds a listener to a RemoteCallbackList. onPolicyChanged, called by
 * PolicyChangeReceiver or arriving as a Binder call through the stub, broadcasts onPolicyChanged
 * to each listener in turn.
 */
package com.pelvaro.Receiver.managepolicy;

import com.pelvaro.sdk.logging.api.Log;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

public class PolicyCallbackImpl extends PolicyCallback.PolicyCallbackStub {
    /**
     * RemoteCallbackList tracks listeners across processes and drops one when its process dies;
     * registering the same binder twice keeps a single entry.
     */
    private final RemoteCallbackList callbacks = new RemoteCallbackList();

    /**
     * Synchronized because RemoteCallbackList allows only one broadcast at a time, and calling
     * beginBroadcast again before finishBroadcast throws IllegalStateException.
     */
    private synchronized void broadcastToCallbacks(PolicyCallbackConsumer policyCallbackConsumer) {
        RemoteCallbackList remoteCallbackList = this.callbacks;
        if (remoteCallbackList != null) {
            int beginBroadcast = remoteCallbackList.beginBroadcast();
            int i = 0;
            while (i < beginBroadcast) {
                try {
                    try {
                        // A RemoteException means that listener is gone, so it is skipped; a
                        // RuntimeException is logged. Either way the loop moves on, so one failing
                        // listener does not stop the rest.
                        policyCallbackConsumer.accept((PolicyCallback) remoteCallbackList.getBroadcastItem(i));
                    } catch (RemoteException unused) {
                    } catch (RuntimeException e) {
                        Log.e("PolicyCallbackImp", "Caught RuntimeException in broadcast", e);
                    }
                    i++;
                } catch (Throwable th) {
                    // finishBroadcast must run even when an Error or other throwable escapes, or
                    // the list stays in broadcast state and every later broadcast fails.
                    remoteCallbackList.finishBroadcast();
                    throw th;
                }
            }
            remoteCallbackList.finishBroadcast();
        }
    }

    private static void invokeCallback(PolicyCallback callback) throws RemoteException {
        callback.onPolicyChanged();
    }

    public void registerCallback(PolicyCallback callback) {
        this.callbacks.register(callback);
    }

    @Override // com.pelvaro.Receiver.managepolicy.PolicyCallback
    public void onPolicyChanged() {
        Log.d("PolicyCallbackImp", "Callback onChange received in service from BR");
        broadcastToCallbacks(new PolicyCallbackConsumer() {
            @Override
            public final void accept(PolicyCallback callback) throws RemoteException {
                invokeCallback(callback);
            }
        });
    }
}
