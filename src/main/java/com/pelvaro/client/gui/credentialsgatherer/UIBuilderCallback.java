/*
 * Receives a dialog's outcome: the entered values on confirm, or a cancellation.
 */
package com.pelvaro.client.gui.credentialsgatherer;

import java.util.HashMap;

interface UIBuilderCallback
{
	void onPositiveButton(HashMap<String,String> map);
	void onCancel();
	
}
