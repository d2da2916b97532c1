/*
 * Presenter for a store-editing screen. loadStores must run first: it stores the UserStoreInput
 * record that the record-based methods read from this.storeRecord, plus a position, subtitle and
 * title. Read methods derive display values from the record's store, its current gateway and its
 * list of application gateways, which are matched by host name. Setters change the store's allowed
 * flag or its gateway and write through the store repository: they insert the record when the
 * repository has no matching entry and update the stored copy otherwise. getItems fills authTypes,
 * whose indexes getStoreCount and setPosition rely on, and fetchStores logs off all sessions
 * before deleting a store.
 */
package com.pelvaro.client.Receiver.presenters;

import app.analytics.AnalyticsTracker;

import android.os.Bundle;

import com.pelvaro.client.Receiver.XMHelper.XMAdapter;
import com.pelvaro.client.Receiver.config.AuthType;
import com.pelvaro.client.Receiver.contracts.LoadingView;
import com.pelvaro.client.Receiver.contracts.StoreListView;
import com.pelvaro.client.Receiver.mdm.MDMHelper;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.Gateway;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.usecases.LogOffAllUseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.AppPreferences2;
import com.pelvaro.common.uihdx.root_detection.RootDetector;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.zalbelia.lease.ConnectionLeaseJobs;
import app.factory.ServiceFactory2;
import app.factory.ServiceLocator;
import resources.ResourceIds;
import responsehandlers.CallbackAdapter;
import responsehandlers.ResponseCallback;
import flags.FeatureFlags;
import app.params2.EmptyRequest;
import app.params2.ResponseWithError;

public class StoreEditPresenter implements StoreListView {
    /**
     * Display labels for authentication types, index-aligned with authTypes; getItems clears and
     * rebuilds both on every call.
     */
    private ArrayList authTypeLabels;
    /**
     * AuthType values at the same indexes as authTypeLabels, so a picker index maps back to a
     * type. It is empty until getItems runs, so until then getStoreCount returns 0 and setPosition
     * throws IndexOutOfBoundsException.
     */
    private ArrayList authTypes;
    private final LoadingView view;
    private IStoreRepository.UserStoreInput storeRecord;
    private String title;
    private String subtitle;
    /**
     * Set by loadStores and returned unchanged by getPosition; no other method reads it.
     */
    private int position;

    public StoreEditPresenter(UseCaseHandler useCaseHandler, LoadingView loadingView) {
        this.view = loadingView;
        authTypeLabels = new ArrayList();
        authTypes = new ArrayList();
    }

    /**
     * Static accessor that the anonymous callback in fetchStores uses to reach the private view
     * field.
     */
    static /* synthetic */ LoadingView getView(StoreEditPresenter storeEditPresenter) {
        return storeEditPresenter.view;
    }

    /**
     * Walks AuthType.values() in declaration order. For each known type it appends a fixed English
     * label to the returned list and the type itself to the authTypes field, so the two stay
     * index-aligned. It appends without clearing authTypes, so the caller must clear that field
     * first, as getItems does. Example: if the enum declared SMS, UNKNOWN, RSA in that order, the
     * result would be [SMS, RSA] and authTypes would gain SMS then RSA.
     */
    private ArrayList buildAuthTypeLabels() {
        ArrayList list = new ArrayList();
        for (AuthType authType : AuthType.values()) {
            switch (authType) {
                case SMS:
                    list.add("SMS");
                    authTypes.add(authType);
                    break;
                case GATEWAY_KNOWS:
                    list.add("Gateway Knows");
                    authTypes.add(authType);
                    break;
                case RSA:
                    list.add("RSA");
                    authTypes.add(authType);
                    break;
                case CERT_AND_DOMAIN:
                    list.add("Cert and Domain");
                    authTypes.add(authType);
                    break;
                case CERT_AND_RSA:
                    list.add("Cert and RSA");
                    authTypes.add(authType);
                    break;
                case DOMAIN:
                    list.add("Domain");
                    authTypes.add(authType);
                    break;
                case DOMAIN_AND_RSA:
                    list.add("Domain and RSA");
                    authTypes.add(authType);
                    break;
                case NONE:
                    list.add("Anonymous");
                    authTypes.add(authType);
                    break;
                case CERT:
                    list.add("Cert");
                    authTypes.add(authType);
                    break;
                // UNKNOWN gets no entry, so it can never be picked, and getStoreCount falls back
                // to index 0 for a gateway of that type.
                case UNKNOWN:
                    break;
                // Reached by any enum constant without a case above; the constant is only logged
                // and is left out of both lists.
                default:
                    AppLogger.warn("StoreEditPresenter", ":AuthType to String can't be done, as this authtype is unknown at time of writing this code Ordinal:" + authType.ordinal() + " value:" + authType.toString());
                    break;
            }
        }
        return list;
    }

    /**
     * Compares host names only, case-insensitively, and ignores scheme, port and path. For
     * example, hosts "Store.Local" and "store.local" match.
     */
    private static boolean sameHost(URL url, URL url2) {
        return url.getHost().equalsIgnoreCase(url2.getHost());
    }

    /**
     * Persists only the allowed and hidden flags. When the repository already holds a matching
     * entry, those two flags are copied onto the stored store before updating it, so the stored
     * copy's other fields are kept. Otherwise the whole in-memory store is inserted.
     */
    private void saveStore() {
        IStoreRepository createStoreRepository = ServiceFactory2.createStoreRepository();
        IStoreRepository.UserStoreInput a10 = createStoreRepository.findStoreInput(this.storeRecord.getUserInput(), this.storeRecord.getStore());
        if (a10 == null) {
            createStoreRepository.insertStore(this.storeRecord.getUserInput(), this.storeRecord.getStore());
        } else {
            a10.getStore().setAllowed(this.storeRecord.getStore().isAllowed());
            a10.getStore().setHidden(this.storeRecord.getStore().isHidden());
            createStoreRepository.updateStore(this.storeRecord.getUserInput(), a10.getStore());
        }
    }

    /**
     * Returns the index in authTypes of the current gateway's auth type, which is the picker
     * position to preselect. Example: with authTypes [SMS, RSA, DOMAIN] and a gateway of type RSA,
     * the result is 1. It returns 0 when there is no gateway, no matching type, or authTypes is
     * still empty. Identity comparison is enough for enum constants.
     */
    @Override // com.pelvaro.client.Receiver.contracts.StoreListView
    public int getStoreCount() {
        Gateway gateway = this.storeRecord.getStore().getGateway();
        if (gateway == null) {
            return 0;
        }
        for (int i10 = 0; i10 < this.authTypes.size(); i10++) {
            if (this.authTypes.get(i10) == gateway.getAuthType()) {
                return i10;
            }
        }
        return 0;
    }

    /**
     * Lists each application gateway's URL as text, in list order. A null or empty list yields one
     * placeholder entry, so the result always has at least one row.
     */
    @Override // com.pelvaro.client.Receiver.contracts.StoreListView
    public List getStores() {
        ArrayList arrayList = new ArrayList();
        List applications = this.storeRecord.getStore().getApplications();
        if (applications == null || applications.size() == 0) {
            arrayList.add("<Not present>");
            return arrayList;
        }
        Iterator it = applications.iterator();
        while (it.hasNext()) {
            arrayList.add(((Gateway) it.next()).getUrl().toString());
        }
        return arrayList;
    }

    /**
     * True when the store has no current gateway, or when some application gateway shares the
     * gateway's host. False when there is a gateway but the application list is null or no host
     * matches. Example: a gateway on h1 with applications on [h2, h1] returns true at the second
     * element.
     */
    @Override // com.pelvaro.client.Receiver.contracts.StoreListView
    public boolean isEmpty() {
        Gateway gateway = this.storeRecord.getStore().getGateway();
        if (gateway == null) {
            return true;
        }
        if (this.storeRecord.getStore().getApplications() == null) {
            return false;
        }
        Iterator<Gateway> it = ((List<Gateway>) this.storeRecord.getStore().getApplications()).iterator();
        while (it.hasNext()) {
            if (sameHost(gateway.getUrl(), it.next().getUrl())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only if some application gateway shares the current gateway's host but has a different
     * auth type. No gateway, no application list or no such entry all give false.
     */
    @Override // com.pelvaro.client.Receiver.contracts.StoreListView
    public boolean isLoading() {
        Gateway gateway = this.storeRecord.getStore().getGateway();
        if (gateway == null) {
            return false;
        }
        if (this.storeRecord.getStore().getApplications() == null) {
            return false;
        }
        for (Gateway gateway2 : (List<Gateway>) this.storeRecord.getStore().getApplications()) {
            if (sameHost(gateway.getUrl(), gateway2.getUrl()) && gateway.getAuthType() != gateway2.getAuthType()) {
                return true;
            }
        }
        return false;
    }

    @Override // com.pelvaro.client.Receiver.contracts.StoreListView
    public int getPosition() {
        return this.position;
    }

    @Override // com.pelvaro.client.Receiver.contracts.StoreListView
    public boolean isSelected() {
        return this.storeRecord.getStore().getGateway() != null;
    }

    /**
     * Treats i10 as an index into authTypes, so getItems must have run first. It builds a fresh
     * Gateway from the current gateway's URL and the chosen auth type, converted to its string
     * form by AMParams. Without a stored match, the in-memory store gets the new gateway and is
     * inserted. With a match, the stored copy gets it and is updated.
     */
    @Override // com.pelvaro.client.Receiver.contracts.StoreListView
    public void setPosition(int i10) {
        IStoreRepository createStoreRepository = ServiceFactory2.createStoreRepository();
        IStoreRepository.UserStoreInput a10 = createStoreRepository.findStoreInput(this.storeRecord.getUserInput(), this.storeRecord.getStore());
        if (a10 == null) {
            Gateway copy = Gateway.copy(this.storeRecord.getStore().getGateway());
            this.storeRecord.getStore().setGateway(new Gateway(copy.getUrl(), AMParams.authTypeToString((AuthType) this.authTypes.get(i10))));
            createStoreRepository.insertStore(this.storeRecord.getUserInput(), this.storeRecord.getStore());
            return;
        }
        Gateway copy2 = Gateway.copy(this.storeRecord.getStore().getGateway());
        a10.getStore().setGateway(new Gateway(copy2.getUrl(), AMParams.authTypeToString((AuthType) this.authTypes.get(i10))));
        createStoreRepository.updateStore(this.storeRecord.getUserInput(), a10.getStore());
    }

    @Override // com.pelvaro.client.Receiver.contracts.StoreListView
    public String getTitle() {
        return this.title;
    }

    /**
     * The third argument becomes the subtitle and the fourth the title.
     */
    @Override // com.pelvaro.client.Receiver.contracts.StoreListView
    public void loadStores(IStoreRepository.UserStoreInput userStoreInput, int i10, String str, String str2) {
        this.storeRecord = userStoreInput;
        this.position = i10;
        this.subtitle = str;
        this.title = str2;
    }

    /**
     * Returns at once when the repository holds no stores. Otherwise it sets the
     * sendLogoffBroadcastToOtherListeners logout state, clears any earlier cancel on the
     * log-off-all use case and runs it with an empty request. Both callback paths clear that
     * logout state again. Only the success path clears the MDM cache, hides the splash screen and
     * deletes the store. On failure the store stays and only a log entry is written.
     */
    @Override // com.pelvaro.client.Receiver.contracts.StoreListView
    public void fetchStores(final IStoreRepository.UserStoreInput userStoreInput) {
        if (!isRepositoryReady()) {
            return;
        }
        UseCaseHandler useCaseRunner = ServiceLocator.getUseCaseRunner();
        final IStoreRepository createStoreRepository = ServiceFactory2.createStoreRepository();
        createStoreRepository.setLogoutState(IStoreRepository.LogoutState.sendLogoffBroadcastToOtherListeners);
        LogOffAllUseCase createLogOffUseCase = (LogOffAllUseCase) ServiceFactory2.createLogOffAllUseCase();
        EmptyRequest createEmptyModel = ServiceFactory2.createEmptyModel();
        createLogOffUseCase.clearCancel();
        useCaseRunner.execute(createLogOffUseCase, createEmptyModel, new CallbackAdapter(new ResponseCallback() { // from class: com.pelvaro.client.Receiver.presenters.StoreEditPresenter.1
            @Override // callbacks.ResponseCallback
            public void handleResponse(ResponseWithError responseWithError) {
                MDMHelper.clearCache();
                AppLogger.warn("StoreEditPresenter", "LogOff All Successful from StoreEdit");
                createStoreRepository.clearLogoutState(IStoreRepository.LogoutState.sendLogoffBroadcastToOtherListeners);
                StoreEditPresenter.getView(StoreEditPresenter.this).hideSplashScreen();
                IStoreRepository.UserStoreInput userStoreInput2 = userStoreInput;
                // A null record means log off only; nothing is deleted.
                if (userStoreInput2 != null) {
                    StoreEditPresenter.this.deleteStore(userStoreInput2);
                }
            }

            @Override // callbacks.ResponseCallback
            public void reportError(ResponseWithError responseWithError) {
                AppLogger.info("StoreEditPresenter", "LogOff All UnSuccessful from StoreEdit:" + responseWithError.toString());
                createStoreRepository.clearLogoutState(IStoreRepository.LogoutState.sendLogoffBroadcastToOtherListeners);
            }
        }));
    }

    /**
     * Sets the allowed flag on the in-memory store, then persists it through saveStore, which also
     * copies the hidden flag.
     */
    @Override // com.pelvaro.client.Receiver.contracts.StoreListView
    public void setRefreshing(boolean z10) {
        this.storeRecord.getStore().setAllowed(z10);
        saveStore();
    }

    @Override // com.pelvaro.client.Receiver.contracts.StoreListView
    public String getSubtitle() {
        return this.subtitle;
    }

    /**
     * Makes application gateway i10 the store's current gateway by setting a copy of that element,
     * then saves it (insert without a stored match, update otherwise) and shows the splash screen.
     * A null or empty in-memory application list returns early, with nothing saved or shown. In
     * the update branch, i10 indexes the stored copy's application list.
     */
    @Override // com.pelvaro.client.Receiver.contracts.StoreListView
    public void setCount(int i10) {
        List applications = this.storeRecord.getStore().getApplications();
        if (applications == null || applications.size() == 0) {
            return;
        }
        IStoreRepository createStoreRepository = ServiceFactory2.createStoreRepository();
        IStoreRepository.UserStoreInput a10 = createStoreRepository.findStoreInput(this.storeRecord.getUserInput(), this.storeRecord.getStore());
        if (a10 == null) {
            Gateway copy = Gateway.copy((Gateway) this.storeRecord.getStore().getApplications().get(i10));
            this.storeRecord.getStore().setGateway(copy);
            createStoreRepository.insertStore(this.storeRecord.getUserInput(), this.storeRecord.getStore());
        } else {
            Gateway copy2 = Gateway.copy((Gateway) a10.getStore().getApplications().get(i10));
            a10.getStore().setGateway(copy2);
            createStoreRepository.updateStore(a10.getUserInput(), a10.getStore());
        }
        this.view.showSplashScreen();
    }

    /**
     * Text of the current gateway URL, or the placeholder when there is no gateway.
     */
    @Override // com.pelvaro.client.Receiver.contracts.StoreListView
    public String getUrl() {
        Gateway gateway = this.storeRecord.getStore().getGateway();
        if (gateway == null) {
            return "<Not present>";
        }
        return gateway.getUrl().toString();
    }

    @Override // com.pelvaro.client.Receiver.contracts.StoreListView
    public void refresh() {
        Bundle bundle = new Bundle();
        bundle.putString("Store_Url", null);
        AnalyticsTracker.getInstance().trackBundle(bundle);
    }

    /**
     * True only when there is a current gateway and more than one application gateway; a single
     * entry gives false.
     */
    @Override // com.pelvaro.client.Receiver.contracts.StoreListView
    public boolean isRefreshing() {
        List applications;
        Gateway gateway = this.storeRecord.getStore().getGateway();
        return gateway != null && (applications = this.storeRecord.getStore().getApplications()) != null && applications.size() > 1;
    }

    /**
     * Uses the store's own URL, not the gateway URL.
     */
    @Override // com.pelvaro.client.Receiver.contracts.StoreListView
    public String getLabel() {
        return this.storeRecord.getStore().getUrl().toString();
    }

    /**
     * Clears both lists first, so entries never pile up across calls; this empties the list object
     * returned by an earlier call. Without a gateway the result is one placeholder label paired
     * with AuthType.NONE, so getStoreCount's 0 still points at an entry. With a gateway it holds
     * every known type.
     */
    @Override // com.pelvaro.client.Receiver.contracts.StoreListView
    public List getItems() {
        this.authTypeLabels.clear();
        this.authTypes.clear();
        if (this.storeRecord.getStore().getGateway() == null) {
            this.authTypeLabels.add("<Not present>");
            this.authTypes.add(AuthType.NONE);
            return this.authTypeLabels;
        }
        this.authTypeLabels = buildAuthTypeLabels();
        return this.authTypeLabels;
    }

    @Override // com.pelvaro.client.Receiver.contracts.StoreListView
    public boolean isVisible() {
        return this.storeRecord.getStore().isAllowed();
    }

    /**
     * Index of the first application gateway on the same host as the current gateway. Example:
     * hosts [h2, h1, h1] with a gateway on h1 give 1. It returns 0 when there is no gateway, no
     * list or no match, which looks the same as a match at index 0.
     */
    @Override // com.pelvaro.client.Receiver.contracts.StoreListView
    public int getSize() {
        Gateway gateway = this.storeRecord.getStore().getGateway();
        if (gateway == null) {
            return 0;
        }
        if (this.storeRecord.getStore().getApplications() == null) {
            return 0;
        }
        int i10 = 0;
        for (Gateway gateway2 : (List<Gateway>) this.storeRecord.getStore().getApplications()) {
            if (sameHost(gateway.getUrl(), gateway2.getUrl())) {
                return i10;
            }
            i10++;
        }
        return 0;
    }

    /**
     * Guard for fetchStores: true when the repository reports any stored store.
     */
    public boolean isRepositoryReady() {
        return ServiceFactory2.createStoreRepository().hasStores();
    }

    /**
     * Clears per-store state around the repository removal. StoreFrontStore instances also get
     * their connection leases reset. Feature flags are cleared by nickname for every store, and
     * the root-detection policy is deleted when that flag is on. Roaming stores also reset the hub
     * and clear the MDM cache. Finally the splash screen is hidden and the tokenPersistenceStatus
     * preference is removed.
     */
    public void deleteStore(IStoreRepository.UserStoreInput userStoreInput) {
        Store store = userStoreInput.getStore();
        if (store instanceof StoreFrontStore) {
            AppLogger.verbose("StoreEditPresenter", "Delete lease files and keys files when removing store");
            ConnectionLeaseJobs.ConnectionLeaseJobsFactory.resetStoreLeases(store.getNickname());
        }
        IStoreRepository createStoreRepository = ServiceFactory2.createStoreRepository();
        FeatureFlags.getInstance().clearStoreFlags(store.getNickname());
        if (FeatureFlags.getInstance().isEnabled(ResourceIds.ROOT_DETECTION)) {
            RootDetector.Companion.getInstance(CitrixApplication.getAppContext()).deletePolicy(store.getNickname());
        }
        createStoreRepository.removeStore(userStoreInput.getUserInput(), store);
        if (store.isRoaming()) {
            XMAdapter.getInstance().resetHub();
            MDMHelper.clearCache();
        }
        this.view.hideSplashScreen();
        AppPreferences2.getInstance().removeValue("tokenPersistenceStatus");
    }
}
