package com.pelvaro.client.pasdk.beacon.ssl.certPrompt;

import android.content.DialogInterface;

/**
 * Handle button click
 */
abstract class AbstractClickListener implements DialogInterface.OnClickListener {

}
