/*
 * Binds application rows from a profile-database cursor into list rows showing an icon, a favorite
 * star, the owning profile's name and the application name. Column indices are looked up once in
 * the constructor. Each bind also queries the database set through setDatabase for the profile
 * name, so setDatabase must be called before the list draws any rows.
 */
package com.pelvaro.client.search;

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
import com.pelvaro.client.profilemanager.ProfileDatabase;

public class SearchResultsAdapter extends CursorAdapter {

	private Context m_context;
	private int m_fNameColumnIndex;
	private int m_favoriteColumnIndex;
	private int m_iconColumnIndex;
	private ProfileDatabase m_db;
	private int m_profileIdIndex;

	public SearchResultsAdapter(Context context, Cursor c) {
		super(context, c);
		m_context = context;
		// getColumnIndex gives -1 for an absent column, so the cursor passed in must contain
		// ProfileId, fName, icon and favorite.
		m_profileIdIndex = c.getColumnIndex("ProfileId");
		m_fNameColumnIndex = c.getColumnIndex("fName");
		m_iconColumnIndex = c.getColumnIndex("icon");
		m_favoriteColumnIndex = c.getColumnIndex("favorite");
	}

	public void setDatabase(ProfileDatabase db) {
		m_db = db;
	}

	@Override
	public void bindView(View rowView, Context context, Cursor cursor) {
		ImageView iconView = (ImageView) rowView.findViewById(R.id.publishedapplicationicon);

		byte[] appIcon = cursor.getBlob(m_iconColumnIndex);

		Bitmap bitmap = null;
		// A null blob, or bytes that BitmapFactory cannot decode, leaves bitmap null and falls
		// back to the default icon.
		if (null != appIcon) {
			bitmap = BitmapFactory.decodeByteArray(appIcon, 0, appIcon.length);
		}
		if (null != bitmap) {
			iconView.setImageBitmap(bitmap);
		} else {
			iconView.setImageDrawable(m_context.getResources().getDrawable(R.drawable.icon));
		}

		ImageView imageView = (ImageView) rowView.findViewById(R.id.FavoritesStar);
		if (cursor.getInt(m_favoriteColumnIndex) != 0) {
			imageView.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the star's space, so the row's other views stay in
			// the same place either way.
			imageView.setVisibility(View.INVISIBLE);
		}

		TextView storeNameView = (TextView) rowView.findViewById(R.id.publishedapplicationpath);
		storeNameView.setVisibility(View.VISIBLE);

		storeNameView.setText(getProfileNameForAppId(cursor.getInt(m_profileIdIndex)));

		TextView appNameView = (TextView) rowView.findViewById(R.id.publishedapplicationname);
		appNameView.setText(cursor.getString(m_fNameColumnIndex));

	}

	/**
	 * Returns null when the profile id has no row.
	 */
	private String getProfileNameForAppId(int profileId) {

		String name = null;

		Cursor c = m_db.getProfileWithColumns(profileId, ReceiverSearchProvider.PROFILE_SEARCH_COLUMNS);

		if (c.moveToFirst()) {

			name = c.getString(c.getColumnIndex("profileName"));
		}

		c.close();

		return name;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rowView = inflater.inflate(R.layout.ctxapplistrow, null);

		// Binds immediately, so newView already returns a filled row.
		this.bindView(rowView, m_context, cursor);

		return rowView;
	}

}
