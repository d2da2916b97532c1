/*
 * RecyclerView adapter that shows Resource items ordered by title. setResources keeps the given
 * list, sorts it and triggers a full rebind; onCreateViewHolder inflates a row and gives it the
 * click listener, and onBindViewHolder delegates to bindItem, which hands the Resource at that
 * position to the holder. A null or empty list yields zero items instead of an exception.
 */
package app.ui4;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.resources2.LayoutIds;

import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.ui.ResourceViewHolder;

import java.util.Collections;
import java.util.List;

public class ResourceListAdapter extends RecyclerView.Adapter {
    private final Context context;
    private final ResourceViewHolder.ResourceListener clickListener;
    private List resources;

    public ResourceListAdapter(Context context, ResourceViewHolder.ResourceListener resourceListener) {
        this.context = context;
        this.clickListener = resourceListener;
    }

    private static int compareByName(Resource resource, Resource other) {
        return resource.getTitle().compareTo(other.getTitle());
    }

    private void sortResources() {
        List list = this.resources;
        if (list != null && list.size() > 0) {
            // Collections.sort is stable, so resources whose titles compare equal keep their
            // earlier relative order.
            Collections.sort(this.resources, (first, second) -> compareByName((Resource) first, (Resource) second));
        }
    }

    @Override
    public int getItemCount() {
        List list = this.resources;
        if (list == null || list.isEmpty()) {
            return 0;
        }
        return this.resources.size();
    }

    public void bindItem(ResourceViewHolder resourceViewHolder, int position) {
        List list = this.resources;
        if (list != null && !list.isEmpty()) {
            resourceViewHolder.bind((Resource) this.resources.get(position));
        }
    }

    @Override
    public ResourceViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ResourceViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(LayoutIds.resourceListItem, viewGroup, false), this.clickListener);
    }

    /**
     * The sort runs in place on the caller's list, so the caller sees the new order too;
     * notifyDataSetChanged comes after the sort so rows redraw in sorted order.
     */
    public void setResources(List list) {
        this.resources = list;
        sortResources();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ResourceViewHolder) holder, position);
    }
}
