/*
 * Single-method listener told, with no arguments, that an application list is available.
 */
package com.pelvaro.client.pnagent;

public interface AppListAvailableListener
{
    void onAppListAvailable();
}
