package com.pelvaro.client.pnagent;

public interface PNAgentTabletAppsGridAdapterCallback {

	/**
	 * Position is the grid index of the app whose add-to-workspace button was pressed.
	 */
	void onAddAppToWorkspaceBtnClick(int position);
}
