/*
 * Decides whether to show the rating dialog, and shows it. A launch count and an enable flag are
 * read from the shared preferences file "nps_data". The dialog opens when the count threshold is
 * reached with the flag set, or when the option menu asks for it. After showing it, the method
 * clears the enable flag and stores the receiver version, so the count rule cannot reopen the
 * dialog until NPSEnable is set true again.
 */
package com.pelvaro.client.ReviewSystem;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaro.client.LogHelper;

public class RatingDialogController
{
    private static final int TRIGGER_COUNT = 5;

    public static void triggerRatingDialog(Activity activity, boolean triggerFromOptionMenu, String receiverVersion, LogHelper.ILogger logger)
    {
        logger.log("entry");
        SharedPreferences sharedPre = activity.getSharedPreferences("nps_data", Context.MODE_MULTI_PROCESS);
        logger.log("launch count=" + Integer.toString(sharedPre.getInt("NPSCount", 0)));
        logger.log("nps enable=" + Boolean.toString(sharedPre.getBoolean("NPSEnable", false)));

        // Missing keys read as 0 and false. For example, NPSCount 5 with NPSEnable true shows the
        // dialog, while NPSCount 7 with NPSEnable false shows it only when triggerFromOptionMenu
        // is true.
        if ((sharedPre.getInt("NPSCount", 0) >= TRIGGER_COUNT && sharedPre.getBoolean("NPSEnable", false)) || triggerFromOptionMenu)
        {
            final Fragment prev;

            logger.log("start to showRatingDialog");
            FragmentManager fm = activity.getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            // remove the old one
            if ((prev = activity.getFragmentManager().findFragmentByTag("ratingDialog")) != null &&
                    prev instanceof DialogFragment)
            {
                // A dialog already registered under the same tag is dismissed first, so two rating
                // dialogs are not stacked on each other.
                logger.log("remove existing ratingDialog");
                DialogFragment dialogFragment = (DialogFragment) prev;
                dialogFragment.dismiss();
            }

            logger.log("prepare to show popup window.");
            DialogFragment newFragment = RatingDialogFragment.newInstance();
            newFragment.show(ft, "ratingDialog");

            // commit writes synchronously. Clearing NPSEnable here is what stops the count rule
            // from firing on later launches even though NPSCount stays at or above the threshold.
            SharedPreferences.Editor editor = sharedPre.edit();
            editor.putBoolean("NPSEnable", false);
            editor.putString("NPSReceiverVersion", receiverVersion);
            editor.commit();
        }
        logger.log("end.");
    }
}
