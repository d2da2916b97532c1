/*
 * Holds two process-wide Activity references, the main one and the current one. Each is set and
 * read under the single instance's lock, so any thread sees the latest registration. Nothing
 * clears a reference; a later register call simply replaces it.
 */
package com.pelvaro.client;

import android.app.Activity;

public class ActivitiesManager {

	private Activity m_MainActivity;
	private Activity m_currentActivity;
	
    private ActivitiesManager() {    	
    }   
    
    public static ActivitiesManager getInstance() {    	
    	// Lazily initialized through the holder class
    	return SingletonHolder.INSTANCE;
    }       
    
    public synchronized void registerActivity(Activity currentActivity) {
    	m_currentActivity = currentActivity;
    }
    
    public synchronized void registerMainActivity(Activity mainActivity) {
    	m_MainActivity = mainActivity;
    }

    public synchronized Activity getCurrentActivity() {
    	return m_currentActivity;
    }
    
    public synchronized Activity getMainActivity() {
    	return m_MainActivity;
    }
    
    /**
     * The JVM initializes this nested class only once, so INSTANCE is built exactly once even when
     * the first calls are concurrent.
     */
    private static class SingletonHolder {       
        private static final ActivitiesManager INSTANCE = new ActivitiesManager();
    }    
}
