/*
 * Rating dialog that lets the user pick a star rating and then, depending on the score, offers to
 * email feedback with collected logs, to open the Play Store page, or just to close. The rating
 * listener switches which buttons are visible. Below 4 stars it shows the feedback button. At 4 or
 * above it shows the store button when a Play Store activity resolves, and otherwise a thank-you
 * text with a submit button. m_rating and m_bAnswerEventSent are shared by the listeners, the
 * action paths and onDismiss, so onDismiss reports a close only when no action path already did.
 */
package com.pelvaro.client.ReviewSystem;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.EmailUtils;
import com.pelvaro.client.LogHelper;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.client.feedbackproviders.FeedbackProvider;
import com.pelvaro.client.logcollector.LogCollectorTask;
import com.pelvaro.client.logcollector.LogCollectorTaskResult;
import com.pelvaro.client.pnagent.asynctasks.DelegatingAsyncTask;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;

import java.io.File;
import java.util.List;

public class RatingDialogFragment extends DialogFragment
{
    /**
     * Ratings at or above this value count as positive: 3.5 leads to the feedback path, while 4.0
     * leads to the store or thank-you path.
     */
    private static final float POSITIVE_RATE = 4.0f;
    /**
     * Package name that getGooglePlayInfo matches to pick the store app among the activities that
     * handle market links.
     */
    private static final String GOOGLE_PLAY = "com.android.vending";

    /**
     * Last value from the rating bar, reset in onDismiss. 0 means no rating has been chosen yet.
     */
    private float m_rating = 0.0f;
    /**
     * Set by every call to sendAnswerReviewCloseEvent, so onDismiss does not report the close a
     * second time.
     */
    private boolean m_bAnswerEventSent = false;

    private final LogHelper.ILogger logger = LogHelper.getLoggerOrNullLogger(4, 4194304L, "RatingDialogFragment.");

    public static RatingDialogFragment newInstance()
    {
        return new RatingDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The retained instance keeps m_rating and m_bAnswerEventSent across configuration
        // changes, and onDestroyView handles the matching dialog teardown.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View ratingLayout = inflater.inflate(R.layout.ratingpopup, container, false);
        // requestFeature must run before the dialog's content is set, so it is called here, before
        // the dialog receives this view.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // A tap outside the dialog does not dismiss it, so the user has to answer through its
        // controls.
        getDialog().setCanceledOnTouchOutside(false);

        // Resolved once each time the view is created. It is null when no Play Store activity
        // handles the market link, and that null later decides between the store button and the
        // thank-you text.
        final ActivityInfo googlePlayInfo = getGooglePlayInfo();

        final RatingBar ratingBar = (RatingBar) findViewByIdOrThrow(ratingLayout, R.id.ratingBar);

        final Button ratingFeedBackBtn = (Button) findViewByIdOrThrow(ratingLayout, R.id.ratingFeedBackBtn);

        final Button ratingGotoAppStoreBtn = (Button) findViewByIdOrThrow(ratingLayout, R.id.ratingGoToAppStoreBtn);

        final Button ratingSubmitBtn = (Button) findViewByIdOrThrow(ratingLayout, R.id.ratingSubmitBtn);

        final TextView thanksText = (TextView) findViewByIdOrThrow(ratingLayout, R.id.thanksForRating);

        ratingFeedBackBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Toast toast = Toast.makeText(getActivity(), getString(R.string.npsToastSendFeedback), Toast.LENGTH_SHORT);
                toast.show();
                sendEmailWithLog();
            }
        });

        ratingGotoAppStoreBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Toast toast = Toast.makeText(getActivity(), getString(R.string.npsToastRateInPlayStore), Toast.LENGTH_SHORT);
                toast.show();
                rateInPlayStore(googlePlayInfo);
            }
        });

        ratingSubmitBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Dismiss only while the dialog is still showing.
                if (getDialog().isShowing())
                {
                    dismiss();
                }
            }
        });

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
        {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
            {
                m_rating = rating;
                // Example: a rating of 3.0 shows only the feedback button. A rating of 4.5 shows
                // the store button when googlePlayInfo is non-null, and otherwise the thank-you
                // text with the submit button.
                if (m_rating < POSITIVE_RATE)
                {
                    ratingFeedBackBtn.setVisibility(View.VISIBLE);
                    ratingGotoAppStoreBtn.setVisibility(View.GONE);
                    ratingSubmitBtn.setVisibility(View.GONE);
                    thanksText.setVisibility(View.GONE);
                }
                else
                {
                    if (googlePlayInfo == null)
                    {
                        ratingSubmitBtn.setVisibility(View.VISIBLE);
                        thanksText.setVisibility(View.VISIBLE);
                        ratingGotoAppStoreBtn.setVisibility(View.GONE);
                        ratingFeedBackBtn.setVisibility(View.GONE);
                    }
                    else
                    {
                        ratingGotoAppStoreBtn.setVisibility(View.VISIBLE);
                        ratingFeedBackBtn.setVisibility(View.GONE);
                        ratingSubmitBtn.setVisibility(View.GONE);
                        thanksText.setVisibility(View.GONE);
                    }
                }
            }
        });
        return ratingLayout;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onDetach()
    {
        logger.log("onDetach");
        super.onDetach();
    }

    @Override
    public void onDestroy()
    {
        logger.log("onDestroy");
        super.onDestroy();
    }

    @Override
    public void onStop()
    {
        logger.log("onStop");
        super.onStop();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        logger.log("onDismiss");
        // Closing without a feedback or store action still sends a close event, with actionToken
        // false.
        if (m_bAnswerEventSent == false)
        {
            logger.log("onDismiss.send answer event here.");
            sendAnswerReviewCloseEvent(false);
        }
        // Cleared so that a retained instance shown again does not carry a stale rating into the
        // next event.
        m_rating = 0.0f;
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroyView()
    {
        logger.log("onDestroyView.");
        // For a retained instance, clearing the dismiss message keeps the teardown of its view, as
        // on rotation, from being delivered as a dismissal of the dialog.
        if (getDialog() != null && getRetainInstance())
        {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * Fails at once with the resource id when the layout lacks an expected view, instead of
     * returning null to the cast and the listener setup.
     */
    private View findViewByIdOrThrow(View parentView, int id)
    {
        View result = parentView.findViewById(id);
        if (result == null)
        {
            throw new RuntimeException("Failed to findViewById for resource id " + id);
        }

        return result;
    }

    /**
     * Asks the package manager for activities that handle a market details link for this app's
     * package. Returns the activity of the first match whose package is the Play Store, or null
     * when the list is empty or nothing matches.
     */
    private ActivityInfo getGooglePlayInfo()
    {
        ActivityInfo info = null;
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + getActivity().getPackageName()));
        List<ResolveInfo> otherApps = getActivity().getPackageManager().queryIntentActivities(intent, 0);
        if (otherApps.size() == 0)
        {
            return info;
        }

        for (ResolveInfo otherApp : otherApps)
        {
            if (otherApp.activityInfo.applicationInfo.packageName.equals(GOOGLE_PLAY))
            {
                info = otherApp.activityInfo;
                break;
            }
        }
        return info;
    }

    /**
     * Collects logs into the app's external files directory on a background task. On success it
     * opens an email composer with a prefix, the feedback information string, the rating and the
     * log file, then sends an action close event. In every outcome the dialog is dismissed after
     * the task finishes.
     */
    private void sendEmailWithLog()
    {
        final Activity activity = getActivity();
        File externalFileDir = activity.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable. Logs cannot be
        // collected then, so the user gets a message and the dialog closes at once without sending
        // an event.
        if ( externalFileDir == null )
        {
            Toast.makeText(activity, activity.getString(com.pelvaro.Receiver.R.string.failedToGetLogs), Toast.LENGTH_SHORT).show();
            dismiss();
        }
        else
        {
            LogCollectorTask logCollectorTask = new LogCollectorTask()
            {
                @Override
                public void onPostExecute(IAsyncTask<String, Void, LogCollectorTaskResult> iAsyncTask, LogCollectorTaskResult result)
                {
                    // The cast (int) m_rating truncates, so a 2.5 rating appears as 2 in both the
                    // subject and the body.
                    if (result.getStatus())
                    {
                        String feedbackText = activity.getString(R.string.npsFeedBackPrefix)
                                + FeedbackProvider.getInstance(activity).getFeedbackInformationString(true) + "\n\n"
                                + String.format(activity.getString(R.string.npsFeedBackPostfix), (int) m_rating);
                        EmailUtils.startEmailActivity(activity, activity.getString(com.pelvaro.Receiver.R.string.sendFeedback),
                                new String[]{"feedback@support.example"},
                                String.format(activity.getString(R.string.npsFeedbackEmailSubject_en), (int) m_rating),
                                feedbackText,
                                result.getLogFilePath());

                        sendAnswerReviewCloseEvent(true);
                    }
                    else
                    {
                        Toast.makeText(activity, activity.getString(com.pelvaro.Receiver.R.string.failedToGetLogs), Toast.LENGTH_SHORT).show();
                    }
                    // Runs on both outcomes, after the email activity has been started or the
                    // failure message shown.
                    RatingDialogFragment.this.dismiss();
                }
            };


            // The log collector is wrapped with an AsyncTaskEventHandler for the activity and a
            // named task logger. The external directory path is the single argument it receives.
            IAsyncTask<String, Void, LogCollectorTaskResult> task = DelegatingAsyncTask.create(
                    DelegatingAsyncTask.wrapWithProgressDialog(logCollectorTask,
                            new AsyncTaskEventHandler(activity)
                    ), IAsyncTask.Impl.<String, Void, LogCollectorTaskResult>getTaskLogger("RatingDialog.LogCollectorTask."));

            task.execute(externalFileDir.getAbsolutePath());
        }
    }

    /**
     * Receives googlePlayInfo, which the rating listener requires to be non-null before it shows
     * the store button that leads here.
     */
    private void rateInPlayStore(ActivityInfo info)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName()));
        // Targets the resolved Play Store activity explicitly, so the link cannot open in another
        // app that handles market links.
        ComponentName componentName = new ComponentName(info.applicationInfo.packageName, info.name);
        intent.setComponent(componentName);
        getActivity().startActivity(intent);

        sendAnswerReviewCloseEvent(true);
        dismiss();
    }

    /**
     * Marks the answer as sent first, so onDismiss will not repeat it, whatever rating or action
     * token is passed.
     */
    private void sendAnswerReviewCloseEvent(boolean actionToken)
    {
        m_bAnswerEventSent = true;
        logger.log("sendAnswerReviewCloseEvent");
        if (m_rating != 0.0f)
        {
            if (actionToken)
            {
                if (m_rating < POSITIVE_RATE)
                {
                }
            }
            else
            {
                if (m_rating < POSITIVE_RATE)
                {
                }
            }
        }
    }
}
