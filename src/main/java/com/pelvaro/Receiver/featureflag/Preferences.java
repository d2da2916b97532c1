/*
 * Persists two values in a private SharedPreferences file through one lazily created, process-wide
 * instance: the last feature update time as a long and the current user as a string. The getters
 * fall back to 0 and "Default" when nothing is stored. The setters write with commit, which writes
 * synchronously.
 */
package com.pelvaro.Receiver.featureflag;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class Preferences 
{

	private static final String TAG = Preferences.class.getSimpleName();
	private SharedPreferences sharedPref;
	
	private static Preferences mInstance = null;

	private Preferences(Context context)
	{
		Log.d(TAG,"Creating Preferences instance");
		sharedPref = context.getSharedPreferences("LD_AppPreferences", Context.MODE_PRIVATE);
	}
	
	/**
	 * Only the Context from the first call is used; later calls return the existing instance
	 * whatever Context they pass.
	 */
	public static Preferences getPreferences(Context context)
	{
		if(mInstance == null) {
			synchronized (Preferences.class) {
				if(mInstance == null) {
					mInstance = new Preferences(context);
				}
			}
		}
		return mInstance;
	}
	
	public long getLastFeatureUpdateTime()
	{
		long time = 0;
		time = sharedPref.getLong("ld_feature_updatetime", 0);
		return time;
	}

	public void setLastFeatureUpdateTime(long time) 
	{
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putLong("ld_feature_updatetime", time);
		editor.commit();
	}
	
	public String getCurrentUser()
	{
		String user = "Default";
		user = sharedPref.getString("ld_currentUser", "Default");
		return user;
	}

	public void setCurrentUser(String user) 
	{
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("ld_currentUser", user);
		editor.commit();
	}
	
}
