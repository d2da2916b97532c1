package com.galrinex.android.credential.library.tabs.status;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrinex.android.credential.library.LogTag;
import com.galrinex.android.credential.library.R;
import com.galrinex.android.pcsc.type.InterfaceDescription;
import com.galrinex.android.pcsclite.client.BtReader;
import com.galrinex.android.pcsclite.client.BtStatusCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Screen for one wireless interface: lists the paired readers whose name matches the interface,
 * and starts a connection when one is tapped. It learns of progress only through the
 * BtStatusCallback events.
 */
public class WirelessControlsActivity extends Activity implements BtStatusCallback, AdapterView.OnItemClickListener, LogTag
{
	protected static final String ObjName = "WirelessControlsActivity::";

	public static final String EXTRA_INTERFACE_INFO = "INTERFACE_INFO";
	public static final String EXTRA_BLUETOOTH_FRIENDLY_NAME = "BLUETOOTH_FRIENDLY_NAME";

	public static final int REQUEST_ENABLE_BT = 10;
	/**
	 * This matches Activity.RESULT_OK. Any other result code for REQUEST_ENABLE_BT is taken as a
	 * refusal.
	 */
	public static final int REQUEST_ENABLE_BT_RESULT_OK = -1; // "Yes, turn BT on."

	private InterfaceDescription interfaceInfo;
	private BtReader reader;

	private TextView interfaceNameView;
	private Button pairingButton;
	private ListView pairedReadersListView;
	private CustomListViewAdapter adapter;

	/**
	 * Both flags are recomputed from the reader states on every list refresh. They decide whether
	 * the list is enabled and whether idle rows are drawn grayed.
	 */
	private boolean connectionExists; // Any reader has a connected state.
	private boolean connectionAttemptUnderway; // Any reader has a "connection underway" state.

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wireless_controls);

		// This intent will provide us the interface name we're working with.
		Intent theTriggeringIntent = getIntent();
		// This cast has no null check, so the intent must carry EXTRA_INTERFACE_INFO with a
		// non-null friendlyName. Otherwise the next lines throw.
		interfaceInfo = (InterfaceDescription) theTriggeringIntent.getParcelableExtra(EXTRA_INTERFACE_INFO);

		// Drop the last 6 characters of the friendly name when it is long enough.
		String interfaceName;
		// With exactly 6 characters the label becomes empty. For example, a 10-character name
		// shows as its first 4 characters.
		if (interfaceInfo.friendlyName.length() >= 6)
			interfaceName = interfaceInfo.friendlyName.substring(0, interfaceInfo.friendlyName.length()-6);
		else
			interfaceName = interfaceInfo.friendlyName;

		// Text labels for the UI.
		interfaceNameView = (TextView) findViewById(R.id.textViewWirelessControlsInterfaceName);
		interfaceNameView.setText(interfaceName);

		pairingButton = (Button) findViewById(R.id.buttonWirelessControlsPairing);

		pairedReadersListView = (ListView) findViewById(R.id.listViewPairedBtReaders);
		pairedReadersListView.setOnItemClickListener(this);

		// Bind to the BtReader library and be ready with functions to call when it binds.
		BtReader newReader = new BtReader(this);
		newReader.register(this, this);	// As a BT status listener, ultimately
		// The reader field stays null until onBtStatusBound arrives. Until then, list refreshes do
		// nothing.
		if (!newReader.bindBtReader())
		{
			Log.e("galriNex", "BtReader.bindBtReader() failed.  Interface for " + interfaceName + " is not available");
		}
	}

	/**
	 * When we leave, unregister from the bt reader library.
	 */
	@Override
	public void onBackPressed()
	{
		// Cancel a pending connection attempt, and unregister ourselves from BtStatus events.
		if (reader != null)
		{
			// The cancel is only sent when the last refresh saw a reader in states 1 to 3.
			if (connectionAttemptUnderway) reader.cancelConnect();

			// Unregistering happens only on back press. Leaving the screen another way keeps this
			// activity registered for BtStatus events.
			reader.unregister(this);
		}

		super.onBackPressed();
	}

	public void onClickPair(View v)
	{
		Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
		startActivityForResult(intent, 0);
	}

	/**
	 * List View Item Click Handler.
	 * Connect to the paired Bluetooth Reader of the currently tapped entry's key.
	 * Responsible for initiating the connection process ONLY.
	 * Lock the list and also the pairing button before the request to connect.
	 * Then let "connection completed" callbacks handle unlocking.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Initiating a connection requires having BT enabled.
		if (!ensureBluetoothEnabled()) return;

		// Use the device address key of this tapped list entry to initiate a connection to it.
		final String address = (String) adapter.getItem(position).readerEntry.getKey();

		// The flag is set before the list refreshes. The worker thread's connect can then report
		// progress without the list being re-enabled in the meantime.
		connectionAttemptUnderway = true;

		// Disable user interaction while the connection attempt is in progress.
		pairedReadersListView.setEnabled(false);
		pairingButton.setEnabled(false);
		pairingButton.setAlpha(0.5F);

		// Initiate the connection attempt.
		Thread connectionThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// This runs off the UI thread. It assumes reader is still non-null, but
				// onBtStatusUnbound may clear it before the thread runs.
				reader.connect(address);
			}
		});
		connectionThread.start();
	}

	/**
	 * When the Activity is started, make sure BT is enabled.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		ensureBluetoothEnabled();
	}

	/**
	 * When we come back from BT Settings or from the permission to enable BT prompt,
	 * just redo the list of paired BT readers.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("galriNex", ObjName
				+ String.format("onActivityResult requestCode[%d] resultCode[%d]", requestCode, resultCode));

		// This refusal check happens before the refresh, so a denied prompt closes the screen
		// instead of showing a list.
		if (requestCode == REQUEST_ENABLE_BT && resultCode != REQUEST_ENABLE_BT_RESULT_OK)
		{
			// User denied the turn BT on prompt.  Then we cannot do what we came here to do.  Get out.
			finish();
			return;
		}

		updatePairedReaderList();
	}

	@Override
	public void onBtStatusBound(BtReader reader)
	{
		this.reader = reader;

		// Fill-in what we know about paired readers for this interface, right away.
		updatePairedReaderList();
	}

	/**
	 * When the BT Reader library service disconnects, it can call us here:
	 */
	@Override
	public void onBtStatusUnbound() {
		// Cleared first, so any refresh that runs before finish() returns early.
		this.reader = null;
		// Just drop all the way back.
		finish();
	}

	@Override
	public void onBluetoothReaderConnectionProgressTo(String deviceAddress, int stage) {
		updatePairedReaderList();
	}

	@Override
	public void onBluetoothReaderConnected(String deviceAddress) {
		// Keep the list locked while connected, but re-enable the pairing button.
		pairedReadersListView.setEnabled(false);
		pairingButton.setEnabled(true);
		pairingButton.setAlpha(1.0F);

		updatePairedReaderList();
	}

	@Override
	public void onBluetoothReaderDisconnected(String deviceAddress) {
		// Re-enable the list.
		pairedReadersListView.setEnabled(true);

		// Update the rest of the list.
		updatePairedReaderList();
	}

	@Override
	public void onBluetoothReaderFailedToConnectTo(String deviceAddress, int reason)
	{
		// Re-enable the list and button.
		pairedReadersListView.setEnabled(true);
		pairingButton.setEnabled(true);
		pairingButton.setAlpha(1.0F);

		updatePairedReaderList();
	}

	/**
	 * If BT is not off or turning off, silently continue.  Otherwise, prompt the user to allow turning BT on.
	 *
	 * @return true if BT is not off or turning off.
	 */
	private boolean ensureBluetoothEnabled()
	{
		boolean nowOn;

		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		int currentState = bluetoothAdapter.getState();
		// STATE_TURNING_ON also counts as on, so the caller may go ahead before BT is fully up.
		if (currentState != BluetoothAdapter.STATE_OFF && currentState != BluetoothAdapter.STATE_TURNING_OFF)
		{
			// Bluetooth is currently on.
			nowOn = true;
		}
		else
		{
			// BT is off, ask the user to turn it on.
			Intent requestBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// The prompt's result comes back through onActivityResult, which either finishes the
			// activity or refreshes the list.
			startActivityForResult(requestBluetooth, REQUEST_ENABLE_BT);

			// Bluetooth is off now; the result of the prompt arrives in onActivityResult.
			nowOn = false;
		}

		return nowOn;
	}

	/**
	 * Fill-in or clear the list.
	 */
	protected void updatePairedReaderList() {

		// Try to get the list of interface states for this interface's paired readers.
		// Might be, this interface has no paired readers yet.
		ArrayList<WirelessInterfaceState> readerStates = getPairedReaderStatesForThisInterface();

		// A null result covers three cases: not bound, nothing paired, or no paired name matching.
		// In each case, the rows already shown are removed.
		if (readerStates == null) {
			// This interface has no paired bluetooth readers. Clear the list if it exists.
			if (adapter != null)
				adapter.clear();

			return;
		}

		// This interface has paired readers. We've read their state.
		// Enable the list unless a CONNECTED state was found or CONNECTING state was found.
		pairedReadersListView.setEnabled(!connectionExists && !connectionAttemptUnderway);

		// The adapter is created once and then refilled in place. This keeps the ListView's scroll
		// position and recycled rows.
		if (adapter == null) {
			// Create the adapter.
			adapter = new CustomListViewAdapter(getApplicationContext(), R.layout.wireless_paired_list, readerStates);

			// Set the adapter into the ListView.
			pairedReadersListView.setAdapter(adapter);

		} else {
			// Exists already. Clear the list and load the new data.
			adapter.clear();
			adapter.addAll(readerStates);
		}
	}

	/**
	 * Retrieve the details about all the paired readers of the current interface.
	 * Determine whether the list should be enabled or disabled.
	 * @return null if no paired readers
	 */
	private ArrayList<WirelessInterfaceState> getPairedReaderStatesForThisInterface()
	{
		// In case we got called before the library has told us it's bound, don't try to do anything.
		if (reader == null) return null;

		// The map runs from device address to friendly name.
		Map<String,String> entireBondedReadersSet = reader.getPairedReaders();

		if (entireBondedReadersSet == null || entireBondedReadersSet.isEmpty()) {
			// No paired readers, so no connection exists or is underway.
			connectionExists = false;
			connectionAttemptUnderway = false;

			return null;
		}

		// Only paired devices whose name matches this interface belong in the list.
		Intent theTriggeringIntent = getIntent();
		String interfaceFriendlyName = theTriggeringIntent.getStringExtra(EXTRA_BLUETOOTH_FRIENDLY_NAME);
		// This throws if the intent lacks EXTRA_BLUETOOTH_FRIENDLY_NAME, because getStringExtra
		// then returns null.
		if (interfaceFriendlyName.isEmpty() || !entireBondedReadersSet.containsValue(interfaceFriendlyName)) {
			connectionExists = false;
			connectionAttemptUnderway = false;

			return null;
		}

		ArrayList<WirelessInterfaceState> readerStates = new ArrayList<>();
		
		// Load the entries with the current connection state.
		for (Map.Entry<String, String> device : entireBondedReadersSet.entrySet()) {
			// The value of an entry is the interface name.
			if (device.getValue().equals(interfaceFriendlyName)) {
				// The BtReader knows the state of the paired readers. Save it. Used by the progress bar and by the state text view.
				WirelessInterfaceState friendlynessState = new WirelessInterfaceState(device, reader.connectionStateOf(device.getKey()));
				readerStates.add(friendlynessState);
			}
		}

		// Update the status of controls so the user can see what might be going-on.
		connectionExists = connectionExistsToAny(readerStates);
		connectionAttemptUnderway = connectionAttemptUnderwayWithAnyOf(readerStates);

		return readerStates;
	}

	/**
	 * The state numbers 6 and 14 must stay in step with the attached case in getView.
	 */
	private boolean connectionExistsToAny(ArrayList<WirelessInterfaceState> readerStates)
	{
		// Return true if any reader is in state 6 or 14 (connected).
		for (WirelessInterfaceState state : readerStates) {
			switch (state.connectionState)
			{
				case 6:
				case 14:
					return true; // Paired reader found is already connected.
				default:
					break;
			}
		}
		return false;
	}

	/**
	 * The state numbers 1 to 3 must stay in step with the progress cases in getView.
	 */
	private boolean connectionAttemptUnderwayWithAnyOf(ArrayList<WirelessInterfaceState> readerStates)
	{
		// Return true if any reader is in state 1, 2 or 3 (connecting).
		for (WirelessInterfaceState state : readerStates)
		{
			switch (state.connectionState) {
				case 1:
				case 2:
				case 3:
					return true; //Paired reader found is connecting.

				default:
					break;
			}
		}
		return false;
	}

	public class CustomListViewAdapter extends ArrayAdapter<WirelessInterfaceState>
	{
		protected static final String SubObjName = "ArrayList<WirelessInterfaceState>::";
		private Context context;
		private float lookEnabled = 1.0F;
		private float lookDisabled = 0.3F;

		public CustomListViewAdapter(Context context, int textViewResourceId, List<WirelessInterfaceState> objects)
		{
			super(context, textViewResourceId, objects); // Pass-up parent.
			this.context = context;
		}

		/**
		 * Draw a single list item, re-using cached views.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;

			WirelessInterfaceState item = getItem(position);

			String friendlyName;
			String macAddress;
			int connectState;

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Recycled rows keep the old row's text and alpha. Each branch below must therefore
			// set every field it relies on.
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.wireless_paired_list, parent, false);

				// Initialize the ViewHolder.
				holder = new ViewHolder();
				holder.friendlyName = convertView.findViewById(R.id.textViewPairedListFriendlyName);
				holder.deviceId = convertView.findViewById(R.id.textViewPairedListDeviceID);
				holder.progressBar = convertView.findViewById(R.id.progressBarPairedListConnectionProgress);
				holder.progressText = convertView.findViewById(R.id.textViewPairedListConnectionProgress);
				holder.connectStateText = convertView.findViewById(R.id.textViewPairedListConnectState);
				
				// Set the holder to the tag.
				convertView.setTag(holder);
			}
			else
			{
				// Get the view holder.
				holder = (ViewHolder) convertView.getTag();
			}

			friendlyName = (String) item.readerEntry.getValue();
			macAddress = (String) item.readerEntry.getKey();

			holder.friendlyName.setText(friendlyName);
			holder.deviceId.setText(macAddress);

			// Always reset these.
			holder.connectStateText.setText("");
			holder.progressText.setText("");

			connectState = item.connectionState;

			// Any state not listed here keeps whatever progress bar visibility and alpha the
			// recycled view had before.
			switch (connectState)
			{
				case 6:
				case 14:
					holder.connectStateText.setText(R.string.credential_interface_state_attached);
					holder.progressBar.setVisibility(View.INVISIBLE); // Not GONE, to keep the layout stable.
					convertView.setAlpha(lookEnabled);
					break;

				case 1:
					holder.progressText.setText(R.string.wireless_controls_progress_searching);
					holder.progressBar.setVisibility(View.VISIBLE);
					convertView.setAlpha(lookEnabled);
					break;

				case 2:
					holder.progressText.setText(R.string.wireless_controls_progress_tunnel);
					holder.progressBar.setVisibility(View.VISIBLE);
					convertView.setAlpha(lookEnabled);
					break;

				case 3:
					holder.progressText.setText(R.string.wireless_controls_progress_readerWaiting);
					holder.progressBar.setVisibility(View.VISIBLE);
					convertView.setAlpha(lookEnabled);
					break;

				// Draw states 0 and 8 as disconnected.
				case 0:
				case 8:
					holder.connectStateText.setText(R.string.credential_interface_state_detached);
					holder.progressBar.setVisibility(View.INVISIBLE); // Not GONE, to keep the layout stable.

					// Draw gray while another reader is connected or connecting.
					convertView.setAlpha(connectionExists || connectionAttemptUnderway ? lookDisabled : lookEnabled);
					break;
			}

			return convertView;
		}

		/**
		 * Elements to be updated in one row on the list.
		 */
		private class ViewHolder
		{
			TextView friendlyName;
			TextView deviceId;
			ProgressBar progressBar;
			TextView progressText; // Used for: Searching, Trying to connect, Waiting on reader.
			TextView connectStateText; // Used for: Attached or Detached.
		}
	}

	private class WirelessInterfaceState
	{
		/**
		 * The entry is a raw type, so its values need casts when read.
		 */
		public Map.Entry readerEntry; // Device address as key, friendly name as value.
		public int connectionState; // Connection state reported by the BtReader.

		public WirelessInterfaceState(Map.Entry<String,String> readerEntry, int connectionState)
		{
			this.readerEntry = readerEntry;
			this.connectionState = connectionState;
		}
	}
}
