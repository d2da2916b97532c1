/*
 * Shows a bottom sheet that lists the user's stores, filled by a presenter through the
 * ResourceFilterView callbacks, and sends a tapped row down one of three paths. The presenter is
 * created one main-looper turn after the list and adapter are built, so the adapter exists before
 * any stores are reported. showFilters rebuilds the adapter's list with the stores, a no-accounts
 * footer when there are none, and an add-account row unless the device policy is managed. Tapping
 * a store records it in selectedStore, which canMigrate, connectToStore and onActivityResult then
 * read. Results arrive at onFilterResult, which dismisses the sheet and opens either the store web
 * screen or the store browser.
 */
package com.pelvaro.client.Receiver.ui.fragments.manageaccountfragment;

import app.divider.ListDividerDecoration;
import app.factory.ComponentFactory;
import launcher.ActivityLauncher;
import materialres.MaterialViewIds;
import device.DeviceHelper;
import org.koin.core.qualifier.QualifierKt;
import app.resources2.ColorRes;
import app.resources2.LayoutIds;
import res.ViewIds;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.contracts.ResourceFilterView;
import com.pelvaro.client.Receiver.contracts.StorePolicy;
import com.pelvaro.client.Receiver.contracts.StoreRepositoryView;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.PolicyDummyStore;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.ui.activities.BaseActivity;
import com.pelvaro.client.Receiver.ui.activities.PreferencesActivity;
import com.pelvaro.client.Receiver.ui.cloudmigration.CloudMigrationConstants;
import com.pelvaro.client.Receiver.ui.cloudmigration.activity.MigrationFeedbackActivity;
import com.pelvaro.client.Receiver.ui.cloudmigration.util.CloudMigrationHelper;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.AppPreferences2;
import com.pelvaro.client.Receiver.util.ReceiverUtils;
import com.pelvaro.client.Receiver.util.ReceiverUtils.PlatformHelper;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.koin.java.KoinJavaComponent;
import org.parceler.Parcels;

public class ManageAccountsBottomSheetFragment extends BottomSheetDialogFragment implements ResourceFilterView {
    private RecyclerView recyclerView;
    AccountAdapter adapter;
    private StoreRepositoryView presenter;
    /**
     * Store from the last tapped row; null until a store row is clicked, and read by canMigrate,
     * connectToStore and onActivityResult.
     */
    private IStoreRepository.UserStoreInput selectedStore = null;
    /**
     * Resolved from the Koin container under the qualifier "cloudMigrationHelper" when the
     * fragment is constructed; its flags decide migration in canMigrate.
     */
    public final CloudMigrationHelper cloudMigrationHelper = (CloudMigrationHelper) KoinJavaComponent.get(CloudMigrationHelper.class,
            QualifierKt.named("cloudMigrationHelper"));

    /**
     * Forces the sheet fully open rather than leaving it at its peek height, by finding the
     * Material bottom-sheet frame inside the dialog and setting its behavior state to expanded.
     */
    private static void expandBottomSheet(DialogInterface dialog) {
        FrameLayout bottomSheet = (FrameLayout) ((BottomSheetDialog) dialog).findViewById(MaterialViewIds.bottomSheet);
        BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Expansion runs in the show listener, once the dialog is showing and its bottom-sheet
        // frame can be looked up.
        dialog.setOnShowListener(d -> expandBottomSheet(d));

        return dialog;
    }

    private void attachPresenter() {
        // The presenter gets this fragment as its view and reports back through the
        // ResourceFilterView methods; auto-refresh is turned off.
        presenter = ComponentFactory.createStoreListPresenter(this);
        presenter.setAutoRefresh(false);
    }

    /**
     * Launches the add-store screen with a policy built from the selected placeholder store.
     */
    private void launchAddStore(IStoreRepository.UserStoreInput userStoreInput) {
        AppLogger.verbose("ManageAccountsFragment", "Launching Add Store Activity");
        // Only reached for POLICY_DUMMY stores, so the cast holds; the placeholder's address seeds
        // the policy and its roaming flag enables the web interface.
        PolicyDummyStore dummyStore = (PolicyDummyStore) userStoreInput.getStore();
        StorePolicy.StorePolicyBuilder policyBuilder = new StorePolicy.StorePolicyBuilder(dummyStore.getAddress());
        policyBuilder.setWebInterfaceEnabled(dummyStore.isRoaming());
        StorePolicy storePolicy = policyBuilder.build();
        Bundle bundle = new Bundle();
        // The policy travels wrapped by Parceler under the key "storePolicy", so the receiving
        // screen must unwrap it with the same key.
        bundle.putParcelable("storePolicy", Parcels.wrap(storePolicy));
        Intent addStoreIntent = new Intent(getActivity(), ComponentFactory.getAddStoreActivityClass());
        addStoreIntent.putExtras(bundle);
        ActivityLauncher.launch(getActivity(), addStoreIntent);
    }

    private void openMigrationFeedback() {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), MigrationFeedbackActivity.class);
            // Started for a result so that onActivityResult can refresh the selected store
            // afterwards; skipped when the fragment has no activity.
            startActivityForResult(intent, CloudMigrationConstants.getRequestCode());
        }
    }

    @Override
    public void showFilters(List filters) {
        // Clears and refills the list in place, because the adapter holds this same list object.
        adapter.items.clear();
        adapter.items.addAll(filters);

        // Example: zero stores on an unmanaged device gives two rows, the no-accounts footer then
        // the add-account row; three stores on a managed device gives just the three store rows.
        if (filters.size() == 0) {
            adapter.items.add(new NoAccountsViewObject());
        }

        // Policy type is read from preferences, with 0 used when it is unset; only unmanaged
        // policies get the add-account row.
        if (!DeviceHelper.isManagedPolicy(AppPreferences2.getInstance().getInt("managePolicyType", 0))) {
            adapter.items.add(new AddAccountViewObject());
        }

        // A full refresh is used because the list may have changed in both length and content.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setAllFilters(boolean filtersEnabled) {

    }

    /**
     * The expiry flag is written only when the cloud flag is on; otherwise the call does nothing.
     */
    public void setMigrationEnabled(boolean expiredFlag) {
        if (cloudMigrationHelper.getCloudFlag()) {
            cloudMigrationHelper.setExpiryFlag(expiredFlag);
        }
    }

    /**
     * Migration is offered only when the cloud flag is set, the selected store is not roaming, its
     * user input is an on-premises configuration URL, and the expiry flag is set. It reads
     * selectedStore, so it runs after a store row has been tapped.
     */
    protected boolean canMigrate() {
        return cloudMigrationHelper.getCloudFlag() &&
                !selectedStore.getStore().isRoaming() &&
                cloudMigrationHelper.isOnPremConfigUrl(selectedStore.getUserInput()) &&
                cloudMigrationHelper.getExpiryFlag();
    }

    @Override
    public void setErrorVisible(boolean errorVisible) {
        // True shows the platform progress indicator and false dismisses it.
        if (errorVisible) {
            PlatformHelper.showProgress(getContext());
        } else {
            PlatformHelper.dismissProgress(getContext());
        }

    }

    @Override
    public void showErrorType(ErrorType errorType) {
        // The error dialog is built with this fragment's layout inflater.
        PlatformHelper.showErrorDialog(getContext(), getLayoutInflater(), errorType);
    }

    @Override
    public void onFilterResult(boolean isPolicyValid, String storeId) {
        Intent intent;
        // A valid policy sets the expiry flag (when the cloud flag is on) and targets the store
        // web screen; an invalid one clears that flag and targets the store browser.
        if (isPolicyValid) {
            setMigrationEnabled(true);
            intent = new Intent(getContext(), ComponentFactory.getStoreWebActivityClass());

        } else {
            setMigrationEnabled(false);
            intent = new Intent(getContext(), ComponentFactory.getStoreBrowserActivityClass());
        }
        intent.putExtra("storeID", storeId);
        // The sheet is dismissed before either screen is launched.
        getDialog().dismiss();
        // The web path also passes the target class to the launcher separately, while the browser
        // path passes only the intent.
        if (isPolicyValid) {
            ActivityLauncher.launch(getActivity(), ComponentFactory.getStoreWebActivityClass(), intent);
        } else {
            ActivityLauncher.launch(getActivity(), intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Refresh happens only while the fragment is attached and its host is a
        // PreferencesActivity.
        if (resultCode == CloudMigrationConstants.getRequestCode()) {
            if (getContext() != null && getActivity() instanceof PreferencesActivity) {
                presenter.refreshStores(selectedStore);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.manageAccountsSheet, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Handler handler = new Handler(Looper.getMainLooper());

        // Starts empty; rows arrive later through showFilters.
        ArrayList adapterData = new ArrayList();

        recyclerView = view.findViewById(ViewIds.accountsList);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(llm);
        // Dividers follow the layout manager's orientation, which is vertical by default.
        recyclerView.addItemDecoration(new ListDividerDecoration(recyclerView.getContext(), llm.getOrientation()));
        adapter = new AccountAdapter(adapterData);
        recyclerView.setAdapter(adapter);

        // Posting delays presenter creation to a later main-looper turn, after the adapter is set,
        // so callbacks into showFilters find a non-null adapter.
        handler.post(() -> {
            attachPresenter();
        });
    }

    /**
     * Holds the no-accounts row, which has no bindings and no click handling.
     */
    private class FooterViewHolder extends RecyclerView.ViewHolder {
        FooterViewHolder(View itemView, ViewGroup parent) {
            super(itemView);
        }
    }

    private class AddStoreViewHolder extends RecyclerView.ViewHolder {
        AddStoreViewHolder(View itemView, ViewGroup parent) {
            super(itemView);
            itemView.setOnClickListener(v -> onAddStoreClick(v));
        }

        private void onAddStoreClick(View v) {
            // -1 is RecyclerView.NO_POSITION, returned while the row is being removed or laid out
            // again; clicks in that state are ignored.
            if (getAdapterPosition() == -1)
                return;

            getDialog().dismiss();
            // Opens the add-store screen without any policy extras, unlike launchAddStore.
            ActivityLauncher.launch(getActivity(), ComponentFactory.getAddStoreActivityClass());
        }
    }

    private class StoreViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView statusView;
        TextView subtitleView;
        int[] colors;

        StoreViewHolder(View itemView, ViewGroup parent, int[] colors) {
            super(itemView);
            // Gives the helper class of the same simple name the current context before binding
            // calls its static methods.
            com.pelvaro.client.Receiver.ui.StoreViewHolder.setAppContext(getContext());
            titleView = itemView.findViewById(ViewIds.storeTitle);
            subtitleView = itemView.findViewById(ViewIds.storeSubtitle);
            // The storeInitial view shows the store's initial, and its background is recolored for
            // each row.
            statusView = itemView.findViewById(ViewIds.storeInitial);
            itemView.setOnClickListener(v -> onItemClick(v));
            this.colors = colors;
        }

        private void onItemClick(View v) {
            if (getAdapterPosition() == -1)
                return;

            // The cast holds because only rows that are neither marker object get this holder.
            selectedStore = (IStoreRepository.UserStoreInput) adapter.items.get(getAdapterPosition());
            onStoreChosen();
        }


        private void connectToStore(){
            // Roaming stores set the migration flag before the refresh.
            if (selectedStore.getStore().isRoaming()) {
                cloudMigrationHelper.setMigrationFlag(true);
            }
            // Refresh only while the fragment is attached and its host is a BaseActivity.
            if (getContext() != null && getActivity() instanceof BaseActivity) {
                presenter.refreshStores(selectedStore);
            }
        }

        private void onStoreChosen() {
            // Order matters: placeholder stores go to add-store even if migration would apply; a
            // real store goes to migration feedback when canMigrate holds and otherwise connects.
            if (selectedStore.getStore().getStoreType() == Store.StoreType.POLICY_DUMMY) {
                launchAddStore(selectedStore);
            } else if (canMigrate()) {
                openMigrationFeedback();
            } else {
                connectToStore();
            }
        }
    }

    private class AccountAdapter extends RecyclerView.Adapter {
        private List items;

        /**
         * View-type codes are 0 for a store, 1 for add-account and 2 for the no-accounts footer;
         * they are unboxed wherever they are compared with ints.
         */
        public final Integer typeAddAccount = 1;
        public final Integer typeStore = 0;
        public final Integer typeFooter = 2;

        private int[] colors;

        AccountAdapter(List items) {
            this.items = items;
            // The palette is loaded once and shared by every store holder.
            colors = PlatformHelper.getColorArray(getContext(), ColorRes.storeColors);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Any item that is not one of the two marker objects is treated as a store.
            if (items.get(position) instanceof AddAccountViewObject) {
                return typeAddAccount;
            } else if (items.get(position) instanceof NoAccountsViewObject) {
                return typeFooter;
            } else {
                return typeStore;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Add-account and footer rows use static layouts, so only store rows are bound.
            if (holder instanceof StoreViewHolder) {
                StoreViewHolder storeViewHolder = ((StoreViewHolder) holder);
                storeViewHolder.titleView.setText(com.pelvaro.client.Receiver.ui.StoreViewHolder.getStoreName((IStoreRepository.UserStoreInput) items.get(position)));
                storeViewHolder.statusView.setText(com.pelvaro.client.Receiver.ui.StoreViewHolder.getInitial((IStoreRepository.UserStoreInput) items.get(position)));
                storeViewHolder.subtitleView.setText(ReceiverUtils.getStoreDisplayName((IStoreRepository.UserStoreInput) items.get(position)));
                // The helper picks the color from the row position and the palette.
                int color = com.pelvaro.client.Receiver.ui.StoreViewHolder.pickColor(position, storeViewHolder.colors);
                Drawable background = storeViewHolder.statusView.getBackground();
                // Each known background type sets its color differently, so each is handled on its
                // own; any other type keeps its current color.
                if (background instanceof ShapeDrawable) {
                    ((ShapeDrawable) background).getPaint().setColor(color);
                } else if (background instanceof GradientDrawable) {
                    ((GradientDrawable) background).setColor(color);
                } else if (background instanceof ColorDrawable) {
                    ((ColorDrawable) background).setColor(color);
                }
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Any view type other than 1 or 2 falls through to a store holder.
            if (viewType == typeAddAccount) {
                return new AddStoreViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.addAccountItem, parent, false), parent);
            } else if (typeFooter == viewType){
                return new FooterViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.noAccountsItem, parent, false), parent);
            } else {
                return new StoreViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.accountItem, parent, false), parent, colors);
            }
        }
    }
}
