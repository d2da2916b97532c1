/*
 * Imports a soft token through AndroidSecurIDLib and reports the outcome as an ImportResult code.
 * executeUseCase reads the request and first captures the tokens already stored. It then imports
 * the new token, either from a file URI or from CTF text, depending on the request's source. Only
 * if the import returns 0 are the previously captured tokens deleted, so the newly imported token
 * is the one that remains. Any SecurIDLibException is mapped to a code from 1 to 11 by errorCode,
 * and notifyResult sends 0 to onSuccess and every other code to onError.
 */
package com.pelvaro.client.Receiver.repository.softtoken.asynctasks;

import android.content.Context;
import android.net.Uri;

import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.AppLogger;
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

import com.pelvaro.client.Receiver.repository.softtoken.asynctasks.params.RSATokenImportTaskParams;
import importing.ImportResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

public class RSATokenImportTask extends UseCase
{
    /**
     * Stays null when the library constructor throws; executeUseCase checks for that and reports
     * code 11 without trying an import.
     */
    AndroidSecurIDLib securIdLib;

    /**
     * ContentUri requests are imported as a file path, while HttpUri requests pass tokenData to
     * the CTF import as text.
     */
    public enum TokenSource
    {
        TokenSourceHttpUri,
        TokenSourceContentUri
    }

    public RSATokenImportTask(Context context)
    {
        try
        {
            securIdLib = new AndroidSecurIDLib(context);
        }
        catch (SecurIDLibException e)
        {
            AppLogger.info("RSATokenImportTask", "Failed to initialize AndroidSecurIDLib: " + e.getMessage());
        }
    }

    /**
     * Deletes by serial number in list order and stops at the first failing delete; tokens already
     * deleted stay deleted, and the method then returns false. An empty list returns true.
     */
    boolean deleteAllTokens(ArrayList tokens)
    {
        boolean result = false;

        try
        {
            for(Object token : tokens)
            {
                TokenMetadata tmData = (TokenMetadata) token;
                securIdLib.deleteToken(tmData.getSerialNumber());
            }
            result = true;
        }
        catch (SecurIDLibException e)
        {
            AppLogger.info("RSATokenImportTask",e.getLocalizedMessage());
        }

        return result;
    }

    /**
     * Collections.list copies the enumeration into a new ArrayList. If the library throws, the
     * empty list is returned, so a later successful import deletes nothing.
     */
    ArrayList listTokens()
    {
        ArrayList tokens = new ArrayList();

        try
        {
            final Enumeration<TokenMetadata> tokenList = securIdLib.getTokenList();

            tokens = Collections.list(tokenList);
        }
        catch (SecurIDLibException e)
        {
            AppLogger.info("RSATokenImportTask", e.getLocalizedMessage());
        }

        return tokens;
    }

    /**
     * The instanceof checks run in order and the first match decides the code; any
     * SecurIDLibException matching none of them gets 11. For example, a DecryptFailException
     * yields 2 and an ExpiredTokenException yields 7.
     */
    int errorCode(SecurIDLibException e)
    {
        int code = 11;
        if (e instanceof InvalidParameterException) {
            code = 1;
        } else if (e instanceof DecryptFailException) {
            code = 2;
        } else if (e instanceof DeviceIDInaccessibleException) {
            code = 3;
        } else if (e instanceof InvalidDeviceBindingException) {
            code = 4;
        } else if (e instanceof WrongFormFactorException) {
            code = 5;
        } else if (e instanceof UnsupportedTokenFormatException) {
            code = 6;
        } else if (e instanceof ExpiredTokenException) {
            code = 7;
        } else if (e instanceof DatabaseException) {
            code = 8;
        } else if (e instanceof DatabaseFullException) {
            code = 9;
        } else if (e instanceof TokenImportFailureException) {
            code = 10;
        }

        return code;
    }

    /**
     * Treats str as a file URI when isFilePath is true and as CTF token text otherwise; returns 0
     * on success or an errorCode value.
     */
    int importToken(String str, String pwRequest, boolean isFilePath)
    {
        // 11 is overwritten with 0 after a successful import or with the errorCode value after a
        // library exception; other exception types propagate unchanged.
        int result = 11;

        try
        {
            if(isFilePath)
            {
                File file = AndroidUtil.createFile(Uri.parse(str).getPath());
                // pwRequest must be non-null here and in the CTF branch; getBytes encodes it with
                // the platform default charset.
                securIdLib.importTokenFromFile(file.getAbsolutePath(), pwRequest.getBytes());
            }
            else
            {
                securIdLib.importTokenFromCtf(str, pwRequest.getBytes());
            }

            result = 0;
        }
        catch (SecurIDLibException e)
        {
            result = errorCode(e);
        }

        AppLogger.verbose("RSATokenImportTask", "The import result code is: '" + result + "'");

        return result;
    }

    public void notifyResult(Integer result)
    {
        ImportResult importResult = new ImportResult(result);

        // Unboxes result, so a null Integer would throw here rather than reach either callback.
        if(result == 0)
        {
            getUseCaseCallback().onSuccess(importResult);
        }
        else
        {
            getUseCaseCallback().onError(importResult);
        }
    }

    @Override
    protected void executeUseCase() {
        RSATokenImportTaskParams.Request importRequest = (RSATokenImportTaskParams.Request) getRequest();

        if (null == securIdLib) {
            notifyResult(11);
            return;
        }

        // Starts at 1, so a request whose tokenSource matches neither branch is reported to
        // onError with code 1.
        Integer importResult = 1;
        // Captured before the import so that the list holds only the older tokens, which makes the
        // deletion below leave the new token in place.
        ArrayList tokens = listTokens();

        if (importRequest.tokenSource == TokenSource.TokenSourceContentUri)
        {
            importResult = importToken(importRequest.tokenData, importRequest.tokenPassword, true);
        }
        else if (importRequest.tokenSource == TokenSource.TokenSourceHttpUri)
        {
            importResult = importToken(importRequest.tokenData, importRequest.tokenPassword, false);
        }

        if (importResult == 0)
        {
            // The boolean from deleteAllTokens does not change the reported result; a successful
            // import is still reported as 0.
            deleteAllTokens(tokens);
        }

        notifyResult(importResult);
    }
}
