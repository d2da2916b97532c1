/*
 * Supplies store rows to a RecyclerView from a list of IStoreRepository.UserStoreInput entries.
 * The constructor resolves the color_storeArray resource into an int array of color values once.
 * onCreateViewHolder hands that array and the three click listeners to every StoreViewItem, and
 * onBindViewHolder passes each store together with its position. Unlike the resource adapter,
 * setList keeps the caller's order and only triggers a redraw.
 */
package com.pelvaro.client.Receiver.ui.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.ui.StoreViewItem;

import java.util.List;

public class StoreListAdapter extends RecyclerView.Adapter<StoreViewItem> {

    @NonNull
    private List<IStoreRepository.UserStoreInput> mList;

    @NonNull
    private final Context mContext;

    @NonNull
    private final StoreViewItem.StoreClickListener mClickListener;

    @NonNull
    private final StoreViewItem.RemoveStoreClickListener mRemoveStoreClickListener;

    @NonNull
    private final StoreViewItem.EditStoreClickListener mEditStoreClickListener;

    /**
     * Holds one resolved color per color_storeArray entry, in array order. The same array
     * reference is given to every view holder.
     */
    @NonNull
    private int[] m_storeColors;

    public StoreListAdapter(@NonNull Context context,
                            @NonNull StoreViewItem.StoreClickListener storeClickListener,
                            @NonNull StoreViewItem.RemoveStoreClickListener removeStoreClickListener,
                            @NonNull StoreViewItem.EditStoreClickListener editStoreClickListener) {
        mContext = context;
        mClickListener = storeClickListener;
        mRemoveStoreClickListener = removeStoreClickListener;
        mEditStoreClickListener = editStoreClickListener;
        TypedArray ta = context.getResources().obtainTypedArray(R.array.color_storeArray);
        m_storeColors = new int[ta.length()];

        // Resources.getColor(int, Theme) exists from API 23; earlier versions need the
        // single-argument form. Both loops read each entry's resource id, and getResourceId
        // returns 0 for an entry that is not a resource reference.
        if (Build.VERSION.SDK_INT >= 23) {
            for(int i=0;i<ta.length();i++)
            {
                m_storeColors[i] = context.getResources().getColor(ta.getResourceId(i, 0), null);
            }

        }
        else{
            for(int i=0;i<ta.length();i++)
            {
                m_storeColors[i] = context.getResources().getColor(ta.getResourceId(i, 0));
            }
        }

    }

    @NonNull
    public List<IStoreRepository.UserStoreInput> getList() {
        return mList;
    }

    public void setList(@NonNull List<IStoreRepository.UserStoreInput> list) {
        mList = list;
        notifyDataSetChanged();
    }

    @Override
    public StoreViewItem onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.store_view_item, parent, false);
        return new StoreViewItem(view, m_storeColors, mClickListener,
                mRemoveStoreClickListener, mEditStoreClickListener);
    }

    @Override
    public void onBindViewHolder(StoreViewItem holder, int position) {
        if (mList == null || mList.isEmpty()) return;
        holder.setStore(mList.get(position), position);
    }

    @Override
    public int getItemCount() {
        // Null and empty lists both report zero items, so RecyclerView never asks onBindViewHolder
        // for a row in those cases and its guard is only a fallback.
        return (mList != null && !mList.isEmpty()) ? mList.size() : 0;
    }
}
