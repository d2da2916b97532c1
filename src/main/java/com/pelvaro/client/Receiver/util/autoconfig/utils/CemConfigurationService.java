/*
 * Runs store auto-configuration from a user's input (a URL or an email) and reports the result
 * either to a sign-in listener, as DiscoverySignInData, or to an update listener, as
 * ConfigurationUpdateResult. Feature flag resIdP5 chooses the path. The V2 path runs
 * GacsEndpointDiscoveryUseCase, parses its JSON message into GacsDiscoveryResponse, takes the
 * primary store URL and saves settings endpoint URLs into default shared preferences. The V1 path
 * pops AutoDiscoveryFactory steps off a deque, one per UseCaseHandler callback, until the final
 * step yields a sign-in record. Periodic configuration is scheduled or cancelled through the
 * utility provider on asynchronous operations, and busy and idle count pending work on an optional
 * idling resource.
 */
package com.pelvaro.client.Receiver.util.autoconfig.utils;

import resources.ResourceIds;

import app.analytics.AnalyticsTracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import app.talmeren.MdmPolicy;
import app.talmeren.ManagedConfigManager;

import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.storage.StoreRepositoryImpl;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.GacsDiscoveryResponse;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.SettingsEndpoint;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.PrimaryStore;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.ServiceUrlEntry;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.usecases.downloaders.GacsEndpointDiscoveryUseCase;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.autoconfig.ConfigurationService;
import com.pelvaro.client.Receiver.util.autoconfig.ConfigurationUpdateResult;
import com.pelvaro.client.Receiver.util.autoconfig.CountableIdlingResource;
import com.pelvaro.client.Receiver.util.autoconfig.DiscoverySignInData;
import com.pelvaro.client.Receiver.util.autoconfig.Logger;
import com.pelvaro.client.Receiver.util.autoconfig.PlatformServicesProvider;
import com.pelvaro.client.Receiver.util.autoconfig.async.AsynchronousOperation;
import com.pelvaro.client.Receiver.util.autoconfig.async.AsynchronousOperationProvider;
import com.pelvaro.client.Receiver.util.autoconfig.data.ConfigurationRepository;
import com.pelvaro.client.Receiver.util.autoconfig.data.PreferenceRepository;
import com.pelvaro.client.Receiver.util.autoconfig.data.StoreListRepository;
import com.pelvaro.client.Receiver.util.autoconfig.external.PlatformServicesProviderImpl;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.AutoDiscoveryRequest;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.AutoDiscoveryResponse;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.ConfigurationRequest;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.ConfigurationResponse;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.StoreContractRequest;
import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationRecord;
import com.pelvaro.client.Receiver.util.autoconfig.usecase.AutoDiscoveryFactory;
import com.pelvaro.client.Receiver.util.autoconfig.usecase.AutoDiscoveryProcessFinalStep;
import com.pelvaro.client.Receiver.util.autoconfig.usecase.AutoDiscoveryUseCase;
import com.pelvaro.client.Receiver.util.autoconfig.usecase.AutoDiscoveryUseCaseV2;
import com.pelvaro.client.Receiver.util.autoconfig.usecase.StoreContractUseCase;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import flags.FeatureFlags;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;


import responsehandlers.ResponseCallback;
import responsehandlers.CallbackAdapter;

import app.params2.BaseRequest;
import app.params2.BaseResponse;
import app.params2.MessageResponse;

import androidx.preference.PreferenceManager;

import app.factory.ServiceFactory2;

public class CemConfigurationService implements ConfigurationService {
    /**
     * Auth type value for a settings endpoint: the pre-auth URL needs it, and the post-auth URL
     * needs any other auth type.
     */
    private static final String NONE = "none";
    /**
     * Settings status of the primary store; only when it matches are settings endpoint URLs
     * written to preferences.
     */
    private static final String SETTINGS_AVAILABLE = "settingsAvailable";
    /**
     * Log tag shared by every method here; PUBLIC is the visibility an endpoint needs to be saved
     * as the pre-auth URL.
     */
    private static final String TAG = "ConfigurationService";    private static final String PUBLIC = "public";
    /**
     * PRIVATE is the visibility an endpoint needs to be saved as the post-auth URL.
     */
    public static final String TAG_GACSV2 = "GACSV2";    private static final String PRIVATE= "private";
    /**
     * Collaborators are taken once from the PlatformServicesProvider in the constructor.
     */
    private final UtilityProvider utilityProvider;
    private final PreferenceRepository preferenceRepository;
    
    private final AsynchronousOperationProvider asynchronousOperationProvider;
    private final ConfigurationRepository configurationRepository;
    private final StoreListRepository storeListRepository;
    private final Logger logger;
    private final UseCaseHandler useCaseHandler;
    /**
     * Optional counter of pending asynchronous work; busy and idle do nothing while it is null.
     */
    private CountableIdlingResource idlingResource;

    /**
     * Mutable holder that handleWorkspace overwrites with the primary store's url and match, and
     * that handleAutoConfigureStoreFound then reads. One object carries both values back out of
     * the nested calls.
     */
    private class DiscoveryParams {
        String url;
        String match;

        /**
         * The url starts as the normalized user input and match starts null, so they stand when
         * the response has no store config.
         */
        public DiscoveryParams(String url) {
            this.url = url;
            this.match = null;
        }
    }




    /**
     * Package-private constructor that copies every collaborator out of the provider except the
     * handler, which is passed in directly.
     */
    CemConfigurationService(PlatformServicesProvider provider, UseCaseHandler useCaseHandler){
        this.useCaseHandler = useCaseHandler;
        this.utilityProvider = provider.getUtilityProvider();
        this.asynchronousOperationProvider = provider.getAsynchronousOperationProvider();
        this.logger = provider.getLogger();
        this.configurationRepository = provider.getConfigurationRepository();
        this.preferenceRepository = provider.getPreferenceRepository();
        this.storeListRepository = provider.getStoreListRepository();
    }

    /**
     * Callback whose success and error handlers are both empty, used for the store contract use
     * case, whose outcome nothing here reads.
     */
    private UseCase.UseCaseCallback callback(){
        return new CallbackAdapter(new ResponseCallback() {

            @Override
            public void handleResponse(ConfigurationResponse response) {

            }

            @Override
            public void reportError(ConfigurationResponse response) {

            }
        });
    }

    /**
     * Maps a discovery use case result to a boolean update result. Success counts as true only
     * when the AutoDiscoveryResponse carries a non-null configuration store, and an error always
     * gives false. Both branches call idle first to match the busy call made before execution.
     */
    private UseCase.UseCaseCallback callback(Consumer<ConfigurationUpdateResult> updateListener){
        return new CallbackAdapter(new ResponseCallback() {

            @Override
            public void handleResponse(ConfigurationResponse response) {
                idle();
                logger.i(TAG,"updateConfiguration callback: success");
                    // The cast means the use case run with this callback is expected to deliver an
                    // AutoDiscoveryResponse on success.
                    AutoDiscoveryResponse autoDiscoveryResponse = (AutoDiscoveryResponse) response;
                    if (autoDiscoveryResponse.getConfigurationStore()==null){
                        updateListener.accept(new ConfigurationUpdateResult(false));
                    }
                    else{
                updateListener.accept(new ConfigurationUpdateResult(true));
                }   }

            @Override
            public void reportError(ConfigurationResponse response) {
                idle();
                logger.e(TAG,"updateConfiguration callback: failed"+response);
                updateListener.accept(new ConfigurationUpdateResult(false));
            }
        });
    }

    private void idle(){
        if(idlingResource!=null) idlingResource.decrement();
    }
    private void busy(){
        if(idlingResource!=null) idlingResource.increment();
    }

    /**
     * Runs the next V1 discovery step: it removes the head of the deque and builds that step's
     * request from the previous step's response. The callback it attaches calls back here until
     * the deque is empty. For a three-step queue, configure runs step one with the factory's seed
     * response, and each success then runs the next step. After step three, the empty queue sends
     * the final response to the listener. The deque must not be empty when this is called, since
     * removeFirst throws on an empty deque.
     */
    private void processStep(final Deque<AutoDiscoveryFactory.DiscoveryStep> discoverySteps, ConfigurationResponse response, Context context, final Consumer<DiscoverySignInData> listener, String userInput) {
        AutoDiscoveryFactory.DiscoveryStep step = discoverySteps.removeFirst();
        useCaseHandler.execute(step.useCase, step.factory.fromResponse(context, step.userInput, response), getCallback(context, discoverySteps,listener, userInput));
    }

    /**
     * Builds the callback that drives the step chain, sharing one queue, listener and user input
     * across every step of a run.
     */
    private UseCase.UseCaseCallback getCallback(final Context applicationContext,
                                                final Deque<AutoDiscoveryFactory.DiscoveryStep> queue,
                                                final Consumer<DiscoverySignInData> listener,
                                                String userInput) {
        return new CallbackAdapter(new ResponseCallback() {

            @Override
            public void handleResponse(ConfigurationResponse response) {
                // An empty queue means this response came from the last step, so it must be an
                // AutoDiscoveryProcessFinalStep; otherwise the chain goes on.
                if (queue.isEmpty()) {
                    idle();
                    AutoDiscoveryProcessFinalStep finalStep = (AutoDiscoveryProcessFinalStep) response;
                    listener.accept(getDiscoverySignInData(finalStep.getSignInRecord(), finalStep.getResponseType(), finalStep.getUserName()));
                } else {
                    processStep(queue, response, applicationContext, listener, userInput);
                }
                // The success analytics event fires after every successful step, not only after
                // the final one.
                HashMap<String, String> properties = new HashMap<>();
                properties.put("Param1", "GACSV1_SUCCESS"); AnalyticsTracker.getInstance().trackEvent("GACSV1", properties);
            }

            @Override
            public void reportError(ConfigurationResponse response) {
                // An error at any step abandons the remaining steps and falls back to handing the
                // raw user input to the listener as a URI.
                logger.e(TAG, "reportError: " + response);
                idle();
                logger.e(TAG, "configurationError: " + response);
                listener.accept(DiscoverySignInData.ofUri(userInput));
                HashMap<String, String> properties = new HashMap<>();
                properties.put("Param1", "GACSV1_FAILURE");
                // The response's extras are stringified into the failure event.
                properties.put("Param2", response.getExtras().toString());
                AnalyticsTracker.getInstance().trackEvent("GACSV1", properties);
            }
        });
    }

    /**
     * Turns the final sign-in record into listener data. A null record or a null or empty URL
     * yields DiscoverySignInData.empty() instead of throwing, and the exception is built only so
     * that it can be logged. Valid records carry the response type, URL and user name, with a null
     * match.
     */
    private DiscoverySignInData getDiscoverySignInData(final ConfigurationRecord signInRecord, String responseType, String userName) {
        if (signInRecord == null || signInRecord.getUrl()==null || signInRecord.getUrl().isEmpty()) {
            IllegalStateException illegalStateException = new IllegalStateException("Sign in store and URL can't be null!");
            // The logger is read into a local and null-checked before use.
            Logger logger = this.logger;
            if (logger != null) logger.e(TAG, "getDiscoverySignInData: ", illegalStateException);
            return DiscoverySignInData.empty();
        }
        return DiscoverySignInData.of(responseType, signInRecord.getUrl(), userName, null);
    }
    
    
    /**
     * Cancels the scheduled configuration at once, then records the schedule status as false on an
     * asynchronous job using the captured context.
     */
    @Override
    public void cancelPeriodicConfiguration(Context context) {
        logger.i(TAG,"cancelPeriodicConfiguration: Cancelled.");
        utilityProvider.cancelPeriodicConfiguration();
        asynchronousOperationProvider.get()
                .withJob(() -> { utilityProvider.updatePeriodicConfigScheduleStatus(context,false);})
                .begin();
    }
    
    
    @Override
    public void configure(final Context context, final String userInput, final Consumer<DiscoverySignInData> listener) {

        logger.i("ConfigurationServiceGACSV2","configure() called.");
        // Flag on means GACS V2 endpoint discovery; flag off means the V1 step chain.
        if (FeatureFlags.getInstance().isEnabled(ResourceIds.resIdP5)) {
            AppLogger.verbose("ConfigurationServiceGACSV2", "GACS V2 Discovery API called");
            // Passes a null update listener so that every V2 outcome goes to the sign-in listener.
            getGacsDiscoveryEndpoint(context, userInput, listener, null);
        } else {
            AppLogger.verbose(TAG, "GACS V1 Discovery API called");
            // A new factory per call gives each run its own step queue.
            AutoDiscoveryFactory autoDiscoveryFactory = new AutoDiscoveryFactory(configurationRepository, storeListRepository, preferenceRepository);
            // Matched by the idle call in the final-step or error callback of the chain.
            busy();
            // The chain is seeded with the factory's first() response and the FTU queue built for
            // this user input.
            processStep(autoDiscoveryFactory.getFtuQueue(userInput, logger), autoDiscoveryFactory.first(), context.getApplicationContext(), listener, userInput);
        }
    }

    /**
     * Starts V2 endpoint discovery on the shared UseCaseHandler instance rather than the injected
     * handler. Callers pass one listener and leave the other null. configure passes the sign-in
     * listener and updateGacsEndpoints passes the update listener. If both are given, the helpers
     * below report only to the sign-in listener.
     */
    public void getGacsDiscoveryEndpoint(Context context, String userInput, Consumer<DiscoverySignInData> listener, Consumer<ConfigurationUpdateResult> updateResultlistener) {
        AppLogger.traceInfo2(TAG, "GACS_V2_settings", "Gacs v2 discovery api called with userInput " + userInput);
        AppLogger.warn(TAG, "getGacsDiscoveryEndpoint started with userinput:" + userInput);
        HashMap<String, String> properties = new HashMap<>();
        properties.put("Param1", "GACSV2_ENPOINT_DISCOVERY_START");
        AnalyticsTracker.getInstance().trackEvent("GACSV2", properties);
        AppLogger.verbose("GACSV2"+TAG, "Gacs v2 discovery api called with userInput " + userInput);
        UseCase useCase = new GacsEndpointDiscoveryUseCase();
        BaseRequest baseRequest = ServiceFactory2.createStoreUseCase(useCase, userInput, null);
        // clearCancel is called on the new use case before it is executed.
        useCase.clearCancel();
        UseCaseHandler.getInstance().execute(useCase, baseRequest, new CallbackAdapter(new ResponseCallback() {
            @Override
            public void handleResponse(MessageResponse messageResponse) {
                saveGacsDiscoveryEndpointResponse(listener, updateResultlistener, userInput, messageResponse, context);
                HashMap<String, String> properties = new HashMap<>();
                properties.put("Param1", "GACSV2_ENPOINT_DISCOVERY_SUCCESS");
                AnalyticsTracker.getInstance().trackEvent("GACSV2", properties);
                // The V2 flow preference is set to true after every successful call, whether or
                // not a store was found in the response.
                GACSUtil.Companion.getINSTANCE().setGACSV2FlowPreference(true);
            }

            @Override
            public void reportError(BaseResponse baseResponse) {
                handleGacsDiscoveryError(listener, updateResultlistener, userInput, baseResponse);
                HashMap<String, String> properties = new HashMap<>();
                properties.put("Param1", "GACSV2_ENPOINT_DISCOVERY_FAILURE");
                properties.put("Param2", String.valueOf(baseResponse.getErrorType()));
                properties.put("Param3", String.valueOf(baseResponse.getResponseType()));
                AnalyticsTracker.getInstance().trackEvent("GACSV2", properties);
            }
        }));
    }

    

    
    
    /**
     * Error fallback: the sign-in listener gets the raw input as a URI, or else the update
     * listener gets false. When both are null, nothing is reported.
     */
    void handleGacsDiscoveryError(Consumer<DiscoverySignInData> listener, Consumer<ConfigurationUpdateResult> updateResultlistener, String userInput, BaseResponse baseResponse) {
        AppLogger.warn(TAG, "error in gacs endpoint discovery api" + baseResponse.getErrorType());
        AppLogger.traceInfo2(TAG, "GACS_V2_settings", "error in gacs endpoint discovery api" + baseResponse.getErrorType());
        if (listener != null) {
            listener.accept(DiscoverySignInData.ofUri(userInput));
        } else if (updateResultlistener != null) {
            updateResultlistener.accept(new ConfigurationUpdateResult(false));
        }
    }

    
    
    
    
    
    /**
     * Handles a successful discovery call. A message that can't be parsed takes the same fallback
     * as a failed call. Otherwise the workspace is applied, and the resulting found or not-found
     * string picks how the listener is told. The params object starts with the normalized input
     * and may be overwritten by handleWorkspace before handleAutoConfigureStoreFound reads it.
     */
    void saveGacsDiscoveryEndpointResponse(Consumer<DiscoverySignInData> listener, Consumer<ConfigurationUpdateResult> updateResultlistener, String userInput, MessageResponse messageResponse, Context context) {
        GacsDiscoveryResponse gacsDiscoveryResponse = parseResponse(messageResponse);
        if (gacsDiscoveryResponse == null) {
            handleParseError(listener, updateResultlistener, userInput);
            return;
        }

        String userInputUrl = convertUserInputToUrl(userInput);
        DiscoveryParams params = new DiscoveryParams(userInputUrl);

        // enforced starts true, so settings endpoints are saved when there is no store config. A
        // primary store replaces it with its own settings status.
        String response = handleResponse(messageResponse, gacsDiscoveryResponse, context, params, true, userInput);
        if ("auto_configuration_store_not_found".equals(response)) {
            handleAutoConfigureStoreNotFound(listener, updateResultlistener, userInput);
        } else {
            handleAutoConfigureStoreFound(listener, updateResultlistener, response, params, userInput);
        }
        AppLogger.traceInfo2(TAG, "GACS_V2_settings", "gacs discovery api successful " + messageResponse.getMessage());
        AppLogger.warn(TAG, "gacs discovery api successful");
        AppLogger.traceInfo2(TAG, "GACS_V2_settings", "gacs discovery api successful " + messageResponse.getMessage());
        AppLogger.warn(TAG, "gacs discovery api successful");
    }

    
    /**
     * Returns null on malformed JSON, since only JsonSyntaxException is caught. Gson also returns
     * null for a null or empty message, so both cases reach handleParseError.
     */
    private GacsDiscoveryResponse parseResponse(MessageResponse messageResponse) {
        GacsDiscoveryResponse gacsDiscoveryResponse = null;
        Gson gson = new Gson();
        try {
            gacsDiscoveryResponse = gson.fromJson(messageResponse.getMessage(), GacsDiscoveryResponse.class);
        } catch (JsonSyntaxException e) {
            AppLogger.error(TAG, "Error parsing response", e);
        }
        return gacsDiscoveryResponse;
    }

    
    /**
     * Same precedence as the other fallbacks: the sign-in listener first, then the update
     * listener.
     */
    private void handleParseError(Consumer<DiscoverySignInData> listener, Consumer<ConfigurationUpdateResult> updateResultlistener, String userInput) {
        if (listener != null) {
            listener.accept(DiscoverySignInData.ofUri(userInput));
        } else if (updateResultlistener != null) {
            updateResultlistener.accept(new ConfigurationUpdateResult(false));
        }
    }

    
    private String convertUserInputToUrl(String userInput) {
        if (userInput != null && (userInput.startsWith("http://") || userInput.startsWith("https://"))) {
            return userInput;
        }
        return "https://" + userInput;
    }

    
    /**
     * Returns the found string only when the response type is GACS_V2_CONFIGURATION_FOUND, the
     * workspace is present and handleWorkspace finishes without throwing. Any exception is logged
     * and gives not-found. By then params may already be updated, but the not-found path does not
     * read them.
     */
    private String handleResponse(MessageResponse messageResponse, GacsDiscoveryResponse gacsDiscoveryResponse,
                                  Context context, DiscoveryParams params, boolean enforced, String userInput) {
        String result = "auto_configuration_store_not_found";
        try {
            if (messageResponse.getResponseType() == ResponseType.GACS_V2_CONFIGURATION_FOUND && gacsDiscoveryResponse.getWorkspace() != null) {
                handleWorkspace(gacsDiscoveryResponse, context, params, enforced, userInput);
                result = "auto_configuration_store_found";
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "Error handling response", e);
        }
        return result;
    }

    
    /**
     * With no store found, sign-in falls back to the user's own input and an update reports false.
     */
    private void handleAutoConfigureStoreNotFound(Consumer<DiscoverySignInData> listener,
                                                  Consumer<ConfigurationUpdateResult> updateResultlistener,
                                                  String userInput) {
        if (listener != null) {
            listener.accept(DiscoverySignInData.ofUri(userInput));
        } else if (updateResultlistener != null) {
            updateResultlistener.accept(new ConfigurationUpdateResult(false));
        }
    }

    
    /**
     * The found string is passed to DiscoverySignInData.of as its first argument, together with
     * the discovered url and match. The original input is recorded as the mandated store. For
     * updates, only true is reported.
     */
    private void handleAutoConfigureStoreFound(Consumer<DiscoverySignInData> listener,
                                               Consumer<ConfigurationUpdateResult> updateResultlistener,
                                               String response,
                                               DiscoveryParams params,
                                               String userInput) {
        if (listener != null) {
            DiscoverySignInData discoverySignInData = DiscoverySignInData.of(response, params.url, null, params.match);
            discoverySignInData.setMandatedStoreToConfigure(userInput);
            listener.accept(discoverySignInData);
        } else if (updateResultlistener != null) {
            updateResultlistener.accept(new ConfigurationUpdateResult(true));
        }
    }

    /**
     * With a store config and a primary store, the url, match and enforced flag all come from that
     * store. enforced is true only when its settings status equals "settingsAvailable". With a
     * store config but no primary store, the url becomes the raw input without the https prefix.
     * With no store config, params and enforced stay as passed in.
     */
    private void handleWorkspace(final GacsDiscoveryResponse gacsDiscoveryResponse, Context context, DiscoveryParams discParams, boolean enforced, String userInput) {
        if (gacsDiscoveryResponse.getWorkspace().getStoreConfig() != null) {
            PrimaryStore primaryStore = gacsDiscoveryResponse.getWorkspace().getStoreConfig().getPrimaryStore();
            final ArrayList<ServiceUrlEntry> stores = gacsDiscoveryResponse.getWorkspace().getStoreConfig().getSecondaryStores();

            
            
            if (primaryStore != null) {
                discParams.url = primaryStore.getUrl();
                discParams.match = primaryStore.getMatch();
                enforced = SETTINGS_AVAILABLE.equals(primaryStore.getSettingsStatus());
            } else {
                discParams.url = userInput;
                discParams.match = null;
            }

            
            
        }
        // Settings endpoints go to the default shared preferences, where the pre-auth and
        // post-auth keys are read.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (enforced) {
            if (gacsDiscoveryResponse.getWorkspace().getSettingsEndpoints() != null) {
                handleSettingsEndpoints(gacsDiscoveryResponse, sharedPreferences);
            }
        }
    }


    /**
     * Saves at most one pre-auth and one post-auth URL. A public endpoint with auth type "none"
     * fills the pre-auth key, and a private endpoint with any other auth type fills the post-auth
     * key. Entries that match neither rule, such as a public endpoint with a real auth type or any
     * empty URL, are skipped. When several entries match the same rule, the last one wins, since
     * each commit overwrites the key synchronously.
     */
    private void handleSettingsEndpoints(GacsDiscoveryResponse gacsDiscoveryResponse, SharedPreferences sharedPreferences) {
        final ArrayList<SettingsEndpoint> gets = gacsDiscoveryResponse.getWorkspace().getSettingsEndpoints();
        for (SettingsEndpoint settingsEndpoints : gets) {
            if (PUBLIC.equals(settingsEndpoints.getVisibility()) && !TextUtils.isEmpty(settingsEndpoints.getUrl()) && NONE.equals(settingsEndpoints.getAuthType())) {
                sharedPreferences.edit().putString("gacsPreAuthPreURLfKey", settingsEndpoints.getUrl()).commit();
                AppLogger.warn(TAG, "GACSV2 parsing endpoint response: pre auth url saved in preference");
            } else if (PRIVATE.equals(settingsEndpoints.getVisibility()) && !TextUtils.isEmpty(settingsEndpoints.getUrl()) && !NONE.equals(settingsEndpoints.getAuthType())) {
                sharedPreferences.edit().putString("gacsPostAuthPreURLfKey", settingsEndpoints.getUrl()).commit();
                AppLogger.warn(TAG, "GACSV2  parsing endpoint response: post auth url saved in preference");
            }
        }
    }
    
    /**
     * Returns at once when MDM policy disables app management. Otherwise it asks on an
     * asynchronous job whether the current store URL can be scheduled, and acts in the result
     * listener. Only a positive answer schedules the job, using the input carried in the result,
     * and records the status as true. A negative answer just logs the reason.
     */
    @Override
    public void schedulePeriodicConfig(Context applicationContext) {
        if (MdmPolicy.isAppManagementDisabled(ManagedConfigManager.getRestrictionsManager())) {
            return;
        }
        AsynchronousOperation<UtilityProvider.CanSchedule> asyncOperation = asynchronousOperationProvider.get();
        // Matched by the idle call at the start of the result listener.
        busy();
        asyncOperation.withJob(() -> utilityProvider.canSchedulePeriodicConfig(applicationContext, storeListRepository.getCurrentStoreUrl()))
                .withResultListener(canScheduleAbstraction -> {
                    idle();
                    if(canScheduleAbstraction.canScheduleVar){
                        utilityProvider.schedulePeriodicConfiguration(canScheduleAbstraction.userInput);
                        logger.i(TAG,"schedulePeriodicConfig: Periodic Configuration scheduled");
                        utilityProvider.updatePeriodicConfigScheduleStatus(applicationContext,true);
                    }
                    else {
                        logger.i(TAG,"Not scheduled because: "+canScheduleAbstraction.reason);
                    }
                })
                .begin();
    }

    /**
     * Registers the contract of the primary store and the secondary stores. Entry 0 is the primary
     * store and the rest are secondary, so the list must hold at least one entry. A single entry
     * gives an empty secondary list. Each record uses the URL-safe, unwrapped Base64 of its URL as
     * its first and third values. When the input is an email, it is attached to every record. The
     * result goes to the callback that does nothing.
     */
    private void handleSecondaryStoresAdditionDeletion(Context context, ArrayList<ServiceUrlEntry> storesData, String userInput) {
        PlatformServicesProvider provider = PlatformServicesProviderImpl.newInstance(context);
        StoreContractUseCase storeContractUseCase = new StoreContractUseCase(provider.getStoreListRepository(), provider.getLogger());
        // The first entry is the primary store, the remaining ones are secondary stores.
        List<ConfigurationRecord> secondaryRecords = storesData.subList(1, storesData.size()).stream()
                .map(entry -> new ConfigurationRecord(Base64.encodeToString(entry.getUrl().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP),
                        entry.getUrl(), Base64.encodeToString(entry.getUrl().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP)))
                .collect(Collectors.toList());
        ConfigurationRecord primaryRecord = new ConfigurationRecord(Base64.encodeToString(storesData.get(0).getUrl().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP),
                storesData.get(0).getUrl(), Base64.encodeToString(storesData.get(0).getUrl().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
        if (utilityProvider.isEmail(userInput)) {
            secondaryRecords.forEach(record -> record.setEmail(userInput));
            primaryRecord.setEmail(userInput);
        }

        StoreContractRequest storeContractRequest = new StoreContractRequest(context,new HashMap<>(),userInput,secondaryRecords,primaryRecord);

        UseCaseHandler.getInstance().execute(storeContractUseCase, storeContractRequest,callback());
    }

    @Override
    public void updateConfiguration(Context context, String userInput, Consumer<ConfigurationUpdateResult> updateResultlistener, Boolean isFromBackgroundJob) {
        AutoDiscoveryFactory autoDiscoveryFactory = new AutoDiscoveryFactory(configurationRepository, storeListRepository, preferenceRepository);
        ConfigurationRequest autodiscoveryRequest = new AutoDiscoveryRequest.Factory().fromResponse(context.getApplicationContext(), userInput, autoDiscoveryFactory.first());
        if (FeatureFlags.getInstance().isEnabled(ResourceIds.resIdP5)) {
            List<IStoreRepository.UserStoreInput> savedStore = StoreRepositoryImpl.getInstance().getSavedStores();
            List<IStoreRepository.UserStoreInput> storeWithDiffUrl = savedStore.stream().filter(userStoreInput -> (userStoreInput.getUserInput().contains(userInput)) || userInput.contains(userStoreInput.getUserInput())).collect(Collectors.toList());
            if (storeWithDiffUrl.size() > 0) {
                ((AutoDiscoveryRequest) autodiscoveryRequest).setStoreFront(storeWithDiffUrl.get(0).getStore());
                // The false argument is the same constructor flag that
                // fetchGacsPrePostauthSettings sets from isPrePostAuthTriggered.
                AutoDiscoveryUseCaseV2 autoDiscoveryUseCaseV2 = new AutoDiscoveryUseCaseV2(configurationRepository, preferenceRepository, logger, false);
                if (isFromBackgroundJob) {
                    autoDiscoveryUseCaseV2.getTriggeredFromBackgroundJob().set(true);
                }
                busy();
                useCaseHandler.execute(autoDiscoveryUseCaseV2, autodiscoveryRequest, callback(updateResultlistener));
                busy();
            } else {
                logger.e(TAG, "updateConfiguration callback: failed as store url and user input not matching");
                updateResultlistener.accept(new ConfigurationUpdateResult(false));
            }
        } else {
            AutoDiscoveryUseCase acd = new AutoDiscoveryUseCase(configurationRepository, preferenceRepository, logger);
            if (isFromBackgroundJob) {
                acd.getTriggeredFromBackgroundJob().set(true);
            }
            busy();
            useCaseHandler.execute(acd, autodiscoveryRequest, callback(updateResultlistener));
        }
    }

    
    
    
    /**
     * Runs the V2 discovery with only the update listener, so results come back as
     * ConfigurationUpdateResult. isFromBackgroundJob is not used on this path.
     */
    @Override
    public void updateGacsEndpoints(Context context, String userInput, Consumer<ConfigurationUpdateResult> updateResultlistener,
                                    Boolean isFromBackgroundJob) {
        AppLogger.verbose("ConfigurationServiceGACSV2", "updateGacsEndpoints called");
        getGacsDiscoveryEndpoint(context, userInput, null, updateResultlistener);
    }
    /**
     * Static entry point that builds its own provider from the application context instead of
     * using an instance's collaborators. The given store is set as the storefront with no matching
     * against saved stores. When MDM policy disables app management, it returns before running
     * anything, and the listener is never called.
     */
    public static void fetchGacsPrePostauthSettings(final Store store, String userInput,
                                                                                 final Boolean isFromBackgroundJob, final Consumer<ConfigurationUpdateResult> updateResultListener,
                                                                                 final boolean isPrePostAuthTriggered) {
        if (MdmPolicy.isAppManagementDisabled(ManagedConfigManager.getRestrictionsManager())) {
            return;
        }
        final Context context = CitrixApplication.getAppContext();
        final PlatformServicesProvider provider = PlatformServicesProviderImpl.newInstance(context);
        final AutoDiscoveryFactory autoDiscoveryFactory = new AutoDiscoveryFactory(provider.getConfigurationRepository(), provider.getStoreListRepository(), provider.getPreferenceRepository());
        ConfigurationRequest autodiscoveryRequest = new AutoDiscoveryRequest.Factory().fromResponse(context, userInput, autoDiscoveryFactory.first());
        ((AutoDiscoveryRequest) autodiscoveryRequest).setStoreFront(store);
        AutoDiscoveryUseCaseV2 autoDiscoveryUseCaseV2 = new AutoDiscoveryUseCaseV2(provider.getConfigurationRepository(), provider.getPreferenceRepository(), provider.getLogger(),isPrePostAuthTriggered);
        if (isFromBackgroundJob) {
            autoDiscoveryUseCaseV2.getTriggeredFromBackgroundJob().set(true);
        }
        UseCaseHandler.getInstance().execute(autoDiscoveryUseCaseV2, autodiscoveryRequest, gacsv2SettingsCallback(updateResultListener));
    }
    /**
     * Reports success as true and an error as false without inspecting the response, unlike the
     * instance callback, which checks the configuration store. A null listener is allowed, and no
     * idle call is made.
     */
    public static UseCase.UseCaseCallback gacsv2SettingsCallback(
            final Consumer<ConfigurationUpdateResult> updateResultListener) {
        return new CallbackAdapter(new ResponseCallback() {

            @Override
            public void handleResponse(ConfigurationResponse response) {
                AppLogger.warn(TAG, "updateConfiguration callback: success");
                if (updateResultListener != null) {
                    updateResultListener.accept(new ConfigurationUpdateResult(true));
                }
            }

            @Override
            public void reportError(ConfigurationResponse response) {
                AppLogger.warn(TAG, "updateConfiguration callback: error");
                if (updateResultListener != null) {
                    updateResultListener.accept(new ConfigurationUpdateResult(false));
                }
            }
        });
    }
}
