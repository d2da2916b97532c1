/*
 * A search dialog for data files, built as an AlertDialog around an inflated layout. The
 * keyboard's search action sends a non-empty query to the shared DataBackplane. The manager
 * registers itself as the backplane's search listener and shows results only when it asked for
 * them. Results are read from the profile database for the active account into a cursor adapter.
 * Emptying the box, whether by the clear button or by deleting text, returns the list to empty.
 * Tapping a result asks the backplane to navigate to that item and dismisses the dialog.
 */
package com.pelvaro.client.data.UIElements;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.data.DataBackplane;
import com.pelvaro.client.data.DataBladeHandler;
import com.pelvaro.client.data.DataCallbacks;
import com.pelvaro.client.data.DataItem;
import com.pelvaro.client.profilemanager.ProfileDatabase;

import java.util.ArrayList;

public class DataFileSearchDialogManager implements
		DataCallbacks.DataSearchAvailableListener {

	private Dialog m_dialog;
	private View m_dataSearchView;
	private ListView m_dataListView;
	private ImageButton m_searchClearButton;
	private TextView m_dataEmptyMessage;
	private EditText m_dataSearchBox;

	private DataBackplane m_dataBackPlane;
	private DataBladeHandler.DataBladeAdapter m_dataAdapter;
	private ProfileDatabase m_fmdDb;

	/**
	 * m_showSearchResults tells whether the list holds the results cursor; m_searchRequested is
	 * set when this dialog sends a query and cleared by the next result or failure callback.
	 */
	private boolean m_showSearchResults;
	private boolean m_searchRequested;

	/**
	 * Account whose search rows refreshSearchView reads; it stays -1 until setActiveDataAccount is
	 * called.
	 */
	private int m_activeDataAccountId = -1;

	private Activity m_activity;
	private InputMethodManager m_imm;

	public DataFileSearchDialogManager(Activity activity) {
		m_activity = activity;
		m_fmdDb = ProfileDatabase.obtainProfileDatabase(activity);
		initialize();
	}

	private void initialize() {
		m_showSearchResults = false;
		m_searchRequested = false;
		m_dataBackPlane = DataBackplane.INSTANCE;
		m_dataSearchView = m_activity.getLayoutInflater().inflate(
				R.layout.datafilesearch_tablet, null);
		m_dataListView = (ListView) m_dataSearchView
				.findViewById(android.R.id.list);
		m_searchClearButton = (ImageButton) m_dataSearchView
				.findViewById(R.id.tablet_data_clear_search);
		m_dataEmptyMessage = (TextView) m_dataSearchView
				.findViewById(R.id.tablet_data_search_empty_message);
		m_dataSearchBox = (EditText) m_dataSearchView
				.findViewById(R.id.tablet_data_search_box);
		m_imm = (InputMethodManager) m_activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
		builder.setView(m_dataSearchView);
		m_dialog = builder.create();
		m_dialog.setCancelable(true);
		// Cancelling does not pass through the search or item-click paths, which hide the keyboard
		// themselves, so it is hidden here.
		m_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				m_imm.hideSoftInputFromWindow(
						m_dataSearchBox.getWindowToken(), 0);
			}
		});

		// Listen for search results from the data backplane.
		m_dataBackPlane.addDataSearchAvailableListener(this);

		// Set search button callback
		setSearchButtonClickCallback();

		// Set back (clear search box) callback
		setBackButtonClickCallback();

		// set listener for listitem selection
		setListItemSelectedCallback();
	}

	private void setSearchButtonClickCallback() {
		if (m_dataSearchBox != null) {
			// Set callback for search button on virtual key board
			m_dataSearchBox
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {

						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {

							// Only the search action is handled; empty text sends nothing but
							// still hides the keyboard. Returning false leaves the action
							// unconsumed.
							if (actionId == EditorInfo.IME_ACTION_SEARCH) {
								if (!m_dataSearchBox.getText().toString()
										.equals("")) {
									m_searchRequested = true;
									m_dataBackPlane.requestFileSearch(m_dataSearchBox
											.getText().toString());
								}
								m_imm.hideSoftInputFromWindow(
										m_dataSearchBox.getWindowToken(), 0);
							}
							return false;
						}
					});

			m_dataSearchBox.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
					// Do nothing.
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					// Do nothing.
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// The clear button shows only while there is text. Emptying the box, including
					// setText(""), returns the list to empty through performMoveBack.
					if ((s != null) && !("".equals(s.toString()))
							&& (s.toString().length() != 0)) {
						m_searchClearButton.setVisibility(View.VISIBLE);
					} else {
						m_searchClearButton.setVisibility(View.GONE);
						performMoveBack();
					}
				}
			});
		}
	}

	private void setBackButtonClickCallback() {
		if (m_searchClearButton != null) {
			m_searchClearButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// setText("") already calls performMoveBack through onTextChanged, so the
					// second call finds m_showSearchResults false and does nothing.
					m_dataSearchBox.setText("");
					performMoveBack();
				}
			});
		}
	}

	private void setListItemSelectedCallback(){
		if( m_dataListView != null ){
			m_dataListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long id) {
					// Turns the row under the adapter's current cursor at the clicked position
					// into a DataItem for navigation.
					DataItem searchItem = m_fmdDb.getDataItemFromCursorInPosition(
							m_dataAdapter.getCursor(), position);
					m_dataBackPlane.requestDynamicNavigationToFolder(searchItem);
					m_imm.hideSoftInputFromWindow(
							m_dataSearchBox.getWindowToken(), 0);
					m_dialog.dismiss();
				}
			});
		}		
	}
	
	/**
	 * Does nothing unless results are shown; otherwise it hides the empty message and refreshes
	 * with a null cursor, emptying the list.
	 */
	private void performMoveBack() {
		if (m_showSearchResults) {
			m_showSearchResults = false;
			m_dataEmptyMessage.setVisibility(View.GONE);
			refreshSearchView();
		}
	}

	/**
	 * Uses the search-result cursor only while results are shown, otherwise null. The adapter is
	 * created on the first call; later calls swap cursors. Search mode is set again every time.
	 */
	private void refreshSearchView() {
		Cursor c = null;
		if (m_showSearchResults) {
			c = m_fmdDb.getDataItemsForSearchResult(m_activeDataAccountId);
		}
		if (m_dataAdapter != null) {
			m_dataAdapter.changeCursor(c);
			m_dataAdapter.notifyDataSetChanged();
		} else {
			m_dataAdapter = new DataBladeHandler.DataBladeAdapter(null, m_activity, c);
			m_dataListView.setAdapter(m_dataAdapter);
		}
		m_dataAdapter.setSearchMode(true);
	}

	@Override
	public void onDataSearchAvailable(ArrayList<DataItem> dataItems) {
		// The flag is cleared first, so a later callback that was not requested takes the else
		// branch and empties the list. For a null list the view is still refreshed, with the
		// display flag unchanged. An empty list shows the "no results" message but still counts as
		// showing results, so clearing the box later hides the message.
		if (m_searchRequested) {
			m_searchRequested = false;
			if (dataItems != null) {
				m_showSearchResults = true;
				if (dataItems.size() == 0) {
					m_dataEmptyMessage
							.setText(com.pelvaro.Receiver.R.string.strFmdNoSearchResultsFound);
					m_dataEmptyMessage.setVisibility(View.VISIBLE);
				} else {
					m_dataEmptyMessage.setVisibility(View.GONE);
				}
			}
			refreshSearchView();
		} else {
			performMoveBack();
		}
	}

	@Override
	public void onDataSearchFailure() {
		m_searchRequested = false;
	}

	public void setActiveDataAccount(int accountId) {
		m_activeDataAccountId = accountId;
	}

	public void showDialog() {
		m_dialog.show();
	}

	/**
	 * Setting the text to "" fires onTextChanged, but m_showSearchResults is already false by
	 * then, so the adapter's cursor is cleared here directly.
	 */
	public void reset() {
		if ((m_dialog != null) && m_dialog.isShowing()) {
			m_dialog.dismiss();
		}
		m_showSearchResults = false;
		m_dataEmptyMessage.setVisibility(View.GONE);
		m_dataSearchBox.setText("");
		if (m_dataAdapter != null) {
			m_dataAdapter.changeCursor(null);
			m_dataAdapter.notifyDataSetChanged();
		}
	}
}
