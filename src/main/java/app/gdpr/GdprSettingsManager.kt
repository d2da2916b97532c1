/*
 * Works out a per-store GDPR on/off flag and saves it against the store address through the lease
 * launch info holder. Roaming stores whose HTTPS origin matches a saved or configured store read
 * the flag from the auto-config preference database. Non-roaming stores read it from the
 * properties of the accounts-document service whose name matches the store label.
 * handleStoreFrontStore fetches that accounts document and then passes the result to
 * handleServerStore on a shared single-thread executor. Each path ends in
 * configureGdprForThisStore, and exceptions in these paths are logged rather than rethrown.
 */
package app.gdpr

import android.content.Context
import app.factory.ServiceFactory2 as ServiceFactory
import app.params2.BaseRequest
import app.params2.BaseResponse as Response
import app.resources.R
import com.pelvaro.client.Receiver.params.ResponseType
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.repository.stores.CitrixServerStore
import com.pelvaro.client.Receiver.repository.stores.Store
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.repository.stores.documents.AnnotatedService as Service
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.repository.storage.StoreRepositoryImpl
import com.pelvaro.client.Receiver.usecases.UseCase
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.client.Receiver.util.ReceiverUtils
import com.pelvaro.client.Receiver.util.UrlUtil
import com.pelvaro.client.Receiver.util.autoconfig.model.AutoConfigDbHelper
import com.pelvaro.client.Receiver.util.autoconfig.payload.PreferenceMetaData
import flags.FeatureFlags
import java.net.URI
import java.util.concurrent.Executors
import launchdarkly.LeaseLaunchInfoHolder

class GdprSettingsManager {

    companion object {
        /**
         * There is one background thread for every caller of getExecutor, so queued GDPR updates
         * run one at a time in submission order; an exception escaping a task reaches
         * logUncaughtException through the handler set in createGdprThread.
         */
        private var gdprExecutor = Executors.newSingleThreadExecutor { r -> createGdprThread(r) }

        private fun createGdprThread(r: Runnable) = Executors.defaultThreadFactory().newThread(r).apply {
            this.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { t, e -> logUncaughtException(t, e) }
        }

        private fun logUncaughtException(t: Thread, e: Throwable) = AppLogger.info("ctxGdpr", "Exception in gdprExecutor for updating GDPR Settings for $t and Exception is $e")

        fun getExecutor() = gdprExecutor

        /**
         * Returns true for a null URL and after normal processing, and false only when an
         * exception was thrown; a non-roaming or unmatched store still counts as true even though
         * nothing is written.
         */
        fun isPersisted(autoConfigUrl: String?): Boolean {
            if (autoConfigUrl == null) {
                return true
            }
            var dbHelper: AutoConfigDbHelper? = null
            try {
                val targetUrlOrigin = ReceiverUtils.toHttpsOrigin(autoConfigUrl)
                // Both addresses go through toHttpsOrigin before comparing, so they are matched by
                // origin rather than by full URL; a null savedStores throws at the not-null
                // assertion, which ends up in the catch and returns false.
                val configStore = StoreRepositoryImpl.getInstance().savedStores!!.filterIsInstance<IStoreRepository.UserStoreInput>().firstOrNull { ReceiverUtils.toHttpsOrigin(it.store.address) == targetUrlOrigin }
                if (configStore != null && configStore.store.isRoaming) {
                    dbHelper = AutoConfigDbHelper(CitrixApplication.getInstance().applicationContext)
                    val autoLaunch = PreferenceMetaData.findByName(dbHelper, "enableLaunchDarkly")
                    autoLaunch?.let {
                        // The preference value is turned into text whatever its type, so
                        // configureGdprForThisStore alone decides how it is read.
                        val gdprSettingValue = it.getValue().value.toString()
                        configureGdprForThisStore(gdprSettingValue, configStore.store.address)
                    }
                }
                return true
            } catch (e: Exception) {
                AppLogger.info("ctxGdpr", "configureGDPRForConfigStoreBackgroundJob: Error in configureGDPRForConfigStoreBackgroundJob  $e")
                return false
            } finally {
                // The helper is opened only for a matching roaming store, so it may be null here;
                // closing it in finally covers both the success and the exception paths.
                dbHelper?.close()
            }
        }

        /**
         * Picks the setting source from the store being added: the auto-config database if it is
         * roaming, otherwise the services in storeToGetAccountsInfo's accounts document; nothing
         * is written when no value is found.
         */
        @SuppressWarnings("NoSuchMethod")
        fun handleServerStore(storeToGetAccountsInfo: CitrixServerStore, storeCurrentlyBeingAdded: Store) {
            var dbHelper: AutoConfigDbHelper? = null
            try {
                var gdprSettingValue: String? = null
                if (storeCurrentlyBeingAdded.isRoaming) {
                    val allConfigUris: List<URI>? = StoreRepositoryImpl.getInstance().allConfigUris?.filterIsInstance<URI>()
                    if (allConfigUris != null && allConfigUris.size > 0) {
                        val updatedStoreUrl = ReceiverUtils.toHttpsOrigin(storeCurrentlyBeingAdded.address)
                        // The database is read only when the store's HTTPS origin is among the
                        // configured URIs, so a roaming store added by hand keeps its current
                        // setting.
                        if (allConfigUris.contains(updatedStoreUrl)) {
                            dbHelper = AutoConfigDbHelper(CitrixApplication.getInstance().applicationContext)
                            val gdprSetting = PreferenceMetaData.findByName(dbHelper, "enableLaunchDarkly")
                            gdprSettingValue = gdprSetting?.let { it.value.value.toString() }
                        }
                    }
                } else {
                    // Returning here still runs the finally block, which has nothing to close on
                    // this branch.
                    val accounts = storeToGetAccountsInfo.account ?: return
                    @Suppress("UNCHECKED_CAST") val accountsServices = accounts.services!! as MutableList<Service>
                    if (accountsServices.size > 0) {
                        // Service names are compared to the store label ignoring case, for example
                        // "Main Store" matches "main store"; with no match the method returns
                        // without writing anything.
                        val service = accountsServices.firstOrNull {
                            it.name.equals(storeCurrentlyBeingAdded.label, ignoreCase = true)
                        } ?: run {
                            return
                        }
                        // A property that is present but is not a String fails this cast, and the
                        // failure is logged by the catch below.
                        gdprSettingValue = service.properties?.get("enableLaunchDarkly") as String?
                    }
                }
                // A null value leaves any setting already stored for this address unchanged.
                gdprSettingValue?.let {
                    val url = storeCurrentlyBeingAdded.address
                    configureGdprForThisStore(gdprSettingValue, url)
                }
            } catch (e: Exception) {
                AppLogger.info("ctxGdpr", "parseAccountsDocumentForGdpr: Error parsing accounts document for store  $e")
            } finally {
                dbHelper?.close()
            }
        }

        /**
         * Any value other than a case-insensitive "true" or "false" counts as enabled: "FALSE"
         * stores false, while "yes", "" or null store true, since the nullable equals returns
         * false for null.
         */
        @SuppressWarnings("NoSuchMethod")
        fun configureGdprForThisStore(settingValue: String?, address: String) {
            // Enabled unless the value is an explicit boolean
            var isGdprSettingEnabled = true
            if (settingValue.equals("true", true) || settingValue.equals("false", true)) {
                isGdprSettingEnabled = java.lang.Boolean.parseBoolean(settingValue)
            }

            // With an empty address nothing is stored; a failed store is only logged and is not
            // reported to the caller.
            if (address.isNotEmpty()) {
                val status = LeaseLaunchInfoHolder.getDefaultLeaseLaunchInfo().storeSetting(address, isGdprSettingEnabled, CitrixApplication.getInstance().applicationContext)
                AppLogger.warn("ctxGdpr", "Persisted the setting in Preferences.")
                if (!status) {
                    AppLogger.info("ctxGdpr", "Error in configureGdprForThisStore for store $address")
                }
            }
        }
        /**
         * Removes the saved flag for a deleted store; a failure is logged and nothing else
         * happens.
         */
        fun cleanUpGdprOnStoreDeletion(storeURL: String) {
            // remove Gdpr entry for deleted store
            val status = LeaseLaunchInfoHolder.getDefaultLeaseLaunchInfo().clearStoreSetting(CitrixApplication.getInstance(), storeURL)
            if (!status) {
                AppLogger.info("ctxGdpr", "cleanUpGDPROnStoreDeletion: Gdpr setting cleanup failed. ")
            }
        }

        class AccountsDocumentCallback : UseCase<UseCase.UseCaseRequest, UseCase.UseCaseResult>() {
            override fun executeUseCase() {

            }
        }
        /**
         * The accounts-document request runs on the calling thread, and only the processing of a
         * found document moves to the GDPR executor.
         */
        fun handleStoreFrontStore(storeFront: StoreFrontStore) {
            try {
                AppLogger.warn("ctxGdpr", "Fetching accounts document for the store ${storeFront.address}")
                // The request targets the store's origin URL, and a server-store object built from
                // that origin and the storefront's storeId goes with the request.
                val userInput = UrlUtil.getOriginUrl(storeFront.address) ?: run {
                    AppLogger.info("ctxGdpr", "userInput is null.")
                    return
                }
                val baseRequest = BaseRequest(GdprSettingsManager.Companion.AccountsDocumentCallback(), userInput.toString(), CitrixServerStore(userInput.toString(), userInput, storeFront.storeId))
                val response :Response = ServiceFactory.createStoreApi().executeRequest(baseRequest)
                val requestStore = baseRequest.store

                // Any response type other than a found accounts document is logged, and no setting
                // changes.
                if(response.responseType == ResponseType.ACCOUNTS_DOCUMENT_FOUND) {
                    getExecutor().execute {
                        if (requestStore is CitrixServerStore) {
                            AppLogger.warn("ctxGdpr", "Accounts Document Found Storing the Updated settings")
                            // The storefront's address is looked up among the store map entries
                            // ignoring case; when it is found, handleServerStore reads the flag
                            // from that document for that store.
                            val previousStore = requestStore.storeMap.values.filterIsInstance<Store>().firstOrNull { it.address.equals(storeFront.address, ignoreCase = true) }
                            // If the previous store is found then process Account Document
                            previousStore?.let {
                                handleServerStore(requestStore, previousStore)
                                return@execute
                            }
                            AppLogger.info("ctxGdpr", "fetchAndUpdateGdprSettingForOnPremStore- unable to find store being loaded ${storeFront.address} in Accounts Document ? May be admin has deleted the store?  ")
                        }
                    }
                }else{
                    AppLogger.info("ctxGdpr", "Fetching accounts document failed, Result is ${response.responseType} ")
                }
            } catch (e: Exception) {
                AppLogger.info("ctxGdpr", "Exception in fetchAndUpdateGdprSettingForOnPremStore $e")
            }

        }
        /**
         * Loads the localized "feature not available" text from resources and shows it through the
         * feature-flags helper.
         */
        fun showErrorMessage(context: Context) {
            val message = (context).getString(R.string.LAUNCHDARKLY_FEATURENOT_AVAILABLE)
            FeatureFlags.getInstance().showMessage(context, message)
        }
    }

}
