/*
 * Binds rows of an application cursor to grid cells, each showing a name and an icon. The
 * constructor reads the column positions once from the cursor it is given, and bindView reuses
 * them for every row. newView inflates the cell layout, keeps its text and image views in a
 * ViewHolder attached as the view's tag, and binds the current row at once. Only rows whose folder
 * flag is 0 are filled in, and an icon that is missing or cannot be decoded falls back to the
 * default drawable.
 */
package com.pelvaro.client.pnagent;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.deliveryservices.utilities.StoreFrontUtilities;

/**
 * Manages the adapter (handling cursor results) for the grid view that lists the applications in the PNAgent workspace.
 */
public class PNAgentTabletAppsGridAdapter extends CursorAdapter {

	private Activity m_context;
	private int m_isFolderColumnIndex;
	private int m_iconColumnIndex;
	private int m_fNameColumnIndex;
	
	static class ViewHolder {
		TextView appName;
		ImageView appIcon;
	}
	
	public PNAgentTabletAppsGridAdapter(Activity context, Cursor c) {
		super(context, c);
		m_context = context;
		// These positions stay fixed for the adapter's lifetime, so any cursor it binds must have
		// the same column layout; getColumnIndex returns -1 when a column is absent.
		m_isFolderColumnIndex = c.getColumnIndex("isfolder");
		m_iconColumnIndex = c.getColumnIndex("icon");
		m_fNameColumnIndex = c.getColumnIndex("fName");
	}

	@Override
	public void bindView(View rowView, Context context, Cursor cursor) {
		// Only published applications are bound; folder rows are left as they are
		boolean bPublishedApplication = (cursor.getInt(m_isFolderColumnIndex) == 0);
		// The tag is set only in newView, so rowView must have been created there or holder will
		// be null.
		ViewHolder holder = (ViewHolder)rowView.getTag();
		
		if (bPublishedApplication) {

			String appName = cursor.getString(m_fNameColumnIndex);
			holder.appName.setText(appName);

			byte[] appIcon = cursor.getBlob(m_iconColumnIndex);
			Bitmap bitmap = null;
			// A null blob skips decoding and leaves bitmap null, which selects the default icon
			// below; decodeByteArray also returns null for undecodable bytes.
			if (appIcon != null)  {
				bitmap = BitmapFactory.decodeByteArray(appIcon, 0, appIcon.length);
			}
			if (bitmap != null)  {
				// Unlike the other columns, this index is looked up on every bind.
				String subscriptionStatus = cursor.getString(cursor.getColumnIndex("DSSubscriptionStatus"));
              	if (subscriptionStatus != null && StoreFrontUtilities.isApplicationIconBlurred(subscriptionStatus)) {
              		bitmap = PNAgentUtil.getBlurredBitmap(bitmap);
              	}
              	holder.appIcon.setImageBitmap(bitmap);
			}
			else {
				holder.appIcon.setImageDrawable(m_context.getResources().getDrawable(R.drawable.icon));
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflating with a null parent attaches no layout parameters from the grid.
		View rowView = m_context.getLayoutInflater().inflate(R.layout.appsgridviewitem, null);
		
		ViewHolder holder = new ViewHolder();
		holder.appName = (TextView)rowView.findViewById(R.id.tablet_cr_home_grid_app_name);
		holder.appIcon = (ImageView)rowView.findViewById(R.id.tablet_cr_home_grid_app_icon);
		
		rowView.setTag(holder);
		
		// The new cell is filled from the cursor's current row before the grid receives it.
		bindView(rowView, m_context, cursor);
		
		return rowView;
	}
}
