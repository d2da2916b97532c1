/*
 * Shows a list dialog of published applications, one row per cursor record, as soon as the manager
 * is constructed, and closes it on a tap outside. The inner cursor adapter inflates each row,
 * caches its icon and name views in a holder kept as the row's tag, and fills them from the
 * cursor's "icon" blob and "fName" text. Tapping a row hands the file, the file item and the row
 * id to the caller's callback, then dismisses the dialog.
 */
package com.pelvaro.client.data.UIElements;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.data.FileDataItem;

import java.io.File;

public class DataPublishedApplicationPickerDialogManager {

    private Activity m_activity;
    private Dialog m_dialog;
    private ListView m_listView;
    private Cursor m_cursor;
    private DataPublishedApplicationPickerCallback m_callback;
    private File m_fileToBeOpened;
    private FileDataItem m_fileItem;
    private DataPublishedApplicationPickerAdapter m_adapter;

    /**
     * The constructor does all the work: the list, adapter and click listener are set up before
     * the view is attached and the dialog is created, because show() runs at the end; callers only
     * need to construct the object.
     */
    public DataPublishedApplicationPickerDialogManager(Activity activity,
    		Cursor publishedApplicationCursor, File fileToBeOpened,FileDataItem fileItem, DataPublishedApplicationPickerCallback callback){

        this.m_activity = activity;
        this.m_listView = new ListView(m_activity);
        this.m_cursor = publishedApplicationCursor;
        this.m_callback = callback;
        this.m_fileToBeOpened = fileToBeOpened;
        this.m_fileItem = fileItem;

        AlertDialog.Builder builder = new AlertDialog.Builder(this.m_activity);
        builder.setTitle(R.string.strFmdChoosePublishedApplication);

        this.m_adapter = new DataPublishedApplicationPickerAdapter(this.m_activity, this.m_cursor);
        this.m_listView.setAdapter(this.m_adapter);
        setViewCallBacks();

        builder.setView(m_listView);
        this.m_dialog = builder.create();
        this.m_dialog.setCanceledOnTouchOutside(true);
        this.m_dialog.show();
    }

    private void setViewCallBacks() {

        // Set up listener for clicking on application
        this.m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // id is the row id that CursorAdapter reports for the tapped position, read from
                // the cursor's "_id" column, which CursorAdapter requires; the callback runs
                // before the dialog is dismissed.
                m_callback.onDataPublishedApplicationPicked(m_fileToBeOpened, m_fileItem, id);
                m_dialog.dismiss();
            }
        });
    }
    private class DataPublishedApplicationPickerAdapter extends CursorAdapter {

        private Context m_context;
        private int m_iconColumnIndex;
        private int m_fNameColumnIndex;

    public DataPublishedApplicationPickerAdapter(Context context, Cursor c) {
        // The third argument turns on auto-requery, so the adapter refreshes when the cursor's
        // content changes.
        super(context, c, true);
        this.m_context = context;

        // Column indexes are looked up once here and reused for every row; getColumnIndex returns
        // -1 when the cursor lacks the column.
        this.m_iconColumnIndex = c.getColumnIndex("icon");
        this.m_fNameColumnIndex = c.getColumnIndex("fName");
    }
    @Override
    public void bindView(View rowView, Context context, Cursor cursor) {
        // The holder is the tag that newView attaches, so this method relies on rowView having
        // been built by newView.
        final ViewHolder holder = (ViewHolder) rowView.getTag();
        byte[] appIcon = cursor.getBlob(this.m_iconColumnIndex);
        String appName = cursor.getString(this.m_fNameColumnIndex);

        Bitmap bitmap;
        if (appIcon != null) {
            // decodeByteArray returns null for bytes it cannot decode, so both a null blob and an
            // unreadable image fall through to the default icon below.
            bitmap = BitmapFactory.decodeByteArray(appIcon, 0, appIcon.length);
        }
        else {
            bitmap = null;
        }

        if (bitmap != null) {
            holder.appIcon.setImageBitmap(bitmap);
        }
        else {
            holder.appIcon.setImageDrawable(m_context.getResources().getDrawable(com.pelvaro.Receiver_Classic.R.drawable.icon));
        }
        holder.appName.setText(appName);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)this.m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = inflater.inflate(com.pelvaro.Receiver_Classic.R.layout.datapublishedappselectionrow_tablet , null);

        // Set up the ViewHolder Pattern for efficiency
        ViewHolder holder = new DataPublishedApplicationPickerAdapter.ViewHolder();

        holder.appIcon = (ImageView) rowView.findViewById(com.pelvaro.Receiver_Classic.R.id.publishedapplicationicon);
        holder.appName = (TextView) rowView.findViewById(com.pelvaro.Receiver_Classic.R.id.publishedapplicationname);

        rowView.setTag(holder);

        // Fill the new row with the icon and name of the current cursor entry
        bindView(rowView, this.m_context, cursor);

        return rowView;
    }
    /**
     * Keeps the row's icon and name views so that binding a recycled row needs no findViewById
     * lookups.
     */
    public class ViewHolder {
        ImageView appIcon;
        TextView appName;
    }
}

public interface DataPublishedApplicationPickerCallback {

/**
 * fId is the picked row's id from the cursor, passed with the file and item that were given to the
 * constructor.
 */
public void onDataPublishedApplicationPicked(File fileToBeOpened, FileDataItem fileItem, long fId);
}

}
