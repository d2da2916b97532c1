/*
 * Builds and shows, on construction, a two-tab dialog for sharing a file or folder: one tab emails
 * a share to recipients and the other requests a copyable link. The constructor sets up both tabs
 * and looks up the active data account to format the current user's name for the default subject.
 * It then wires the buttons. Each action button reads its tab's check boxes and expiration spinner
 * into a string map and passes it to the backplane's requestFileShare, with the last argument
 * false for email and true for a link. Every button ends by removing the activity's managed dialog
 * and dismissing this one.
 */
package com.pelvaro.client.data.UIElements;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.Toast;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.Util;
import com.pelvaro.client.data.DataAccount;
import com.pelvaro.client.data.DataBackplane;
import com.pelvaro.client.data.DataDialogBuilder;
import com.pelvaro.client.data.DataItem;
import com.pelvaro.client.data.DataUtils;
import com.pelvaro.client.data.FileDataItem;
import org.apache.commons.validator.routines.EmailValidator;
import com.pelvaro.client.profilemanager.ProfileDatabase;

import java.util.HashMap;

public class FileFolderSendDialogManager {
	
	private Activity m_activity;
    private Dialog m_dialog;
    private View m_layout;
    private DataItem m_dataItem;
    private AlertDialog.Builder m_builder;
    private DataBackplane m_dataBackPlane;
    private InputMethodManager m_imm;
	 
    /**
     * Formatted name of the active account's user; it is set in the constructor and used only to
     * build the default email subject.
     */
    private String m_currentUserName = "";
	public FileFolderSendDialogManager(Activity activity, 
			DataItem dataItem, View layout, AlertDialog.Builder builder, DataBackplane dataBackplane) {
		
		this.m_activity    = activity;
		this.m_dataItem    = dataItem;
		this.m_layout      = layout;
		this.m_builder     = builder;
		this.m_dataBackPlane = dataBackplane;
		this.m_dialog      = m_builder.create();
		
		// Create the tabbed dialog.  In order to access the tabs from here, it is necessary to 
		// call setup on the TabHost before adding tab specs.
		TabHost tabHost = (TabHost) m_layout.findViewById(R.id.tabhost);
		tabHost.setup();

		TabHost.TabSpec spec;
		spec = tabHost.newTabSpec("tag1");
		spec.setContent(R.id.sendLayout);
		
		// The first tab's label depends on the item type: a FileDataItem gets the send-file text,
		// and any other DataItem gets the send-folder text.
		if (this.m_dataItem instanceof FileDataItem) {
			spec.setIndicator(this.m_activity.getString(com.pelvaro.Receiver.R.string.strFmdSendFileText).toUpperCase());
		}
		else {
			spec.setIndicator(this.m_activity.getString(com.pelvaro.Receiver.R.string.strFmdSendFolderText).toUpperCase());
		}
		tabHost.addTab(spec);

		
		// Tab for copy file or folder link
		spec = tabHost.newTabSpec("tag2");
		spec.setContent(R.id.copyLinkLayout);
		spec.setIndicator(this.m_activity.getString(com.pelvaro.Receiver.R.string.strFmdCopyFileAndFolderLink).toUpperCase());
		tabHost.addTab(spec);
		
		

		// Resolve the active data account id, load that account from the profile database and
		// format its user name. This runs before the listeners are wired, so the subject default
		// is ready before any click.
		ProfileDatabase db = ProfileDatabase.obtainProfileDatabase(m_activity);
		int dataAccountId = DataUtils.getActiveDataAccount(m_activity);
		DataAccount dataAccount= db.getDataAccount(dataAccountId);
		m_currentUserName = DataUtils.getCurrentUserFormattedName(dataAccount);
		
		this.m_imm = (InputMethodManager)m_activity.getSystemService(Context.INPUT_METHOD_SERVICE);

		setViewCallBacks();
		// Taps outside the dialog do not close it; each of its buttons dismisses it explicitly.
		this.m_dialog.setCanceledOnTouchOutside(false);
        this.m_dialog.show();
	}
	
	private void setViewCallBacks() {
    	
    	// A final local so the anonymous listeners below can capture the item.
    	final DataItem dataItemtoSend = this.m_dataItem;
    	
    	Button copyFileLinkButton = (Button) m_layout.findViewById(R.id.fmdCopylink); // Copy Link button
    	
		// Email part that needs to be used.
		final DataAutoCompleteTextView to = (DataAutoCompleteTextView) m_layout.findViewById(R.id.fmdTo);			
		final EditText subject = (EditText) m_layout.findViewById(R.id.fmdSubject);
		final EditText body    = (EditText) m_layout.findViewById(R.id.fmdBody);
		
		final CheckBox ccSender    = (CheckBox) m_layout.findViewById(R.id.fmdCcSender);
		final CheckBox requireLogin    = (CheckBox) m_layout.findViewById(R.id.fmdRequireLogin);
		final CheckBox notifyOnDownload    = (CheckBox) m_layout.findViewById(R.id.fmdNotifyOnDownload);
		
		final CheckBox requireLoginCopyLink    = (CheckBox) m_layout.findViewById(R.id.fmdRequireLoginCopyLink);
		final CheckBox notifyOnDownloadCopyLink    = (CheckBox) m_layout.findViewById(R.id.fmdNotifyOnDownloadCopyLink);
		
		Button sendFileOrFolder   = (Button) m_layout.findViewById(R.id.fmdSend); //Send File Or folder button
		
		Button cancel    = (Button) m_layout.findViewById(R.id.fmdSendCancel);
		
		Button cancelCopyLink    = (Button) m_layout.findViewById(R.id.fmdSendCancelCopyLink);
		
		// Start the email fields blank, whatever text the supplied layout already holds.
		to.setText("");
		subject.setText("");
		body.setText("");
	
		body.setHint(com.pelvaro.Receiver.R.string.strfmdOptionalCustomNote);//optional custom notes hint text
		
		// creating spinner for send File part
		final Spinner spinner = (Spinner) m_layout.findViewById(R.id.fmdExpirationspinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(m_activity,
		        com.pelvaro.Receiver.R.array.fmdExpiration, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		spinner.setAdapter(adapter);
		
		// creating spinner for copy link part
		final Spinner spinnerCopyLink = (Spinner) m_layout.findViewById(R.id.fmdExpirationspinnerCopyLink);
		ArrayAdapter<CharSequence> adapterCopyLink = ArrayAdapter.createFromResource(m_activity,
		        com.pelvaro.Receiver.R.array.fmdExpiration, android.R.layout.simple_spinner_item);
		adapterCopyLink.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		spinnerCopyLink.setAdapter(adapter);
		

		sendFileOrFolder.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
			
				// Close the soft keyboard for all three email fields before validation, so it is
				// gone even when a toast follows and the dialog stays open.
				m_imm.hideSoftInputFromWindow(to.getWindowToken(),0);
				m_imm.hideSoftInputFromWindow(subject.getWindowToken(),0);
				m_imm.hideSoftInputFromWindow(body.getWindowToken(),0);
				
				String strTo = to.getText().toString().trim();
				
				String[] strRecipientHolder = strTo.split("[\\;,]");
				
				int noOfRecipients = strRecipientHolder.length;
				// An empty field splits into one empty string, so the count alone would not reject
				// it; the empty-string check does. The zero count catches separator-only input
				// such as ";,".
				if((noOfRecipients < 1) || Util.isNullOrEmptyString(strTo)) {
					displayToastMsg(com.pelvaro.Receiver.R.string.strFmdFileShareInvalidMailMsg);
					return;
				}
				
				EmailValidator validator = EmailValidator.getInstance();
				// Every entry must pass the validator. The first failure shows the invalid-address
				// toast and returns, leaving the dialog open with nothing sent.
				for(int i = 0; i < noOfRecipients; i++) {
					if(!validator.isValid(strRecipientHolder[i]))   {
						displayToastMsg(com.pelvaro.Receiver.R.string.strFmdFileShareInvalidMailMsg);												
						return;					
					}
				}
				String strSub = subject.getText().toString().trim();
				
				// An empty subject becomes "<user name> <send-file subject text> <item display
				// name>", but only when there is an item to name.
				if(Util.isNullOrEmptyString(strSub) && (dataItemtoSend != null)) {
				
					strSub = m_currentUserName + " " + m_activity.getString(com.pelvaro.Receiver.R.string.strFmdSendFileSubject) + " " + dataItemtoSend.getDisplayName();
				}
				String strBody = body.getText().toString().trim();
				
				// An empty body falls back to the stock send-file body text.
				if(Util.isNullOrEmptyString(strBody)) {
					strBody = m_activity.getString(com.pelvaro.Receiver.R.string.strFmdSendFileBody);
					
				}
				
				Boolean bccSender    = ccSender.isChecked();
				Boolean brequireLogin    = requireLogin.isChecked();
				Boolean bnotifyOnDownload    = notifyOnDownload.isChecked();
				String itemSelected  = spinner.getSelectedItem().toString();
				int maxDownloads;
				// The unlimited entry, compared ignoring case, maps to -1. Any other spinner entry
				// must be integer text, such as "10", which becomes 10; otherwise parseInt throws
				// NumberFormatException.
				if(itemSelected.equalsIgnoreCase(m_activity.getString(com.pelvaro.Receiver.R.string.strFmdunlimiteddownloads))) {
					 maxDownloads = -1;
				}
				else {
					 maxDownloads = Integer.parseInt(itemSelected);
				}
				
				strTo = strTo.replaceAll("[\\;,]", "\\;");
				HashMap<String,String> map = new HashMap<String,String>();
				map.put("to", strTo);
				map.put("subject", strSub);
				map.put("body", strBody);
				// Flags are sent as "1" or "0", and maxdownloads as its decimal text, for example
				// "-1".
				map.put("ccsender", bccSender ? "1": "0");
				map.put("requireuserinfo", brequireLogin ?"1": "0");
				map.put("notifyOnDownload", bnotifyOnDownload ?"1": "0");
				map.put("maxdownloads","" +maxDownloads);
				// false selects the email share; the map carries the recipients, subject, body and
				// the four options.
				m_dataBackPlane.requestFileShare(dataItemtoSend, map, false);
				// Remove the activity's managed dialog under this type id, then dismiss the dialog
				// shown here.
				m_activity.removeDialog(DataDialogBuilder.DialogType.FILE_AND_FOLDER_SEND_PROMPT.getId());
				m_dialog.dismiss();
				
			}});
		
		copyFileLinkButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
							
				// Options are encoded the same way as for sending, but read from the link tab's
				// own controls; no to, subject, body or ccsender entries are sent.
				Boolean brequireLogin    = requireLoginCopyLink.isChecked();
				Boolean bnotifyOnDownload    = notifyOnDownloadCopyLink.isChecked();
				String itemSelected  = spinnerCopyLink.getSelectedItem().toString();
				int maxDownloads;
				if(itemSelected.equalsIgnoreCase(m_activity.getString(com.pelvaro.Receiver.R.string.strFmdunlimiteddownloads))) {
					 maxDownloads = -1;
				}
				else {
					 maxDownloads = Integer.parseInt(itemSelected);
				}
				
				HashMap<String,String> map = new HashMap<String,String>();
				map.put("requireuserinfo", brequireLogin ? "1" : "0");
				map.put("notifyOnDownload", bnotifyOnDownload ? "1" : "0");
				map.put("maxdownloads","" +maxDownloads);
				// true requests a copyable link instead of an email share.
				m_dataBackPlane.requestFileShare(dataItemtoSend, map, true);
				m_activity.removeDialog(DataDialogBuilder.DialogType.FILE_AND_FOLDER_SEND_PROMPT.getId());
				m_dialog.dismiss();				
			}});
		 
		// Both cancel buttons behave alike: they close the keyboard for the email fields, drop the
		// managed dialog and dismiss, sending nothing.
		cancel.setOnClickListener(new View.OnClickListener() {
		
	          @Override
	          public void onClick(View v) {
	        	  m_imm.hideSoftInputFromWindow(to.getWindowToken(),0);
	        	  m_imm.hideSoftInputFromWindow(subject.getWindowToken(),0);
	        	  m_imm.hideSoftInputFromWindow(body.getWindowToken(),0);
	        	  m_activity.removeDialog(DataDialogBuilder.DialogType.FILE_AND_FOLDER_SEND_PROMPT.getId());
	        	  m_dialog.dismiss();
	          }  
	        });
		
		cancelCopyLink.setOnClickListener(new View.OnClickListener() {
			
	          @Override
	          public void onClick(View v) {
	        	  m_imm.hideSoftInputFromWindow(to.getWindowToken(),0);
	        	  m_imm.hideSoftInputFromWindow(subject.getWindowToken(),0);
	        	  m_imm.hideSoftInputFromWindow(body.getWindowToken(),0);
	        	  m_activity.removeDialog(DataDialogBuilder.DialogType.FILE_AND_FOLDER_SEND_PROMPT.getId());
	        	  m_dialog.dismiss();
	          }  
	        });
		
	}

	/**
	 * Shows the string resource as a long toast over the activity; the send button uses it for
	 * invalid recipient input.
	 */
	public void displayToastMsg(int resId) {
		 String msg = m_activity.getResources().getString(resId);
		 Toast.makeText(m_activity, msg, Toast.LENGTH_LONG).show();
	}
}
