/*
 * Shows a dialog with a data item's display name, last-modified date, modifier name and size, each
 * formatted by DataUtils into an inflated layout. All the work happens in the constructor:
 * creating the object inflates, fills and shows the dialog at once. No reference to the dialog is
 * kept, so it cannot be dismissed through this object.
 */
package com.pelvaro.client.data.UIElements;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.data.DataItem;
import com.pelvaro.client.data.DataUtils;

public class DataItemInfoDialogManager {
	
	private Activity m_activity;
	private DataItem m_dataItem;
	
	public DataItemInfoDialogManager(Activity activity, DataItem dataItem){
		m_activity = activity;
		m_dataItem = dataItem;
		
		View v = LayoutInflater.from(m_activity).inflate(R.layout.dataiteminfo_tablet, null);
		
		TextView name = (TextView)v.findViewById(R.id.tablet_data_belt_folder_name);
		TextView lastModified = (TextView)v.findViewById(R.id.tablet_data_belt_folder_last_modified);
		TextView lastModifiedBy = (TextView)v.findViewById(R.id.tablet_data_belt_folder_last_modified_by);
		TextView size = (TextView)v.findViewById(R.id.tablet_data_belt_folder_size);
		
		name.setText(m_dataItem.getDisplayName());
		lastModified.setText(DataUtils.getFormattedDate(m_dataItem));
		lastModifiedBy.setText(DataUtils.getFormattedName(m_dataItem));
		size.setText(DataUtils.getFormattedSize(m_dataItem));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
		builder.setView(v);
		Dialog d = builder.create();
		d.show();
    }

}
