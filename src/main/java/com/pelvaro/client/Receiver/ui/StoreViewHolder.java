/*
 * A recycler row for one user-entered store, showing its name, URL and a coloured initial badge.
 * bind stores the input, derives the name and initial through the static helpers, and tints the
 * badge with a colour picked from the supplied palette by index. A row click goes to the select
 * listener, the info button to the info listener, and the launch button to the launch listener
 * with the same colour, initial and name. The static helpers read strings through a Context held
 * in a static field, which each constructor overwrites.
 */
package com.pelvaro.client.Receiver.ui;

import resources.ResourceIds;
import app.resources2.ViewIds;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.Store;

import device.DeviceHelper;

public class StoreViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final TextView nameView;
    private final TextView urlView;
    private final TextView initialView;
    private String initial;

    public interface SelectListener {
        public void onStoreSelect(IStoreRepository.UserStoreInput store);
    }

    public interface InfoListener {
        public void onStoreInfo(IStoreRepository.UserStoreInput store);
    }

    public interface LaunchListener {
        public void onStoreLaunch(IStoreRepository.UserStoreInput store, int colorLogo, String inINotial, String storeName);
    }

    private IStoreRepository.UserStoreInput store;

    private final SelectListener selectListener;
    private final InfoListener infoListener;
    private final LaunchListener launchListener;
    /**
     * Static, so it is shared by every holder and by the static helpers; it must be set before
     * getInitial or getStoreName runs.
     */
    private static Context appContext;

    private int[] colors;
    /**
     * -1 means no index has been bound yet; pickColor maps any negative index to the first colour.
     */
    private int colorIndex = -1;

    private ImageButton infoButton;
    private ImageButton launchButton;

    private final Handler handler;

    public StoreViewHolder(View itemView, int[] colors_,
                           final SelectListener selectListener,
                           final InfoListener infoListener,
                           final LaunchListener launchListener,
                           Context context,
                           int deviceType) {
        super(itemView);
        this.colors = colors_;
        setAppContext(context);
        itemView.setOnClickListener(this);
        initialView = itemView.findViewById(ViewIds.storeInitial);
        nameView = itemView.findViewById(ViewIds.storeName);
        urlView = itemView.findViewById(ViewIds.storeUrl);
        infoButton = itemView.findViewById(ViewIds.storeInfo);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                infoListener.onStoreInfo(store);
            }
        });
        this.infoListener = infoListener;
        this.selectListener = selectListener;
        handler = new Handler(Looper.getMainLooper()) {
            private void refreshLogo() {
                updateLogo();
            }

            @Override
            public void handleMessage(Message m) {
                if (m.what == 1) {
                    post(this::refreshLogo);
                }
            }
        };

        this.launchListener = launchListener;

        launchButton = itemView.findViewById(ViewIds.storeLaunch);
        launchButton.setOnClickListener(v -> onLaunch(v));

        // On restricted-policy devices the info button is hidden, leaving only selection and
        // launch.
        if (DeviceHelper.isRestrictedPolicy(deviceType)) {
            itemView.findViewById(ViewIds.storeInfo).setVisibility(View.GONE);
        }
    }

    /**
     * Storefront and discovery stores use the first letter of their display name, while PNA and
     * Web Interface stores use fixed resource strings. For a discovery store the name comes from
     * the user input, through getStoreName's default branch.
     */
    public static String getInitial(IStoreRepository.UserStoreInput store) {
        String result = "";
        switch (store.getStore().getStoreType()) {
            case DISCOVERY_STORE:
            case CITRIX_STOREFRONT: {
                String name = getStoreName(store);
                if (name == null || name.isEmpty()) {
                    return getAppContext().getResources().getString(ResourceIds.defaultStoreInitial);
                } else {
                    // For a name of "sales" the initial is "S"; upper-casing happens before taking
                    // the first character.
                    return name.toUpperCase().substring(0,1);
                }
            }
            case CITRIX_PNA:
                result = getAppContext().getResources().getString(ResourceIds.pnaStoreInitial);
                break;
            case CITRIX_WI_STORE:
                result = getAppContext().getResources().getString(ResourceIds.webInterfaceStoreInitial);
                break;
            case POLICY_DUMMY:
                result = "M";
                break;
            // Any other store type gets an empty initial.
            default:
                result ="";
        }
        return result;
    }

    /**
     * The index wraps around the palette: with five colours, index 7 gives colors[2]. An empty
     * array throws in both branches.
     */
    public static int pickColor(int index, int[] colors) {
        if (index < 0) {
            return colors[0];
        }
        return colors[index % colors.length];
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Storefront, Web Interface and policy stores prefer their configured name. When it is missing
     * or empty they fall back to a resource string, or for a storefront to the address. PNA always
     * uses a fixed string, and any other type shows the user's raw input.
     */
    public static String getStoreName(IStoreRepository.UserStoreInput userInputStore)
    {
        String storeName = "";
        switch (userInputStore.getStore().getStoreType())
        {
            case CITRIX_STOREFRONT:
            case CITRIX_WI_STORE:
            case POLICY_DUMMY: {
                String address = userInputStore.getStore().getAddress();
                storeName = userInputStore.getStore().getName();
                if (storeName == null || storeName.isEmpty()) {
                    if (userInputStore.getStore().getStoreType() == Store.StoreType.CITRIX_WI_STORE) {
                        storeName = getAppContext().getResources().getString(ResourceIds.webInterfaceStoreName);
                    }
                    else if (userInputStore.getStore().getStoreType() == Store.StoreType.POLICY_DUMMY) {
                        storeName = CitrixApplication.getInstance().getString(ResourceIds.policyStoreName);
                    }
                    else {
                        // Takes the text after the last '/': "a/b/StoreX" gives "StoreX". An
                        // address with no '/' is kept whole because lastIndexOf returns -1.
                        storeName = address.substring(address.lastIndexOf('/') + 1);
                        // An address ending in '/' yields an empty segment, so the whole address
                        // is used instead.
                        if (storeName == null || storeName.isEmpty()) {
                            storeName = address;
                        }
                    }
                }
                break;
            }
            case CITRIX_PNA:
            {
                storeName = getAppContext().getResources().getString(ResourceIds.pnaStoreName);
                break;
            }
            default:{
                storeName = userInputStore.getUserInput();
                break;
            }
        }

        return storeName;
    }

    private void onLaunch(View view) {
        // The colour, initial and name are recomputed here with the same helpers as the badge, so
        // the launch target matches what the row displays.
        launchListener.onStoreLaunch(store, pickColor(colorIndex, colors), getInitial(store), getStoreName(store));
    }
    public static void setAppContext(Context context) {
        StoreViewHolder.appContext = context;
    }

    private void updateLogo() {
        initialView.setText(initial);
        // The colour is applied by mutating the background drawable in place rather than replacing
        // it.
        int color = pickColor(colorIndex, colors);
        // The background may be any of these drawable types; tint whichever it is.
        Drawable drawable = initialView.getBackground();
        if (drawable instanceof ShapeDrawable) {
            ((ShapeDrawable)drawable).getPaint().setColor(color);
        } else if (drawable instanceof GradientDrawable) {
            ((GradientDrawable)drawable).setColor(color);
        } else if (drawable instanceof ColorDrawable) {
            ((ColorDrawable)drawable).setColor(color);
        }
    }

    /**
     * Expects a non-null store with a non-null URL.
     */
    public void bind(IStoreRepository.UserStoreInput store, int colorIndex) {
        this.store = store;
        nameView.setText(getStoreName(store));
        urlView.setText(this.store.getStore().getUrl().toString());
        // The initial and colour index must be stored before updateLogo, which reads both fields.
        this.initial = getInitial(this.store);
        this.colorIndex = colorIndex;
        updateLogo();
    }

    @Override
    public void onClick(View v) {
        // A click on the row itself selects the store; the info and launch buttons have their own
        // handlers.
        selectListener.onStoreSelect(store);
    }
}
