/*
 * Supplies the gateway login flow with RSA tokencodes, new PINs and single-line answers. It either
 * generates the next tokencode from a stored soft-token generator and PIN, or posts a credentials
 * dialog to the Handler's thread and blocks the calling thread on m_syncLock until a dialog
 * callback sets m_bResult and notifies. The display methods must therefore run on a thread other
 * than the Handler's, or the posted dialog never runs. Results are read afterwards through
 * getNextTokencode, getNewPin and getSingleLineUserInput, and getAuthTaskResult reports a passcode
 * error when generation failed.
 */
package com.pelvaro.client.authmanager.accessgateway.callbacks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.gui.CenteredAlertDialogView;
import com.pelvaro.client.gui.credentialsgatherer.CredentialsGatherer;
import com.pelvaro.client.gui.credentialsgatherer.CredentialsGathererInterface;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.Receiver.repository.softtoken.RSAPasscodeGenerator;
import com.rsa.securidlib.Otp;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPinException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.SecurIDLibException;

import java.util.Arrays;
import java.util.List;

public class GatewayUserInputCallbackHandler 
{
   /**
    * Outcome of the latest prompt or generation. Dialog callbacks write it on the Handler's
    * thread, and the blocked caller reads it after waking.
    */
   private boolean						m_bResult;
   /**
    * Last single-line answer, or the generated tokencode when generation replaced the prompt.
    */
   private String							m_userInputString;
   private String							m_nextTokencode;
   private GatewayUserInterfaceUpdateCallback 		m_uiUpdateCallback;
   private Resources						m_resources;
   private Context						m_context;
   private Handler						m_handler;
   /**
    * Monitor the calling thread waits on and each dialog callback notifies.
    */
   private Object							m_syncLock;
   private String							m_currentRSAPin					= null;
   private RSAPasscodeGenerator	m_rsaPasscodeGenerator	= null;
   /**
    * Set only by a successful getOtp or getNextOtp; being non-null is one of the three conditions
    * for auto-generating the next tokencode.
    */
   private Otp									m_currentRSAOtp = null;
   /**
    * Stays StatusUserCancelled unless generating a passcode fails.
    */
   private AsyncTaskStatus				m_agAuthTaskResult						= AsyncTaskStatus.StatusUserCancelled;
   private char[]							  m_newPin;
   /**
    * Regex character class: a caption is split at each period, comma or space.
    */
   private static final String			SEPARATORS						          = "[., ]";
   /**
    * Both words must appear as whole words for a caption to count as a wait-for-next-token prompt.
    */
   private static final List<CharSequence>	WAIT_FOR_NEXT_TOKEN_KEYWORDS	= Arrays.asList("change", "wait");
   
   public GatewayUserInputCallbackHandler(Context context, Handler handler, Resources resources)
   {
      m_resources = resources;
      m_context=context;
      m_handler = handler;
      m_syncLock = new Object();
   }
   
   /**
    * Stores a previously generated RSA passcodeGenerator so that we don't have to
    * prompt the user for the next token code
    */
   public void storeRSASoftTokenGenerator(String pin, RSAPasscodeGenerator rsaPasscodeGenerator) throws InvalidPinException, InvalidPinLengthException, InvalidParameterException, ExpiredTokenException, SecurIDLibException
   {
      // The fields are assigned before getOtp runs, so if it throws, the new PIN and generator are
      // kept but m_currentRSAOtp keeps its previous value.
      this.m_currentRSAPin = pin;
      this.m_rsaPasscodeGenerator = rsaPasscodeGenerator;
      if(this.m_rsaPasscodeGenerator != null && this.m_currentRSAPin != null)
      {
         this.m_currentRSAOtp = m_rsaPasscodeGenerator.getOtp(m_currentRSAPin);
      }
      
   }

   /**
    * Store the PIN value in the m_currentRSAPin so we can access later when generating next token code
    * This method doesnt throw any exception but handles the exception and logs it
    * @param pin
    */
   private void storeRSAPin(String pin)
   {
      // A failure here is only logged, leaving m_currentRSAOtp at its previous value; the dialog
      // callbacks that call this cannot see it.
      this.m_currentRSAPin = pin;
      if(this.m_rsaPasscodeGenerator != null && this.m_currentRSAPin != null)
      {
         try 
         {
            this.m_currentRSAOtp = m_rsaPasscodeGenerator.getOtp(m_currentRSAPin);
         } 
         catch (InvalidPinException e)
         {
            Log.e("storeRSAPin", "InvalidPinException");
         } 
         catch (InvalidPinLengthException e)
         {
            Log.e("storeRSAPin", "InvalidPinLengthException");
         } 
         catch (InvalidParameterException e)
         {
            Log.e("storeRSAPin", "InvalidParameterException");
         } 
         catch (ExpiredTokenException e)
         {
            Log.e("storeRSAPin", "ExpiredTokenException");
         } 
         catch (SecurIDLibException e) 
         {
            Log.e("storeRSAPin", "SecurIDLibException");
         }
      }
   }
   
   public void setUiUpdateCallback(GatewayUserInterfaceUpdateCallback uiUpdateCallback)
   {
      m_uiUpdateCallback = uiUpdateCallback;
   }
   
   /**
    * Returns the result status of the authentication task
    */
   public AsyncTaskStatus getAuthTaskResult()
   {
      return m_agAuthTaskResult;
   }

   private void generateNextPassCode()
   {
      Log.d("generateNextPassCode", "Enter");
         // Reset first so that any exception below leaves the result false.
         m_bResult = false;
         try 
         {
            this.m_currentRSAOtp = m_rsaPasscodeGenerator.getNextOtp(m_currentRSAPin);
            this.m_nextTokencode = this.m_currentRSAOtp.getOtp();
            if(this.m_rsaPasscodeGenerator.requiresPrefixPINtoPasscode())
            {
               // Example: PIN 1234 with OTP 567890 gives 1234567890.
               this.m_nextTokencode = this.m_currentRSAPin + m_nextTokencode;
            }
            Log.d("generateNextPassCode", "Generated next tokencode");
            m_userInputString = this.m_nextTokencode;
            m_bResult = true;
         } 
         catch (InvalidPinException e) 
         {
            Log.e("GenerateNextPassCodeTask", "InvalidPinException");
         } 
         catch (InvalidPinLengthException e) 
         {
            Log.e("GenerateNextPassCodeTask", "InvalidPinLengthException");
         } 
         catch (InvalidParameterException e) 
         {
            Log.e("GenerateNextPassCodeTask", "InvalidParameterException");
         } 
         catch (ExpiredTokenException e) 
         {
            Log.e("GenerateNextPassCodeTask", "ExpiredTokenException");
         } 
         catch (SecurIDLibException e) 
         {
            Log.e("GenerateNextPassCodeTask", "SecurIDLibException");
         }
         if(!m_bResult)
         {
            m_agAuthTaskResult = AsyncTaskStatus.StatusAGRSAPasscodeError;
         }
   }
   
   private boolean handleRSANextTokenCode()
   {
      boolean ret = false;
      // Returns true whenever all three are present, even if generation then fails; success is
      // reported through m_bResult, which generateNextPassCode sets.
      if(m_rsaPasscodeGenerator != null && m_currentRSAPin != null && m_currentRSAOtp != null)
      {
         generateNextPassCode();
         if(m_uiUpdateCallback != null)
         {
            // Shown after generation, in place of a tokencode prompt.
            m_uiUpdateCallback.showMessage(m_resources.getString(R.string.strPleaseWaitForNextTokenCode));
         }
         ret = true;
      }
      return ret;
   }
   
   /**
    * Gets the next tokencode, generating it when possible and otherwise asking
    * the user to enter it.
    */
   public boolean displayNextTokencodeDialog()
   {
      return displayNextTokencodeDialog(m_resources.getString(R.string.nextTokencodeMessage));
   }
   
   /**
    * Gets the next tokencode after a successful PIN change, showing the matching message.
    */
   public boolean displayPinChangedSuccessfullyNextTokencodeDialog()
   {
      return displayNextTokencodeDialog(m_resources.getString(R.string.nextTokencodeAfterPinChangeSuccessfulMessage));
   }
   
   /**
    * Handles the auto-generation of the next tokencode; if that is not possible,
    * displays a dialog with the given caption and waits for the user's input.
    */
   private boolean displayNextTokencodeDialog(final String caption)
   {
      // Cleared before generation or the dialog, so a true left over from an earlier prompt is
      // never returned.
      m_bResult = false;
      if(!handleRSANextTokenCode())
      {
         // The dialog is built on the Handler's thread while this thread blocks below until
         // onPositiveButton or onCancel notifies.
         m_handler.post(new Runnable()
         {
            
            @Override
            public void run()
            {
               displayDialog();
               
            }

            private void displayDialog()
            {
               CredentialsGathererInterface.CollectGenericSingleLineCallback callback = new CredentialsGathererInterface.CollectGenericSingleLineCallback()
               {
                  @Override
                  public void onPositiveButton(String inputData)
                  {
                     // Unlike the single-line dialog, this input is not stored as the RSA PIN.
                     m_nextTokencode = inputData;
                     m_bResult = true;
                     synchronized(m_syncLock)
                     {
                        m_syncLock.notify();
                     }
                  }
   
                  @Override
                  public void onCancel()
                  {
                     m_bResult = false;
                     synchronized(m_syncLock)
                     {
                        m_syncLock.notify();
                     }
                  }
               };
               
         	   
               CredentialsGatherer.collectNextTokencode (m_resources.getString(R.string.nextTokencodeTitle), caption, m_context, callback);                           
            }
         });
            
         // Blocks until a callback notifies; an interrupt is treated as a cancel.
         synchronized(m_syncLock)
         {
            try 
            {
               m_syncLock.wait();
            } 
            catch (InterruptedException e) 
            {
               m_bResult = false;
            }
         }
      }
      return m_bResult;
   }
   
   public boolean displayNewPinDialog()
   {
      m_bResult = false;
      m_handler.post(new Runnable()
      {
         @Override
         public void run()
         {
            // Resolves to the anonymous class's own displayNewPinDialog below, not the outer
            // method, so no second wait is started.
            displayNewPinDialog();
         }
         
         private void displayNonMatchingPinError()
         {
            AlertDialog.Builder b= new AlertDialog.Builder(m_context);
            b.setTitle(m_resources.getString(R.string.pinsDontMatchTitle));
            b.setView(CenteredAlertDialogView.getAlertDialogMessageView(m_context, R.string.pinsDontMatchMessage));
            b.setIcon(android.R.drawable.ic_dialog_alert);
            b.setPositiveButton(m_resources.getString(com.pelvaro.Receiver_Classic.R.string.strOk), new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  // OK reopens the PIN prompt, so the caller stays blocked until matching valid
                  // PINs are entered or the prompt is cancelled.
                  displayNewPinDialog();
               }
            });
            b.show();
         }

         private void displayPinLengthError()
         {
            AlertDialog.Builder b= new AlertDialog.Builder(m_context);
            b.setTitle(m_resources.getString(R.string.pinsDontMatchTitle));
            // Reuses the mismatch title but shows the invalid-length message.
            b.setView(CenteredAlertDialogView.getAlertDialogMessageView(m_context, R.string.strRSAInvalidPinLengthErr));
            b.setIcon(android.R.drawable.ic_dialog_alert);
            b.setPositiveButton(m_resources.getString(com.pelvaro.Receiver_Classic.R.string.strOk), new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  displayNewPinDialog();
               }
            });
            b.show();
         }
         
         private void displayNewPinDialog()
         {
            m_bResult = false;
            
            CredentialsGathererInterface.CollectNewPinCallback callback = new CredentialsGathererInterface.CollectNewPinCallback()
            {
               @Override
               public void onCancel()
               {
                  m_bResult = false;
                  synchronized(m_syncLock)
                  {
                     m_syncLock.notify();
                  }
               }

               @Override
               public void onPositiveButton(char[] newPin1, char[] newPin2)
               {
                  // Checks run in order, so a mismatch is reported before length. Lengths 4 to 8
                  // inclusive pass: a 3-character PIN is rejected and an 8-character one is
                  // accepted.
                  if(java.util.Arrays.equals(newPin1, newPin2) == false)
                  {
                     displayNonMatchingPinError();
                  }
                  else if(newPin1.length < 4 || newPin1.length > 8)
                  {
                     displayPinLengthError();
                  }
                  else
                  {
                     // The clone survives for getNewPin while both input arrays are zeroed.
                     // Storing it as the RSA PIN also recomputes m_currentRSAOtp when a generator
                     // is present.
                     m_newPin = newPin1.clone();
                     storeRSAPin(new String(m_newPin));
                     Arrays.fill(newPin2, (char) 0);
                     Arrays.fill(newPin1, (char) 0);
                     m_bResult = true;
                     synchronized(m_syncLock)
                     {
                        m_syncLock.notify();
                     }
                  }
               }
            };
            
            CredentialsGatherer.collectNewPin(m_resources.getString(R.string.enterNewPinDlgTitle), m_context, callback);
         }
      });
            
      synchronized(m_syncLock)
      {
         try 
         {
            m_syncLock.wait();
         } 
         catch (InterruptedException e) 
         {
            m_bResult = false;
         }
      }
      return m_bResult;
   }
   
   private boolean isAgeePromptForNextToken(final String caption)
   {
      boolean bRet = false;
      try 
      {
         //logic to split the caption and search for the words change and wait
         //within the caption. if they both occur within the caption,
         //the user is asked to wait for the next tokencode
         final String[] words = caption.toLowerCase().split(SEPARATORS);
         // Example: "Please wait for the tokencode to change." splits into words that include wait
         // and change, so it matches; "Waiting for change" does not, because waiting is not wait.
         bRet = Arrays.asList(words).containsAll(WAIT_FOR_NEXT_TOKEN_KEYWORDS);
      }
      catch(NullPointerException e)
      {
         //a null caption leaves bRet false
      }
      return bRet;
   }
   
   public boolean displaySingleUserInputDialog(final String caption)
   {
      m_bResult = false;
      boolean bPromptUserWithDialogBox = true;
      // Auto-generation is tried only for a wait-for-next-token caption. If the generator, PIN or
      // OTP is missing, the dialog is shown instead.
      if(isAgeePromptForNextToken(caption))
      {
         if(!handleRSANextTokenCode())
         {
            bPromptUserWithDialogBox = true;
         }
         else
         {
            // Generation replaced the prompt, so the m_bResult set by generateNextPassCode is
            // returned without showing a dialog.
            bPromptUserWithDialogBox = false;
         }
      }
      
      if(bPromptUserWithDialogBox)
      {
         m_handler.post(new Runnable()
         {   
            @Override
            public void run()
            {
               CredentialsGathererInterface.CollectGenericSingleLineCallback callback = new CredentialsGathererInterface.CollectGenericSingleLineCallback()
               {
                  @Override
                  public void onPositiveButton(String inputData)
                  {
                     m_userInputString = inputData;
                     // The answer is also kept as the RSA PIN, so a later next-tokencode request
                     // can generate from it.
                     storeRSAPin(inputData);
                     m_bResult = true;
                     synchronized(m_syncLock)
                     {
                        m_syncLock.notify();
                     }
                  }
   
                  @Override
                  public void onCancel()
                  {
                     m_bResult = false;
                     synchronized(m_syncLock)
                     {
                        m_syncLock.notify();
                     }
                  }
               };
            	   
               CredentialsGatherer.collectSingleLineInput(m_resources.getString(R.string.inputRequired), caption, true, m_context, callback,8);
            }
         });
            
         // As with the other prompts, the caller blocks until a callback notifies, and an
         // interrupt counts as a cancel.
         synchronized(m_syncLock)
         {
            try 
            {
               m_syncLock.wait();
            } 
            catch (InterruptedException e) 
            {
               m_bResult = false;
            }
         }
      }
      return m_bResult;
   }

   public String getNextTokencode()
   {
      // Holds the value from the last next-tokencode dialog or generation; null until one has set
      // it.
      return m_nextTokencode;
   }

   public char[] getNewPin()
   {
      // m_newPin is assigned only when a new-PIN prompt succeeds. The stored copy is zeroed here,
      // so a second call returns a zero-filled array of the same length.
      char[] temp = m_newPin.clone();
      Arrays.fill(m_newPin, (char) 0);
      return temp;
   }

   public String getSingleLineUserInput()
   {
      // Last single-line dialog answer or, after auto-generation, the generated tokencode.
      return m_userInputString;
   }
}
