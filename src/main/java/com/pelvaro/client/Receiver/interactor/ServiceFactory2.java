/*
 * Groups factory and lookup helpers for services behind instance methods. Most create methods
 * construct a new object on each call, while most get methods hand back a shared singleton or a
 * locator-held object. The class has no fields, so any two instances behave alike.
 */
package com.pelvaro.client.Receiver.interactor;

import app.payload.CasEventHandler;

import io.reactivex.Scheduler;

import app.analytics.AnalyticsTracker;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.client.Receiver.XMHelper.XMAdapter;
import com.pelvaro.client.Receiver.common.AppPreferences;
import com.pelvaro.client.Receiver.common.PlayStoreHelper;
import com.pelvaro.client.Receiver.common.SharedPreferencesHelper;
import com.pelvaro.client.Receiver.mdm.TalmeRen;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.QueueHandler;
import com.pelvaro.client.Receiver.usecases.RxJavaUseCaseHandler;
import com.pelvaro.client.Receiver.usecases.downloaders.SfWebAjaxDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.IdpConfigurationDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.NGSDetailsUseCase;
import com.pelvaro.client.Receiver.usecases.downloaders.SFAuthDomainRefreshUseCase;
import com.pelvaro.client.Receiver.usecases.downloaders.WebSaaSPolicyDownloader;
import com.pelvaro.client.Receiver.usecases.ResponseFactory;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.util.autoconfig.CemUtils;
import com.pelvaro.client.Receiver.util.autoconfig.ConfigurationService;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.AppPreferences2;
import com.pelvaro.mdm.api.MdmSdkFactory;
import com.pelvaro.mdm.api.MdmUtils;
import com.pelvaro.mdm.api.enums.AndroidEnterpriseProfileMode;

import app.detect.DetectionUseCase;
import app.factory.ServiceLocator;

import flags.FeatureFlags;

import app.sharefile.ShareFileLauncher;

import app.params2.DetectedStoreRequest;
import app.params2.BaseRequest;

import app.validation.ValidatorRegistry;

public class ServiceFactory2 {
    
    public WebSaaSPolicyDownloader createWebSaaSPolicyDownloader() {
        return new WebSaaSPolicyDownloader();
    }
    
    public XMAdapter getXmAdapter() {
        return XMAdapter.getInstance();
    }
    
    public boolean isEmptyString(String url) {
        // TextUtils.isEmpty is true for null and for a zero-length string; a string of spaces
        // counts as non-empty.
        return TextUtils.isEmpty(url);
    }
    
    public BaseRequest createSessionUseCase(UseCase useCase, String autoLoginUrl, Store store) {
        // Each call bundles the use case, the auto-login URL and the store into a new BaseRequest.
        return new BaseRequest(useCase, autoLoginUrl, store);
    }
    
    public DetectedStoreRequest createStoreRequest(String url, Store store) {
        // Likewise builds a new DetectedStoreRequest from the URL and the store.
        return new DetectedStoreRequest(url, store);
    }
    
    public void storePreference(String key, String value) {
        // Forwards the key and value to CasEventHandler.logDeviceEnrolment; this method writes
        // nothing to the settings store.
        CasEventHandler.logDeviceEnrolment(key, value);
    }

    /**
     * Saves how the device was enrolled (for example "AMAPI") in the app's settings.
     */
    public void setEnrollmentType(Context context, String enrollmentType) {
        // Goes through getSettingsManager, so the value lands in the shared AppPreferences2
        // instance under the fixed key.
        getSettingsManager().putString("enrollmentType", enrollmentType);
    }
    
    public UseCase createDownloadUseCase() {
        return new SfWebAjaxDownloader();
    }
    
    
    public AnalyticsTracker getDeviceInfo() {
        return AnalyticsTracker.getInstance();
    }
    
    public AppPreferences2 getSettingsManager() {
        return AppPreferences2.getInstance();
    }
    
    
    public ResponseFactory createAuthDomainRefresh() {
        return new SFAuthDomainRefreshUseCase();
    }
    
    public Scheduler getMainDispatcher() {
        return io.reactivex.schedulers.Schedulers.io();
    }
    public ValidatorRegistry getAnalytics() {
        return ServiceLocator.getEventBus();
    }
    
    
    public ConfigurationService createConfigurationService(Context context) {
        // The service is built for the given context and for the use-case runner shared through
        // ServiceLocator.
        return CemUtils.newConfigurationService(context, ServiceLocator.getUseCaseRunner());
    }
    
    public AndroidEnterpriseProfileMode getEnterpriseProfileMode() {
        // Each call builds a fresh MdmUtils through createMdmUtils2 before resolving the mode, so
        // repeated calls repeat that setup.
        return AndroidUtil.resolveProfileMode(createMdmUtils2());
    }
    
    public Long getCurrentTimeMillis() {
        // Wall-clock milliseconds since the epoch, boxed as a Long object rather than returned as
        // a primitive long.
        return Long.valueOf(System.currentTimeMillis());
    }
    
    public int getRetryCount() {
        return AndroidUtil.getMdmMode();
    }
    
    public FeatureFlags getPolicyRepository() {
        return FeatureFlags.getInstance();
    }
    
    public ResponseFactory createIdpConfigurationDownloader() {
        return new IdpConfigurationDownloader();
    }
    
    /**
     * A new MdmUtils is built on every call from the application and TalmeRen.
     */
    public MdmUtils createMdmUtils2() {
        return new MdmSdkFactory().createMdmUtils(CitrixApplication.getInstance(), TalmeRen.INSTANCE);
    }
    
    public NGSDetailsUseCase createNgsDetailsUseCase() {
        return new NGSDetailsUseCase();
    }
    
    public Scheduler getIoDispatcher() {
        return io.reactivex.android.schedulers.AndroidSchedulers.mainThread();
    }
    
    public PlayStoreHelper getAppResources() {
        // Returns the static INSTANCE field, one object shared by all callers.
        return PlayStoreHelper.INSTANCE;
    }
    
    
    public QueueHandler getQueueHandler() {
        return ServiceLocator.getQueueHandler();
    }
    
    public UseCase createUseCaseHandler() {
        // A new DetectionUseCase per call, not shared with earlier callers.
        return new DetectionUseCase();
    }
    
    public UseCase getDefaultUseCaseHandler() {
        return ServiceLocator.createDefaultUseCase();
    }
    
    public RxJavaUseCaseHandler getRxJavaUseCaseHandler() {
        // Reaches the singleton through the Companion object's getInstance.
        return RxJavaUseCaseHandler.Companion.getInstance();
    }
    
    public ShareFileLauncher getMetricsCollector() {
        return ShareFileLauncher.getInstance();
    }
    
    
    public AppPreferences createPreferencesHelper() {
        // Builds a new SharedPreferencesHelper each time and exposes it only through the
        // AppPreferences type.
        return new SharedPreferencesHelper();
    }
    
    public IStoreRepository getStoreRepositoryForService() {
        // The full name selects app.factory.ServiceFactory2; the simple name here would mean this
        // class, which has no createStoreRepository method.
        return app.factory.ServiceFactory2.createStoreRepository();
    }
    
}
