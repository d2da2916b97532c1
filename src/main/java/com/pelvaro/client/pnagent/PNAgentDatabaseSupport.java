/*
 * Loads the favorites stored for one profile from ProfileDatabase into a list supplied by the
 * caller. Each cursor row's fName, inName and optional screenshot blob become one
 * DataBaseFavorite, and the method returns the number of rows read.
 */
package com.pelvaro.client.pnagent;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelvaro.client.profilemanager.ProfileDatabase;

import java.util.ArrayList;

public class PNAgentDatabaseSupport	{
	

    /**
     * Rows are appended, so entries already in the list stay when the profile has favorites; the
     * list is cleared only when the query returns zero rows. The return value is the row count,
     * not the list size: a list holding 2 entries with 3 stored rows ends with 5 entries and
     * returns 3.
     */
    public static int readFavoritesFromDatabase(ArrayList<DataBaseFavorite> favorites,int profileId ,ProfileDatabase database)
    {
        int         favoritesDbCount; 
        Cursor favoritesCursor;

        favoritesCursor = database.getFavoritesForProfile(profileId, null);
        favoritesDbCount = favoritesCursor.getCount();

        //
        // no favorites stored: drop any entries already in the list
        //
        if (favoritesDbCount == 0)
        {
            favorites.clear();
        }
        else
        {

            DataBaseFavorite dbFavorite;

            int fNameColumnIndex = favoritesCursor.getColumnIndex("fName");
            int inNameColumnIndex = favoritesCursor.getColumnIndex("inName");
            int favScreenShotColumnIndex = favoritesCursor.getColumnIndex("screenshot");

            for (int i = 0; i < favoritesDbCount; ++i)
            {
                // Each row is selected explicitly by index, so the moveToNext at the end of the
                // loop does not decide which row is read next.
                favoritesCursor.moveToPosition(i);

                dbFavorite = new DataBaseFavorite();
                dbFavorite.m_fName = favoritesCursor.getString(fNameColumnIndex);
                dbFavorite.m_inName = favoritesCursor.getString(inNameColumnIndex);

                // A null blob leaves m_screenShot null, and so do bytes that BitmapFactory cannot
                // decode.
                byte[] screenShot = favoritesCursor.getBlob(favScreenShotColumnIndex);
                if (screenShot != null) {
                    dbFavorite.m_screenShot = BitmapFactory.decodeByteArray(screenShot, 0, screenShot.length);
                }

                favorites.add(dbFavorite);
                favoritesCursor.moveToNext();
            }
        }
        // The cursor is closed on both the empty and non-empty paths before the count is returned.
        favoritesCursor.close();
        return favoritesDbCount;
    }

	public static class DataBaseFavorite
	{
		public String	m_fName;
		public String	m_inName;
		public Bitmap m_screenShot;
	}
}
