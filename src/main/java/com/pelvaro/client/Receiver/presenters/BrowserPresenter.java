package com.pelvaro.client.Receiver.presenters;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import com.pelvaro.client.Receiver.contracts.MainScreenView;
import com.pelvaro.client.Receiver.contracts.StoreBrowserContract;
import com.pelvaro.client.Receiver.contracts.StoreBrowserView;
import com.pelvaro.client.Receiver.interactor.ServiceFactory2;
import com.pelvaro.client.Receiver.interactor.StoreWebInteractor;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.usecases.UseCase;

import java.util.Map;

/**
 * Presenter of the store web screen (StoreWebActivity): drives the store's web view, answers the
 * web UI through the view and hands mobile app installs and launches to MobileAppController.
 */
public class BrowserPresenter implements MainScreenView {

    private static final String PENDING_APP_INSTALL = "pendingAppInstall";

    public String resourceId;
    private Context context;
    private final StoreBrowserView view;
    private final Map<StoreBrowserContract.UseCases, UseCase> useCases;
    private final String storeId;
    private final StoreWebInteractor storeWebInteractor;
    private final ServiceFactory2 interactor = new ServiceFactory2();
    private MobileAppController controller;
    private Activity activity;
    private WebView webView;

    public BrowserPresenter(Context context, StoreBrowserView view, Map<StoreBrowserContract.UseCases, UseCase> useCases,
                            String storeId, StoreWebInteractor storeWebInteractor) {
        this.context = context;
        this.view = view;
        this.useCases = useCases;
        this.storeId = storeId;
        this.storeWebInteractor = storeWebInteractor;
    }

    public StoreBrowserView getView() {
        return view;
    }

    public Activity getActivity() {
        return activity;
    }

    public String getCurrentStoreID() {
        return storeId;
    }

    private IStoreRepository.UserStoreInput getStoreInput() {
        return storeWebInteractor.getStoreRepository().getStoreWrapper(storeId);
    }

    public String getStoreUrl() {
        IStoreRepository.UserStoreInput input = getStoreInput();
        return input == null || input.getPreferredStore().getUrl() == null ? "" : input.getPreferredStore().getUrl().toString();
    }

    /**
     * Mobile apps are installed and launched through Secure Hub; without it the user is offered
     * the enrollment dialog when asked for.
     */
    public boolean ensureXmEnrolled(boolean showPrompt) {
        boolean enrolled = interactor.getXmAdapter().isSecureHubInstalled(context);
        if (!enrolled && showPrompt) {
            view.showEnrollHubDialog();
        }
        return enrolled;
    }

    public void onMobileAppLaunched(Resource resource) {
        resourceId = resource.getId();
        view.showResourceLaunched(resource.getId(), resource.getResourceType(), System.currentTimeMillis());
    }

    public void savePendingAppInstall(Activity activity, String storeAppId, String callbackId) {
        interactor.getSettingsManager().putString(PENDING_APP_INSTALL, storeAppId + "\n" + callbackId);
    }

    public boolean isWorkProfileSupported() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MANAGED_USERS);
    }

    @Override
    public void attachContext(Context context) {
        this.context = context;
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    @Override
    public ServiceFactory2 getInteractor() {
        return interactor;
    }

    @Override
    public MobileAppController getController() {
        if (controller == null && getStoreInput() != null) {
            controller = new MobileAppController(context, this, getStoreInput());
        }
        return controller;
    }

    @Override
    public void attachWebView(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void onResume() {
        webView.onResume();
    }

    @Override
    public void onPause() {
        webView.onPause();
    }

    @Override
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    public void openUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    public void clearHistory() {
        webView.clearHistory();
    }

    @Override
    public void clearCache() {
        webView.clearCache(true);
    }

    @Override
    public void stopLoading() {
        webView.stopLoading();
    }

    @Override
    public void reloadPage() {
        webView.reload();
    }

    @Override
    public String getCurrentUrl() {
        return webView.getUrl();
    }

    @Override
    public boolean canGoBack() {
        return webView.canGoBack();
    }

    @Override
    public void goBack() {
        webView.goBack();
    }

    @Override
    public boolean canGoForward() {
        return webView.canGoForward();
    }

    @Override
    public void goForward() {
        webView.goForward();
    }

    /**
     * The web UI keeps its own history in one page: back only leaves it when the web view holds
     * more than that page and nothing in the app has changed the back stack.
     */
    @Override
    public boolean canNavigateBack(WebBackForwardList history, boolean webViewBackStackModified) {
        return !webViewBackStackModified && history.getCurrentIndex() > 0;
    }
}
