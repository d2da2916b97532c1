/*
 * Keeps one in-memory clipboard entry — a Parcelable clip, its text, a timestamp and the owning
 * security group — and serves it through query and insert calls shaped like a content provider's.
 * handleInsert applies puts and clears only when their timestamp is newer than the stored one.
 * handleQuery returns clip data or text only when the selection matches the stored security group.
 * Clip data travels as a Base64 string of a marshalled Parcel. restoreClipboard and saveClipboard
 * load and store the entry through the profile database, obtaining and releasing it around each
 * call.
 */
package com.pelvaro.MAM.Android.ManagedAppHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;

import com.pelvaro.client.profilemanager.ProfileDatabase;

public class CtxClipboardHelper {

	private static final String TAG = "CtxClipboardHelper";
	private static final int VAL_PARCELABLE = 4;	// Parcel type tag written by writeValue() for a Parcelable
	private final CtxClipboardData data;
	private final Context mContext;	 

	public CtxClipboardHelper(Context context) {
		mContext = context;
		data = new CtxClipboardData();
	}

	/**
	 * Peeks at the first int to confirm the Parcelable tag, then rewinds, because readValue reads
	 * the tag itself. Data shorter than 4 bytes or carrying any other type yields null.
	 */
	private static Parcelable readClipParcelable(Parcel ps) {
		ps.setDataPosition(0);
		if(ps.dataAvail() < 4 || ps.readInt() != VAL_PARCELABLE)
			return null;
		ps.setDataPosition(0);
		return (Parcelable)ps.readValue(Parcelable.class.getClassLoader());
	}

	public Cursor handleQuery(String[] projection, String selection)
	{ 
		Cursor cursor = null;
		// The first projection entry selects the sub-command and also names the single result
		// column.
		String columnName = projection[0]; 

		if(null == columnName)
			return null;

		MatrixCursor retCursor = new MatrixCursor(new String[] {columnName});
		boolean rowAdded = false;
		try {
			if("GetClipData".equals(columnName)) {
				// Example: a stored group "A" queried with selection "B" adds no row, so the
				// method returns null.
				if(selection.equals(data.mSecurityGroup) && (null != data.mClipdata)) {
					String clipData64 = null;
					Parcel ps = Parcel.obtain();
					try {
						// writeValue puts the Parcelable tag first, which is the format
						// readClipParcelable expects on the way back in.
						ps.writeValue(data.mClipdata);
						byte[] marsh = ps.marshall();
						clipData64 = Base64.encodeToString(marsh, Base64.NO_PADDING);
						retCursor.addRow(new Object[] {clipData64});
						cursor = retCursor;
						rowAdded = true;
					} finally {
						ps.recycle();
					}
				}
			} else if("GetClipText".equals(columnName)) {
				if(selection.equals(data.mSecurityGroup) && (null != data.mClipText)) { 
					retCursor.addRow(new Object[] {data.mClipText});
					cursor = retCursor;
					rowAdded = true;
				}
			} else if("HasClipData".equals(columnName)) {
				// The Has queries ignore the selection, so any caller can learn whether a clip
				// exists.
				retCursor.addRow(new Object[] {(null != data.mClipdata) ? true : false});
				cursor = retCursor;
				rowAdded = true;
			} else if("HasClipText".equals(columnName)) {
				retCursor.addRow(new Object[] {(null != data.mClipText) ? true : false});
				cursor = retCursor;
				rowAdded = true;
			} else {
				Log.e(TAG, "Unknown Clipboad sub command = " + columnName);
			}
		}
		finally {
			// Any path that adds no row closes the unused cursor and returns null.
			if(!rowAdded)
				retCursor.close();
		}

		return cursor;
	}

	public void handleInsert(ContentValues vals)
	{
		String clipAction = vals.getAsString("ClipboardAction");
		if("PutClipText".equals(clipAction)) { 
			long timestamp = vals.getAsLong("ExtraClipTime");
			// Example: with a stored timestamp of 100, an insert at 100 is ignored and one at 101
			// is applied.
			if(timestamp > data.mTimestamp) {
				data.mTimestamp = timestamp;
				// Replaces the text and owner but leaves any stored clip data in place, now under
				// the new security group.
				data.mClipText = vals.getAsString("ExtraClipText");
				data.mSecurityGroup = vals.getAsString("ExtraSecurityGroup");
			}
		} else if("PutClipData".equals(clipAction)) {
			long timestamp = vals.getAsLong("ExtraClipTime");
			if(timestamp > data.mTimestamp) {
				String inClipData = vals.getAsString("ExtraClipData");
				byte[] inb = Base64.decode(inClipData, Base64.DEFAULT);
				if(null != inb) {
					Parcel outps = Parcel.obtain();
					try {
						outps.unmarshall(inb, 0, inb.length);
						// If the bytes do not hold a Parcelable, the stored clip becomes null, yet
						// the timestamp and group below are still updated.
						data.mClipdata = readClipParcelable(outps);
					} finally {
						outps.recycle();
					}
				}
				data.mTimestamp = timestamp;
				data.mSecurityGroup = vals.getAsString("ExtraSecurityGroup");
			}
		} else if("Clear".equals(clipAction)) {
			long timestamp = vals.getAsLong("ExtraClipTime");
			if(timestamp > data.mTimestamp) {
				String appId = vals.getAsString("ExtraSecurityGroup");
				/* Verify that the calling application has ownership of this clip data. */
				if(null != appId && appId.equals(data.mSecurityGroup)) {
					data.mTimestamp = timestamp;
					data.mClipdata = null;
					data.mClipText = null;
				}
			}
		}
		else
			Log.d(TAG, "Unknown insert command");
	}

	public void restoreClipboard() {
		Cursor cursor = null;
		ProfileDatabase db = ProfileDatabase.obtainProfileDatabase(mContext);
		try {
			cursor = db.restoreClipboard();
			// Only the first row is read. With an empty result the in-memory entry keeps its
			// current values.
			if((cursor != null) && (cursor.moveToFirst())) {
				data.mClipText = cursor.getString(cursor.getColumnIndex("ClipText"));
				data.mTimestamp = cursor.getLong(cursor.getColumnIndex("Timestamp"));
				// The blob uses the same marshalled-Parcel format as inserts, so it is decoded the
				// same way.
				byte[] marshalledClipData = cursor.getBlob(cursor.getColumnIndex("ClipData"));
				if(null != marshalledClipData) {
					Parcel ps = Parcel.obtain();
					try {
						ps.unmarshall(marshalledClipData, 0, marshalledClipData.length);
						data.mClipdata = readClipParcelable(ps);
					} finally {
						ps.recycle();
					}
				}
				data.mSecurityGroup = cursor.getString(cursor.getColumnIndex("SecurityGroup"));
			}
		} finally {
			if(null != cursor)
				cursor.close();
			ProfileDatabase.releaseProfileDatabase(db);
		}
	}

	public void saveClipboard() {
		ProfileDatabase db = ProfileDatabase.obtainProfileDatabase(mContext);
		try {
			db.insertMAMClipboardInfo(data);
		}
		finally {
			ProfileDatabase.releaseProfileDatabase(db);
		}
	}

	public void resetClipboard() {
		ProfileDatabase db = ProfileDatabase.obtainProfileDatabase(mContext);
		try {
			db.resetMAMClipboardInfo();
		}
		finally {
			ProfileDatabase.releaseProfileDatabase(db);
		}
	}
}
