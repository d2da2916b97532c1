/*
 * Runs the credential-gathering step of the store authentication state machine. execute runs on
 * the worker thread: it checks the attempt budget, asks the IAuthHandler to show a prompt, then
 * blocks in waitHere under mObject until a UI callback calls stopWaiting. executeUI picks either
 * an RSA SecurID prompt (auth modes 2 and 3) or a user/domain/password dialog, and the accepting
 * callbacks write what was entered into params.authInfo.wProfileData. The mbSuccess flag is the
 * only result handed back: execute reads it afterwards to choose the next state or to record
 * CANCELLED or CREDENTIAL_ERROR.
 */
package com.pelvaro.MAM.Android.ManagedAppHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.Receiver.R;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.client.gui.credentialsgatherer.CredentialsGatherer;
import com.pelvaro.client.gui.credentialsgatherer.CredentialsGathererInterface;
import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.pelvaro.client.Receiver.repository.softtoken.RSAPasscodeGenerator;
import com.pelvaro.client.softtoken.RSAUtil;

import java.util.Arrays;

public class AuthStateCredentials extends AuthState
{
	/**
	 * Set true only by an accepting UI callback and reset to false at the start of execute, so a
	 * cancel, a back press or a failed passcode conversion leaves it false when execute resumes.
	 */
	private boolean mbSuccess;

	/**
	 * Runs on the authentication thread and blocks until the credential prompt is answered; its
	 * only outcome is the next state it sets and the auth result it records.
	 */
	public void execute(AuthenticateToStoreThread instance, IAuthHandler handler)
	{
		mbSuccess = false;
		// Counts this prompt as one more attempt: with iAttempts 2 and iAttemptsAllowed 3, 2 + 1 >
		// 3 is false and the prompt runs; with iAttempts 3 it is 4 > 3, so the state machine stops
		// without prompting.
		if ((instance.mParams.iAttempts + 1) > instance.mParams.iAttemptsAllowed)
		{
			instance.setNextState(null);
		}
		else
		{
			
			// We are setting the next state even before asking for credential.
			// this is because when the credential callback is invoked by the UI
			// by this time next state is already configured. all we have to do
			// is to exit this state by call stopWaiting() in the call back.
			instance.setNextState(instance.wASCredentials);

			synchronized (mObject)
			{
				handler.doGetCredentials(instance);
				// Wait till we are either done with approving the credential or
				// cancelled or failed.
				waitHere();
			}
			//Credentials are approved.
			if(mbSuccess == true)
			{
				//A password was entered, go on to the next state
				if((instance.mParams.authInfo.wProfileData.m_password != null) && (instance.mParams.authInfo.wProfileData.m_password.length != 0))
				{
					// An accepted entry with a non-empty password moves on to the next optional
					// state and keeps the current attempt count.
					instance.setNextOptionalAuthState();
				}
				else //Else take over the attempt count and set the next state.
				{
					// With no password stored, the attempt count comes from
					// managedAppArgs.attempts instead; for example 3 with 3 allowed records
					// CREDENTIAL_ERROR and stops, while 2 with 3 allowed continues.
					instance.mParams.iAttempts = instance.mParams.managedAppArgs.attempts;
					if(instance.mParams.iAttempts >= instance.mParams.iAttemptsAllowed)
					{
						instance.mParams.authInfo.setAuthResult(MAMAppInfo.AuthResult.CREDENTIAL_ERROR);
						instance.setNextState(null);
					}
					else
					{
						instance.setNextOptionalAuthState();
					}
				}
			}
			else //Cancelled.
			{
				// Every non-accepted outcome lands here: the negative button, a back press, and a
				// null converted passcode in the combined RSA prompt.
				instance.mParams.authInfo.setAuthResult(MAMAppInfo.AuthResult.CANCELLED);
				instance.setNextState(null);
			}
		}
	}
	
	/**
	 * Stores the entered value as the profile's current RSA PIN before converting it, then returns
	 * whatever RSAUtil produces with the error title and message it is given; the callbacks in
	 * gatherRsaPasscodePassword treat a null return as failure.
	 */
	private char[] handlePinToPasscodeConversion(final Context context, final RSAPasscodeGenerator genPasscode, final Resources resources,	
												final char[] rsaPasscode, final AuthenticateToStoreParams params)
	{
		final String errTitle = resources.getString(R.string.strRSAErrorTitle);
		final String errMessage = resources.getString(R.string.strRSAErrorMessage);
		
		params.authInfo.wProfileData.m_currentRSAPin = new String(rsaPasscode);
		final char[] newPasscode = RSAUtil.handlePinToPasscodeConversion(genPasscode, rsaPasscode, errTitle, errMessage, context);
		
		return newPasscode;
	}
	
	/**
	 * Collects only the RSA passcode; used when a password is already present.
	 */
	private void gatherRsaPasscode(final AuthenticateToStoreParams params, final Handler handler, final Context context, 
									final RSAPasscodeGenerator genPasscode, final String title)
	{
		final String message = params.authInfo.wProfileData.m_domain + "\\" + params.authInfo.wProfileData.m_userName;
		final Resources resources = context.getResources();
		
		CredentialsGathererInterface.RsaPasscodeCallback rsaPasscodeGatherer = new CredentialsGathererInterface.RsaPasscodeCallback()
		{
			public void onPositiveButton(final char[] rsaPasscode)
			{
				final char[] newRsaPasscode = handlePinToPasscodeConversion(context, genPasscode, resources, rsaPasscode, params);
				
				// Set the authInfo passcode (clearing out any previous passcode)
				if (params.authInfo.wProfileData.m_SecurityPasscode != null)
				{
					Arrays.fill(params.authInfo.wProfileData.m_SecurityPasscode, '\0');
				}
				// The stored passcode is a clone, so the entered and converted arrays can be
				// zero-filled straight after without clearing the saved value; the previous
				// passcode array was wiped just before being replaced.
				params.authInfo.wProfileData.m_SecurityPasscode = newRsaPasscode.clone();
				Arrays.fill(rsaPasscode, '\0');
				Arrays.fill(newRsaPasscode, '\0');
				
				// Success is flagged before stopWaiting so that execute sees it as soon as it
				// resumes.
				mbSuccess = true;
				stopWaiting();
			}
	
			public void onCancel()
			{
				// Cancel only releases the waiting thread; mbSuccess stays false, so execute
				// records CANCELLED.
				stopWaiting();
			}
		};
		
		final String positiveButtonText = resources.getString(R.string.strConnect);
		final String negativeButtonText = resources.getString(com.pelvaro.Receiver_Classic.R.string.strCancel);
		// The PIN hint is given only when a passcode generator exists and the profile uses an RSA
		// soft token; otherwise the hint is null.
		final String hint = ((genPasscode != null) && (params.authInfo.wProfileData.getProfileProxy().isUsingRSASoftToken())) ?	
								resources.getString(R.string.hintRSAPin) : null;
		CredentialsGatherer.collectRsaPasscode(title, message, hint, context, positiveButtonText, negativeButtonText, true, rsaPasscodeGatherer);
	}

	/**
	 * Collects the RSA passcode, together with the password unless only the passcode is to be shown.
	 */
	private void gatherRsaPasscodePassword(final Context context, final AuthenticateToStoreParams params,
										final RSAPasscodeGenerator genPasscode, final Handler handler, final ProfileDatabase db,
										final String title, boolean bDisplayAlert, boolean bDisplayPassword,
										final AuthenticateToStoreThread instance)
	{
		final String message = params.authInfo.wProfileData.m_domain + "\\" + params.authInfo.wProfileData.m_userName;
		final Resources resources = context.getResources();
		
		final String positiveButtonText = resources.getString(R.string.strConnect);
		final String negativeButtonText = resources.getString(com.pelvaro.Receiver_Classic.R.string.strCancel);
		
		// The passcode-only prompt is used when the caller asks for it and a password array is
		// already stored, even an empty one; otherwise the combined prompt is used. executeUI
		// passes false here, so from there the combined prompt is shown.
		if (bDisplayPassword && params.authInfo.wProfileData.m_password != null)
		{
			String hint = null;
			
			if ((genPasscode != null) && (params.authInfo.wProfileData.getProfileProxy().isUsingRSASoftToken()))				
				hint = resources.getString(R.string.hintRSAPin);
		
			CredentialsGatherer.collectRsaPasscode(title, message, hint, context, positiveButtonText, negativeButtonText, bDisplayAlert, 
				new CredentialsGathererInterface.RsaPasscodeCallback()
				{		
					public void onPositiveButton(final char[] rsaPasscode)
					{
						final char[] newRsaPasscode = handlePinToPasscodeConversion(context, genPasscode, context.getResources(), rsaPasscode, params);
						
						// A null conversion result skips both the store and the success flag, so
						// the stopWaiting below ends the step as cancelled.
						if (newRsaPasscode != null)
						{
							// Set the authInfo passcode (clearing out any previous passcode)
							if (params.authInfo.wProfileData.m_SecurityPasscode != null)
							{
								Arrays.fill(params.authInfo.wProfileData.m_SecurityPasscode, '\0');
							}
							params.authInfo.wProfileData.m_SecurityPasscode = newRsaPasscode.clone();
							Arrays.fill(rsaPasscode, '\0');
							Arrays.fill(newRsaPasscode, '\0');
							
							mbSuccess = true;
						}
						
						stopWaiting();
					}
		
					public void onCancel()
					{
						stopWaiting();
					}
				});
		}
		else
		{
			final String hint = ((genPasscode != null) && (params.authInfo.wProfileData.getProfileProxy().isUsingRSASoftToken())) ? resources.getString(R.string.hintRSAPin) : null;
		
			String password = "";
			
			// The combined prompt is prefilled with the stored password, or with an empty string
			// when there is none.
			if (params.authInfo.wProfileData.m_password != null)
			{
				password = new String(params.authInfo.wProfileData.m_password);
			}
			
			CredentialsGatherer.collectRsaPasswordPasscode(title, message, hint, password, context, positiveButtonText, negativeButtonText, bDisplayAlert, 
				new CredentialsGathererInterface.RsaPasswordPasscodeCallback()
				{		
					public void onPositiveButton(final char[] password, final char[] rsaPasscode)
					{
						final char[] newRsaPasscode = handlePinToPasscodeConversion(context, genPasscode, context.getResources(), rsaPasscode, params);
						
						// An empty password entry leaves the stored password unchanged rather than
						// clearing it.
						if (password != null && password.length > 0)
						{
							// Set the authInfo password (clearing out any previous password)
							if (params.authInfo.wProfileData.m_password != null)
							{
								Arrays.fill(params.authInfo.wProfileData.m_password, '\0');
							}
							params.authInfo.wProfileData.m_password = password.clone();
							Arrays.fill(password, '\0');
						}

						// The password may already have been saved above even when conversion
						// fails; a null passcode then takes the cancel path and execute records
						// CANCELLED.
						if (newRsaPasscode != null)
						{
							// Set the authInfo passcode (clearing out any previous passcode)
							if (params.authInfo.wProfileData.m_SecurityPasscode != null)
							{
								Arrays.fill(params.authInfo.wProfileData.m_SecurityPasscode, '\0');
							}
							params.authInfo.wProfileData.m_SecurityPasscode = newRsaPasscode.clone();
							Arrays.fill(rsaPasscode, '\0');
							Arrays.fill(newRsaPasscode, '\0');

							mbSuccess = true;
							stopWaiting();
						}
						else
						{
							onCancel();
						}
					}
		
					public void onCancel()
					{
						stopWaiting();
					}
				});
		}
	}

	
    //Initiates user interface to get credentials
    public AlertDialog executeUI(Activity context, AuthenticateToStoreParams params, AsyncTaskEventHandler handler, final Handler handle, final ProfileDatabase db, final AuthenticateToStoreThread instance, final RSAPasscodeGenerator genPasscode)
    {
        handler.dismiss();
        
        // Stays null on the RSA path, where CredentialsGatherer presents its own prompt; only the
        // logon dialog is returned.
        AlertDialog credDialog = null;
        
        // Auth modes 2 and 3 take the RSA SecurID path; any other mode gets the user, domain and
        // password dialog.
        if ((params.authInfo.wProfileData.m_agInfo.m_agAuthMode == 3)  || 
        		(params.authInfo.wProfileData.m_agInfo.m_agAuthMode == 2) )
        {
            final String title = context.getResources().getString(R.string.strRsaSecurId);

            // With a non-empty stored password only the passcode is asked for; otherwise the
            // combined prompt collects both.
            if ((params.authInfo.wProfileData.m_password != null) && (params.authInfo.wProfileData.m_password.length > 0))
            {
            	gatherRsaPasscode(params, handle, context, genPasscode, title);
            }
            else
            {
            	gatherRsaPasscodePassword(context, params, genPasscode, handle, db, title, true, false, instance);
            }
        }
        else
        {
            LayoutInflater factory = LayoutInflater.from(context);
            final View textEntryView = factory.inflate(com.pelvaro.Receiver_Classic.R.layout.mamlogondialog, null);
            final EditText description = (EditText) textEntryView.findViewById(com.pelvaro.Receiver_Classic.R.id.logonActivity_description_textView);
            description.setText(params.authInfo.wProfileName);
            description.setFocusable(false);
            Drawable icon=null;
            if(params.appIcon != null)
            {
                icon = new BitmapDrawable(context.getResources(),params.appIcon);
            }
            final EditText editTextUser =  (EditText) textEntryView.findViewById(com.pelvaro.Receiver_Classic.R.id.mam_logong_dialog_ET_user);
            editTextUser.setText(params.authInfo.wProfileData.m_userName);
            // The user and domain fields can take focus only when the profile has no value for
            // them, so a prefilled value cannot be edited.
            editTextUser.setFocusable(TextUtils.isEmpty(params.authInfo.wProfileData.m_userName));
            
            final EditText editTextDomain =  (EditText) textEntryView.findViewById(com.pelvaro.Receiver_Classic.R.id.mam_logong_dialog_ET_domain);
            editTextDomain.setText(params.authInfo.wProfileData.m_domain);
            editTextDomain.setFocusable(TextUtils.isEmpty(params.authInfo.wProfileData.m_domain));

            final EditText editTextPassword =  (EditText) textEntryView.findViewById(com.pelvaro.Receiver_Classic.R.id.mam_logong_dialog_ET_password);
            
            if ((params.authInfo.wProfileData.m_password != null) && (params.authInfo.wProfileData.m_password.length > 0))
            {
               editTextPassword.setText(new String(params.authInfo.wProfileData.m_password));
            }
            editTextPassword.setFocusable(true);
            
           credDialog = new AlertDialog.Builder(context)
           .setTitle(params.appName)
           .setView(textEntryView)
           .setIcon(icon)
           .setOnCancelListener(new DialogInterface.OnCancelListener()
           {
               // A back press ends the step by clearing the next state; because mbSuccess stays
               // false, execute also records CANCELLED.
               public void onCancel(final DialogInterface dialog)
               {
                   dialog.dismiss();
                   instance.setNextState(null);
                   stopWaiting();
               }
           })
           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
           {
               public void onClick(final DialogInterface dialog, final int whichButton)
               {
            	   final EditText editTextUser =  (EditText) textEntryView.findViewById(com.pelvaro.Receiver_Classic.R.id.mam_logong_dialog_ET_user);
            	   final EditText editTextPasswd =  (EditText) textEntryView.findViewById(com.pelvaro.Receiver_Classic.R.id.mam_logong_dialog_ET_password);
            	   final EditText editTextDomain =  (EditText) textEntryView.findViewById(com.pelvaro.Receiver_Classic.R.id.mam_logong_dialog_ET_domain);
            	   // User and domain are always overwritten from the fields, but the password only
            	   // when something was typed, so a blank field keeps the stored password.
            	   params.authInfo.wProfileData.m_userName = editTextUser.getText().toString();
            	   final String pwd = editTextPasswd.getText().toString();
            	   if((pwd != null) && (pwd.length() > 0))
            	   {
            		  params.authInfo.wProfileData.m_password = editTextPasswd.getText().toString().toCharArray();
            	   }
            	   params.authInfo.wProfileData.m_domain = editTextDomain.getText().toString();
            	   
            	   dialog.dismiss();
            	   mbSuccess = true;
            	   stopWaiting();
               }
           })
           .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
           {
               public void onClick(final DialogInterface dialog, final int whichButton)
               {
                   // Unlike a back press, Cancel leaves the next state alone; execute still sees
                   // mbSuccess false and sets CANCELLED with no next state.
                   dialog.dismiss();                  
                   stopWaiting(); 
               }
           })
           .create();
           
           // Touching outside does not dismiss the dialog, so the waiting thread is released only
           // through one of the three listeners above.
           credDialog.setCanceledOnTouchOutside(false);
           credDialog.show();
        }
        
        return credDialog;
    }
}
