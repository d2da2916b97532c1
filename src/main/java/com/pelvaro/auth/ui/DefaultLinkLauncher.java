package com.pelvaro.auth.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.MailTo;
import android.net.ParseException;
import android.net.Uri;

import com.pelvaro.auth.impl.Utils;

/**
 * Default implementation invokes the intent model to reach the appropriate handler on a url
 */

public class DefaultLinkLauncher implements LinkLauncher {

    @Override
    public void launchUrl(Activity activity, String url) throws Exception {

        Utils.amWarn("DefaultLinkLauncher called with URL '%s'", url);
        String caselessUrl = url.trim().toLowerCase();

        //processing check only looks at the beginning of the URL for mailto/http/https.
        if (!caselessUrl.startsWith("mailto:") && !caselessUrl.startsWith("http://") && !caselessUrl.startsWith("https://"))
        {
            Utils.amWarn("The URL string given is not a well formed mailto or HTTP(S) url: '%s'", url);
            return;
        }

        Intent myIntent = null;
        MailTo mailTo = null;
        //Use MailTo class to extract the email address from a mailto uri
        try {
            mailTo = MailTo.parse(url);
        } catch (ParseException e) {
        }

        String title = "";
        if (mailTo != null) {
            myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (mailTo.getTo() != null) {
                String[] split_to = mailTo.getTo().split(",");
                title = split_to[0]; //just want the first one
            }
        } else {
            title = url;
            myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
        }
        // Verify that the intent will resolve to an activity
        if (myIntent.resolveActivity(activity.getPackageManager()) == null)
        {
            Utils.amWarn("There were no registered packages to manage the URL!");
            return;
        }

        activity.startActivity(Intent.createChooser(myIntent, title));
    }
}
