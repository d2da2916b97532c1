/*
 * Registers each created instance as TwiWindowManager's current activity and clears that
 * registration to null when the instance is destroyed.
 */
package com.pelvaro.hdx.client.gui;

import android.os.Bundle;

import com.pelvaro.client.module.vd.twi.twiWindowManager.TwiWindowManager;

public class ReceiverViewActivitySeparatedWindow extends ReceiverViewActivity
{
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    TwiWindowManager.setCurrentActivity(this);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    TwiWindowManager.setCurrentActivity(null);
  }
}
