package com.pelvaro.client;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Class for constructing email intents.
 */
public class EmailUtils
{
	public static final String CitrixAndroidAddress = "feedback@receiver.example";
	private static final String PlainText = "plain/text";

	/**
	 * Starts an activity that will let the user email a message
	 * @param context Android Context to use to start the intent.
	 * @param chooserTitle Title to be display to the user when selecting an e-mail client.
	 * @param to Address string array to put in the "To" field. OK to be null.
	 * @param subject Subject for the new message.
	 * @param body Body text string.
	 * @param attachmentUri URI of a file to attach to the email.
	 */
	public static void startEmailActivity(Context context, String chooserTitle, String[] to, String subject, String body,
										  Uri attachmentUri)
	{
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType(PlainText);
		if (to != null)
		{
			emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
		}
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, body);
		if (attachmentUri != null)
			emailIntent.putExtra(Intent.EXTRA_STREAM, attachmentUri);

		context.startActivity(Intent.createChooser(emailIntent, chooserTitle));
	}
}
