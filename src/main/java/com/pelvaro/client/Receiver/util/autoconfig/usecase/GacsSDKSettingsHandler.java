package com.pelvaro.client.Receiver.util.autoconfig.usecase;

import android.util.Base64;

import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.storage.ConfigurationStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.AuthenticatedStore;
import com.pelvaro.client.Receiver.usecases.UseCaseUtils;
import com.pelvaro.client.Receiver.util.AppSettingsReader;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.AutoDiscoveryRequest;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.AutoDiscoveryResponse;
import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationRecord;
import com.pelvaro.client.Receiver.util.autoconfig.payload.PreferenceMetaData;
import com.pelvaro.client.Receiver.util.autoconfig.payload.Setting;
import com.pelvaro.client.Receiver.util.autoconfig.payload.Settings;
import com.pelvaro.client.Receiver.util.autoconfig.payload.Workspace;
import com.pelvaro.client.Receiver.util.autoconfig.utils.GACSUtil;
import com.pelvaro.client.Receiver.util.autoconfig.utils.GacsSettingsManager;
import com.pelvaro.client.Receiver.util.PreferenceStore;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.gacsclientlib.GacsAreSettingsOverridableResult;
import com.pelvaro.gacsclientlib.GacsGetHandleResult;
import com.pelvaro.gacsclientlib.GacsGetSettingResult;
import com.pelvaro.gacsclientlib.GacsUser;
import com.pelvaro.network.authDelegate.ICtxAuthenticatingHttpDelegate;
import com.google.gson.reflect.TypeToken;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ma.UnitValue;

import x4.PublicDocumentResult;

import y2.SettingsPayload;

/**
 * Handles GACS SDK-based settings operations (pre-auth and post-auth).
 * 
 * This handler manages:
 * - Pre-auth settings fetching using fetchPublicDocument API
 * - Post-auth settings fetching using fetchAllSettingsAsJson API
 * - Overridable status checking for categories
 * - Configuration record building and finalization
 */
public class GacsSDKSettingsHandler {
    
    private static final String TAG = "AutoDiscoveryUseCaseGACSV2";
    
    private final GacsSettingsManager gacsSettingsManager;
    private final AutoDiscoveryUseCaseV2 useCaseV2;
    private final Boolean isPostAuth;
    
    public GacsSDKSettingsHandler(GacsSettingsManager gacsSettingsManager, 
                                    AutoDiscoveryUseCaseV2 useCaseV2,
                                    Boolean isPostAuth) {
        this.gacsSettingsManager = gacsSettingsManager;
        this.useCaseV2 = useCaseV2;
        this.isPostAuth = isPostAuth;
    }
    
    /**
     * Orchestrates the fetch of GACS settings using the GACS Client SDK.
     * Entry point for both pre-auth and post-auth settings fetching.
     * 
     * @param request The auto-discovery request
     */
    public void fetchGacsSettingsUsingSDK(AutoDiscoveryRequest request) {
        String userInput = request.getUserInput();
        Store store = request.getStoreFront();
        
        // With no store, the method returns without invoking the use-case callback.
        if (store == null) {
            AppLogger.error(TAG, "Store is null, cannot fetch GACS settings");
            return;
        }
        
        AppLogger.info(TAG, "Gacs v2 settings api called using GACS Client SDK for isPostAuth = " + isPostAuth);
        AppLogger.traceInfo2(TAG, "GACS_V2_settings", "Gacs v2 settings api called using GACS Client SDK for isPostAuth = " + isPostAuth);
        
        boolean isCloudStore = store.isCloudStore();
        
        // isPostAuth is a boxed Boolean, so a null value throws NullPointerException on unboxing
        // here.
        if (!isPostAuth) {
            // Pre-auth: Use public document API
            fetchPreAuthSettingsUsingSDK(userInput, isCloudStore);
        } else {
            // Post-auth: get a handle first, then fetch all settings with it
            fetchPostAuthSettingsUsingSDK(userInput, isCloudStore, store);
        }
    }
    
    /**
     * Fetches pre-authentication settings using the GACS Client SDK's public document API.
     * 
     * @param userInput User's input (store URL or email)
     * @param isCloudStore Whether this is a cloud store
     */
    private void fetchPreAuthSettingsUsingSDK(String userInput, boolean isCloudStore) {
        this.gacsSettingsManager.fetchPublicDocument(
            userInput,
            isCloudStore,
            preAuthResult -> {
                // A result of any other subtype is ignored, and the use-case callback is then
                // never invoked.
                if (preAuthResult instanceof PublicDocumentResult.Success) {
                    PublicDocumentResult.Success success = (PublicDocumentResult.Success) preAuthResult;
                    handleGacsPublicDocumentSuccess(success);
                } else if (preAuthResult instanceof PublicDocumentResult.Failure) {
                    PublicDocumentResult.Failure failure = (PublicDocumentResult.Failure) preAuthResult;
                    handleGacsPublicDocumentFailure(failure);
                }
                // These callbacks return Unit to satisfy the SDK's function type; the value is not
                // otherwise used.
                return UnitValue.INSTANCE;
            }
        );
    }
    
    /**
     * Fetches post-authentication settings using the GACS Client SDK.
     * 
     * Flow:
     * - retrieves a handle through user auth with a custom auth delegate
     * - on success, uses the handle to fetch settings via fetchAllSettingsAsJson
     * 
     * @param userInput User's email or store URL
     * @param isCloudStore Whether this is a cloud store
     * @param store The store with authentication credentials
     */
    private void fetchPostAuthSettingsUsingSDK(String userInput, boolean isCloudStore, Store store) {
        // Build unique userId from store's uniqueId/URL + alternateUserId
        String uniqueUserId = buildUniqueUserId(store);
        GacsUser userInfo = new GacsUser(uniqueUserId);
        AppLogger.info(TAG, "Creating GacsUser with unique ID: " + uniqueUserId);
        
        // Create auth delegate using GacsSettingsManager
        ICtxAuthenticatingHttpDelegate authDelegate = this.gacsSettingsManager.createAuthenticatingHttpDelegate(store.getUrl());
        
        AppLogger.info(TAG, "Using SDK fetchPostAuthDocument for userInput: " + userInput + 
                ", isCloudStore: " + isCloudStore + ", GacsUser: " + userInfo.getUserId());
        
        // Step 1: Get the handle
        this.gacsSettingsManager.finalizeConfigurationAndGetHandle(
            userInput,
            isCloudStore,
            userInfo,
            authDelegate,
            store.getUrl(),
            handleResult -> {
                // A handle failure is only logged and the use-case callback is never invoked,
                // unlike the other failure paths in this class.
                if (handleResult instanceof GacsGetHandleResult.Success) {
                    GacsGetHandleResult.Success success = (GacsGetHandleResult.Success) handleResult;
                    handleGacsPostAuthDocumentSuccess(success, userInput);
                } else if (handleResult instanceof GacsGetHandleResult.Failure) {
                    GacsGetHandleResult.Failure error = (GacsGetHandleResult.Failure) handleResult;
                    AppLogger.error(TAG, "GACS v2 post-auth document fetch error using SDK: " + error.getError());
                    AppLogger.traceInfo2(TAG, "GACS_V2_settings", "GACS v2 post-auth document fetch error using SDK: " + error.getError());
                }
                return UnitValue.INSTANCE;
            }
        );
    }
    
    /**
     * Builds unique userId for GacsUser from store's uniqueId/URL and userId.
     * - If uniqueId exists: uniqueId_userId
     * - If uniqueId missing: storeUrl_userId
     * - If uniqueId exists but userId missing: use uniqueId only
     * - If both missing: use storeUrl only
     * 
     * @param store The store with authentication credentials
     * @return Unique user ID string
     */
    String buildUniqueUserId(Store store) {
        AppLogger.info(TAG, "buildUniqueUserId: Starting to build unique user ID");
        
        // Get uniqueId from AuthenticatedStore if available, otherwise use store URL
        String uniqueId = null;
        // Only an AuthenticatedStore carries a uniqueId or an alternate user id; other stores fall
        // back to the URL and the preference value.
        if (store instanceof AuthenticatedStore) {
            AuthenticatedStore authStore = (AuthenticatedStore) store;
            uniqueId = authStore.getUniqueId();
        }
        
        // If uniqueId is null or empty, use Store URL instead
        if (uniqueId == null || uniqueId.isEmpty()) {
            uniqueId = store.getUrl();
        }
        
        // Get userId from AuthenticatedStore if available
        String userId = null;
        if (store instanceof AuthenticatedStore) {
            AuthenticatedStore authStore = (AuthenticatedStore) store;
            userId = authStore.getAlternateUserId();
        }
        
        // If userId is null or empty, try to get from PreferenceStore
        if (userId == null || userId.isEmpty()) {
            // The preference value is read only when the store supplied no user id. A stored empty
            // string ends up the same as having no id.
            PreferenceStore preferenceStore = PreferenceStore.getInstance();
            if (preferenceStore.contains("userId")) {
                userId = preferenceStore.getString("userId", "");
            }
        }
        
        // Build unique user ID: uniqueId_userId
        String uniqueUserId;
        // Example: uniqueId "abc" with userId "u1" gives "abc_u1", while a missing userId gives
        // just "abc". Because of the URL fallback, the result is null only when getUrl() also
        // returns null.
        if (userId != null && !userId.isEmpty()) {
            uniqueUserId = uniqueId + "_" + userId;
        } else {
            // If userId is missing, use uniqueId only
            uniqueUserId = uniqueId;
        }
        
        return uniqueUserId;
    }
    
    /**
     * Handles successful post-auth document fetch by fetching all settings using the handle.
     * 
     * @param handleSuccess The success result containing the handle
     * @param userInput User's input for saving configuration record
     */
    void handleGacsPostAuthDocumentSuccess(GacsGetHandleResult.Success handleSuccess, String userInput) {
        AppLogger.traceInfo2(TAG, "GACS_V2_settings", "GACS v2 post-auth document fetch success using SDK");
        
        // Step 2: Use the handle to fetch all settings as JSON
        this.gacsSettingsManager.fetchAllSettingsAsJson(
            userInput,
            settingsResult -> {
                if (settingsResult instanceof GacsGetSettingResult.Success) {
                    GacsGetSettingResult.Success settingsSuccess = (GacsGetSettingResult.Success) settingsResult;
                    handleGacsPostAuthSettingsSuccess(settingsSuccess);
                } else if (settingsResult instanceof GacsGetSettingResult.Failure) {
                    GacsGetSettingResult.Failure settingsError = (GacsGetSettingResult.Failure) settingsResult;
                    AppLogger.error(TAG, "GACS v2 getAllSettings error using SDK: " + settingsError.getError());
                    AppLogger.traceInfo2(TAG, "GACS_V2_settings", "GACS v2 getAllSettings error using SDK: " + settingsError.getError());
                    // Failures are reported through onSuccess with a null payload and the
                    // "auto_configuration_store_not_found" key; callers tell them apart from a
                    // real result by that key.
                    this.useCaseV2.getUseCaseCallback().onSuccess(
                        new AutoDiscoveryResponse(
                            this.useCaseV2.getRequest().getExtras(),
                            null,
                            "auto_configuration_store_not_found"
                        )
                    );
                }
                return UnitValue.INSTANCE;
            }
        );
    }
    
    /**
     * Handles successful post-auth settings fetch using fetchAllSettingsAsJson API.
     * 
     * @param settingsSuccess The success result containing JSON settings string
     */
    void handleGacsPostAuthSettingsSuccess(GacsGetSettingResult.Success settingsSuccess) {
        AppLogger.info(TAG, "GACS v2 getAllSettings success using SDK");
        AppLogger.traceInfo2(TAG, "GACS_V2_settings", "GACS v2 getAllSettings success using SDK");
        
        try {
            // The result holds a wrapper; extract the actual string value from it
            String settingsJsonString = (String) settingsSuccess.getValue().getValue();
            
            // Create SettingsPayload with the JSON string
            SettingsPayload settingsPayload = new SettingsPayload(null, null, null);
            settingsPayload.setPayloadString(settingsJsonString);
            
            // The store is read from the current request on useCaseV2 when the callback runs, not
            // from the store captured when the fetch started.
            processPostAuthSettingResponse(settingsPayload, this.useCaseV2.getRequest().getStoreFront());
            
        } catch (Exception e) {
            AppLogger.error(TAG, "Exception processing GACS post-auth settings success: " + e.getMessage());
            AppLogger.traceInfo2(TAG, "GACS_V2_settings", "Exception processing GACS post-auth settings success: " + e.getMessage());
            this.useCaseV2.getUseCaseCallback().onSuccess(
                new AutoDiscoveryResponse(
                    this.useCaseV2.getRequest().getExtras(),
                    null,
                    "auto_configuration_store_not_found"
                )
            );
        }
    }

    /**
     * Handles public document fetch failure.
     *
     * @param failure The failed result
     */
    void handleGacsPublicDocumentFailure(PublicDocumentResult.Failure failure) {
        AppLogger.traceInfo2(TAG, "GACS_V2_settings", "GACS v2 public document fetch error using SDK: " 
            + failure.getError());
        // Report "store not found" through the success callback
        this.useCaseV2.getUseCaseCallback().onSuccess(
            new AutoDiscoveryResponse(
                this.useCaseV2.getRequest().getExtras(),
                null,
                "auto_configuration_store_not_found"
            )
        );
    }

    /**
     * Handles public document fetch success.
     *
     * Flow:
     * 1. Extract settings payload from public document
     * 2. Convert to SettingsPayload format
     * 3. Process settings using processSettingResponse
     *
     * @param success The success result containing public document
     */
    void handleGacsPublicDocumentSuccess(PublicDocumentResult.Success success) {
        AppLogger.info(TAG, "GACS v2 public document fetch success using SDK for isPostAuth = " + this.isPostAuth);
        AppLogger.traceInfo2(TAG, "GACS_V2_settings", "GACS v2 public document fetch success using SDK");
        
        try {
            // Get the settings payload string from public document
            String payloadString = success.getDocument().getSettingsPayloadString();
            
            // Create SettingsPayload object with the payload string
            SettingsPayload settingsPayload = new SettingsPayload(null, null, null);
            settingsPayload.setPayloadString(payloadString);
            
            // Pre-auth hands the payload to the shared processing in the use case, while post-auth
            // goes through processPostAuthSettingResponse in this class.
            this.useCaseV2.processSettingResponse(
                settingsPayload,
                this.useCaseV2.getRequest().getStoreFront(),
                new AppSettingsReader(CitrixApplication.getInstance()),
                UseCaseUtils.getInstance(),
                this.useCaseV2.getUseCaseCallback()
            );
            
        } catch (Exception e) {
            AppLogger.error(TAG, "Exception processing GACS public document success: " + e.getMessage());
            AppLogger.traceInfo2(TAG, "GACS_V2_settings", "Exception processing GACS public document success: " + e.getMessage());
            this.useCaseV2.getUseCaseCallback().onSuccess(
                new AutoDiscoveryResponse(
                    this.useCaseV2.getRequest().getExtras(),
                    null,
                    "auto_configuration_store_not_found"
                )
            );
        }
    }

    /**
     * Processes post-auth setting response using flat key-value format from SDK.
     *
     * Expected payload format:
     * <p>
     * {
     *   "Category.Setting": true/false/number/string,
     *   ...
     * }
     * </p>
     *
     * @param settingsPayload Settings payload from SDK
     * @param store The store (cloud or on-premise)
     */
    void processPostAuthSettingResponse(SettingsPayload settingsPayload, Store store) {
        try {
            
            AppLogger.info(TAG, "Processing post-auth settings with flat key-value format");
            AppLogger.traceInfo2(TAG, "GACS_V2_settings", "Processing post-auth settings for store: " 
                + store.getDisplayName());
            
            // Parse the flat key-value payload
            String payload = settingsPayload.getPayloadString();
            com.google.gson.Gson gson = new com.google.gson.Gson();
            java.lang.reflect.Type type = new TypeToken<Map<String, Object>>(){}.getType();
            // Gson parses into Object, so JSON numbers arrive as Double and nested objects arrive
            // as maps; createTypedValueFromJson receives them in that form. Malformed JSON throws
            // and is handled by the catch below.
            Map<String, Object> flatSettings = gson.fromJson(payload, type);
            
            // Handle null or empty map (might happen if JSON is just "null")
            if (flatSettings == null || flatSettings.isEmpty()) {
                AppLogger.info(TAG, "No post-auth settings found in response");
                this.useCaseV2.getUseCaseCallback().onSuccess(
                    new AutoDiscoveryResponse(
                        this.useCaseV2.getRequest().getExtras(),
                        null,
                        "auto_configuration_store_not_found"
                    )
                );
                return;
            }
            
            // Get the stored configuration URLs
            ConfigurationStoreRepository configRepo = ConfigurationStoreRepository.getInstance();
            List<URI> configUrls = configRepo.getConfigUrls();
            
            // Post-auth can only update a store that an earlier configuration pass already saved;
            // with none saved there is nothing to match.
            if (configUrls.isEmpty()) {
                AppLogger.error(TAG, "No existing configuration store found for post-auth update");
                this.useCaseV2.getUseCaseCallback().onSuccess(
                    new AutoDiscoveryResponse(
                        this.useCaseV2.getRequest().getExtras(),
                        null,
                        "auto_configuration_store_not_found"
                    )
                );
                return;
            }
            
            // Find the configuration record that matches the current store
            String storeUrl = store.getUri().toString();
            ConfigurationRecord newRecord = null;
            
            AppLogger.info(TAG, "=== Post-Auth Config Record Matching ===");
            AppLogger.info(TAG, "Looking for config record matching store URL: " + storeUrl);
            AppLogger.info(TAG, "Number of config URLs in DB: " + configUrls.size());
            
            for (URI configUri : configUrls) {
                String configUrlStr = configUri.toString();
                AppLogger.info(TAG, "Comparing with config URL: " + configUrlStr);
                // The comparison uses areStoreUrlsEquivalent rather than string equality, and the
                // loop stops at the first equivalent entry.
                boolean isMatch = GACSUtil.Companion.getINSTANCE().areStoreUrlsEquivalent(configUrlStr, storeUrl);
                AppLogger.info(TAG, "URLs equivalent? " + isMatch);
                
                if (isMatch) {
                    AppLogger.info(TAG, "Match found! Creating ConfigurationRecord for: " + storeUrl);
                    // Id and name are the URL-safe Base64 of the store URL
                    String configId = Base64.encodeToString(storeUrl.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
                    newRecord = new ConfigurationRecord(configId, storeUrl, configId);
                    break;
                }
            }
            AppLogger.info(TAG, "=== End Config Record Matching ===");
            AppLogger.info(TAG, "newRecord created? " + (newRecord != null));
            
            if (newRecord == null) {
                AppLogger.error(TAG, "Could not find matching configuration record for store: " + storeUrl);
                this.useCaseV2.getUseCaseCallback().onSuccess(
                    new AutoDiscoveryResponse(
                        this.useCaseV2.getRequest().getExtras(),
                        null,
                        "auto_configuration_store_not_found"
                    )
                );
                return;
            }
            
            // Convert flat settings into categorized Setting objects
            // Format: "Category.Setting" -> value
            // Example: "UX.display_all_apps_tab" -> true
            //          becomes Settings Category="UX", preferences=[{name="display_all_apps_tab", value=...}]
            Map<String, List<PreferenceMetaData>> categorizedSettings = new HashMap<>();
            
            for (Map.Entry<String, Object> entry : flatSettings.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                
                // Split key into category and setting name (e.g., "UX.display_all_apps_tab" -> ["UX", "display_all_apps_tab"])
                String[] parts = key.split("\\.", 2);  // Split on first dot only
                if (parts.length != 2) {
                    AppLogger.warn(TAG, "Skipping invalid setting key: " + key);
                    continue;
                }
                
                String categoryName = parts[0];  // e.g., "UX"
                String settingName = parts[1];   // e.g., "display_all_apps_tab"
                
                // Create PreferenceMetaData from value
                PreferenceMetaData prefMeta = new PreferenceMetaData();
                prefMeta.setName(settingName);
                
                // Determine type and convert value using GACSUtil
                PreferenceMetaData.TypedValue typedValue = 
                    GACSUtil.Companion.getINSTANCE().createTypedValueFromJson(value);
                prefMeta.setValue(typedValue);
                
                AppLogger.info(TAG, "Setting: " + key + " = " + value + 
                    " (type: " + GACSUtil.Companion.getINSTANCE().getTypeNameForLogging(typedValue.type) + ")");
                
                // Add to category's preference list
                categorizedSettings.computeIfAbsent(categoryName, k -> new ArrayList<>()).add(prefMeta);
            }
            
            // Check if any valid categories were found
            if (categorizedSettings.isEmpty()) {
                AppLogger.warn(TAG, "No valid categories found in post-auth settings (all keys were invalid)");
                this.useCaseV2.getUseCaseCallback().onSuccess(
                    new AutoDiscoveryResponse(
                        this.useCaseV2.getRequest().getExtras(),
                        null,
                        "auto_configuration_store_not_found"
                    )
                );
                return;
            }
            
            AppLogger.info(TAG, "Categories found in settings: " + categorizedSettings.keySet());
            
            // Fetch overridable status asynchronously to set userOverride for each category
            fetchOverridableStatusAndCreateSettings(
                this.useCaseV2.getRequest().getUserInput(),
                categorizedSettings,
                newRecord,
                flatSettings.size()
            );
            
        } catch (Exception e) {
            AppLogger.error(TAG, "Exception in processPostAuthSettingResponse: " + e.getMessage());
            AppLogger.error(TAG, "Exception stacktrace: ", e);
            AppLogger.traceInfo2(TAG, "GACS_V2_settings", "Exception in processPostAuthSettingResponse: " + e.getMessage());
            this.useCaseV2.getUseCaseCallback().onSuccess(
                new AutoDiscoveryResponse(
                    this.useCaseV2.getRequest().getExtras(),
                    null,
                    "auto_configuration_store_not_found"
                )
            );
        }
    }
    
    /**
     * Fetches the overridable status for each category and then creates the final configuration record.
     * 
     * @param userInput User input used for SDK handle
     * @param settingsMap Map of category -> list of preferences
     * @param newRecord Configuration record to populate with settings
     * @param preAuthSettingsFlatCount Number of settings in the flat response
     */
    private void fetchOverridableStatusAndCreateSettings(
            String userInput,
            Map<String, List<PreferenceMetaData>> settingsMap,
            ConfigurationRecord newRecord,
            int preAuthSettingsFlatCount) {
        
        List<Setting> domainSettings = new ArrayList<>();
        Set<String> categories = settingsMap.keySet();
        
        // One-element array so the lambda can mutate the counter; every increment and the
        // completion test happen inside synchronized(domainSettings), so only the callback that
        // brings the count to totalCategories calls finalizeConfigurationRecord, and it does so
        // once.
        final int[] completedChecks = {0};
        final int totalCategories = categories.size();
        
        AppLogger.info(TAG, "Fetching overridable status for " + totalCategories + " categories");
        
        // Fetch overridable status for each category using asynchronous individual API calls
        for (String category : categories) {
            // One asynchronous call per category; domainSettings is filled in callback order, not
            // category order. Finalization waits for every category, so a callback that never
            // fires leaves the record unsaved, and a callback that fires twice pushes the count
            // past totalCategories so the equality never holds again.
            this.gacsSettingsManager.areSettingsOverridableForCategory(
                userInput,
                category,
                result -> {
                    // A result that is neither Success nor Failure also yields a non-overridable
                    // Setting, so each callback always counts toward completion.
                    boolean isOverridable = false;
                    if (result instanceof GacsAreSettingsOverridableResult.Success) {
                        // Success - get the boolean value
                        GacsAreSettingsOverridableResult.Success success = (GacsAreSettingsOverridableResult.Success) result;
                        // The Boolean cast unboxes; a null value would throw inside the callback
                        // before the count is incremented, and the record would never be
                        // finalized.
                        isOverridable = (Boolean) success.getValue().a();
                        AppLogger.info(TAG, "Category '" + category + "' is overridable: " + isOverridable);
                    } else if (result instanceof GacsAreSettingsOverridableResult.Failure) {
                        // Error - default to false
                        GacsAreSettingsOverridableResult.Failure error = (GacsAreSettingsOverridableResult.Failure) result;
                        AppLogger.warn(TAG, "Failed to check overridable status for category '" + category 
                            + "': " + error.getError().getDescription() + ", defaulting to false");
                        isOverridable = false;
                    }
                    
                    // Add the Setting as soon as its callback completes
                    Setting setting = new Setting();
                    setting.setCategory(category);
                    setting.setPreferences(settingsMap.get(category));
                    setting.setUserOverride(isOverridable);
                    
                    synchronized (domainSettings) {
                        domainSettings.add(setting);
                        completedChecks[0]++;
                        
                        AppLogger.info(TAG, "Completed " + completedChecks[0] + "/" + totalCategories + " category checks");
                        
                        // When ALL checks complete, finalize the configuration
                        if (completedChecks[0] == totalCategories) {
                            // Runs while holding the domainSettings lock, so the save inside
                            // handleConfigurationRecords happens with the lock held on whatever
                            // thread delivered the last callback.
                            finalizeConfigurationRecord(newRecord, domainSettings, preAuthSettingsFlatCount);
                        }
                    }
                    return UnitValue.INSTANCE;
                }
            );
        }
    }
    
    /**
     * Finalizes the configuration record after all overridable status checks are complete.
     *
     * @param newRecord Configuration record to finalize
     * @param domainSettings List of all categorized settings with overridable status
     * @param preAuthSettingsFlatCount Number of settings in the flat response
     */
    private void finalizeConfigurationRecord(
            ConfigurationRecord newRecord,
            List<Setting> domainSettings,
            int preAuthSettingsFlatCount) {
        
        AppLogger.info(TAG, "Finalizing configuration with " + domainSettings.size() + " Setting objects from " + preAuthSettingsFlatCount + " flat settings");
        
        // Set workspace with domain settings
        if (newRecord.getWorkspace() == null) {
            newRecord.setWorkspace(new Workspace());
        }
        if (newRecord.getWorkspace().getSettings() == null) {
            Settings settings = new Settings();
            newRecord.getWorkspace().setSetting(settings);
        }
        // This replaces the Android settings list wholesale with the categories from this
        // response.
        newRecord.getWorkspace().getSettings().setAndroidSettings(domainSettings);
        // Post-auth records are always marked for app config use and as requiring client
        // authentication.
        newRecord.getWorkspace().setUseForAppconfig(true);
        newRecord.getWorkspace().setRequiresClientAuthentication(true);
        
        // Log the configuration record details before processing
        AppLogger.info(TAG + "GACSV2", "=== GACS Configuration Record Verification ===");
        AppLogger.info(TAG + "GACSV2", "isPostAuth: " + this.isPostAuth);
        // newRecord was already dereferenced above, so this always logs false.
        AppLogger.info(TAG + "GACSV2", "ConfigurationRecord null? " + (newRecord == null));
        if (newRecord != null) {
            AppLogger.info(TAG + "GACSV2", "ConfigurationRecord ID: " + newRecord.getId());
            AppLogger.info(TAG + "GACSV2", "ConfigurationRecord URL: " + newRecord.getUrl());
            AppLogger.info(TAG + "GACSV2", "ConfigurationRecord Name: " + newRecord.getName());
            AppLogger.info(TAG + "GACSV2", "ConfigurationRecord isConfigStore: " + newRecord.isConfigStore());
            if (newRecord.getWorkspace() != null) {
                AppLogger.info(TAG + "GACSV2", "Workspace found");
                AppLogger.info(TAG + "GACSV2", "Workspace requiresClientAuthentication: " + newRecord.getWorkspace().isRequiresClientAuthentication());
            }
        }
        AppLogger.info(TAG + "GACSV2", "=== End Configuration Record Verification ===");
        
        // Save the configuration through handleConfigurationRecords
        this.useCaseV2.handleConfigurationRecords(Collections.singletonList(newRecord));
    }
}
