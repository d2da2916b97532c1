/*
 * Helpers for managing configured stores. Static queries walk an IStoreRepository to pick a loader
 * use case, detect whether any store is logged on, find the first roaming StoreFront store, and
 * map normalized hosts back to their original keys. Instance methods work through the
 * SplashNavigator passed in, which supplies the repository, store cache, roaming handler and
 * preferences. Deleting a store runs in a fixed order in deleteStore: preferences are restored,
 * the logout state is set, pinned shortcuts and file-type registrations are cleaned up, dynamic
 * shortcuts are removed, and only then is the store logged off. Pinned shortcuts belonging to a
 * store are found by the store nickname in their intent extras and re-issued with a rebuilt icon.
 */
package com.pelvaro.client.Receiver.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.webkit.CookieManager;

import com.pelvaro.auth.AuthMan;
import com.pelvaro.client.Receiver.mdm.MDMHelper;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.CitrixWiStore;
import com.pelvaro.client.Receiver.repository.stores.PnaStore;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.ui.activities.ShortcutHelper;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.util.autoconfig.CemUtils;
import com.pelvaro.sdk.auth.api.AuthSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import app.auth2.AuthManagerWrapper;
import responsehandlers.CallbackAdapter;
import responsehandlers.ResponseCallback;
import app.factory.ServiceLocator;
import app.factory.ServiceFactory2;
import http.client.HttpClientFactory;
import app.resources2.ShortcutIcons;

public class StoreUtil {
    private final Context context;
    private final String logTag = "StoreUtil";
    /**
     * Source of the store repository, store cache, roaming handler and preferences used by the
     * instance methods; reset() forwards to it.
     */
    SplashNavigator storeManager;

    public StoreUtil(SplashNavigator storeManager, Context context) {
        this.storeManager = storeManager;
        this.context = context;
    }

    /**
     * Passed as the completion callback to restoreToDefaults in deleteStore; it only logs.
     */
    private void restoreDefaults() {
        AppLogger.warn("StoreUtil","restoreToDefaults: Done.");
    }

    /**
     * Runs the file-type enabler use case through the shared UseCaseHandler, with settings built
     * for this store and the flag true; the result goes to a fresh callback adapter.
     */
    private void removeStoreMimeTypes(Store store) {
        UseCaseHandler.getInstance().execute(ServiceFactory2.createFtaEnabler(), ServiceFactory2.createStoreSettings(store, true), new CallbackAdapter(new ResponseCallback()));
    }

    public static HashMap reverseHostMap(HashMap hashMap) {
        HashMap fqdnhash = new HashMap();
        Set<String> fqdnhashset = null;
        fqdnhashset = hashMap.keySet();
        for (String host : fqdnhashset) {
            fqdnhash.put(normalizeHost(host), host);
        }
        return fqdnhash;
    }

    public static String normalizeHost(String host) {
        host = host.trim();
        String normalized = host.replaceAll("^(https?://)?", "");
        normalized = normalized.replaceAll(":[0-9]+$", "");
        return normalized;
    }

    /**
     * StoreFront stores get the StoreFront loader, and PNA and web-interface stores share the PNA
     * loader. Any other store type gives null, which callers must handle.
     */
    public static UseCase getUseCaseForStore(Store s) {
        if (s instanceof StoreFrontStore) {
            return ServiceFactory2.createStoreFrontLoader();
        } else if (s instanceof PnaStore || s instanceof CitrixWiStore) {
            return ServiceFactory2.createPnaLoader();
        }

        return null;
    }

    /** check if any of the stores is already logged on */
    public static boolean isAnyStoreLoggedOn(IStoreRepository sr, AuthManagerWrapper authMgrW) {
        // Each store type has its own test. Web-interface stores count as logged on when the
        // cookie manager holds a cookie for their URL. StoreFront stores count when the auth
        // manager reports LoggedOn or, for a roaming store, when SSO tokens exist for its URL. PNA
        // stores count when they have a session. Other types leave the flag false, because the
        // loop stops at the first true, and an empty list returns false.
        boolean isLoggedOn = false;
        List<IStoreRepository.UserStoreInput> currentStores = sr.getStores();
        for (IStoreRepository.UserStoreInput userStore : currentStores) {
            Store store = userStore.getStore();
            if (store.getStoreType().equals(Store.StoreType.CITRIX_WI_STORE)) {
                String cookie = CookieManager.getInstance().getCookie(userStore.getStore().getUrl().toString());
                isLoggedOn = cookie != null;
            } else if (store.getStoreType().equals(Store.StoreType.CITRIX_STOREFRONT)) {
                isLoggedOn = authMgrW.checkLogonStatus(store.getNickname()).equals(AuthMan.LogonStatus.LoggedOn);
                if (!isLoggedOn) {
                    if (store.isRoaming()) {
                        isLoggedOn = AuthSDK.getSSOTokens(store.getUrl().toString()) != null;
                    }
                }
            } else if (store.getStoreType().equals(Store.StoreType.CITRIX_PNA)) {
                isLoggedOn = ((PnaStore) store).hasSession();
            }
            if (isLoggedOn)
                break;
        }
        return isLoggedOn;
    }

    /**
     * Returns the first StoreFront store marked roaming, in repository order, or null when there
     * is none or the list is null or empty. findDefaultStore applies the same rule to the
     * navigator's repository but returns the wrapping entry.
     */
    public static StoreFrontStore findActiveDefaultStore(IStoreRepository sr) {
        List<IStoreRepository.UserStoreInput> storeList = sr.getStores();
        if (storeList == null || storeList.isEmpty()) {
            return null;
        }

        for (IStoreRepository.UserStoreInput userStore : storeList) {
            Store store = userStore.getStore();
            if (store instanceof StoreFrontStore) {
                if (store.isRoaming()) {
                    return (StoreFrontStore) store;
                }
            }
        }

        return null;
    }

    public void reset() {
        storeManager.reset();
    }

    /**
     * Copies the id, labels and intent from the existing shortcut and changes only the icon, which
     * is loaded as a resource from the application context.
     */
    ShortcutInfo buildShortcut(Context ctx, ShortcutInfo existing, int icon) {
        return new ShortcutInfo.Builder(ctx, existing.getId())
                .setShortLabel(existing.getShortLabel())
                .setLongLabel(existing.getLongLabel())
                .setIntent(existing.getIntent())
                .setIcon(Icon.createWithResource(CitrixApplication.getAppContext(), icon))
                .build();
    }

    /**
     * Returns false without side effects when no roaming StoreFront store exists; otherwise it
     * returns the result of deleteStore.
     */
    public boolean deleteDefaultStore() {
        IStoreRepository.UserStoreInput defaultStore = findDefaultStore();
        if (defaultStore == null) {
            return false;
        }
        return deleteStore(defaultStore);
    }

    public IStoreRepository.UserStoreInput findDefaultStore() {
        IStoreRepository s = storeManager.getStoreRepository();
        List<IStoreRepository.UserStoreInput> currentStores = s.getStores();
        if (currentStores == null || currentStores.isEmpty()) {
            return null;
        }

        for (IStoreRepository.UserStoreInput userStore : currentStores) {
            Store store = userStore.getStore();
            if (store instanceof StoreFrontStore) {
                if (store.isRoaming()) {
                    return userStore;
                }
            }
        }

        return null;
    }

    /**
     * Only pinned shortcuts are examined. A shortcut matches when its intent carries a
     * STORE_SHORTCUT_ID extra equal to the nickname, so shortcuts without an intent are skipped,
     * and the returned list is empty when nothing matches.
     */
    public List<ShortcutInfo> getShortcutsForStore(String nickName) {
        ShortcutManager m = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
        List<ShortcutInfo> all = m.getShortcuts(ShortcutManager.FLAG_MATCH_PINNED);
        List<ShortcutInfo> removable = new ArrayList<>();

        for (ShortcutInfo si : all) {
            Intent i = si.getIntent();
            if (i != null) {
                if (nickName.equals(i.getStringExtra("STORE_SHORTCUT_ID"))) {
                    removable.add(si);
                }
            }
        }
        return removable;
    }

    public void logOffStore(IStoreRepository.UserStoreInput userStore) {
        // Auth state, session cookies and the client certificate selection are cleared before the
        // repository logoff call.
        AuthManagerWrapper.getInstance().reset();
        ReceiverUtils.PlatformHelper.clearSessionCookies();
        HttpClientFactory.clearCertificateSelection();
        IStoreRepository s = storeManager.getStoreRepository();
        AppLogger.verbose("StoreUtil","trying log off for:" + userStore.getUserInput());
        s.logOff(userStore.getUserInput(), userStore.getStore());
        // Roaming stores also clear the roaming handler, reset the navigator and clear the MDM
        // cache.
        if (userStore.getStore().isRoaming()) {
            storeManager.getRoamingHandler().clear();
            storeManager.reset();
            MDMHelper.clearCache();
        }
        // Removed for every store, roaming or not.
        storeManager.getPreferences().remove("tokenPersistenceStatus");
    }

    public boolean deleteStore(IStoreRepository.UserStoreInput userStore) {
        // Steps already done are not undone when a later one throws; any exception is logged and
        // reported as false. setLogoutState is called before logOffStore runs the repository
        // logoff.
        try {
            CemUtils.newPreferencesService().restoreToDefaults(CitrixApplication.getInstance(), userStore, ServiceLocator.getUseCaseRunner(), this::restoreDefaults);
            storeManager.getStoreRepository().setLogoutState(IStoreRepository.LogoutState.sendLogoffBroadcastToOtherListeners);
            cleanupStoreResources(userStore);
            // Removes all dynamic shortcuts of the app, not only those of this store.
            androidx.core.content.pm.ShortcutManagerCompat.removeAllDynamicShortcuts(CitrixApplication.getInstance().getContext());
            logOffStore(userStore);
            return true;
        } catch (Exception e) {
            AppLogger.error("StoreUtil","Store delete error");
            return false;
        }
    }

    public void cleanupStoreResources(IStoreRepository.UserStoreInput userStore) {
        // Pinned shortcuts are handled only when ShortcutHelper allows pinning for this nickname,
        // and file-type registrations are removed only for StoreFront stores.
        if (ShortcutHelper.canPinShortcut(context, userStore.getStore().getNickname())) {
            removeShortcutsFor(userStore);
        }
        if (userStore.getStore().getStoreType() == Store.StoreType.CITRIX_STOREFRONT) {
            AppLogger.warn("StoreUtil","FTA - disable mimetypes and remove mimetypes for Database table associated with this store " + userStore.getStore().getNickname());
            removeStoreMimeTypes(userStore.getStore());
        }
    }

    void removeShortcutsFor(IStoreRepository.UserStoreInput userStore) {
        // Matching shortcuts are passed to refreshShortcuts, which updates them with rebuilt icons
        // rather than removing them.
        List<ShortcutInfo> forRemoval = getShortcutsForStore(userStore.getStore().getNickname());
        if (!forRemoval.isEmpty()) {
            refreshShortcuts(forRemoval);
        }
    }

    public void removeStoreByName(String storename) {
        // Compares the user input case-insensitively and removes only the first match from the
        // list the cache returns; a null list does nothing.
        List<IStoreRepository.UserStoreInput> stores = storeManager.getStoreCache().getStores();
        if (stores == null) return;
        for (int i = 0; i < stores.size(); i++) {

            if ((stores.get(i)).getUserInput().equalsIgnoreCase(storename)) {
                stores.remove(i);
                break;
            }
        }
    }

    void refreshShortcuts(List<ShortcutInfo> all) {
        List<ShortcutInfo> reworked = new ArrayList<>();

        for (ShortcutInfo si : all) {
            // The intent is non-null here for lists from getShortcutsForStore. A "Desktop" type
            // extra selects the desktop icon; any other value, or no value, selects the app icon.
            int icon = "Desktop".equals(si.getIntent().getStringExtra("type")) ? ShortcutIcons.desktopIcon : ShortcutIcons.appIcon;
            reworked.add(buildShortcut(context, si, icon));
        }

        // updateShortcuts is skipped when the list is empty.
        if (!reworked.isEmpty()) {
            ShortcutManager m = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
            m.updateShortcuts(reworked);
        }
    }
}
