/*
 * Activity that applies settings carried in the data URI of its launching intent to stored profile
 * settings. onCreate parses the URI and hands the parser to modifyAccount, which reads a bit mask
 * of the settings present, collects just those into ContentValues and writes them through the
 * profile database. On phones the target is a profile looked up by the name in the URI; on tablets
 * no name is read and the update takes no profile id. Every failure shows the same error message;
 * only a successful write shows a toast and finishes the activity.
 */
package com.pelvaro.client.urihandlers;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.Platform;
import com.pelvaro.client.UriParsers.LaunchAppUriParser;
import com.pelvaro.client.Util;
import com.pelvaro.client.profilemanager.ProfileDatabase;

import java.net.URISyntaxException;

public class ModifySettingsUriHandler extends Activity {
	private static final String TAG = "ModifySettings";
	
	 /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
              
    	Intent intent = this.getIntent();
        String intentUri = intent.getDataString();
        
        // A null data string means the intent carried no URI, so there is nothing to parse.
        if(intentUri != null){
        	try{        		
        		// A URISyntaxException from parsing or from modifyAccount is reported with the
        		// same error message as a missing URI.
        		LaunchAppUriParser uriParser = new LaunchAppUriParser(intentUri);
        		modifyAccount(uriParser);        		
        	}
        	catch(URISyntaxException e){
        		e.printStackTrace();
        		UriHandlerCommon.displayUriError(this, com.pelvaro.Receiver.R.string.modifySettingsUriError);			        		
        	}        	
        }
        else{
        	Log.e(TAG, "Failed to get uri string");
        	UriHandlerCommon.displayUriError(this, com.pelvaro.Receiver.R.string.modifySettingsUriError);        	
        }	        	
    }
  
    private void modifyAccount(LaunchAppUriParser uriParser){
    	// Each set bit marks one setting present in the URI; zero means no setting was given.
    	int optionsMask = uriParser.getUriOptionsMask();
    	String profileName = null;
    	boolean bTablet = Platform.isTabletDevice(this);
    	
    	// Tablets skip the profile name, so profileName stays null there.
    	if (!bTablet)
    		profileName = uriParser.getProfileName();
    	    	
    	Log.d(TAG, "OptionsMask = 0x" +Integer.toHexString(optionsMask) + " profileName = " +(profileName == null ? "null" : profileName));
    	
    	// Rejects a URI with no settings, or, on phones only, one with no profile name.
    	if (optionsMask == 0 || (!bTablet && Util.isNullOrEmptyString(profileName))){    		
    		Log.e(TAG, "Could not update account since no settings were provided, or account not specified - account name=" +(profileName == null ? "null" : profileName +" validOptionsMask = " +optionsMask));
    		UriHandlerCommon.displayUriError(this, com.pelvaro.Receiver.R.string.modifySettingsUriError);			        		    	    		
    		return;
    	}
    		
    	// Obtained here and released at the end of every path past the early return, so any new
    	// return added below must release it first.
    	ProfileDatabase db = ProfileDatabase.obtainProfileDatabase(this);    
    	Cursor profileCursor = null;
    	// On tablets the cursor stays null; the next condition tests bTablet first, so the cursor
    	// is not touched there.
    	if (!bTablet)
    		profileCursor = db.getProfileByName(uriParser.getProfileName());
    	
    	if (bTablet || (profileCursor.getCount() > 0 && profileCursor.moveToFirst())){	               
            // Only columns whose bit is set are put, so other settings keep their stored values;
            // for example mask 0x85 sets bits 0x1, 0x4 and 0x80 and writes just initialZoom,
            // sessionResolution and audio.
            ContentValues values = new ContentValues();            
            
            //Here we use the optionsMask to check which settings were provided, and put them in the set of values to be modified
            if ( (optionsMask & 0x1) != 0)
            	values.put("initialZoom", uriParser.getInitialZoom());
            
            // Boolean settings are stored as 1 or 0.
            if ( (optionsMask & 0x2) != 0)
            	values.put("askBeforeExiting", uriParser.isAskBeforeExit() ? 1 : 0);
                       	            
            if ( (optionsMask & 0x4) != 0)
            	values.put("sessionResolution", uriParser.getSessionResolution());
            
            if ( (optionsMask & 0x8) != 0)
            	values.put("startCentered", uriParser.isStartCentered() ? 1 : 0);
                       
            if ( (optionsMask & 0x10) != 0)
            	values.put("keyboardmap", uriParser.getKeyboardMap());
            
            if ( (optionsMask & 0x20) != 0)
            	values.put("keepDisplayOn", uriParser.isKeepScreenOn() ? 1 : 0);
            
            if ( (optionsMask & 0x40) != 0)
            	values.put("sdCardAccessLevel", uriParser.getSDCardAccessLevel());
            
            if ( (optionsMask & 0x80) != 0)
            	values.put("audio", uriParser.getAudioSetting());            
            
            if ( (optionsMask & 0x100) != 0)
            	values.put("screenOrientation", uriParser.getScreenOrientation());
            
            if ( (optionsMask & 0x200) != 0)
            	values.put("clipboardAccess", uriParser.isClipboardAccessEnabled() ? 1 : 0);
                        
            if ( (optionsMask & 0x400) != 0)
            	values.put("enableExtendedKeyboard", uriParser.getShowExtKbd() ? 1 : 0);
            
            if ( (optionsMask & 0x800) != 0)
            	values.put("localIME", uriParser.getEnableIme());
            
            if ( (optionsMask & 0x1000) != 0)
            	values.put("predictiveText", uriParser.getPredictiveText());            
            
            // Stays false unless the database call reports success.
            boolean bStatus = false;
            // Tablets use the update call that takes only values; phones update the row whose _id
            // is read from the found profile.
            if (bTablet)
            	bStatus = db.updateSetings(values);
            else
            {
            	int profileId =  profileCursor.getInt( profileCursor.getColumnIndex("_id"));
            	bStatus = db.updateSettings(profileId, values);
            }
            
            // Only a successful write shows the toast and finishes the activity; a failed one
            // keeps it open after the error.
            if (bStatus){            	
            	Log.d(TAG, "update of databas successful");
            	UriHandlerCommon.displayUriToast(this, com.pelvaro.Receiver.R.string.accountUpdatedSuccessfully);
            	finish();
            }
            else{
            	Log.d(TAG, "update of database failed");
            	UriHandlerCommon.displayUriError(this, com.pelvaro.Receiver.R.string.modifySettingsUriError);            
            }            	
        }            
        else{
        	Log.e(TAG, "Could not update account since account was not found");
        	UriHandlerCommon.displayUriError(this, com.pelvaro.Receiver.R.string.modifySettingsUriError);			        		
        }
        
        // Null on tablets, so checked before closing.
        if (profileCursor != null )
        	profileCursor.close();
        
        ProfileDatabase.releaseProfileDatabase(db);
    }        
}
