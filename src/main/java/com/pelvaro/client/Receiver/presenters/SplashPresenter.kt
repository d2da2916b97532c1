/*
 * Runs the app's startup sequence behind a smart-card-named contract and then picks which launch
 * screen to show. startSmartCardService does synchronous setup: initialization, an event-log
 * suffix and an optional token wipe. It then starts the store cache load in the external coroutine
 * scope without waiting for it. createSmartCardHandler wraps migration and preference setup in a
 * deferred Completable. addSmartCardListener deletes pending stores on the background scheduler,
 * then uses the main scheduler either to dispatch the launch type or to show the empty state. The
 * splashUtils.loaded flag and the "MdmSetupCompleted" preference are shared between the readiness
 * checks and the launch decision.
 */
package com.pelvaro.client.Receiver.presenters

import android.content.Context
import com.pelvaro.auth.exceptions.SecureStorageException
import com.pelvaro.client.Receiver.common.StoreDeletionError
import com.pelvaro.client.Receiver.contracts.SmartCardContract
import com.pelvaro.client.Receiver.contracts.StoreView
import com.pelvaro.client.Receiver.interactor.SplashUtils
import com.pelvaro.client.Receiver.presenters.launchactivity.LaunchActivityHelper
import com.pelvaro.client.Receiver.presenters.launchactivity.LaunchScreen
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.repository.configuredstoreprovider.ConfiguredStore
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.repository.storage.StoreChangeListener
import com.pelvaro.client.Receiver.repository.stores.CitrixStoreFront
import com.pelvaro.client.Receiver.ui.cloudmigration.util.CloudMigrationHelper
import com.pelvaro.client.Receiver.ui.fragments.preferences.KeyMapPreferences
import com.pelvaro.client.Receiver.util.AndroidUtil
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.client.Receiver.util.AppPreferences2
import com.pelvaro.client.Receiver.util.FileLoggerService
import com.pelvaro.client.Receiver.util.ReceiverUtils
import com.pelvaro.client.Receiver.util.StoreUtil
import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferenceHelper
import app.auth2.SimpleWeakStorage
import config.StoresConfiguration
import events.UiEvent
import app.factory.ComponentFactory
import app.factory.ServiceFactory2
import flags.FeatureFlags
import app.profile.migration.DatabaseUpgrader
import resources.R
import io.reactivex.observers.DisposableSingleObserver
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.qualifier.named

class SplashPresenter(private val mView: StoreView,
                      private val mCompositeDisposable: io.reactivex.disposables.CompositeDisposable,
                      private val externalLifecycleScope: CoroutineScope,
                      private val configuredStore: ConfiguredStore,
                      private val splashUtils: SplashUtils): SmartCardContract, KoinComponent {

    /**
     * Logs any uncaught coroutine failure instead of letting it propagate, so a failing coroutine
     * does not crash the process through the default handler.
     */
    class UnhandledExceptionHandler(key: CoroutineExceptionHandler.Key) :
        AbstractCoroutineContextElement(key),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            AppLogger.info(TAG, "Unhandled exception caught $exception")
        }
    }

    /**
     * Attached only to the store cache load in startSmartCardService; the message coroutines
     * launched in deleteStores do not use it.
     */
    private val exceptionHandler = UnhandledExceptionHandler(CoroutineExceptionHandler.Key)
    /**
     * Koin resolves these injected members lazily, on first access, not when the presenter is
     * constructed.
     */
    protected val cloudMigrationHelper: CloudMigrationHelper by inject(named("cloudMigrationHelper"))
    private val preferences: AppPreferences2 by inject()
    /**
     * The background and main schedulers are used by addSmartCardListener to run store deletion
     * off the main thread and deliver the result on it.
     */
    private val backgroundScheduler: io.reactivex.Scheduler by inject(named("background_thread"))
    private val mainScheduler: io.reactivex.Scheduler by inject(named("main_thread"))
    private val sessionHelper: DatabaseUpgrader by inject()
    private val storeRepository: IStoreRepository by inject()
    private val storeFilter: StoreUtil by inject()
    /**
     * Receives a store-changed notification for each roaming store when a token wipe runs.
     */
    private val cloudStoreStorage: StoreChangeListener by inject()

    /**
     * Session cookies are cleared before the migration runs, and only when a migration is needed.
     * If any step throws, Completable.create routes the exception to onError and onComplete is
     * never reached.
     */
    private fun runStartupTasks(context: Context, e: io.reactivex.CompletableEmitter) {
        ReceiverUtils.PlatformHelper.initializeAppState()

        if (sessionHelper.needsMigration()) {
            ReceiverUtils.PlatformHelper.clearSessionCookies()
            sessionHelper.migrate()
        }
        configureProductionBuild(context)
        splashUtils.showStatusMessage()
        e.onComplete()
    }

    private fun setEventLogSuffix() {
        val calendar: Calendar = Calendar.getInstance()
        // The time is formatted to milliseconds and the colons are replaced, so 14:03:07.042 is
        // stored as "-14_03_07_042". The suffix holds only the time of day, not the date.
        val dateFormat = SimpleDateFormat("HH:mm:ss:SSS")
        val abc = dateFormat.format(calendar.getTime())
        var eventLogFileSuffix = abc.replace(":", "_")
        preferences.putString("eventLogFileSuffix", "-"+eventLogFileSuffix)
    }

    /**
     * Succeeds only when every pending store was removed, so the emitted value is always true; any
     * partial failure becomes a StoreDeletionError.
     */
    private fun deleteStoresAndEmit(storesConfiguration: StoresConfiguration, emitter: io.reactivex.SingleEmitter<Boolean>) {
        val isAllStoreDeleted = (deleteStores(storesConfiguration))
        if (isAllStoreDeleted) {
            emitter.onSuccess(isAllStoreDeleted)
        } else {
            emitter.onError(StoreDeletionError("Store Deletion Failed"))
        }

    }

    companion object {
        private const val TAG: String = "SplashPresenter"
    }

    /**
     * The flag is written only when the key is absent, so a value that is already stored, even
     * false, is kept.
     */
    fun configureProductionBuild(context: Context) {
        setupDefaultPreferences(context)
        val preferencesHDX = MultiprocessPreferenceHelper.getPreferences(context, "HDX")
        val isProdBuild = preferencesHDX.contains("IsProductionBuild")
        if(!isProdBuild){
            AppLogger.warn(TAG, "Setting production build to  true")
            preferencesHDX.putBoolean("IsProductionBuild", true)
        }
    }

    /**
     * The flag is cleared before the secure data is wiped, so a wipe that fails with
     * SecureStorageException is not retried on the next launch. The logout state is set and
     * broadcast whether or not the wipe succeeded.
     */
    fun wipeTokenIfRequested(){
        if (preferences.getBoolean("wipeToken", false)) {
            try {
                preferences.putBoolean("wipeToken", false)
                AppLogger.verbose(TAG, "Wipe Token triggered")
                val authService = SimpleWeakStorage(CitrixApplication.getInstance())
                authService.storeSecureData(null)
            } catch (e: SecureStorageException) {
                AppLogger.verbose(TAG, "Wipe Token exception")
                AppLogger.info(TAG, AppLogger.getStackTraceString(e))
            }
            val repo = ServiceFactory2.createStoreRepository()
            val wipeTokenState = IStoreRepository.LogoutState.wipeToken
            repo.setLogoutState(wipeTokenState)
            repo.notifyLogoutState(wipeTokenState)

            val storeWrapperList = storeRepository.getStoreWrappers()

            // Roaming stores are treated as CitrixStoreFront, and their address is sent to the
            // change listener. A null list skips the loop.
            if (storeWrapperList != null) {
                for (storeWrapper in storeWrapperList) {
                    if (storeWrapper != null && storeWrapper.store.isRoaming)  {
                        val cloudStore: CitrixStoreFront = storeWrapper.store as CitrixStoreFront
                        cloudStoreStorage.notifyStoreChanged(cloudStore.address)
                    }
                    else {
                        AppLogger.verbose(TAG, "either store wrapper is null OR not cloud store")
                    }
                }
            }
        } else {
            AppLogger.verbose(TAG, "Wipe Token is disabled")
        }
    }

    override fun isSmartCardEnabled(): Boolean {
        return splashUtils.loaded
    }

    /**
     * The cache load is only launched here, so this method returns before the load finishes.
     * Failures in that coroutine are logged by exceptionHandler.
     */
    override fun startSmartCardService() {
        ReceiverUtils.initialize()
        setEventLogSuffix()
        FileLoggerService.logEvent(CitrixApplication.getInstance(), "CWA_Start")
        wipeTokenIfRequested()
        FileLoggerService.logEvent(CitrixApplication.getInstance(), " Store_Cache_Load_Start")
        externalLifecycleScope.launch(exceptionHandler) {
            configuredStore.loadStoreCache()
        }
    }

    /**
     * The subscription is added to the composite disposable, so disposing it stops further
     * callbacks. Only a StoreDeletionError leads to the empty state; any other error is just
     * logged.
     */
    override fun addSmartCardListener(storesConfiguration: StoresConfiguration) {
        val subscriber: io.reactivex.disposables.Disposable = createStoresObservable(storesConfiguration)
                .subscribeOn(backgroundScheduler)
                .observeOn(mainScheduler)
                .subscribeWith(object : DisposableSingleObserver<Boolean>() {

                    override fun onSuccess(isAllStoreDeleted: Boolean) {
                        removeSmartCardListener(storesConfiguration)
                        AppLogger.info(TAG, "startReconfigure isAllStoreDeleted : $isAllStoreDeleted")
                    }

                    override fun onError(e: Throwable) {
                        if (e is StoreDeletionError) {
                            mView.showEmptyState()
                        }
                        AppLogger.info(TAG, "startReconfigure : ${e.message}")
                    }
                })
        mCompositeDisposable.add(subscriber)
    }

    /**
     * Returns false whenever loaded is true. Otherwise a stored true is reported once and then
     * reset to false. After the reset the key exists, so shouldShowMdmSetup returns false from
     * then on.
     */
    override fun isSmartCardReady(): Boolean {
        if (splashUtils.loaded) {
            return false
        }

        val isBRCCompleted = preferences.getBoolean("MdmSetupCompleted", false)

        if (isBRCCompleted) {
            preferences.putBoolean("MdmSetupCompleted", false)
        }
        return isBRCCompleted
    }

    override fun setSmartCardEnabled(enable: Boolean) {
        splashUtils.loaded = enable
    }

    override fun removeSmartCardListener(storesConfiguration: StoresConfiguration) {
        // managePolicyType defaults to 0 when unset. allStores must be an ArrayList at runtime for
        // the cast below to work.
        val launchScreen = LaunchScreen(cloudMigrationHelper, shouldShowMdmSetup(storesConfiguration.configuredStores), splashUtils)
        val managePolicyType = preferences.getInt("managePolicyType", 0)
        val launchType = launchScreen.decideLaunchType(managePolicyType,
                storesConfiguration.allStores as ArrayList<IStoreRepository.UserStoreInput>,
                storesConfiguration.configuredStores)
        LaunchActivityHelper(mView).dispatchLaunchType(launchType)
    }

    /**
     * The tasks run anew on each subscription, not when this method is called.
     */
    override fun createSmartCardHandler(context: Context): io.reactivex.Completable {
        return io.reactivex.Completable.create { e ->
            runStartupTasks(context, e)
        }
    }

    /**
     * The configuration is changed in place. Each store gets a removal-message coroutine that is
     * not awaited, while the deletion itself runs synchronously. For example, if two of three
     * stores are deleted, one remains and the result is false. An empty list returns true.
     */
    fun deleteStores(storesConfiguration: StoresConfiguration): Boolean {
        val deletedStores = ArrayList<IStoreRepository.UserStoreInput>()

        for (storeToDelete: IStoreRepository.UserStoreInput in storesConfiguration.storesToDelete) {
            externalLifecycleScope.launch {
                val message = UiEvent.ShowMessage(CitrixApplication.getInstance().getString(R.string.store_removed_message) + " " + storeToDelete.store.name)
                configuredStore.sendEvent(message)
            }
            val isDeleted = storeFilter.deleteStore(storeToDelete)
            if (isDeleted) {
                deletedStores.add(storeToDelete)
            }
        }

        // Removal waits until after the loop because removing from storesToDelete while iterating
        // it would throw ConcurrentModificationException. Both lists must be ArrayLists at
        // runtime.
        for (storeToDeleteDeleted in deletedStores) {
            (storesConfiguration.storesToDelete as ArrayList<IStoreRepository.UserStoreInput>).remove(storeToDeleteDeleted)
            (storesConfiguration.configuredStores as ArrayList<IStoreRepository.UserStoreInput>).remove(storeToDeleteDeleted)
        }
        return storesConfiguration.storesToDelete.isEmpty()
    }

    /**
     * True only in MDM mode 2, with a non-empty store list, while the "MdmSetupCompleted" key has
     * never been written.
     */
    fun shouldShowMdmSetup(configuredStores: List<*>?): Boolean {
        return ((AndroidUtil.getMdmMode() == 2) &&
                configuredStores != null &&
                !configuredStores.isEmpty() &&
                !preferences.contains("MdmSetupCompleted"))
    }

    fun setupDefaultPreferences(context: Context) {
        // The path is built from the package name and points at the preferences file named HDX.
        val prefsPath = "/data/data/" + context.packageName+"/shared_prefs/HDX.xml"
        val prefsFile = File(prefsPath)
        // Defaults are only written while the HDX preferences file does not exist yet
        if(!prefsFile.exists()) {
            if (!FeatureFlags.getInstance().isEnabled(R.string.session_resolution_feature)) {
                KeyMapPreferences.saveStringPreference(context, "sessionResolutionKey", context.getString(R.string.default_session_resolution))
            }

            // In MDM mode 0 the preferences are cleared every time the file is missing. In other
            // modes they are cleared only once, guarded by "defaultPrefSet".
            if (AndroidUtil.getMdmMode() == 0) {
                ComponentFactory.createPreferencesStore().clearPreferences()
            } else if (!preferences.getBoolean("defaultPrefSet", false)) {
                preferences.putBoolean("defaultPrefSet", true)
                ComponentFactory.createPreferencesStore().clearPreferences()
            }
        }
    }

    /**
     * Deletion is deferred until subscription, so it runs on whichever scheduler subscribeOn
     * selects. Exceptions thrown inside create reach the observer's onError.
     */
    fun createStoresObservable(storesConfiguration: StoresConfiguration): io.reactivex.Single<Boolean> {
        return io.reactivex.Single.create { p ->
            deleteStoresAndEmit(storesConfiguration, p)
        }
    }
}
