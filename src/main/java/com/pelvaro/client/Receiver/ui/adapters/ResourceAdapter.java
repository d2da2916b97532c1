/*
 * Feeds a RecyclerView with Resource rows. setList stores the caller's list, sorts it in place by
 * title and asks the view to redraw. getItemCount and onBindViewHolder then read that same list to
 * size the view and fill each ResourceViewItem. Every holder created gets the one click listener
 * passed to the constructor.
 */
package com.pelvaro.client.Receiver.ui.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.ui.ResourceViewItem;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ResourceAdapter extends RecyclerView.Adapter<ResourceViewItem> {

    @NonNull
    private List<Resource> mList;

    @NonNull
    private final Context mContext;

    @NonNull
    private final ResourceViewItem.ResourceClickListener mClickListener;

    public ResourceAdapter(@NonNull Context context, @NonNull ResourceViewItem.ResourceClickListener listener) {
        mContext = context;
        mClickListener = listener;
    }

    @NonNull
    public List<Resource> getList() {
        return mList;
    }


    /**
     * Sorts mList in place, so the list handed to setList is reordered too. String.compareTo is
     * case-sensitive: titles "Beta" and "alpha" end up as Beta, alpha because 'B' sorts below 'a'.
     * A null title throws NullPointerException.
     */
    private void sortResources() {
        if (mList == null || mList.size() <= 0) {
            return;
        }

        Collections.sort(mList, new Comparator<Resource>() {
            @Override
            public int compare(Resource resource1, Resource resource2) {
                return resource1.getTitle().compareTo(resource2.getTitle());
            }
        });

    }

    public void setList(@NonNull List<Resource> list) {
        mList = list;
        // Sorting before notifyDataSetChanged means the redraw already sees the ordered list.
        sortResources();
        notifyDataSetChanged();
    }

    @Override
    public ResourceViewItem onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.resource_view_item, parent, false);
        return new ResourceViewItem(view, mClickListener);
    }

    @Override
    public void onBindViewHolder(ResourceViewItem holder, int position) {
        if (mList == null || mList.isEmpty()) return;
        holder.setResource(mList.get(position));
    }

    @Override
    public int getItemCount() {
        return (mList != null && !mList.isEmpty()) ? mList.size() : 0;
    }
}
