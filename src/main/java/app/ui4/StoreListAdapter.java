/*
 * RecyclerView adapter for IStoreRepository.UserStoreInput entries, each shown by a
 * StoreViewHolder. The constructor resolves a color palette and a policy type once, and
 * onCreateViewHolder passes both, along with the select, info and launch listeners and the
 * context, to every new holder. bindStore hands the entry and its position to the holder; a null
 * or empty list yields zero items.
 */
package app.ui4;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import resources.ArrayIds;
import app.resources2.LayoutIds;

import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.ui.StoreViewHolder;
import com.pelvaro.client.Receiver.util.AppPreferences2;

import java.util.List;

public class StoreListAdapter extends RecyclerView.Adapter {
    private final Context context;
    private int[] colors;
    private final StoreViewHolder.InfoListener longClickListener;
    private final StoreViewHolder.LaunchListener menuListener;
    private int policyType;
    private final StoreViewHolder.SelectListener selectListener;
    private List stores;

    public StoreListAdapter(Context context, StoreViewHolder.SelectListener storeSelectListener, StoreViewHolder.InfoListener storeInfoListener, StoreViewHolder.LaunchListener storeLaunchListener) {
        this.context = context;
        this.selectListener = storeSelectListener;
        this.longClickListener = storeInfoListener;
        this.menuListener = storeLaunchListener;
        // Each array entry is a color resource id; getResourceId with default 0 fetches it and
        // getColor with a null theme turns it into the int color stored at the same index, so
        // colors has exactly one slot per typed-array entry.
        TypedArray colorArray = context.getResources().obtainTypedArray(ArrayIds.storeViewColors);
        this.colors = new int[colorArray.length()];
        // Read only here, defaulting to 0 when the preference is missing, so holders created later
        // still get the value from construction time.
        this.policyType = AppPreferences2.getInstance().getInt("managePolicyType", 0);
        for (int i = 0; i < colorArray.length(); i++) {
            this.colors[i] = context.getResources().getColor(colorArray.getResourceId(i, 0), null);
        }
    }

    public void bindStore(StoreViewHolder storeViewHolder, int position) {
        List list = this.stores;
        if (list != null && !list.isEmpty()) {
            storeViewHolder.bind((IStoreRepository.UserStoreInput) this.stores.get(position), position);
        }
    }

    @Override
    public StoreViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new StoreViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(LayoutIds.storeListItem, viewGroup, false), this.colors, this.selectListener, this.longClickListener, this.menuListener, this.context, this.policyType);
    }

    @Override
    public int getItemCount() {
        List list = this.stores;
        if (list == null || list.isEmpty()) {
            return 0;
        }
        return this.stores.size();
    }

    /**
     * The list is kept in the given order without sorting, and every row is rebound.
     */
    public void setStores(List list) {
        this.stores = list;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindStore((StoreViewHolder) holder, position);
    }
}
