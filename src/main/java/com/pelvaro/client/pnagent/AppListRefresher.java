/*
 * Single-method contract for asking an implementer to refresh its application list.
 */
package com.pelvaro.client.pnagent;

public interface AppListRefresher {
	void refreshAppList();
}
