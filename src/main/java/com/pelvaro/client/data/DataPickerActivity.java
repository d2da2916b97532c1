package com.pelvaro.client.data;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.Platform;
import com.pelvaro.client.pnagent.PNAgentCallbacks;
import com.pelvaro.client.pnagent.PNAgentCore;
import com.pelvaro.client.pnagent.PNAgentUtil;

import java.util.ArrayList;

/**
 * The Activity with which other activities communicate, when they want to attach
 * a file to their emails, or text messages etc. The selected items are returned
 * as links together with their display names.
 */
public class DataPickerActivity extends DataIntentActivity implements
		DataCallbacks.DataIntentListener, DataExplorerHandler.DataExplorerHandlerCallback,
		PNAgentCallbacks.PNAgentUpdateUI {
	private DataPickerHandler m_dataPickerHandler;
	private DataCore m_dataCore;
	private boolean m_isTabletDevice;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without an active account isAccountActive() has already called finish(), so no setup is
		// done and the fields stay null.
		if (isAccountActive()) {
			initializePnagent();
			initialize();
		}
	}

	/**
	 * Initialize PNAgentCore since it'll ask for Authentication.
	 */
	private void initializePnagent(){
		m_pnAgentCore = PNAgentCore.getInstance(this,this);

		Intent intent = new Intent();
		intent.putExtra("DatabaseRowIdKey",
				PNAgentUtil.getLastSuccessfulLoginProfileId(this));
		m_pnAgentCore.handleIntent(intent);
	}
	
	
	/**
	 * Do some UI work:
	 * - Change UI based on whether tablet or phone
	 * - Create the DataCore and the DataPickerHandler
	 * - Load the initial data
	 */
	private void initialize() {
		m_isTabletDevice = Platform.isTabletDevice(this);
		// requestWindowFeature must run before setContentView, or Android throws.
		if (m_isTabletDevice)
			requestWindowFeature(Window.FEATURE_LEFT_ICON);

		setContentView(R.layout.data_picker);
		
		// EMPTY_HANDLER is used because results arrive through the DataIntentListener callbacks
		// set below.
		m_dataCore = new DataCore(this,DataCore.EMPTY_HANDLER);
		m_dataCore.setDataIntentLiseneter(this);
		
		m_dataPickerHandler = new DataPickerHandler(this, m_dataCore.getDb(),
				this);
		
		m_dataCore.getAndDisplayInitialData(false);
		
		m_dataPickerHandler.refreshDataBelt();
		if (m_isTabletDevice)
			setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
					R.drawable.ic_fmd);
	}

	@Override
	public void onExit() {
	}

	@Override
	public void onCancelled() {
	}
	
	
	@Override
	public void onSuccess() {
	}

	@Override
	public void requestDataSSOSamlToken(boolean networkError) {
		if(m_pnAgentCore != null){
			m_pnAgentCore.getDataSAMLtoken(m_pnAgentCore.getProfileData(), networkError);
		}
	}
	
	@Override
	public void onRefreshFavorites(int profileId) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs even when onCreate skipped setup, so m_dataCore may be null here.
		DataBackplane.INSTANCE.resumeDataCore(m_dataCore);
		if(m_pnAgentCore != null){
			m_pnAgentCore.onResume();
		}
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (m_dataCore != null) {
			m_dataCore.release();
		}
		
		if (m_dataPickerHandler != null) {
			m_dataPickerHandler.release();
		}
	}

	@Override
	public void onDataLinkFetched(ArrayList<String> links,ArrayList<DataItem> dataItemList) {

		ArrayList<String> dataItemNameList = new ArrayList<String>();
		
		for (DataItem dataItem: dataItemList) {
			dataItemNameList.add(dataItem.getDisplayName());
		}
		
		// The reply copies the launching intent and adds the display names and links in matching
		// order, returned with RESULT_FIRST_USER.
		Intent intent = new Intent(getIntent());
		intent.putExtra("com.pelvaro.receiver.attach_display_names", dataItemNameList);
		intent.putExtra("com.pelvaro.receiver.attach_links", links);
		setResult(RESULT_FIRST_USER, intent);
		finish();
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first moves up a folder; only when the handler cannot move back does the default
		// close the Activity.
		if ((KeyEvent.KEYCODE_BACK == keyCode) && m_dataPickerHandler.performMoveBack()) {
			// back button has been handled.
			return true;
		}
			
		// let superclass handle things.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDataSaved() {
	}

	@Override
	public void onActiveDataAccountChanged(int activeDataAccountId) {
		{
			// -1 means no data account is configured; the isFinishing check avoids a second toast
			// and finish.
			if (activeDataAccountId == -1){
				// No Account found, so all we do is exit.
				if (isFinishing() == false)
				{
					Toast.makeText(this, com.pelvaro.Receiver.R.string.strFmdNoDocsConfigured, Toast.LENGTH_LONG).show();
					finish();
				}
			}
			else 
				m_dataPickerHandler.setActiveDataAccount(activeDataAccountId);
		}
	}

	@Override
	public void onCancel() {
		finish();
	}
}
