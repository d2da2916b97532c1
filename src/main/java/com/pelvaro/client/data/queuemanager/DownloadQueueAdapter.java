/*
 * Shows the download queue as list rows. getView reuses or inflates a row, fills it from the task
 * at that position, and treats position 0 as the active download, with a visible progress bar,
 * while every later row reads as pending. Each row's cancel button carries the item's id in its
 * tag; a click posts a task that passes that id to the callback. notifyDataSetChangedEx swaps the
 * adapter's contents for a copy of the given queue and refreshes the list.
 */
package com.pelvaro.client.data.queuemanager;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.Platform;
import com.pelvaro.client.data.DataItem;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DownloadQueueAdapter extends ArrayAdapter<SequentialDownloadQueueTask> {
    /**
     * May be null; cancel clicks are then ignored.
     */
    private DownloadQueueAdapterCallback m_callback;
    private Context m_context;
    private boolean m_isTabletDevice;

    public DownloadQueueAdapter(
            DownloadQueueAdapterCallback callback,
            Context context,
            int textViewResourceId,
            List<SequentialDownloadQueueTask> objects) {

        super(context, textViewResourceId, objects);
        this.m_callback = callback;
        this.m_context = context;
        // Tablet detection is done once here, not on every row bind.
        this.m_isTabletDevice = Platform.isTabletDevice(m_context);
        // With this on, clear and addAll notify the attached list on their own.
        this.setNotifyOnChange(true);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = null;
        // A recycled view is reused only when its tag is this adapter's ViewHolder; any other
        // view, or one with no tag, is replaced by a newly inflated row, so the cast below never
        // sees a foreign tag.
        if (convertView != null && convertView.getTag() != null &&
                convertView.getTag().getClass().equals(DownloadQueueAdapter.ViewHolder.class)) {
            rowView = convertView;
        } else {
            LayoutInflater li = (LayoutInflater) m_context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            if (m_isTabletDevice) {
                rowView = li.inflate(R.layout.datadownloaduploadqueuerow_tablet, null);
            } else {
                rowView = li.inflate(R.layout.datadownloaduploadqueuerow_tablet, null);
            }

            // Child views are looked up once and kept in the tag, so later binds of this row skip
            // findViewById.
            ViewHolder holder = new ViewHolder();
            holder.displayName = (TextView) rowView.findViewById(R.id.downloadUploadFilename);
            holder.status = (TextView) rowView.findViewById(R.id.downloadUploadStatus);
            holder.progressBar = (ProgressBar) rowView.findViewById(R.id.downloadUploadProgressBar);
            holder.cancelBtn = (ImageButton) rowView.findViewById(R.id.downloadUploadCancelButton);
            rowView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) rowView.getTag();
        SequentialDownloadQueueTask task = getItem(position);
        DataItem dataItem = task.getFileItem();
        holder.displayName.setText(dataItem.getDisplayName());
        // The tag is the item's id, which the click listener reads back to say which download to
        // cancel.
        holder.cancelBtn.setTag(dataItem.getId());
        holder.cancelBtn.setOnClickListener(m_clickListener);
        holder.cancelBtn.setVisibility(View.VISIBLE);
        // Both branches set the bar's visibility and the status text because a recycled row may
        // still show the other state; for example, position 0 shows downloading with the bar, and
        // position 2 shows pending with the bar hidden.
        if (position != 0) {
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.status.setText(com.pelvaro.Receiver.R.string.strFmdDownloadPending);
        } else {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.status.setText(com.pelvaro.Receiver.R.string.strFmdDownloading);
        }
        return rowView;
    }

    static public class ViewHolder {
        TextView displayName;
        TextView status;
        ProgressBar progressBar;
        ImageButton cancelBtn;
    }

    /**
     * One listener serves every row. Posting defers the callback until after the current click has
     * been handled, and the instanceof check ensures the tag read is a cancel button's, whose tag
     * is the String id set in getView.
     */
    private View.OnClickListener m_clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            v.post(new Runnable() {
                @Override
                public void run() {
                    if (m_callback != null) {
                        if (v instanceof ImageButton) {
                            String fileId = (String) v.getTag();
                            m_callback.onDownloadCancelled(fileId);
                        }
                    }
                }
            });
        }
    };

    /**
     * If downloadQueue is the very list the adapter was built on, clear() would empty it too;
     * copying first keeps the items for addAll. The final call notifies once more after both
     * changes.
     */
    public void notifyDataSetChangedEx(ArrayList<SequentialDownloadQueueTask> downloadQueue) {
        ArrayList<SequentialDownloadQueueTask> newReference = new ArrayList<>(downloadQueue);
        this.clear();
        this.addAll(newReference);
        super.notifyDataSetChanged();
    }
}
