/*
 * Contract for creating a shortcut to a given PublishedApplication.
 */
package com.pelvaro.client.pnagent;

import com.pelvaro.client.pnagent.publishedcontent.PublishedApplication;

public interface ShortcutCreationProvider
{
	public void createApplicationShortcut(PublishedApplication application);
}
