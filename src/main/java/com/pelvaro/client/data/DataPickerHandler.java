package com.pelvaro.client.data;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.Platform;
import com.pelvaro.client.gui.ReceiverAlertHandler;
import com.pelvaro.client.profilemanager.ProfileDatabase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The variant of the DataExplorerHandler that covers the UI Logic for the
 * approach in which users view a directory, and select certain files from
 * within it. The same directory could contain some unselected files as well,
 * so this handler keeps track of selected DataItems, and requests their links
 * when the user is done with the operation of selecting them.
 */
public class DataPickerHandler extends DataExplorerHandler {
	
	private HashMap<String, String> m_map = new HashMap<String, String>();
	
	private HashMap<String, DataItem> m_attachmentDataItems = new HashMap<String, DataItem>();
	
	public DataPickerHandler(Activity activity, ProfileDatabase ProfileDatabase, DataExplorerHandlerCallback clientCallback) {
		super(activity, ProfileDatabase, clientCallback);
	}
	
	protected View getActionButton() {
		return m_activity.findViewById(R.id.tablet_data_belt_attach_btn);
	}

	/**
	 * Recreates both maps, so any earlier selection is lost.
	 */
	protected void init() {
		m_map = new HashMap<String, String>();
		m_attachmentDataItems = new HashMap<String, DataItem>();
		
		// Link options sent with every request: no user info, no download notification, and -1 for
		// max downloads.
		m_map.put("requireuserinfo", "0");
		m_map.put("notifyOnDownload", "0");
		m_map.put("maxdownloads", "-1");
	
	}

	@Override
	protected void onAction() {
		if(Platform.isConnectedOrConnecting(m_activity)){
			// With nothing selected no request is made; the button is also disabled in that case.
			if (m_attachmentDataItems != null && m_attachmentDataItems.size() > 0) {
				ArrayList<DataItem> dataItems = new ArrayList<DataItem>(m_attachmentDataItems.values());
				m_dataBackPlane.requestDataLink(dataItems, m_map);
			}
		}
		else{
			ReceiverAlertHandler.showDialogWithOkButton(m_activity, 0,
					com.pelvaro.Receiver.R.string.networkNotAvailableMessage,null);
		}
	}
	
	protected void refreshActionButton(FolderDataItem argCurrentFolder) {
		refreshAttachmentButton();
	}

	
	
	/**
	 * Selection is keyed by item id, so checking the same id twice keeps one entry.
	 */
	protected void onDataBrowserItemCheckChanged(DataItem dataItem, boolean checked) {
		if (dataItem != null) {
			if (checked)
				m_attachmentDataItems.put(dataItem.getId(), dataItem);
			else
				m_attachmentDataItems.remove(dataItem.getId());
		}
		
		refreshAttachmentButton();
	}

	/**
	 * Redraws a recycled row's checkbox from the stored selection rather than from the view's old
	 * state.
	 */
	protected void updateCheckBox(CheckBox checkBox, String reqId) {
		if (m_attachmentDataItems.containsKey(reqId))
			checkBox.setChecked(true);
		else
			checkBox.setChecked(false);
	}
	
	private void refreshAttachmentButton() {
		if (m_attachmentDataItems != null && m_attachmentDataItems.size() > 0)
			m_actionButton.setEnabled(true);
		else
			m_actionButton.setEnabled(false);		
	}
}
