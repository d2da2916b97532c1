/*
 * Binds rows from a cursor of published applications and folders into list item views, inflating a
 * tablet or phone layout in newView and filling it in bindView. The constructor resolves most
 * column indices from the cursor it is given and keeps them, so any cursor bound later must have
 * the same column layout. Three display options, set through the setters before rows are bound,
 * change what bindView shows: the favourite star, on by default, and text highlighting and folder
 * path display, both off by default.
 */
package com.pelvaro.client.pnagent;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.Platform;
import com.pelvaro.client.deliveryservices.utilities.StoreFrontUtilities;

public class PublishedEntityAdapter extends CursorAdapter
{
    private Context m_context;
    private boolean m_bDisplayStarForFavorites;
    private boolean m_bDisplayTextHighlight;
    private boolean m_bDisplayFolderPathForApplications;
    private boolean m_isTabletDevice;

    // Indices of the columns to be read from database into ListView
    private int m_isFolderColumnIndex;
    private int m_iconColumnIndex;
    private int m_isFavoriteIndex;
    private int m_pathColumnIndex;
    private int m_fNameColumnIndex;

    /**
     * Platform.isTabletDevice is read once here, so the layout choice and the tablet or phone
     * icons stay fixed for the adapter's lifetime.
     */
    public PublishedEntityAdapter(Context context, Cursor c)
    {
        super(context, c);

        m_context = context;
        m_bDisplayStarForFavorites = true;

        m_isTabletDevice = Platform.isTabletDevice(context);

        // Get indices of the columns to be read from database into ListView
        m_isFolderColumnIndex = c.getColumnIndex("isfolder");
        m_iconColumnIndex = c.getColumnIndex("icon");
        m_isFavoriteIndex = c.getColumnIndex("favorite");
        m_pathColumnIndex = c.getColumnIndex("folderPath");
        m_fNameColumnIndex = c.getColumnIndex("fName");
    }

    public void setDisplayFavoriteStar(boolean bDisplayFavoriteStar)
    {
        m_bDisplayStarForFavorites = bDisplayFavoriteStar;
    }

    public void enableHighlightText(boolean bDisplayTextHighlight)
    {
        m_bDisplayTextHighlight = bDisplayTextHighlight;
    }

    public void enableFolderPathDisplay()
    {
        m_bDisplayFolderPathForApplications = true;
    }

    @Override
    public void bindView(View rowView, Context context, Cursor cursor)
    {
        // Find icon view and FavoriteStar view
        ImageView iconView = (ImageView)rowView.findViewById(R.id.publishedapplicationicon);
        ImageView imageView = (ImageView)rowView.findViewById(R.id.FavoritesStar);

        // A zero isfolder value means an application row; any nonzero value is treated as a
        // folder.
        boolean bPublishedApplication;
        if (cursor.getInt(m_isFolderColumnIndex) == 0)
        {
            bPublishedApplication = true;
        }
        else
        {
            bPublishedApplication = false;
        }

        String appNameText = cursor.getString(m_fNameColumnIndex);

        if (bPublishedApplication)
        {
            // Populate & show Icons
            iconView.setVisibility(View.VISIBLE);

            byte[] appIcon = cursor.getBlob(m_iconColumnIndex);
            Bitmap bitmap = null;
            if (appIcon != null)
            {
                bitmap = BitmapFactory.decodeByteArray(appIcon, 0, appIcon.length);
            }
            // A missing icon blob and bytes that fail to decode both fall back to the default app
            // drawable; the subscription-status blur is applied only to a successfully decoded
            // bitmap.
            if (bitmap != null)
            {
                // This column index is looked up on each bind rather than cached in the
                // constructor, and a null status skips the blur check.
                String subscriptionStatus = cursor.getString(cursor.getColumnIndex("DSSubscriptionStatus"));
                if ((subscriptionStatus != null) && StoreFrontUtilities.isApplicationIconBlurred(subscriptionStatus))
                {
                    bitmap = PNAgentUtil.getBlurredBitmap(bitmap);
                }
                iconView.setImageBitmap(bitmap);
            }
            else
            {
                iconView.setImageDrawable(m_context.getResources().getDrawable(R.drawable.icon));
            }

            // When the star option is off, the star view's visibility is not changed here.
            if (m_bDisplayStarForFavorites == true)
            {
                if (cursor.getInt(m_isFavoriteIndex) != 0)
                {
                    imageView.setVisibility(View.VISIBLE);
                    // Tablets mark favourites with a check drawable, phones with the platform's
                    // large star.
                    if (m_isTabletDevice)
                    {
                        imageView.setImageResource (R.drawable.check);
                    }
                    else
                    {
                        imageView.setImageResource (android.R.drawable.btn_star_big_on);
                    }
                }
                else
                {
                    imageView.setVisibility(View.INVISIBLE);
                }
            }

            // Determine folder path and display
            TextView tv = (TextView)rowView.findViewById(R.id.publishedapplicationpath);

            if (m_bDisplayFolderPathForApplications)
            {

                String strFolderPath = cursor.getString(m_pathColumnIndex);

                if ((strFolderPath != null) && (!strFolderPath.equals("")))
                {
                    // The split pattern matches a single backslash and only the last segment is
                    // shown, so Office\Tools\Editors displays Editors; a null or empty path leaves
                    // the view as it is.
                    String[] folderPathElements = strFolderPath.split("\\\\");

                    tv.setText(folderPathElements[folderPathElements.length-1]);
                    tv.setVisibility(View.VISIBLE);
                }
            }
        }
        else // we have folder entry
        {
            // Folder rows get a folder icon; on tablets the star view is reused to show a forward
            // arrow, on phones it is hidden.
            if (m_isTabletDevice)
            {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource (R.drawable.folder_forward);
                iconView.setImageDrawable(m_context.getResources().getDrawable(R.drawable.folder_tablet));
            }
            else
            {
                imageView.setVisibility(View.INVISIBLE);
                iconView.setImageDrawable(m_context.getResources().getDrawable(R.drawable.folder));
            }
        }

        // Set entity name
        TextView appNameView = (TextView)rowView.findViewById(R.id.publishedapplicationname);

        appNameView.setText(appNameText);

        if (m_bDisplayTextHighlight == true)
        {
            if (bPublishedApplication)
            {
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        // The tablet flag chosen in the constructor picks the row layout; the row is inflated with
        // no parent and bound at once using the adapter's stored context.
        LayoutInflater li = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView;

        if (m_isTabletDevice)
        {
            rowView  = li.inflate(R.layout.ctxapplistrow_tablet, null);
        }
        else
        {
            rowView  = li.inflate(R.layout.ctxapplistrow, null);
        }

        bindView(rowView, m_context, cursor);
        return rowView;
    }

}
