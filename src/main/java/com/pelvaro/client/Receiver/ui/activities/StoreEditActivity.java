package com.pelvaro.client.Receiver.ui.activities;

import resources.R;
import device.DeviceHelper;
import app.factory.ComponentFactory;
import app.factory.ServiceFactory2;
import app.gdpr.GdprSettingsManager;
import app.resources2.ColorIds;
import app.resources2.LayoutIds;
import resources.ResourceIds;
import app.resources2.ViewIds;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.contracts.LoadingView;
import com.pelvaro.client.Receiver.contracts.StoreListView;
import com.pelvaro.client.Receiver.mdm.TalmeRen;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.ui.StoreViewHolder;
import com.pelvaro.client.Receiver.ui.dialogs.ConfirmDialog;
import com.pelvaro.client.Receiver.ui.dialogs.ErrorDialog;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.AppPreferences2;
import com.pelvaro.client.Receiver.util.SplashNavigator;
import com.pelvaro.client.Receiver.util.StoreUtil;
import com.pelvaro.mdm.api.MdmSdkFactory;
import com.pelvaro.mdm.api.MdmUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import launcher.ActivityLauncher;

public class StoreEditActivity extends BaseActivity implements LoadingView {

    StoreListView presenter;
    IStoreRepository.UserStoreInput selectedStore;
    private TextView titleView;
    private TextView detailView;
    private Spinner storeSpinner;
    private Spinner categorySpinner;
    private SwitchCompat smartCardSwitch;
    private MdmUtils mdmUtils;
    // Skip the selection events fired by programmatic setSelection calls
    private boolean ignoreStoreSelection = true;
    private boolean ignoreCategorySelection = true;
    private TextView editButton;
    private final StoreViewHolder.InfoListener storeClickListener = this::showStoreOptions;

    @Override
    protected boolean isDeferredSignOut() {
        return true;
    }

    /**
     * A managed policy makes the screen read-only; with no managed policy nothing is changed here.
     */
    public void applyManagedPolicy() {
        if (DeviceHelper.isManagedPolicy(AppPreferences2.getInstance().getInt("managePolicyType", 0))) {
            storeSpinner.setEnabled(false);
            categorySpinner.setEnabled(false);
            smartCardSwitch.setEnabled(false);
            editButton.setVisibility(View.GONE);
        }
    }

    /**
     * Runs only after the user confirms in showStoreOptions. Per-store GDPR settings and store
     * resources are cleared before the presenter reloads, so the refresh does not read stale
     * state.
     */
    private void applyStoreChanges(IStoreRepository.UserStoreInput input) {
        GdprSettingsManager.INSTANCE.clearStoreSettings(input.getStore().getAddress());
        new StoreUtil(new SplashNavigator(), CitrixApplication.getInstance()).cleanupStoreResources(input);
        androidx.core.content.pm.ShortcutManagerCompat.removeAllDynamicShortcuts(CitrixApplication.getInstance().getContext());
        // Reloads with the store loaded in onCreate, not the one passed in, so both must refer to
        // the same store.
        presenter.fetchStores(selectedStore);
        presenter.refresh();
    }

    private void showStoreOptions(IStoreRepository.UserStoreInput input) {
        AppLogger.warn("StoreEditActivity", "store Clicked:" + input.toString());
        ConfirmDialog confirmDialog = new ConfirmDialog(this, getLayoutInflater());
        confirmDialog.showConfirm(ResourceIds.confirmTitle, ResourceIds.confirmMessage, R.string.confirmButton, R.string.cancel, () -> applyStoreChanges(input), () -> {
        });
    }

    private void onSmartCardToggled(CompoundButton buttonView, boolean isChecked) {
        // Turning the switch off is forwarded to the presenter; turning it on is always refused
        // with an error and the switch is flipped back, which fires this listener again with
        // false.
        if (!isChecked) {
            presenter.setRefreshing(isChecked);
        } else {
            showErrorType(ErrorType.SMARTCARD_DISABLED);
            smartCardSwitch.setChecked(false);
        }
    }

    private void onEditClicked(View v) {
        Store store = selectedStore.getStore();
        // A roaming StoreFront store in MDM mode 2 cannot be edited in place and needs a sign-out
        // prompt instead; any other store goes straight to the confirm dialog.
        if (store instanceof StoreFrontStore && store.isRoaming() && AndroidUtil.getMdmMode() == 2) {
            showSignOutDialog();
        } else {
            storeClickListener.onStoreInfo(selectedStore);
        }
    }

    private void populateSpinners() {
        List<String> stores = presenter.getStores();
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, stores);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        storeSpinner.setAdapter(spinnerArrayAdapter);
        // The spinners are enabled only when the presenter allows it, and applyManagedPolicy may
        // disable them again afterwards.
        storeSpinner.setClickable(presenter.isRefreshing());
        storeSpinner.setEnabled(presenter.isRefreshing());

        List<String> categories = presenter.getItems();
        ArrayAdapter<String> categoryArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categories);
        categoryArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(categoryArrayAdapter);
        categorySpinner.setClickable(presenter.isSelected());
        categorySpinner.setEnabled(presenter.isSelected());
    }

    private void updateTitleView() {

        titleView.setText(presenter.getSubtitle());
        Drawable drawable = titleView.getBackground();
        // The badge background may be any of these drawable types; each needs its own setter. Any
        // other type keeps its color.
        if (drawable instanceof ShapeDrawable) {
            ((ShapeDrawable) drawable).getPaint().setColor(presenter.getPosition());
        } else if (drawable instanceof GradientDrawable) {
            ((GradientDrawable) drawable).setColor(presenter.getPosition());
        } else if (drawable instanceof ColorDrawable) {
            ((ColorDrawable) drawable).setColor(presenter.getPosition());
        }
    }

    private void setSpinnerListeners() {
        // Set the store selection before attaching the listener below; the resulting event is
        // absorbed by the ignoreStoreSelection flag, which starts out true.
        storeSpinner.setSelection(presenter.getSize());

        showSplashScreen();

        storeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView adapterView, View view, int storeIndex, long id) {
                // The first event after the listener is attached comes from the earlier
                // programmatic setSelection, not the user; swallow it once so the presenter is not
                // reset on open.
                if (ignoreStoreSelection) {
                    ignoreStoreSelection = false;
                    return;
                }
                // A user-picked store clears the bound selection before the new index is recorded;
                // fetchStores(null) must stay ahead of setCount.
                presenter.fetchStores(null);
                presenter.setCount(storeIndex);
            }

            @Override
            public void onNothingSelected(AdapterView adapterView) {

            }
        });

        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView adapterView, View view, int index, long id) {
                // showSplashScreen sets this flag back to true right before its own setSelection,
                // so each programmatic category change is skipped exactly once and later user
                // picks get through.
                if (ignoreCategorySelection) {
                    ignoreCategorySelection = false;
                    return;
                }
                presenter.fetchStores(null);
                presenter.setPosition(index);
            }

            @Override
            public void onNothingSelected(AdapterView adapterView) {

            }
        });
    }

    @Override
    public void showSplashScreen() {
        // Re-arm the skip flag first, otherwise the setSelection on the next line would be treated
        // as a user choice and call fetchStores(null).
        ignoreCategorySelection = true;
        categorySpinner.setSelection(presenter.getStoreCount());
        detailView.setText(presenter.getUrl());
    }

    @Override
    public void hideSplashScreen() {
        // Leaving the edit screen always returns to the store list and removes this activity from
        // the back stack.
        ActivityLauncher.start(this, ComponentFactory.getStoreListActivityClass());
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resetContentTopMargin();
        configureTabletLayout();
        presenter = ComponentFactory.createStorePresenter(this);
        IStoreRepository repository = ServiceFactory2.createStoreRepository();
        // Out-parameters filled by loadSelectedStore; they keep their empty defaults if the
        // repository leaves them untouched.
        AtomicInteger distribution = new AtomicInteger(0);
        StringBuilder title = new StringBuilder("");
        StringBuilder subtitle = new StringBuilder("");
        selectedStore = repository.getCachedState(distribution, title, subtitle);
        // With no selected store there is nothing to edit, so close at once; everything below
        // assumes a non-null selectedStore.
        if (selectedStore == null) {
            finish();
            return;
        }
        // Bind before any view setup, since populateSpinners, setSpinnerListeners and
        // updateTitleView all read from the presenter.
        presenter.loadStores(selectedStore, distribution.get(), title.toString(), subtitle.toString());
        FrameLayout parent = findViewById(ViewIds.contentFrame);
        getLayoutInflater().inflate(LayoutIds.storeEditContent, parent);

        // On tablets the root's margins are zeroed so the content fills the frame.
        if (isTabletDevice()) {
            ViewGroup.MarginLayoutParams params;
            RelativeLayout relativeLayout = findViewById(ViewIds.storeEditRoot);
            params = (ViewGroup.MarginLayoutParams) relativeLayout.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            relativeLayout.setLayoutParams(params);
        }

        configureCloseToolbar("white");
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            Drawable backgroundColor = new ColorDrawable(getResources().getColor(ColorIds.actionBarBackground));
            actionBar.setBackgroundDrawable(backgroundColor);
            actionBar.setTitle(ResourceIds.storeEditTitle);
        }

        titleView = findViewById(ViewIds.storeBadge);
        TextView textView = findViewById(ViewIds.storeTitle);
        textView.setText(presenter.getTitle());

        TextView labelView = findViewById(ViewIds.storeLabel);
        labelView.setText(presenter.getLabel());

        detailView = findViewById(ViewIds.storeDetail);
        storeSpinner = findViewById(ViewIds.storeSelector);
        categorySpinner = findViewById(ViewIds.categorySelector);
        ErrorDialog errorDialog = new ErrorDialog(this, getLayoutInflater());
        setDialog(errorDialog);
        smartCardSwitch = findViewById(ViewIds.smartCardToggle);
        // Set the initial state before adding the listener so loading the saved value does not
        // trigger onSmartCardToggled.
        smartCardSwitch.setChecked(presenter.isVisible());
        smartCardSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onSmartCardToggled(buttonView, isChecked));
        detailView.setEnabled(false);
        detailView.setClickable(false);
        // Adapters must be in place before setSpinnerListeners calls setSelection on them.
        populateSpinners();
        setSpinnerListeners();
        updateTitleView();

        if (!presenter.isEmpty()) {
            Toast.makeText(getBaseContext(), getString(ResourceIds.storeStatusNotice), Toast.LENGTH_LONG).show();
        }
        if (presenter.isLoading()) {
            Toast.makeText(getBaseContext(), getString(ResourceIds.storeLoadingNotice), Toast.LENGTH_LONG).show();
        }
        mdmUtils = new MdmSdkFactory().createMdmUtils(CitrixApplication.getInstance(), TalmeRen.INSTANCE);
        editButton = findViewById(ViewIds.editStoreButton);
        editButton.setOnClickListener(v -> onEditClicked(v));
        // The selected store is consumed once; clearing it means reopening this screen without a
        // new selection ends at the null check above.
        repository.clearCachedWrapper();
        // Runs last so a managed policy overrides the enabled states set earlier and hides the
        // edit button once it exists.
        applyManagedPolicy();
    }
}
