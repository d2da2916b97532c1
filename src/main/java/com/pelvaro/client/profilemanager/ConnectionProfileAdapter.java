package com.pelvaro.client.profilemanager;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.Platform;

/**
 * ConnectionProfileAdapter class is responsible with populating the UI with data for profiles
 */
public class ConnectionProfileAdapter extends CursorAdapter {
	private Context m_context;
	private int m_profileNameColumnIndex;
	private int m_profileTypeIndex;
	private boolean m_isTabletDevice;

	/**
	 * Constructor
	 * @param context - the application's context
	 * @param cursor - the cursor that is used to construct the adapter
	 */
	public ConnectionProfileAdapter(Context context, Cursor cursor) {
		super(context, cursor);
		m_context = context;
		m_profileNameColumnIndex = cursor.getColumnIndex("profileName");
		m_profileTypeIndex = cursor.getColumnIndex("ProfileType");
		m_isTabletDevice = Platform.isTabletDevice(context);
	}

	/**
	 * Binds all layout for a specific row
	 * @param view The existing view, returned earlier by the newView() method
	 * @param context Application's contect
	 * @param cursor The cursor fom which to get the data. The cursor is already moved to the correct position.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		View rowView = view;
		if (rowView == null)
		{
			LayoutInflater li = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = li.inflate(R.layout.profilelistrow, null);
		}
		TextView profileNameText = (TextView) rowView.findViewById(R.id.profileName);
		String profileName = cursor.getString(m_profileNameColumnIndex);
		profileNameText.setText(profileName);
		if(m_isTabletDevice == false) {
			ImageView appListImage = (ImageView) rowView.findViewById(R.id.androidAccountImage);
			int profileType = cursor.getInt(m_profileTypeIndex);
			if (profileType != 3 && profileType != 4) {
				appListImage.setImageResource(R.drawable.appstabwhite);
			} else {
				appListImage.setImageResource(R.drawable.appstabaccessgateway);
			}
		}
	}

	/**
	 * Creates a new view for each row
	 * @param context Application's context
	 * @param cursor The cursor from which to get the data. The cursor is already moved to the correct position.
	 * @param parent
	 * @return A View corresponding to the data in the row specified by the cursor.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater li = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView;
		if(m_isTabletDevice){
			rowView = li.inflate(R.layout.profilelistrow_tablet, null);
		}else{
			rowView = li.inflate(R.layout.profilelistrow, null);
		}
		bindView(rowView, context, cursor);
		return rowView;
	}
}
