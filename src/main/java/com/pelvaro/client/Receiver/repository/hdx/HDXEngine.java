/*
 * Starts an HDX session by sending ICA file content to ReceiverViewActivity through an intent. The
 * resource overload takes the ICA content from the resource's access link and hands it to the
 * three-argument overload. That overload looks up the store id in the injected store repository
 * and sends the preferred store's address as the client key. The four-argument overload also adds
 * a path and the store's certificate trust. When the analytics feature flag is on for that store,
 * it adds the store's SRID and CAS setting as well. Each overload returns 0 once the activity is
 * started and -1 when it gives up.
 */
package com.pelvaro.client.Receiver.repository.hdx;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.Receiver.FeatureFlag.FeatureFlagManager;
import com.pelvaro.client.Receiver.injection.StoreInjectionFactory;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import launcher.ActivityLauncher;
import com.pelvaro.client.Receiver.repository.managers.ServerCertManager;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.CitrixStoreFront;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.hdx.client.gui.ReceiverViewActivity;

public class HDXEngine implements ILaunchEngine {
    /**
     * These are intent extra keys. Changing a string changes the key under which the receiving
     * activity finds that value.
     */
    private final String INTENT_EXTRA_ICA_FILE = "IntentKeyIcaFile";
    private final String INTENT_KEY_ISCERTIFICATETRUSTED = "IsCertificateTrusted";
    private final String INTENT_EXTRA_CLIENT_KEY = "ClientKey";
    private final String INTENT_EXTRA_SRID = "IntentKeySrId";
    private final String INTENT_EXTRA_CAS_ENABLED_STORE = "isCasEnabledStore";
    private final String ICA_MIME_TYPE = "application/x-ica";
    private final String INTENT_EXTRA_LONGCOMMANDLINE = "LongCommandLine";
    private static final String TAG = "HDXEngine";

    /**
     * Class initialization runs LazyHolder once, on the first getInstance call, so concurrent
     * first callers get the same instance without explicit locking.
     */
    private static class LazyHolder {
        static final HDXEngine INSTANCE = new HDXEngine();
    }

    public static HDXEngine getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * The constructor is private, so getInstance is the only way to obtain the engine.
     */
    private HDXEngine() {
    }

    @Override
    public int launchSession(@NonNull Activity activity, @NonNull Resource resource, @NonNull String storeId) {
        String icaFile = resource.getAccessLink();
        // A null access link means there is nothing to launch. An empty but non-null string still
        // goes on to the store lookup.
        if (icaFile == null) {
            Log.i(TAG, "ica file empty for Resource:" + resource.toString());
            return -1;
        }
        return launchSession(activity, icaFile, storeId);
    }

    @Override
    public int launchSession(@NonNull Activity activity, @NonNull String icaFile, @NonNull String storeId) {
        IStoreRepository storeRepository = StoreInjectionFactory.getStoreRepository();
        IStoreRepository.UserStoreInput storeWrapper = storeRepository.getStore(storeId);
        // An unknown store id gives no store and therefore no client key, so the launch stops with
        // -1 before any intent is built.
        if (storeWrapper == null) {
            Log.e(TAG, "launchSession - null storeWrapper object, not launching session");
            return -1;
        }
        Intent intent = new Intent(activity.getApplicationContext(), ReceiverViewActivity.class);
        // With CLEAR_TOP, if a ReceiverViewActivity is already in the task, the activities above
        // it are closed and this intent goes to that instance or to a fresh one in its place.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(INTENT_EXTRA_ICA_FILE, icaFile);
        intent.putExtra(INTENT_EXTRA_CLIENT_KEY, storeWrapper.getPreferredStore().getAddress());
        ActivityLauncher.startActivity(activity, intent);
        return 0;
    }

    @Override
    public int launchSession(@NonNull Activity activity, @NonNull String icaFile, @NonNull String storeId, @NonNull String path) {
        IStoreRepository storeRepository = StoreInjectionFactory.getStoreRepository();
        IStoreRepository.UserStoreInput storeWrapper = storeRepository.getStore(storeId);
        if (storeWrapper == null) {
            Log.e(TAG, "launchSession - null storeWrapper object, not launching session");
            return -1;
        }
        Intent intent = new Intent(activity.getApplicationContext(), ReceiverViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(INTENT_EXTRA_ICA_FILE, icaFile);
        intent.putExtra(INTENT_EXTRA_CLIENT_KEY, storeWrapper.getPreferredStore().getAddress());
        intent.putExtra(INTENT_EXTRA_LONGCOMMANDLINE, path);
        // Trust is looked up by store id at launch time, so the session receives the store's trust
        // state as it stands now.
        intent.putExtra(INTENT_KEY_ISCERTIFICATETRUSTED, ServerCertManager.getInstance().isCertificateTrusted(storeId));
        // The analytics extras are added only when the flag lookup for this store compares equal
        // to Boolean.TRUE.
        if (FeatureFlagManager.getInstance().IsFeatureEnabled(CitrixApplication.getInstance().getContext().getString(R.string.rfandroid_analytics), storeId) == Boolean.TRUE) {
            try {
                intent.putExtra(INTENT_EXTRA_SRID, storeWrapper.getPreferredStore().getSRID());
                // If the preferred store is not a CitrixStoreFront, this cast throws. The catch
                // logs it and the launch continues with the SRID already added but no CAS flag.
                CitrixStoreFront citrixStoreFront = (CitrixStoreFront) storeWrapper.getPreferredStore();
                intent.putExtra(INTENT_EXTRA_CAS_ENABLED_STORE, citrixStoreFront.isCasEnabledStore());
            } catch (Exception ex) {
                Log.e(TAG, ex.toString());
            }
        }
        ActivityLauncher.startActivity(activity, intent);
        return 0;
    }
}
