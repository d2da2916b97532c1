package com.pelvaro.client.MimeHandler;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.Platform;
import com.pelvaro.client.WelcomeScreen.TabletSignupActivity;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.client.certificatehandling.AcceptUserSelectedCertsTrustManager;
import com.pelvaro.client.certificatehandling.CertificateValidator;
import com.pelvaro.client.deliveryservices.servicerecord.asynctasks.ServiceRecordValidationCallback;
import com.pelvaro.client.deliveryservices.servicerecord.asynctasks.ServiceRecordValidationTask;
import com.pelvaro.client.deliveryservices.servicerecord.asynctasks.params.ServiceRecordValidationParams;
import com.pelvaro.client.deliveryservices.servicerecord.asynctasks.results.ServiceRecordValidationResult;
import com.pelvaro.client.deliveryservices.servicerecord.parser.ServiceRecordParser;
import com.pelvaro.client.deliveryservices.servicerecord.parser.StoreInfo;
import com.pelvaro.client.deliveryservices.utilities.StoreFrontUtilities;
import com.pelvaro.client.deliveryservices.utilities.StoreInformation;
import com.pelvaro.client.gui.ReceiverAlertHandler;
import com.pelvaro.client.httputilities.HttpClientHelper;
import com.pelvaro.client.pnagent.asynctasks.DelegatingAsyncTask;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.pelvaro.client.profilemanager.ProfileListActivity;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.client.HttpClient;

/**
 * This task manages validation of a service record.  It is called as a standard
 * static method because we have to have UI hooks to display error strings / handle error conditions interactively if any 
 * validation fails.  AsyncTask doesn't handle this kind of thing.
 *
 */
public class ServiceRecordValidator
{
	private final static String TAG = "ServiceRecordValidator";

	/**
	 * This will kick off the service record validation.  In the event of validation failing, an error
	 * is shown and the calling activity is finished.  If validation succeeds, this will either offer to
	 * update a matching existing store or transition the UI to the "add account" activity.
	 * @param callingActivity The activity that is "driving" the UI, and that should be "de-pushed" off the
	 * stack in the event of any error.
	 * @param srParser A pre-loaded ServiceRecordParser, with the result of parsing a service record ready
	 * to be inspected and validated.
	 */
	public static void startServiceRecordValidationTask(final Activity callingActivity, final ServiceRecordParser srParser)
    {								
		/*
		 * This routine spawns the service record validation task from the supplied parser.
		 * It deals with the completion callbacks for the task, in the different modes of success / interactive
		 * failure / silent failure / cancellation.
		 */ 
		final AsyncTaskEventHandler eventSink = new AsyncTaskEventHandler(callingActivity);
		
		/*
		 * Validity / approval of the server certificate will be deferred until we talk to the server,
		 * and we'll get a callback into the gui from the trust manager if it is ever necessary.
		 */
		HttpClient httpClient = null;
		try 
		{
			httpClient = HttpClientHelper.createHttpClient(
						10000,
						60*1000,
						null,
						AcceptUserSelectedCertsTrustManager.getInstance( new CertificateValidator(callingActivity, new Handler(), callingActivity.getResources()) ) ); 
		}
		catch ( Exception e )
		{
			// Present a related error to the user.
			e.printStackTrace();
            ReceiverAlertHandler.showDialogWithOkButtonAndAlertIcon(callingActivity, 0, R.string.cannotConfigureReceiverFromSR, new DialogInterface.OnClickListener() {				
                public void onClick(DialogInterface dialog, int which) {
                    callingActivity.finish();
                }
            });    				
		}
		
		if ( httpClient != null )
		{
		
			final ServiceRecordValidationParams svParams = new ServiceRecordValidationParams();
			svParams.httpClient = httpClient;
			svParams.parser = srParser;
			svParams.context = callingActivity;
			svParams.handler = new Handler();
			
			final ServiceRecordValidationTask svTask = new ServiceRecordValidationTask(
				eventSink,
				new ServiceRecordValidationCallback(){

					public void onServiceRecordValidationSucceeded(ServiceRecordValidationResult result)
					{
						eventSink.dismiss();
						if(storeExists(callingActivity, srParser)) {
							promptUserForServiceRecordMerge(callingActivity, srParser.m_stores.get(0));
						} else {
							Log.d(TAG, "onServiceRecordValidationSucceeded - result = " + result.validationResult + " validatedServer = "+result.validatedServer);
							ServiceRecordValidator.buildStoreInfoAndStartAddAccount( callingActivity, srParser, result);
						}
					}

					public void onServiceRecordValidationFailed(
							ServiceRecordValidationResult result)
					{
						eventSink.dismiss();
						if ( result.validationResult == ServiceRecordValidationResult.ValidationResult.ValidationFailedUntrustedCert )
						{
							// User has already been prompted with the certificate error and has declined to accept it
							callingActivity.finish();
							return;
						}
						else
						{
							int msgResource = R.string.cannotConfigureReceiverFromSR;
							if (result.validationResult == ServiceRecordValidationResult.ValidationResult.ValidationFailedNoDiscoveryDocument)
							{
								msgResource = R.string.noDdFound;
							}
							else if (result.validationResult == ServiceRecordValidationResult.ValidationResult.ValidationFailedIoException)
							{
								msgResource = R.string.cannontConfigureReceiverFromSR_IoError;
							}
							final int msgResourceFinal = msgResource;
				            ReceiverAlertHandler.showDialogWithOkButtonAndAlertIcon(callingActivity, 0, msgResourceFinal, new DialogInterface.OnClickListener() {				
				                public void onClick(DialogInterface dialog, int which) {
				                    callingActivity.finish();
				                }
				                
				            });    
						}
					}

					public void onServiceRecordValidationCancelled() {
						eventSink.dismiss();
	                    callingActivity.finish();
					}
					
				    private boolean storeExists(Activity activity, ServiceRecordParser srParser) {
				        String serviceRecordId = srParser.m_stores.get(0).srid;
                        ProfileDatabase profileDatabase = ProfileDatabase.obtainProfileDatabase(activity);
	                    return profileDatabase.doMatchingServiceRecordIdsExist(serviceRecordId);
				    }
				    
				    private void promptUserForServiceRecordMerge(final Activity activity, final StoreInfo storeInfo)
                    {
                        String alertMessage = String.format(callingActivity.getString(R.string.duplicateSRFoundMessage), storeInfo.name);
                        ReceiverAlertHandler.showDialog(callingActivity, alertMessage, null, new DialogInterface.OnClickListener() {               
                        public void onClick(DialogInterface dialog, int which) {
                            
                            ProfileDatabase profileDatabase = ProfileDatabase.obtainProfileDatabase(activity);
                            StoreFrontUtilities.mergeStoreInformationIntoDatabase(profileDatabase,
                                    storeInfo,
                                    StoreFrontUtilities.StoreInformationSource.SourceServiceRecord);
                            ProfileDatabase.releaseProfileDatabase(profileDatabase);
                            displayUpdateConfirmationMessage(activity);
                            
                        }

                        private void displayUpdateConfirmationMessage(final Activity activity) {
                            ReceiverAlertHandler.showDialog(activity, 0, R.string.duplicateStoreUpdate, new DialogInterface.OnClickListener() {               
                                public void onClick(DialogInterface dialog, int which) {
                                activity.finish();
                                } 
                                }, com.pelvaro.Receiver_Classic.R.string.strOk, null, 0, null, 0);
                            }
                        },
                        R.string.replaceButtonText,
                        new DialogInterface.OnClickListener() {               
                            public void onClick(DialogInterface dialog, int which) {
                                activity.finish();
                            }
                        },
                        com.pelvaro.Receiver_Classic.R.string.strCancel,
                        null,
                        0);
                    }
				}
				);
			
			DelegatingAsyncTask<ServiceRecordValidationParams, ?, ServiceRecordValidationResult> d = DelegatingAsyncTask.create(svTask, IAsyncTask.Impl.getTaskLogger( "ServiceRecordValidation." ) );
			
			d.execute(svParams);
		}
    }
	
	// Derives the store address from the service record's discovery URL and hands the store
	// information on to the add-account UI.
	private static void buildStoreInfoAndStartAddAccount(Activity callingActivity, ServiceRecordParser srp,
			ServiceRecordValidationResult result) 
	{
        URL discoveryAddress = srp.m_stores.get(0).discoveryUrl;
        String discoveryAddressCanonical = discoveryAddress.toExternalForm().trim();
        String storeAddress = StoreFrontUtilities.getStoreAddressForDiscoveryAddress(discoveryAddress);
		
		StoreInformation storeInfo;
		try 
		{
			storeInfo = new StoreInformation( new URL(storeAddress), new URL(discoveryAddressCanonical), srp, StoreFrontUtilities.StoreInformationSource.SourceServiceRecord);
			
		}
		catch (MalformedURLException e) 
		{
			return;
		}	

		Intent intent;

		if (Platform.isTabletDevice(callingActivity)) {
			intent = new Intent(callingActivity, TabletSignupActivity.class);				
		}
		else {
			intent = new Intent(callingActivity, ProfileListActivity.class);
			intent.putExtra("WelcomeScreenInvocationKey", 1);
		}

		intent.putExtra(CoreMimeHandler.STORE_INFO_OBJECT, storeInfo);

		callingActivity.startActivity(intent);
		callingActivity.finish();
	}
}
