/*
 * Copies a store's primary token into the AML token data source on an IO thread. It does this
 * either for a given store address, always, or once per install for the first active roaming
 * account. Both paths wrap the work in a Completable subscribed on Schedulers.io(), so callers
 * return at once and the outcome is only logged. The one-time path depends on a
 * default-shared-preferences boolean that reads true until the first run stores false.
 */
package com.pelvaro.client.Receiver.repository.android.aml

import android.content.Context
import android.preference.PreferenceManager
import app.factory.ServiceFactory2
import app.factory.ServiceLocator
import com.pelvaro.auth.impl.TokenData
import com.pelvaro.client.Receiver.params.AMParams
import com.pelvaro.client.Receiver.repository.storage.AmlTokenDataSource
import com.pelvaro.client.Receiver.repository.stores.CitrixStoreFront
import com.pelvaro.client.Receiver.util.AppLogger

/**
 * Responsible for migrating the token data stored by CWA for roaming accounts.
 */
class AMLCWASsoHelper {

  val TAG = "AMLCWASsoHelper"
  val CWA_TO_AML_TOKEN_MIGRATION_KEY = "cwaAmlTokenMigrationKey"

  /**
   * Migrates the given primary token of the store into AML regardless of the
   * migration flag.
   */
  fun forceMigrateCwaTokenToAML(storeAddress: String, newPrimaryToken: TokenData) {
    // set primary token in AML
    io.reactivex.Completable.fromAction {
      // The write runs off the caller's thread, and any exception from the data source ends in
      // onError, where it is only logged.
      AppLogger.info(TAG, "!@ setting sso data for AML from ipc")
      val amlDataSource: AmlTokenDataSource = AmlTokenDataSource()
      amlDataSource.addPrimaryTokenForStore(storeAddress, newPrimaryToken)
    }
      .subscribeOn(io.reactivex.schedulers.Schedulers.io())
      .subscribe(object : io.reactivex.observers.DisposableCompletableObserver() {
        override fun onComplete() {
          AppLogger.info(TAG, "!@ data save complete...")
        }

        override fun onError(e: Throwable) {
          AppLogger.warn(TAG, "!@ data save failed... $e")
        }
      })
  }

  fun migrateCwaTokenToAML(context: Context) {

    // set primary token in AML
    io.reactivex.Completable.fromAction {
      val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
      // The flag reads true when it is absent, so a fresh install migrates. After the loop it is
      // stored as false, so later calls skip the whole block.
      val shouldIgnoreToken = sharedPreferences.getBoolean(CWA_TO_AML_TOKEN_MIGRATION_KEY, true)
      AppLogger.info(TAG, "!@ should migrate ? $shouldIgnoreToken")

      if (shouldIgnoreToken) {
        // migrate the token of the first active roaming store
        val storeRepository = ServiceFactory2.createStoreRepository()
        val accounts = storeRepository.getStoreWrappers()
        for (account in accounts) {
          // If the preferred store is not a CitrixStoreFront, this cast throws and the error
          // reaches onError before the flag is cleared.
          val store = account.getPreferredStore() as CitrixStoreFront
          if (store.isActive() && store.isRoaming()) {
            var params = AMParams.AMAuthFlags()
            params.setStoreId(store.getStoreId())
            val tokenData = ServiceLocator.getDataStore().getTokenData(store.getStoreId())
            tokenData?.let { fetchedTokenData ->
              val storeAddress = account.getPreferredStore()?.getAddress()
              AppLogger.info(TAG, "!@ storeAddress $storeAddress")
              val amlDataSource: AmlTokenDataSource = AmlTokenDataSource()
              amlDataSource.addPrimaryTokenForStore(storeAddress!!, fetchedTokenData)
            }
            // Only the first active roaming store is considered, even when it has no token data to
            // copy.
            break
          }
        }
        sharedPreferences.edit().putBoolean(CWA_TO_AML_TOKEN_MIGRATION_KEY, false).apply()
        return@fromAction
      }
    }
      .subscribeOn(io.reactivex.schedulers.Schedulers.io())
      .subscribe(object : io.reactivex.observers.DisposableCompletableObserver() {
        override fun onComplete() {
          AppLogger.info(TAG, "!@ data save complete...")
        }

        override fun onError(e: Throwable) {
          AppLogger.warn(TAG, "!@ data save failed... $e")
        }
      })
  }
}
