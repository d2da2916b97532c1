package com.pelvaro.client.softtoken.asynctasks;

import android.content.Context;
import android.net.Uri;

import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.Receiver.repository.softtoken.IRSATokenImportCallback;
import com.pelvaro.client.softtoken.asynctasks.params.RSATokenImportTaskParams;
import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DatabaseFullException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.exceptions.WrongFormFactorException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class RSATokenImportTask extends IAsyncTask.DefaultDelegate<RSATokenImportTaskParams, Void, Integer>
{
    //
    // Public types 
    //
    public enum TokenSource
    {
        TokenSourceHttpUri,             // From URI
        TokenSourceContentUri,          // When read from SD card
    };
    
    //
    // Private data
    //
    IRSATokenImportCallback m_RSATokenImportCallback;
    
    public RSATokenImportTask(IRSATokenImportCallback rsaTokenImportCallback)
    {
        this.m_RSATokenImportCallback = rsaTokenImportCallback;
    }
    
    @Override
    public Integer doInBackground(IAsyncTask<RSATokenImportTaskParams, Void, Integer> task, RSATokenImportTaskParams... params)
    {
        Integer ret = 1; //1 indicates the undefined Failure case
        RSATokenImportTaskParams importParams = params[0];
        ArrayList<TokenMetadata> currenttokens = getCurrentTokens(importParams.context);
        
        if(importParams.tokenSource == TokenSource.TokenSourceContentUri)
        {
            ret = importRsaTokenFromContentUri(
                     importParams.context,
                     importParams.tokenData,
                     importParams.tokenPassword);
        }
        else if (importParams.tokenSource == TokenSource.TokenSourceHttpUri)
        {
            ret = importRSATokenFromHttpUri(
                    importParams.context,
                    importParams.tokenData,
                    importParams.tokenPassword);
        }
        // if ret is 0, then remove current token as import is successful.
        if(ret == 0){
            deleteTokens(importParams.context, currenttokens);
        }
        return ret;
    }
    
    private int importRsaTokenFromContentUri(Context context, String sdCardUri, String pinStr)
    {
        int reason = 0;
        try 
        {
            final Uri uri = Uri.parse(sdCardUri);
            final File f = new File(uri.getPath());
            
            AndroidSecurIDLib seclib = new AndroidSecurIDLib(context);
            seclib.importTokenFromFile(f.getAbsolutePath(), pinStr.getBytes());
        }
        catch (com.rsa.securidlib.exceptions.InvalidParameterException e) {

            // Invalid parameter
            reason = 1;
        }
        catch (com.rsa.securidlib.exceptions.DecryptFailException e) {

            // Error decrypting the Import Data
            reason = 2;
        }
        catch (com.rsa.securidlib.exceptions.DeviceIDInaccessibleException e) {

            // Error deriving the Native Device ID
            reason = 3;
        }
        catch (com.rsa.securidlib.exceptions.InvalidDeviceBindingException e) {

            // Device Binding code incorrect
            reason = 4;
        }
        catch (WrongFormFactorException e) {

            // This token is not appropriate for a software device
            reason = 5;
        }
        catch (UnsupportedTokenFormatException e) {

            // Trying to import unsupported token
            reason = 6;
        }
        catch (ExpiredTokenException e) {

            // Token is expired
            reason = 7;
        }
        catch (DatabaseException e) {

            // Database error occured during import
            reason = 8;
        }
        catch (DatabaseFullException e) {

            // Cannot import token because of lack of space
            reason = 9;
        }
        catch (TokenImportFailureException e) {

            // Catch all exception for other causes for import failure
            reason = 10;
        }
        catch (com.rsa.securidlib.exceptions.SecurIDLibException e) {

            // All other cases
            reason = 11;
        }
        return reason;
    }
    
    private int importRSATokenFromHttpUri(Context context, String uri, String pinStr)
    {
        int reason = 0;
        try 
        {
            AndroidSecurIDLib seclib = new AndroidSecurIDLib(context);
            seclib.importTokenFromCtf(uri.toString(), pinStr.getBytes());
        } catch (com.rsa.securidlib.exceptions.InvalidParameterException e) {

            // Invalid parameter
            reason = 1;
        }
        catch (com.rsa.securidlib.exceptions.DecryptFailException e) {

            // Error decrypting the Import Data
            reason = 2;
        }
        catch (com.rsa.securidlib.exceptions.DeviceIDInaccessibleException e) {

            // Error deriving the Native Device ID
            reason = 3;
        }
        catch (com.rsa.securidlib.exceptions.InvalidDeviceBindingException e) {

            // Device Binding code incorrect
            reason = 4;
        }
        catch (WrongFormFactorException e) {

            // This token is not appropriate for a software device
            reason = 5;
        }
        catch (UnsupportedTokenFormatException e) {

            // Trying to import unsupported token
            reason = 6;
        }
        catch (ExpiredTokenException e) {

            // Token is expired
            reason = 7;
        }
        catch (DatabaseException e) {

            // Database error occured during import
            reason = 8;
        }
        catch (DatabaseFullException e) {

            // Cannot import token because of lack of space
            reason = 9;
        }
        catch (TokenImportFailureException e) {

            // Catch all exception for other causes for import failure
            reason = 10;
        }
        catch (com.rsa.securidlib.exceptions.SecurIDLibException e) {

            // All other cases
            reason = 11;
        }
        return reason;
    }
    
    @Override
    public final void onPostExecute(
            IAsyncTask<RSATokenImportTaskParams, Void, Integer>task,
            Integer result)
    {
        if(result == 0)
        {
            m_RSATokenImportCallback.onTokenImportSuccess();
        }
        else        
            m_RSATokenImportCallback.onTokenImportFailure(result);
    }
    
    private ArrayList<TokenMetadata> getCurrentTokens(Context context){
        
        ArrayList<TokenMetadata> tokenlist = null;
        try {
            AndroidSecurIDLib seclib = new AndroidSecurIDLib(context);
            
            // retrieve current tokens in list 
            tokenlist = Collections.list(seclib.getTokenList());  
        } catch (SecurIDLibException e) {
            e.printStackTrace();
        }
        if (tokenlist == null){
            tokenlist = new ArrayList<TokenMetadata>();
        }
       return tokenlist;
    }
    
    private boolean deleteTokens(Context context, ArrayList<TokenMetadata> tokenenumlist){
        
        boolean bresult = false;
      //iterate over enum list to delete all current tokens
        try {
            AndroidSecurIDLib seclib = new AndroidSecurIDLib(context);
            for (TokenMetadata tokenData : tokenenumlist) {
                seclib.deleteToken(tokenData.getSerialNumber());
              }
            bresult = true;
        } catch (SecurIDLibException e) {
            e.printStackTrace();
        }
        return bresult;
    }
    
}
