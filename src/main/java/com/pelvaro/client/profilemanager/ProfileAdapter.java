/*
 * Turns rows of a profile cursor into list rows and highlights the row whose `_id` equals the id
 * given at construction. `newView` picks a row layout from the device form factor and the host
 * activity, and `bindView` fills the name, the image and the edit button. Each edit button carries
 * its row's `_id` as a tag. A click on it dismisses the profile dialog and opens the accounts
 * screen when the host is `WIAppStoreActivity` or `PNAgentTablet`. When the host is
 * `ProfileListActivity`, the click calls its `editProfile` instead. Both methods read the same
 * tablet flag, so on tablets the account image is never looked up.
 */
package com.pelvaro.client.profilemanager;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.Platform;
import com.pelvaro.client.pnagent.PNAgentTablet;
import com.pelvaro.client.webview.WIAppStoreActivity;

public class ProfileAdapter extends CursorAdapter
{
    /**
     * Computed once in the constructor; it selects the layout in `newView` and decides whether
     * `bindView` sets the account image.
     */
    private boolean m_isTabletDevice;
    private Activity m_activity;
    private Context m_context;

    /**
     * `_id` of the profile to highlight; each bound row's `_id` is compared against it.
     */
    private int m_profileRowId;

    public ProfileAdapter(final Context context, final Activity activity,
            int profileRowId, Cursor c)
    {
        super(context, c);

        m_context = context;
        m_activity = activity;

        m_isTabletDevice = Platform.isTabletDevice(context);
        m_profileRowId = profileRowId;

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        View rowView = view;
        // When no view is supplied, one is made with a null parent, using the same layout rules as
        // any other row.
        if(rowView == null)
            rowView = newView(context, cursor, null);

        TextView tv = (TextView) rowView
                .findViewById(R.id.profileName);

        tv.setText(cursor.getString(cursor
                .getColumnIndex("profileName")));

        if(!m_isTabletDevice)
        {
            ImageView appListImage = (ImageView) rowView.findViewById(R.id.androidAccountImage);
            int profileType = cursor.getInt(cursor
                    .getColumnIndex("ProfileType"));

            // profile types 3 and 4 get the access gateway image
            if(profileType == 3 ||
               profileType == 4)
                appListImage.setImageResource(R.drawable.appstabaccessgateway);
            else
                appListImage.setImageResource(R.drawable.appstabwhite);
        }

        ImageButton editAccountImageButton = (ImageButton) rowView
                .findViewById(R.id.androidProfileEdit);

        if(editAccountImageButton != null)
        {
            // A new listener is attached on every bind and reads the id from the clicked view's
            // tag, because the cursor has moved to other rows by the time a click happens.
            editAccountImageButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Integer profileId = (Integer)arg0.getTag();
                    if(m_activity instanceof WIAppStoreActivity)
                    {
                        ((WIAppStoreActivity)m_activity).m_profilesListAlertDlg.dismiss();
                        ((WIAppStoreActivity) m_activity).startAccountsActivity(profileId);
                    }
                    else if(m_activity instanceof PNAgentTablet)
                    {
                        ((PNAgentTablet)m_activity).m_profilesListAlertDlg.dismiss();
                        ((PNAgentTablet) m_activity).startAccountsActivity(profileId);
                    }
                    else if(m_activity instanceof ProfileListActivity)
                    {
                        ((ProfileListActivity) m_activity).editProfile(profileId);
                    }
                }
            });

            int profileId=cursor.getInt(cursor
                    .getColumnIndex("_id"));
            // The tag is rewritten on each bind so that a recycled button reports the id of the
            // row it now shows.
            editAccountImageButton.setTag((Integer)profileId);
            // Stops the button from taking focus away from the list row, so clicks on the row
            // itself keep working.
            editAccountImageButton.setFocusable(false);
        }

        // Read again outside the button block, so the highlight works even in layouts without an
        // edit button.
        int profileId=cursor.getInt(cursor
                .getColumnIndex("_id"));

        // Each branch sets a background in both cases, which clears a highlight left on a recycled
        // row. With other host activities the background is left unchanged.
        if (m_activity instanceof PNAgentTablet
                || m_activity instanceof WIAppStoreActivity)
        {
            if (profileId == m_profileRowId)
                rowView.setBackgroundDrawable(context.getResources().getDrawable(
                        com.pelvaro.Receiver.R.color.light_blue));
            else
                rowView.setBackgroundDrawable(context.getResources().getDrawable(
                        R.drawable.profilelist_dialog_background_selector));
        }

        // the Logoff all button is present here, hence color selection
        // should be based on profile active or not
        else if (m_activity instanceof ProfileListActivity)
        {
            // For example, with `m_profileRowId` 5, only the row whose `_id` is 5 turns light blue
            // and every other row becomes transparent.
            if (profileId == m_profileRowId)
                rowView.setBackgroundDrawable(context.getResources().getDrawable(
                        com.pelvaro.Receiver.R.color.light_blue));
            else
                rowView.setBackgroundDrawable(context.getResources().getDrawable(
                        com.pelvaro.Receiver.R.color.transparent));
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        View rowView;

        // Inflates through the constructor's context, not the context argument, and with a null
        // parent.
        LayoutInflater li = (LayoutInflater) m_context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if(m_isTabletDevice)
        {
            // Tablets use the switcher row inside the two dialog hosts and the tablet row
            // elsewhere; phones always use the phone row, which has the account image that
            // `bindView` sets.
            if((m_activity instanceof PNAgentTablet) ||
               (m_activity instanceof WIAppStoreActivity))
                rowView = li.inflate(R.layout.profile_list_switcher_row_entry, null);
            else
                rowView = li.inflate(R.layout.profilelistrow_tablet, null);
        }
        else
        {
            rowView = li.inflate(R.layout.profilelistrow, null);
        }

        return rowView;
    }

}
