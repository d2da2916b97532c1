/*
 * Drives the welcome and add-account flow: it turns a store address or email into a configured
 * store, runs store launch through the injected use case map, and handles SSO and MAM SDK setup.
 * Store addresses go through launchWithUseCase or addPolicyStore, and both end in loadStore.
 * loadStore reports analytics, selects the store through the inherited selectConnectedStore and
 * then starts a settings download. The SSO path relies on call order: setSsoCallback and startSso
 * supply the StoreUtil and SSOHelper that onSsoStart and fetchMamPrereq use later. Rx
 * subscriptions are collected in one CompositeDisposable that stopSso disposes, and the view's
 * setErrorVisible toggle serves as the loading indicator across these flows.
 */
package com.pelvaro.client.Receiver.presenters;

import io.reactivex.SingleEmitter;
import io.reactivex.Single;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import org.koin.core.qualifier.StringQualifier;
import responsehandlers.CallbackAdapter;
import responsehandlers.ResponseCallback;

import android.content.Context;
import android.text.TextUtils;

import app.analytics.AnalyticsTracker;
import app.factory.ComponentFactory;
import app.factory.ServiceFactory2;
import app.params2.StoreFlagRequest;
import app.params2.PersonNameRequest;
import app.params2.StoreResponse;
import selvevio.SelveVioConfig;
import resources.ResourceIds;
import flags.FeatureFlags;

import com.pelvaro.authmanagerlite.data.model.OIDCConfiguration;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.contracts.ManagedConfigView;
import com.pelvaro.client.Receiver.contracts.ResourceFilterView;
import com.pelvaro.client.Receiver.contracts.SsoCallback;
import com.pelvaro.client.Receiver.contracts.WelcomeContract;
import com.pelvaro.client.Receiver.mdm.SSOHelper;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.android.aml.AMLClientDependencyHelper;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository.UserStoreInput;
import com.pelvaro.client.Receiver.repository.stores.CitrixWiStore;
import com.pelvaro.client.Receiver.repository.stores.PolicyDummyStore;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.UserDetailsService;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.StoreUtil;
import com.pelvaro.client.Receiver.util.TestEnvironment;
import com.pelvaro.client.Receiver.util.UrlUtil;
import com.pelvaro.client.Receiver.util.autoconfig.ConfigurationService;
import com.pelvaro.client.Receiver.util.autoconfig.ConfigurationUpdateResult;
import com.pelvaro.client.Receiver.util.autoconfig.DiscoverySignInData;
import com.pelvaro.client.Receiver.util.autoconfig.utils.CemConfigurationService;
import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferenceHelper;
import com.pelvaro.mdm.api.models.ManagedAppConfiguration;
import com.pelvaro.sdk.appcore.api.MamSdk;
import com.pelvaro.sdk.appcore.api.MamSdkArgs;
import com.pelvaro.sdk.appcore.model.GatewayConfiguration;

import io.reactivex.observers.DisposableObserver;
import io.reactivex.observers.DisposableSingleObserver;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.koin.java.KoinJavaComponent;

public class WelcomePresenter extends StoreListAndWelcomePresenterCommon implements SsoCallback {
  /**
   * Injected handler for the launch and settings use cases; store selection in loadStore uses the
   * separate useCaseRunner singleton instead.
   */
  UseCaseHandler useCaseExecutor;
  private final ManagedConfigView welcomeView;
  private ConfigurationService configurationService;

  /**
   * Raw map keyed by WelcomeContract.UseCases; configureStore reads its LAUNCH_SESSION entry and
   * casts it back to UseCase.
   */
  private final Map useCases;
  /**
   * Set by setMdmEnabled; when true, the ERROR_MSTORE_STORE_IS_SECOND_FD_XM_STORE error starts
   * configuration instead of being shown.
   */
  private boolean skipFdXmFallback;

  public WelcomePresenter(
      UseCaseHandler useCaseExecutor,
      ManagedConfigView view,
      Map<WelcomeContract.UseCases, UseCase> useCases,
      ConfigurationService configurationService) {
    this.useCaseExecutor = useCaseExecutor;
    this.welcomeView = view;
    this.useCases = useCases;
    this.configurationService = configurationService;
    this.disposables = new CompositeDisposable();
    // UserDetailsService is resolved from Koin with the userDetailService qualifier, not passed
    // in.
    this.userDetailsService = KoinJavaComponent.get(UserDetailsService.class, new StringQualifier("userDetailService"));
    amlClientHelper = new AMLClientDependencyHelper();
  }

  /**
   * Set only by startSso; fetchMamPrereq dereferences it, so startSso has to run first.
   */
  private SSOHelper ssoHelper;
  /**
   * Set by setSsoCallback and used by notifySuccess when onSsoStart runs, so setSsoCallback has to
   * come first.
   */
  private StoreUtil callback;
  final UseCaseHandler useCaseRunner = UseCaseHandler.getInstance();
  /**
   * Set through setManagedMode and read in the launch error handler, which resets it to false
   * after one use.
   */
  private boolean smartCardEjected = false;

  private UserDetailsService userDetailsService;
  /**
   * Holds the SSO and user-details subscriptions; once stopSso disposes it, RxJava disposes
   * anything added later straight away.
   */
  private final CompositeDisposable disposables;
  private AMLClientDependencyHelper amlClientHelper;

  private void showLoading() {
    welcomeView.setErrorVisible(true);
  }

  private void hideLoading() {
    welcomeView.setErrorVisible(false);
  }

  /**
   * Runs after the GACS fetch whatever its outcome; only the log level and text differ, and the
   * store is loaded in both cases.
   */
  private void onGacsSettingsFetched(CitrixWiStore store, String username, PolicyDummyStore.StoreProvider storeProvider,
      ConfigurationUpdateResult result) {
    if (result.isSuccess()) {
      AppLogger.warn("WPresenter", "GACS pre-auth settings fetched successfully for web store: " + store.getNickname());
    } else {
      AppLogger.info("WPresenter", "Failed to fetch GACS pre-auth settings for web store: " + store.getNickname());
    }
    loadStoreOrFail(store, username, storeProvider);
  }

  /**
   * Copies a non-empty SUPPORT_EMAIL client property into the multiprocess preferences file
   * android_resources under android_email; an empty or null value leaves the stored one unchanged.
   */
  private static void saveSupportEmail(MamSdk mamSdk, SingleEmitter emitter) {
    String supportEmail = mamSdk.getClientPropertyForKey("SUPPORT_EMAIL");
    if (!TextUtils.isEmpty(supportEmail)) {
      MultiprocessPreferenceHelper.getInstance(CitrixApplication.getInstance(), "android_resources")
          .putString("android_email", supportEmail);
    }
  }

  /**
   * Emits the result of deleteDefaultStore, so onSsoStart can choose between clearing
   * configuration and stopping it.
   */
  private void notifySuccess(SingleEmitter emitter) {
    boolean reconfigure = callback.deleteDefaultStore();
    emitter.onSuccess(reconfigure);
  }

  /**
   * Loads user details for the store off the main thread, then asks the SSO helper for NS
   * configuration with the user name.
   */
  public void fetchMamPrereq(final StoreFrontStore store) {
    AppLogger.warn("WPresenter", "Fetching prereq for MAM SDK Name");

    Disposable d = (Disposable) userDetailsService
        .userDetailsObservable(store)
        .subscribeOn(getIoScheduler())
        .observeOn(getMainScheduler())
        .subscribeWith(
            new DisposableObserver<UserDetailsService.UserDetails>() {
              @Override
              public void onNext(UserDetailsService.UserDetails userDetails) {
                AppLogger.warn("WPresenter", "Pre req of MAM SDK is ready");
                ssoHelper.getNSConfig(WelcomePresenter.this, userDetails.getUserName(), store);
              }

              @Override
              public void onError(Throwable e) {
                AppLogger.error("WPresenter", "Error : ", e);
                // A failed lookup still continues the flow, only without a user name.
                ssoHelper.getNSConfig(WelcomePresenter.this, null, store);
              }

              @Override
              public void onComplete() {
              }
            });
    disposables.add(d);
  }

  /**
   * Records account metrics first, then selects the store; the boolean from selectConnectedStore
   * is what callers treat as configured or not.
   */
  boolean loadStore(Store store, final String userName, PolicyDummyStore.StoreProvider storeProvider) {
    reportStoreMetrics(store, storeProvider);
    return selectConnectedStore(store, useCaseRunner, userName, true, new PresenterCallback() {
      @Override
      public void onStoreSelected(Store store) {
        launchStore(store);
        // Only under Robolectric: a user name containing branch= stores the text after its last
        // occurrence as wsuiBranchName. For example abc?branch=dev/x1 gives dev/x1, since 7 is the
        // length of branch=, and it passes the letters, digits, slash and hyphen check.
        if (TestEnvironment.isRobolectric() && userName.contains("branch=")) {
          String s = userName.substring(userName.lastIndexOf("branch=") + 7);
          if (!TextUtils.isEmpty(s) && s.matches("[a-zA-Z0-9/-]*")) {
            CitrixApplication context = CitrixApplication.getInstance();
            context.getAppPrefs().edit().putString("wsuiBranchName", s).apply();
          } else {
            AppLogger.warn("WPresenter", "Branch name provided isn't valid");
          }
        }
      }

      @Override
      public ResourceFilterView getLoginCallback() {
        // This flow gives no filter view; the welcome view serves as the account callback.
        return null;
      }

      @Override
      public ManagedConfigView getAccountCallback() {
        return welcomeView;
      }
    });
  }

  public void initMamSdk(final String username, Store store,
      final GatewayConfiguration gatewayConfiguration) {
    // Only StoreFront stores get a MAM SDK; any other store type returns without touching the
    // view.
    if (store instanceof StoreFrontStore) {
      ManagedAppConfiguration appConfig = welcomeView.getManagedConfig();
      String deviceToken = null;
      if (appConfig != null) {
        deviceToken = appConfig.getDeviceId();
      }
      // The store description is used as the CEM server FQDN; user name and device token are added
      // only when present.
      MamSdkArgs.MamSdkArgsBuilder builder = MamSdkArgs.builder().cemServerFQDN(store.getDescription());
      if (username != null) {
        builder.userName(username);
      }
      if (deviceToken != null) {
        builder.deviceToken(deviceToken);
      }
      MamSdkArgs args = builder.build();
      if (gatewayConfiguration != null) {
        AppLogger.verbose("WPresenter", "gateway config:" + gatewayConfiguration.getDisplayName());
        AppLogger.verbose("WPresenter", "gateway config:" + gatewayConfiguration.getGatewayUrl());
        // The gateway configuration is set on the built args before MamSdk.getInstance receives
        // them.
        args.gatewayConfiguration = gatewayConfiguration;
      }
      MamSdk mamSdk = MamSdk.getInstance(CitrixApplication.getInstance(), args);
      final IStoreRepository repository = ServiceFactory2.createStoreRepository();
      // The OIDC client id and redirect URI come from the saved account record for this store's
      // nickname, and are applied only when the helper finds a configuration.
      UserStoreInput record = repository.getRecord(store.getNickname());
      OIDCConfiguration oidcConfig = amlClientHelper.getOIDCConfigurationFromAccounts(record);
      if (oidcConfig != null) {
        MamSdk.OidcConfig oidc = MamSdk.OidcConfig.builder()
            .clientId(oidcConfig.getAthenaClientID())
            .redirectURI(oidcConfig.getOauthRedirectUri()).build();

        mamSdk.setOidcConfiguration(CitrixApplication.getInstance(), oidc);
      }
      // The support email is saved on an IO thread, so the SDK hand-off to the view below does not
      // wait for it.
      Single
          .create(emitter -> saveSupportEmail(mamSdk, emitter))
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe();
      AppLogger.warn("WPresenter", "MAM ready for Enrollment");
      welcomeView.setMamSdk(mamSdk);
    }
  }

  public boolean getSmartCardEjected() {
    return smartCardEjected;
  }

  /**
   * Shows the cannot-load-store error when loadStore reports failure; success is left to
   * loadStore's callback.
   */
  void loadStoreOrFail(CitrixWiStore store, String username, PolicyDummyStore.StoreProvider storeProvider) {
    boolean isConfiguredSuccess = loadStore(store, username, storeProvider);
    if (!isConfiguredSuccess) {
      welcomeView.showErrorType(ErrorType.ERROR_WELCOME_LAUNCH_RESPONSE_CANNOT_LOAD_STORE);
    }
  }

  /**
   * Every discovery type, known or not, reaches the view through onDiscoveryData; the type only
   * picks the trace message.
   */
  private void onDiscoveryResult(final DiscoverySignInData discoveryData) {
    hideLoading();
    String type = discoveryData.getDiscoveryType();
    if ("auto_configuration_store_found".equals(type)) {
      AppLogger.traceInfo2("WPresenter", "MDM_Gacs_settings", "configurationSuccess: One configuration. Ready.");
      welcomeView.onDiscoveryData(discoveryData);
    } else if ("auto_configuration_store_found_multiple".equals(type)) {
      AppLogger.traceInfo2("WPresenter", "MDM_Gacs_settings", "configurationSuccess: Multiple configurations, using default.");
      welcomeView.onDiscoveryData(discoveryData);
    } else {
      AppLogger.warn("WPresenter", "launchAutoDetection: Unknown configuration type:" + discoveryData.getDiscoveryType());
      welcomeView.onDiscoveryData(discoveryData);
    }
  }

  @Override
  public void onSsoStart() {
    final Disposable dispose = (Disposable) createSuccessObservable()
        .subscribeOn(getIoScheduler())
        .observeOn(getMainScheduler())
        .subscribeWith(new DisposableSingleObserver<Boolean>() {
          @Override
          public void onSuccess(Boolean reconfigure) {
            // True from deleteDefaultStore clears the configuration and calls logStoreUrl with
            // null; false hides the indicator and stops configuration.
            if (reconfigure) {
              welcomeView.onConfigCleared();
              logStoreUrl(null);
            } else {
              hideLoading();
              welcomeView.onConfigStop();
            }
          }

          @Override
          public void onError(Throwable e) {
            // Errors are only logged, including an exception thrown inside notifySuccess, which
            // Single.create routes here.
            AppLogger.info("WPresenter", "startReconfigure : " + e.getMessage());
          }
        });
    disposables.add(dispose);
  }

  @Override
  public void setSsoCallback(StoreUtil callback) {
    this.callback = callback;
  }

  public Single createSuccessObservable() {
    // Each subscription runs notifySuccess afresh, so deleteDefaultStore is called once per
    // subscriber.
    return Single.create(emitter -> WelcomePresenter.this.notifySuccess(emitter));
  }

  @Override
  public boolean isSsoEnabled() {
    return SelveVioConfig.instance.isSsoEnabled();
  }

  @Override
  public void startSso(String ssoUrl, SSOHelper ssoHelper) {
    this.ssoHelper = ssoHelper;
    // The record for ssoUrl is cast to StoreFrontStore, so this path expects a StoreFront account
    // saved under that URL.
    ssoHelper.retrieveSsoSecret(this, (StoreFrontStore) ServiceFactory2.createStoreRepository().getRecord(ssoUrl).getStore());
  }

  @Override
  public boolean isSsoActive() {
    // Active means at least one account is saved, whatever its store type.
    return ServiceFactory2.createStoreRepository().getUserInputs().size() > 0;
  }

  @Override
  public void stopSso() {
    disposables.dispose();
  }

  @Override
  public void configureStore(String userName, String storeUrl, String userDomain, Boolean useEmail,
      PolicyDummyStore.StoreProvider storeProvider) {
    // Always uses the LAUNCH_SESSION use case and passes no primary id.
    launchWithUseCase(
        (UseCase) this.useCases.get(WelcomeContract.UseCases.LAUNCH_SESSION),
        userName,
        storeUrl,
        userDomain,
        null,
        useEmail,
        WelcomeContract.UseCases.LAUNCH_SESSION,
        storeProvider);
  }

  @Override
  public void setMdmEnabled(boolean enabled) {
    skipFdXmFallback = enabled;
  }

  @Override
  public void setManagedMode(boolean managedMode) {
    smartCardEjected = managedMode;
  }

  @Override
  public void showMdmMessage(Context context, String email) {
    showLoading();

    // The discovery result is routed to onDiscoveryResult, which hides the indicator shown above.
    Consumer<DiscoverySignInData> callback = (discoveryData) -> WelcomePresenter.this.onDiscoveryResult(discoveryData);

    configurationService.configure(context, email, callback);
  }

  @Override
  public void addPolicyStore(String userName, String rawStoreUrl, PolicyDummyStore.StoreProvider storeProvider) {
    URL storeUrl;

    try {
      // The raw address goes through UrlUtil.ensureHttps before parsing; a malformed result shows
      // the cannot-detect-server error and stops.
      String urlAddress = UrlUtil.ensureHttps(rawStoreUrl);
      storeUrl = new URL(urlAddress);
    } catch (MalformedURLException e) {
      AppLogger.traceError2("WPresenter", "AddAccount", "Create URL failed with exception in launchWebSession:" + e.toString());
      welcomeView.showErrorType(ErrorType.ERROR_DETECTION_CANNOT_DETECT_SERVER);
      return;
    }
    // The new web store gets its URL as its name and an upper-case random UUID as its id, and is
    // marked primary and hidden.
    CitrixWiStore store = new CitrixWiStore(storeUrl.toString(), storeUrl, UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH));
    store.setPrimary(true);
    store.setHidden(true);
    // With the GACS flag on, loading waits for the settings fetch and continues in
    // onGacsSettingsFetched; otherwise the store loads at once. Both paths pass the raw URL on as
    // the user name.
    if (FeatureFlags.getInstance().isEnabled(ResourceIds.webStoreGacsSettings))
      CemConfigurationService.fetchGacsPrePostauthSettings(store, rawStoreUrl, false, createGacsCallback(store, rawStoreUrl, storeProvider), false);
    else
      loadStoreOrFail(store, rawStoreUrl, storeProvider);
  }

  /**
   * Binds the store, user name and provider, so the fetch result can be routed back to
   * onGacsSettingsFetched.
   */
  Consumer<ConfigurationUpdateResult> createGacsCallback(
      CitrixWiStore store,
      String userName,
      PolicyDummyStore.StoreProvider storeProvider) {
    return (result) -> onGacsSettingsFetched(store, userName, storeProvider, result);
  }

  /**
   * Package-private and non-final, so a subclass can swap schedulers; fetchMamPrereq and
   * onSsoStart use these, while initMamSdk uses Schedulers and AndroidSchedulers directly.
   */
  Scheduler getIoScheduler() {
    return Schedulers.io();
  }

  Scheduler getMainScheduler() {
    return AndroidSchedulers.mainThread();
  }

  /**
   * Counts saved accounts: roaming stores count as cloud, non-roaming stores other than
   * CITRIX_WI_STORE count as on-premises, and WI stores count as neither. For example, one roaming
   * StoreFront, one on-premises StoreFront and one WI store give 1 and 1, which also fires the
   * simultaneous event.
   */
  final void reportStoreMetrics(Store store, PolicyDummyStore.StoreProvider storeProvider) {
    IStoreRepository storeRepository = ServiceFactory2.createStoreRepository();
    List<UserStoreInput> accounts = (List<UserStoreInput>) storeRepository.getUserInputs();
    int cloudStoreCount = 0;
    int ondpremStoreCount = 0;
    for (UserStoreInput uInput : accounts) {
      Store s = uInput.getStore();
      if (s.isRoaming()) {
        cloudStoreCount++;
      } else if (s.getStoreType() != Store.StoreType.CITRIX_WI_STORE) {
        ondpremStoreCount++;
      }
    }

    if (cloudStoreCount != 0 && ondpremStoreCount != 0) {
      AnalyticsTracker.getInstance()
          .trackEvent("StoreFront_WorkSpace", "is_StoreFront_WorkSpace_Simulataneous", "Yes");
    }

    Map<String, String> params = new HashMap<>();
    params.put("Store_Url", store.getUrl().getAuthority());
    // StoreFront stores are split by roaming into CLOUD_STORE or ON_PREM_STORE; other types report
    // their enum name.
    params.put(
        "Store_Type",
        store.getStoreType() == Store.StoreType.CITRIX_STOREFRONT
            ? (store.isRoaming() ? "CLOUD_STORE" : "ON_PREM_STORE")
            : store.getStoreType().name());
    params.put("Param1", storeProvider.name());
    // Counts are sent as strings: Param2 is the on-premises count, Param3 the cloud count and
    // Param4 the gateway flag.
    params.put("Param2", ondpremStoreCount + "");
    params.put("Param3", cloudStoreCount + "");
    params.put("Param4", store.isViaGateway() + "");

    AnalyticsTracker.getInstance().trackEvent("Account_Added", params);

    AppLogger.traceInfo2("WPresenter", "AppInfo", "Number of native stores: " + ondpremStoreCount);
    AppLogger.traceInfo2("WPresenter", "AppInfo", "Number of cloud stores: " + cloudStoreCount);
  }

  private void launchWithUseCase(
      UseCase useCase,
      final String storeUrl,
      final String userName,
      final String userDomain,
      String storePrimaryId,
      Boolean useEmail,
      WelcomeContract.UseCases useCaseType,
      PolicyDummyStore.StoreProvider storeProvider) {

    showLoading();
    PersonNameRequest args;
    // LAUNCH_SESSION and any other type build the same request, with the boolean flag set to true.
    switch (useCaseType) {
      case LAUNCH_SESSION:
      default:
        args = ComponentFactory.createRequest(storeUrl, userName, userDomain, true, useEmail);
        break;
    }
    useCaseExecutor.execute(
        useCase,
        args,
        new CallbackAdapter(
            new ResponseCallback<StoreResponse, StoreResponse>() {
              @Override
              public void handleResponse(StoreResponse response) {
                hideLoading();
                // A response for a different user input than the one sent is rejected with the
                // different-address error.
                if (response.getUserInput().equals(storeUrl)) {
                  boolean isConfiguredSuccess = true;
                  // Only STORE_LOADED leads to loading; any other type counts as an illegal
                  // response.
                  if (response.getResponseType() == ResponseType.STORE_LOADED) {
                    isConfiguredSuccess = loadStore(response.getStore(), storeUrl, storeProvider);
                    if (!isConfiguredSuccess) {
                      welcomeView.showErrorType(
                          ErrorType.ERROR_WELCOME_LAUNCH_RESPONSE_CANNOT_LOAD_STORE);
                    }
                  } else {
                    welcomeView.showErrorType(ErrorType.ERROR_WELCOME_LAUNCH_ILLEGAL_RESPONSE);
                  }
                } else {
                  welcomeView.showErrorType(
                      ErrorType.ERROR_WELCOME_LAUNCH_RESPONSE_DIFFERENT_ADDRESS);
                }
              }

              @Override
              public void reportError(StoreResponse errorResponse) {
                hideLoading();
                ErrorType error = errorResponse.getErrorType();
                // A null error type ends handling with nothing shown beyond hiding the indicator.
                if (error != null) {
                  // An ejected smart card overrides the reported error and the flag is cleared, so
                  // only the first error after setManagedMode(true) is replaced.
                  if (getSmartCardEjected()) {
                    AppLogger.warn(
                        "WPresenter", "Smart card ejected status:" + getSmartCardEjected());
                    welcomeView.showErrorType(ErrorType.ERROR_SMARTCARD_EJECTED);
                    setManagedMode(false);
                  } else {
                    // With skipFdXmFallback set, ERROR_MSTORE_STORE_IS_SECOND_FD_XM_STORE starts
                    // configuration instead of being shown.
                    if (error == ErrorType.ERROR_MSTORE_STORE_IS_SECOND_FD_XM_STORE && skipFdXmFallback) {
                      welcomeView.onConfigStart();
                    } else {
                      welcomeView.showErrorType(error);
                    }
                  }
                }
              }
            }));
  }

  /**
   * Downloads the store's settings with the second argument false; the plain ResponseCallback
   * means no result is handled here.
   */
  private void launchStore(Store store) {
    UseCase useCase = ServiceFactory2.createSettingsDownloader();
    StoreFlagRequest storeQuery = ServiceFactory2.createStoreSettings(store, false);
    useCaseExecutor.execute(
        useCase,
        storeQuery,
        new CallbackAdapter(new ResponseCallback()));
  }
}
