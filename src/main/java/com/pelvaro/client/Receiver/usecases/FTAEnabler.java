/*
 * Keeps the app's per-MIME-type activity aliases in step with the file types a store's apps
 * declare. executeUseCase first disables the aliases for the MIME types currently stored for the
 * store. Then, for a StoreFront store, it clears the stored entries and, unless the store is being
 * removed, stores the store's apps again and enables the aliases for the new MIME types. The
 * repository is the shared state, so the disable step must run before removeFTAApps because
 * updateMimeTypes reads its MIME type list from there. The callback always receives
 * FTA_ENABLE_SUCCESS, since failed toggles are only logged.
 */
package com.pelvaro.client.Receiver.usecases;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.util.Log;

import com.pelvaro.client.Receiver.injection.InjectionFactory;
import com.pelvaro.client.Receiver.params.FTAEnablerParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.storage.FTAAppsRepository;
import com.pelvaro.client.Receiver.repository.stores.Store;

import java.util.List;

public class FTAEnabler extends UseCase<FTAEnablerParams.Request, FTAEnablerParams.Response> {
    private final String TAG = FTAEnabler.class.getSimpleName();
    private final String activityAliasPrefix = "com.pelvaro.client.Receiver.ui.activities.";
    private final UseCaseHandler mHandler;

    public FTAEnabler() {
        this.mHandler = InjectionFactory.getUseCaseHandler();
    }

    @Override
    protected void executeUseCase() {

        Store store = getRequest().getStore();
        boolean removeStoreOperation = getRequest().getRemoveStoreOperation();

        //Disable the FTA Apps of this store
        updateMimeTypes(store, false);

        //Remove supported mimetypes for current removing/updating store
        if (store.getStoreType() == Store.StoreType.CITRIX_STOREFRONT)
            FTAAppsRepository.getInstance().removeFTAApps(store.getStoreId());

        //Add/update supported mimetypes of the store to FTA supported mimetypes in database
        // Skip updating when removing the store when selected by the user
        if (!removeStoreOperation && store.getStoreType() == Store.StoreType.CITRIX_STOREFRONT) {
            FTAAppsRepository.getInstance().addFTAApps(store);

            //Update FTA Apps activities corresponding to mime types from current store;
            updateMimeTypes(store, true);
        }

        FTAEnablerParams.Response response = new FTAEnablerParams.Response(ResponseType.FTA_ENABLE_SUCCESS, null);
        getUseCaseCallback().onSuccess(response);
    }

    /**
     * Sets each alias to enabled or disabled without killing the app, one component per MIME type
     * stored for the store; an empty list changes nothing.
     */
    public void updateMimeTypes(@NonNull Store store, boolean Enable) {

        String packageName = CitrixApplication.getInstance().getPackageName();
        PackageManager pm = CitrixApplication.getInstance().getApplicationContext().getPackageManager();

        List<String> resMimeTypes = FTAAppsRepository.getInstance().getFTAAppsMimeTypes(store.getStoreId());

        for (String rMimeType : resMimeTypes) {

            //changing rMimeType to lowercase and replacing all non-alphanumeric characters with underscore
            rMimeType = rMimeType.toLowerCase().replaceAll("[^a-zA-Z0-9\\s+]", "_");

            ComponentName cname = new ComponentName(packageName, activityAliasPrefix + rMimeType);

            try {
                if (Enable)
                    pm.setComponentEnabledSetting(cname,
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP);
                else
                    pm.setComponentEnabledSetting(cname,
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);

            } catch (IllegalArgumentException e) {
                // PackageManager throws IllegalArgumentException for a component that does not
                // exist, such as a MIME type with no matching alias; the type is logged and the
                // loop goes on with the next one.
                Log.i(TAG, "Failed while Enable/Disable FTA " + activityAliasPrefix + rMimeType + e.toString());
            }

        }

    }

    @Override
    public String toString (){
        return this.getClass().getName();
    }

}
