/*
 * Carries the context whose registerReceiver the discovery task uses.
 */
package com.pelvaro.client.smartcard.asynctasks.params;

import android.content.Context;

public class DiscoverCardReadersTaskParam
{
  public Context context;
}
