/*
 * Static wrappers around ActionBar, SearchView, View and InputMethodManager calls, each working on
 * the Activity or view it is given. setSearchViewTextListener forwards every text change in the
 * search menu item to a callback and can store that SearchView in a HoneycombVariables.
 * hideKeyboardFromSearch later reads the stored view back, so it depends on an earlier call that
 * passed non-null vars.
 */
package com.pelvaro.client.HoneyCombSpecific;

import android.app.ActionBar;
import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;

import com.pelvaro.Receiver.R;

public class HoneycombHelper {

	public static void invalidateOptionsMenu(Activity activity) {
		activity.invalidateOptionsMenu();
	}

	public static int getActionBarHeight(Activity activity) {
		int actionBarHeight = 0;

		ActionBar actionBar = activity.getActionBar();

		// A hidden action bar counts as zero height, even if the bar itself has a size.
		if (actionBar.isShowing()) {
			actionBarHeight = actionBar.getHeight();
		}

		return actionBarHeight;
	}

	public static void setDisplayHomeAsUpEnabled(Activity activity,
			boolean bEnabled) {
		ActionBar actionBar = activity.getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(bEnabled);
	}

	public interface SearchViewQueryTextChangeCallback {
		void onQueryTextChanged(String newText);
	}

	public static void setSearchViewTextListener(Activity activity,
			Menu menu, HoneycombVariables vars,
			final SearchViewQueryTextChangeCallback searchViewQueryTextChangeCallback) {
		final SearchView searchView = (SearchView) menu.findItem(
				R.id.menuItemSearch).getActionView();

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning false leaves submit handling to the SearchView's default behaviour.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				searchViewQueryTextChangeCallback.onQueryTextChanged(newText);
				// Returning true marks each change as consumed after the callback has been told.
				return true;
			}
		});

		// vars is optional; without it, hideKeyboardFromSearch has no stored view to read.
		if (vars != null) {
			vars.setSearchView(searchView);
		}
	}

	public static void setActionBarSubTitle(Activity activity,
			String currentProfile) {
		activity.getActionBar().setSubtitle(currentProfile);
	}

	public static void disableHardwareAccelerationForView(View view) {
		// A null Paint uses the default layer paint with software rendering.
		view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	public static void hideKeyboardFromSearch(HoneycombVariables vars,
			InputMethodManager imm) {
		// The window token of the stored SearchView picks the window whose soft keyboard is
		// hidden; flags 0 requests no special conditions.
		imm.hideSoftInputFromWindow(vars.getSearchView().getWindowToken(), 0);
	}
}
