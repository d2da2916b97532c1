package com.pelvaro.client.MimeHandler;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.MimeHandler.asynctasks.QueryFileTaskCompletionCallback;
import com.pelvaro.client.MimeHandler.asynctasks.QueryFileTypeAsyncTask;
import com.pelvaro.client.MimeHandler.asynctasks.params.QueryFileTypeParams;
import com.pelvaro.client.MimeHandler.asynctasks.results.QueryFileTypeResult;
import com.pelvaro.client.VersionSpecific.HoneycombHelper;
import com.pelvaro.client.VersionSpecific.ICSHelper;
import com.pelvaro.client.gui.ReceiverAlertHandler;
import com.pelvaro.client.gui.ReceiverViewActivity;
import com.pelvaro.client.pnagent.InMemoryICAFile;
import com.pelvaro.client.pnagent.asynctasks.DelegatingAsyncTask;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.Receiver.ui.activities.softtoken.RSATokenFileHandler;

import java.io.IOException;
import java.io.Serializable;

/**
 * CoreMimeHandler is the common code shared by the MIME-type handler activities.
 *
 */
public class CoreMimeHandler
{
    private final static String TAG = "CoreMimeHandler";
    public final static String STORE_INFO_OBJECT = "StoreInformationBundle";
    public final static String CERT_VALID_FLAG = "CertValidFlag";
    
    public static void coreHandleMimeBasedInvocation(final Activity callingActivity, final Intent intent, final String mimeType) 
    {
    	// Some of the MIME handlers do not specify the required Intent data, so we watch for this null condition at the outset.
    	if(intent == null) {
    		Log.e(TAG, "Null Intent- bailing");
    		displayInvalidFileError(callingActivity);
			return;
		}
    	
    	if (intent.getData() == null && !intent.hasExtra("IntentKeyIcaFile")) {
    		Log.e(TAG, "No Intent Data found - bailing");
    		displayInvalidFileError(callingActivity);
			return;
		}

    	//Hide the action bar title for all honeycomb up devices.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    	    HoneycombHelper.setDisplayShowTitleEnabled(callingActivity, false);

    	// Set Receiver Icon in the action bar for ICS up devices.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        	ICSHelper.setActionBarIcon(callingActivity, R.drawable.receiver_logo);
        
    	// Spawn the async task that actually investigates the content to determine its application / category
        QueryFileTypeAsyncTask qft = new QueryFileTypeAsyncTask(
                new QueryFileTaskCompletionCallback() 
                {                        
                    @Override public void onQueryFileTaskComplete(QueryFileTypeResult args) 
                    {
                        Intent i;
                        switch(args.fileType) 
                        {
                            case FileTypeServiceRecord:                        
                                ServiceRecordValidator.startServiceRecordValidationTask(callingActivity, args.serviceRecordParser);
                                break;
                                
                            case FileTypeRSA:
    						    Intent rsaFIntent = new Intent(callingActivity, RSATokenFileHandler.class);
    						    rsaFIntent.setData(args.xmllocation);
    						    callingActivity.startActivity(rsaFIntent);
    						    callingActivity.finish();
                                break;
                                
                            case FileTypeICA:    							
                                i = new Intent(callingActivity, ReceiverViewActivity.class);
                                Bundle extras = intent.getExtras();
                                if (extras != null)
                                {
                                    i.putExtras(extras);
                                }
                                
                                /*
                                 * If the in-memory ica file is not set, then we
                                 *  must create it from a string
			                     */
		                        if ( args.inMemoryICAFile == null && args.icaFile != null )
		                        {
                                    try
                                    {
                                        args.inMemoryICAFile = InMemoryICAFile.createFromString( args.icaFile );
                                    }
                                    catch( IOException e )
                                    {
                                        Log.e( TAG, Log.getStackTraceString(e) );
                                        displayInvalidFileError(callingActivity);
                                        break;
                                    }
		                        }

	                            i.putExtra("IntentKeyIcaFile", args.inMemoryICAFile);

                                i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );                                
    							callingActivity.startActivity(i);
    	                        // Post the back-out from this activity
                                callingActivity.finish();
                                break;
                                
                            default:
                                // Couldn't figure out the file-type, so leave the callingActivity, which was already shown
                                // to the user
                                Log.e(TAG, "Unable to determine file type - bailing");
    	                        displayInvalidFileError(callingActivity);
                                break;
                        }
                    }
                } );

		// Create the parameters and kick off the task.
    	QueryFileTypeParams p = new QueryFileTypeParams();
		p.mimeType = mimeType;
		p.contentResolver = callingActivity.getContentResolver();
		p.contentString = intent.getData();
		
		// No data URI: the ICA file is passed as an extra
		if ( p.contentString == null )
		{
		    final Serializable x = intent.getSerializableExtra( "IntentKeyIcaFile" );
		    if ( x instanceof String )
		    {
		        p.icaFile = (String) x;
		    }
		    else if ( x instanceof InMemoryICAFile )
		    {
		        p.inMemoryIcaFile = (InMemoryICAFile) x;
		    }
		}

		// For ICA file as input , check if SC Service was detected by connection broker
		if ( p.inMemoryIcaFile == null ) 
		{
		    p.smartcardServiceDetected = intent.getBooleanExtra( "ScServiceDetected", false );
		}

		p.context = callingActivity;
		DelegatingAsyncTask.create( qft, IAsyncTask.Impl.getTaskLogger( "QueryFileType." ) ).execute(p);
    }
    
    private static void displayInvalidFileError(final Activity callingActivity){
		ReceiverAlertHandler.showDialog(callingActivity, 0, com.pelvaro.Receiver.R.string.cannotConfigureReceiverFromSR, new DialogInterface.OnClickListener() {				
			public void onClick(DialogInterface dialog, int which) {
				callingActivity.finish();
			}
		}, R.string.strOk, null, 0, null, 0);
    }
}
