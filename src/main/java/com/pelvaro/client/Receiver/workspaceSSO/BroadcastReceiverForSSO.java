/*
 * Logs this app off when another app sends a logoff broadcast. It goes ahead only when the app is
 * signed in with a primary token and the active store's auth domain is exactly the empty string. A
 * broadcast carrying one fixed caller id is dropped before either check. The logoff runs on a new
 * thread under goAsync so onReceive can return at once. A logout-state flag named
 * dontSendLogoffBroadcastToOtherListeners is set before the log-off-all use case starts and is
 * cleared in both the success callback and the error callback.
 */
package com.pelvaro.client.Receiver.workspaceSSO;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.util.AppLogger;

import responsehandlers.CallbackAdapter;
import responsehandlers.ResponseCallback;

import app.factory.ServiceFactory2;
import app.factory.ServiceLocator;

import app.params2.EmptyRequest;
import app.params2.ResponseWithError;

public class BroadcastReceiverForSSO extends BroadcastReceiver
{

    /**
     * True only when the repository reports a login and the active store also holds a non-null
     * primary token; each call gets a fresh repository from the factory.
     */
    boolean isSignedIn() {
        IStoreRepository storeRepository = ServiceFactory2.createStoreRepository();
        return storeRepository.isLoggedIn() && storeRepository.getActiveStore().getAthenaPrimaryToken() != null;
    }

    /**
     * Returns true only when logged in and the auth domain equals "" exactly; being logged out, a
     * null domain or any non-empty domain all give false.
     */
    boolean isAuthDomainEmpty() {
        IStoreRepository storeRepository = ServiceFactory2.createStoreRepository();
        boolean toLogOffSSOCookies = false;
        if(storeRepository.isLoggedIn()) {
            String domainName = storeRepository.getActiveStore().getAthenaAuthDomain();
            if(domainName != null && domainName.equals("")) {
                toLogOffSSOCookies = true;
            }
        }
        return toLogOffSSOCookies;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Broadcasts carrying this caller id are ignored
        String caller_id = intent.getStringExtra("CALLER_ID");
        if ( (caller_id != null) && caller_id.equalsIgnoreCase("{0C441D0C-F29D-4C0C-8465-9F260E96F812}")) return;

        if(!isSignedIn()) {
            AppLogger.warn("BroadcastReceiverForSSO", "getLoginState success. onReceive received. Won't proceed.");
            return;
        }

        // Only an empty auth domain lets the logoff go ahead; a populated one stops here.
        if(!isAuthDomainEmpty()) {
            AppLogger.warn("BroadcastReceiverForSSO", "Not a valid caller (SH), hence not going to logoff.");
            return;
        }

        // goAsync keeps the broadcast open after onReceive returns; finish must be called once,
        // and each callback below does that.
        final BroadcastReceiver.PendingResult pendingResult = goAsync();
        new Thread() {
            @Override
            public void run() {

                final IStoreRepository storeRepository = ServiceFactory2.createStoreRepository();
                // Set before the use case is handed to the runner so the flag is already in place
                // while the logoff runs.
                storeRepository.setLogoutState(IStoreRepository.LogoutState.dontSendLogoffBroadcastToOtherListeners);

                EmptyRequest requestModel = ServiceFactory2.createEmptyModel();
                UseCase useCase = ServiceFactory2.createLogOffAllUseCase();

                ServiceLocator.getUseCaseRunner().execute(useCase, requestModel, new CallbackAdapter(new ResponseCallback<ResponseWithError, ResponseWithError>() {
                    @Override
                    public void handleResponse(ResponseWithError response) {
                        AppLogger.warn("BroadcastReceiverForSSO", "LogOff All Successful after receiving Broadcast Event for logff");
                        // The broadcast is released first, then the flag is cleared; the error
                        // path below keeps the same order.
                        pendingResult.finish();
                        storeRepository.clearLogoutState(IStoreRepository.LogoutState.dontSendLogoffBroadcastToOtherListeners);
                    }

                    @Override
                    public void reportError(ResponseWithError response) {
                        AppLogger.info("BroadcastReceiverForSSO", "LogOff All UnSuccessful after receiving Broadcast Event for logff:" + response.toString());
                        pendingResult.finish();
                        storeRepository.clearLogoutState(IStoreRepository.LogoutState.dontSendLogoffBroadcastToOtherListeners);
                    }
                }));
            }
        }.start();
    }
}
