/*
 * An activity that passes its launching intent for a text/xml file to CoreMimeHandler, which
 * inspects the content and dispatches it by file type.
 */
package com.pelvaro.client.MimeHandler;

import android.app.Activity;
import android.os.Bundle;

import com.pelvaro.client.MimeType;

public class XmlFileHandler extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		CoreMimeHandler.coreHandleMimeBasedInvocation(this, getIntent(),
				MimeType.TEXT_XML_MIME_TYPE);
	}

}
