/*
 * Shows application search results and launches the application the user picks. onCreate obtains
 * the profile database, inflates the results layout and passes the launching intent to
 * handleIntent; onNewIntent does the same for later intents. A view intent launches one
 * application by row id and finishes, and a search intent fills the list from a database query. An
 * intent with no action opens the search dialog. The results cursor is shared by the list adapter
 * and the click handler, and it is closed when replaced or when the activity is destroyed.
 */
package com.pelvaro.client.search;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.Platform;
import com.pelvaro.client.pnagent.PNAgent;
import com.pelvaro.client.pnagent.PNAgentTablet;
import com.pelvaro.client.profilemanager.ProfileDatabase;

public class ReceiverSearchActivity extends Activity {

	private ListView m_listView;
	private TextView m_headerText;
	private ProfileDatabase m_db;
	private Cursor m_cursor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			m_db = ProfileDatabase.obtainProfileDatabase(this);
			showActivity();
			handleIntent(intent);
			SearchManager sm = (SearchManager) getSystemService(SEARCH_SERVICE);
			sm.setOnCancelListener(new SearchManager.OnCancelListener() {

				public void onCancel() {

					// Finish only when no results are on screen (no query run yet, or an empty
					// result), so cancelling the search dialog over a filled list leaves the list
					// open.
					if (m_cursor == null || ((m_cursor != null) && (0 == m_cursor.getCount()))) {
						ReceiverSearchActivity.this.finish();
					}

				}
			});

		} else {
			finish();
		}

	}

	private void showActivity() {
		setContentView(R.layout.searchresults);
		m_headerText = (TextView) findViewById(R.id.text);
		m_listView = (ListView) findViewById(R.id.resultsList);
		m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter wraps this same cursor, so the clicked list position is also its
				// row; moving there lets launchApplication read that row's id.
				m_cursor.moveToPosition(position);
				launchApplication(m_cursor);
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (m_cursor != null) {
			m_cursor.close();
		}
		ProfileDatabase.releaseProfileDatabase(m_db);
	}

	private void showSearchResults(String query) {
		// Close the previous query's cursor before replacing it, because later search intents
		// reuse this activity.
		if (m_cursor != null) {
			m_cursor.close();
		}
		m_cursor = m_db.getAllMatchingApplications(query != null ? query.trim() : query, null, 0);

		int count = m_cursor.getCount();
		if (count == 0) {
			m_headerText.setText(getString(com.pelvaro.Receiver.R.string.no_results, query));
		} else {

			// The count picks the plural form and also fills the placeholders together with the
			// query, e.g. 1 selects the singular text and 3 the plural one.
			String countString = getResources().getQuantityString(com.pelvaro.Receiver.R.plurals.search_results, count,
					new Object[] { count, query });
			m_headerText.setText(countString);

			SearchResultsAdapter adapter = new SearchResultsAdapter(this, m_cursor);

			adapter.setDatabase(m_db);

			m_listView.setAdapter(adapter);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Replace the stored intent so later getIntent calls see the newest one.
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_VIEW.equals(action)) {
			// The last path segment is parsed as the application row id; a non-numeric segment
			// makes parseInt throw.
			String rowId = intent.getData().getLastPathSegment();
			launchApplicationByRowId(Integer.parseInt(rowId));
			finish();
		} else if (Intent.ACTION_SEARCH.equals(action)) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			showSearchResults(query);
		} else if (action == null) {
			onSearchRequested();
		}
	}

	private void launchApplicationByRowId(long rowId) {
		Cursor c = m_db.getApplicationCursor(rowId);
		if (c.moveToFirst()) {
			launchApplication(c);
		} else {
			displayAppNotFoundToast();
		}
		// The cursor is only read for the id, so it is closed whether or not a row was found.
		c.close();
	}

	private void launchApplication(Cursor c) {
		try {

			Intent startAppIntent = new Intent();
			// The application's _id is passed as the "intentKeyFavoriteApp" extra; CLEAR_TOP
			// closes activities above an existing instance of the target instead of stacking a new
			// one.
			startAppIntent.putExtra("intentKeyFavoriteApp", c.getInt(c.getColumnIndex("_id")));
			startAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startAppIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The target class depends on whether Platform reports a tablet device.
			startAppIntent.setClass(this, Platform.isTabletDevice(this) ? PNAgentTablet.class : PNAgent.class);
			startActivity(startAppIntent);
		} catch (NullPointerException e) {
			e.printStackTrace();
			displayAppNotStartedToast();
		}
	}

	private void displayAppNotFoundToast() {
		Toast t = Toast.makeText(this, getResources().getString(com.pelvaro.Receiver.R.string.applicationNotFound),
				Toast.LENGTH_LONG);
		t.show();
	}

	private void displayAppNotStartedToast() {
		Toast t = Toast.makeText(this, getResources().getString(com.pelvaro.Receiver.R.string.AppLauchFailureMessage),
				Toast.LENGTH_LONG);
		t.show();
	}
}
