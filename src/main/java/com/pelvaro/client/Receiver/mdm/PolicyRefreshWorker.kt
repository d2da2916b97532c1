/*
 * Runs a MAM policy refresh as WorkManager work. startWork wraps MamSdk.refreshResources in a
 * future, and the SDK callback later completes that future with success or failure. Toasts report
 * the start, the success and the failure of the refresh. SDK callbacks are delivered through a
 * Handler on a dedicated background thread.
 */
package com.pelvaro.client.Receiver.mdm

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.widget.Toast
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.sdk.appcore.api.MamSdk
import com.pelvaro.sdk.appcore.api.MamSdkArgs
import com.pelvaro.sdk.appcore.api.MamSdkCallback
import com.pelvaro.sdk.appcore.api.MamSdkResults
import com.google.common.util.concurrent.ListenableFuture
import resources.ResourceIds


class PolicyRefreshWorker(appContext: Context, workerParams: WorkerParameters) : ListenableWorker(appContext, workerParams) {
    val context: Context = appContext
    private fun refreshPolicies(callback: CallbackToFutureAdapter.Completer<Result>?, mamSdk: MamSdk) {
        AppLogger.warn(TAG, "Policy Refresh works called")
        Toast.makeText(context, context.getString(ResourceIds.policyRefreshStarted), Toast.LENGTH_SHORT).show()
        // The thread must be started before its looper is read, because HandlerThread.getLooper
        // returns null until then.
        val workerHandlerThread = HandlerThread("PolicyRefreshWorkerThread")
        workerHandlerThread.start()
        mamSdk.refreshResources(context, Handler(workerHandlerThread.looper), object : MamSdkCallback() {
            override fun onSuccess(mamSdkResults: MamSdkResults?) {
                Toast.makeText(context, context.getString(ResourceIds.policyRefreshSucceeded), Toast.LENGTH_SHORT).show()
                AppLogger.warn(TAG, "Policy Refresh success")
                // The completer is nullable, and if it is null the future returned by startWork
                // never completes.
                callback?.set(Result.success())
            }

            override fun onFailure(mamSdkResults: MamSdkResults?) {
                Toast.makeText(context, context.getString(ResourceIds.policyRefreshFailed), Toast.LENGTH_SHORT).show()
                AppLogger.warn(TAG, "Policy Refresh error:" + mamSdkResults?.mamSdkException?.localizedMessage)
                // Any SDK failure maps to Result.failure, so WorkManager does not retry this run.
                callback?.set(Result.failure())
            }
        })

    }

    override fun startWork(): ListenableFuture<Result> {
        AppLogger.warn(TAG, "Policy refresh start works")
        // getFuture runs this block at once with the completer, and the result is set later from
        // the SDK callback.
        return CallbackToFutureAdapter.getFuture { completer: CallbackToFutureAdapter.Completer<Result>? ->
            val mamSdk = MamSdk.getInstance(context, MamSdkArgs.builder().build())!!
            refreshPolicies(completer, mamSdk)
        }
    }

    companion object {
        private const val TAG = "PolicyRefreshWorker"
    }
}
