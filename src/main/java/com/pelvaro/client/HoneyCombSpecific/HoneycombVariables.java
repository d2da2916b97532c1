/*
 * Holds the SearchView reference that HoneycombHelper stores in one call and reads back in
 * another.
 */
package com.pelvaro.client.HoneyCombSpecific;

import android.widget.SearchView;

public class HoneycombVariables {
	// ************************
	// Variables
	// ************************
	private SearchView m_searchView;

	// ************************
	// Functions
	// ************************
	public void setSearchView(SearchView searchView) {
		m_searchView = searchView;
	}

	public SearchView getSearchView() {
		return m_searchView;
	}
}
