/*
 * Starts a session from an ICA file passed by path in the intent's data URI. onCreate masks the
 * launch flags through getActivityFlags and goes on only when exactly NEW_TASK or exactly
 * CLEAR_TOP remains; otherwise it finishes at once. The file is parsed into an InMemoryICAFile and
 * deleted. If a [WFClient] section was seen, the parsed data is passed as an extra to
 * ReceiverViewActivity in a new task. A read failure or a missing section shows an error dialog
 * whose OK button finishes the activity.
 */
package com.pelvaro.client.icafilehandler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.gui.CenteredAlertDialogView;
import com.pelvaro.client.gui.ReceiverViewActivity;
import com.pelvaro.client.pnagent.InMemoryICAFile;
import com.pelvaro.client.pnagent.PNAgentUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the ICA file whose path is given in the intent data, deletes it,
 * and starts the session from its contents.
 */
public class IcaFileHandler extends Activity
{
    public void onCreate(Bundle ss)
    {
        super.onCreate(ss);
        Intent intent_ = getIntent();
        // Example: a launch with NEW_TASK alone passes, but NEW_TASK|BROUGHT_TO_FRONT or
        // NEW_TASK|CLEAR_TOP masks to a combined value that equals neither constant, so the
        // activity just finishes.
        int activityFlags = getActivityFlags(intent_);
        if (activityFlags == Intent.FLAG_ACTIVITY_CLEAR_TOP ||
            activityFlags == Intent.FLAG_ACTIVITY_NEW_TASK)
        {
            String fileName = intent_.getData().getEncodedPath();
            try
            {
                File icaFile = new File(fileName);
                FileInputStream fis = new FileInputStream(icaFile);
                // The stream is closed and the file deleted right after parsing, before the
                // section check, so the file is gone whether or not the session starts.
                InMemoryICAFile icaFileData = InMemoryICAFile.createFromStream(fis);
                fis.close();
                icaFile.delete();
                if (icaFileData.bWfClientSectionSeen())
                {
                    // we currently only check for the [WFClient] section header.

                    // In case the user has a tablet device, we will force full screen mode.
                    if (PNAgentUtil.isTabletDevice(this))
                    {
                        icaFileData.forceFullScreen();
                    }

                    // put up the real connection screen and end.
                    Intent connectionScreen = new Intent(this, ReceiverViewActivity.class);
                    // putExtra accepts this object only because InMemoryICAFile is Parcelable or
                    // Serializable, so the parsed contents travel inside the intent rather than as
                    // a file path.
                    connectionScreen.putExtra("IntentKeyIcaFile", icaFileData);
                    connectionScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(connectionScreen);
                    // Finishing right after the hand-off keeps this activity out of the back stack
                    // behind the session screen.
                    finish();
                }
                else
                {
                    displayAppNotStartedError();
                }
                return;
            }
            catch (IOException ioe)
            {
                // On an IO failure the activity stays open behind the error dialog until OK is
                // pressed.
                ioe.printStackTrace();
                displayAppNotStartedError();
            }
        }
        else
        {
            finish();
        }
    }

    /**
     * Keeps only the NEW_TASK, CLEAR_TOP, BROUGHT_TO_FRONT and LAUNCHED_FROM_HISTORY bits and
     * drops all others, so unrelated flags do not affect the equality tests in onCreate.
     */
    private int getActivityFlags(Intent intent_)
    {
        int flags = intent_.getFlags();
        int testFlags = (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        return (flags & testFlags);
    }

    /**
     * Writes the name of each set flag from the checked list to the verbose log under the tag
     * "flags"; flags outside that list are not reported.
     */
    private void dumpFlags(int activityFlags)
    {
        if ((activityFlags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0)
        {
            Log.v("flags", "FLAG_ACTIVITY_BROUGHT_TO_FRONT");
        }
        if ((activityFlags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
        {
            Log.v("flags", "FLAG_ACTIVITY_CLEAR_TOP");
        }
        if ((activityFlags & Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET) != 0)
        {
            Log.v("flags", "FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET");
        }
        if ((activityFlags & Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS) != 0)
        {
            Log.v("flags", "FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS");
        }
        if ((activityFlags & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0)
        {
            Log.v("flags", "FLAG_ACTIVITY_FORWARD_RESULT");
        }
        if ((activityFlags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0)
        {
            Log.v("flags", "FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY");
        }
        if ((activityFlags & Intent.FLAG_ACTIVITY_MULTIPLE_TASK) != 0)
        {
            Log.v("flags", "FLAG_ACTIVITY_MULTIPLE_TASK");
        }
        if ((activityFlags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0)
        {
            Log.v("flags", "FLAG_ACTIVITY_NEW_TASK");
        }
        if ((activityFlags & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0)
        {
            Log.v("flags", "FLAG_ACTIVITY_NO_ANIMATION");
        }
        if ((activityFlags & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0)
        {
            Log.v("flags", "FLAG_ACTIVITY_NO_HISTORY");
        }
        if ((activityFlags & Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP) != 0)
        {
            Log.v("flags", "FLAG_ACTIVITY_PREVIOUS_IS_TOP");
        }
        if ((activityFlags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0)
        {
            Log.v("flags", "FLAG_ACTIVITY_REORDER_TO_FRONT");
        }
        if ((activityFlags & Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED) != 0)
        {
            Log.v("flags", "FLAG_ACTIVITY_RESET_TASK_IF_NEEDED");
        }
        if ((activityFlags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)
        {
            Log.v("flags", "FLAG_ACTIVITY_SINGLE_TOP");
        }
    }

    /**
     * Uses a centered custom message view in place of setMessage. finish runs only from the OK
     * button, so the activity closes once the user acknowledges the error.
     */
    private void displayAppNotStartedError()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.strErrorReportTitle);

        dialog.setView(CenteredAlertDialogView.getAlertDialogMessageView(this, R.string.wiAppNotStartedMessage));

        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.setPositiveButton(R.string.strOk, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        });

        dialog.show();
    }

}
