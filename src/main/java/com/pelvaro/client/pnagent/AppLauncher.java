/*
 * Callback through which a caller asks for a given PublishedApplication to be launched.
 */
package com.pelvaro.client.pnagent;

import com.pelvaro.client.pnagent.publishedcontent.PublishedApplication;

public interface AppLauncher
{
    void onAppLaunchRequest(PublishedApplication app);
}
