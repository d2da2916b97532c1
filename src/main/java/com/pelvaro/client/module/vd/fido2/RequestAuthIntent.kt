/*
 * Wraps the given request options with the driver's stored assertion origin and client data hash,
 * asks the driver's FIDO2 API client for a sign pending intent, and stores that intent on the
 * driver. It then launches the intent from the driver's activity with a request code built from
 * the transaction id.
 */
package com.pelvaro.client.module.vd.fido2

import android.content.IntentSender
import android.net.Uri

import com.pelvaro.util.LogFacade
import com.google.android.gms.fido.fido2.api.common.BrowserPublicKeyCredentialRequestOptions
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRequestOptions

import kotlinx.coroutines.tasks.await

suspend fun requestAuthIntent(
    driver: Fido2VirtualDriver,
    builder: PublicKeyCredentialRequestOptions.Builder,
    transactionId: Long
) {
    LogFacade.logDebug(Fido2VirtualDriver.TAG, "builder $builder")
    // The origin and client data hash are read from driver state, so both must already be set for
    // this assertion.
    val options = BrowserPublicKeyCredentialRequestOptions.Builder()
        .setPublicKeyCredentialRequestOptions(builder.build())
        .setOrigin(Uri.parse(driver.currentCreateCredentialsAssertion.origin))
        .setClientDataHash(driver.currentClientDataHashAssertion)
        .build()

    val signInIntentRequest =
        driver.fido2ApiClient?.getSignPendingIntent(options)?.await()

    // If the API client is null or returns no intent, the !! throws a NullPointerException and
    // nothing is launched.
    driver.authIntent = signInIntentRequest!!

    // Toint throws NumberFormatException, which is not caught here, when the joined digits exceed
    // the Int range. If mActivity is null, nothing is launched and no error is raised.
    try {
        // The request code carries the transaction id after the auth request prefix
        driver.mActivity?.startIntentSenderForResult(
            driver.authIntent.intentSender,
            "${Fido2Constants.AuthRequestCode}${transactionId}".toInt(),
            null,
            0,
            0,
            0
        );
    } catch (e: IntentSender.SendIntentException) {
        // Only send failures are caught; they are printed and the function returns normally.
        e.printStackTrace()
    }
}
