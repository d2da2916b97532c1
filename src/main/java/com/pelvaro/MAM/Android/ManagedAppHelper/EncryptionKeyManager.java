/*
 * Fetches and deletes a pair of encryption keys held on two vault servers. The constructor reads
 * the device id, device token and key management service address from the profile database. It
 * then runs a ServerUrlRetrieverThread and waits up to 30 seconds for it to post to that service
 * and fill in the two vault server URLs. If the lookup meets a gateway challenge, the thread may
 * obtain a secondary token and retry. retrieveKeys and destroyKeys each start one thread per vault
 * server, join both and combine the results, so they depend on the URLs and token set during
 * construction. Every request passes through rewriteUrl and addHeadersForAG, so it can go through
 * an Access Gateway when mamAuthInfo says one is in use.
 */
package com.pelvaro.MAM.Android.ManagedAppHelper;

import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.client.CtxIoUtils;
import com.pelvaro.client.authmanager.accessgateway.networking.HttpHelper;
import com.pelvaro.client.authmanager.storefront.AuthFromPrimaryToken;
import com.pelvaro.client.authmanager.storefront.CitrixAuthChallenge;
import com.pelvaro.client.authmanager.storefront.StorefrontAuthResult;
import com.pelvaro.client.authmanager.storefront.StorefrontInformation;
import com.pelvaro.client.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.pnagent.profiledata.ProfileData;
import com.pelvaro.client.profilemanager.ProfileDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.net.ssl.SSLException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CircularRedirectException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.xml.sax.SAXException;

public class EncryptionKeyManager
{
    private final static String TAG = "EncryptionKeyManager";

    /**
     * Authorization header value built from the primary token: the auth prefix, a space, then the
     * token. It is set only when the constructor receives a token and stays null otherwise, which
     * blocks both the vault lookup and every key operation.
     */
    private String token;
    private String citrixDeviceId;
    private String citrixDeviceToken;
    /**
     * Address exactly as stored in the profile database. It is handed to CitrixAuthChallenge.Parse
     * when a lookup fails, while requests are sent to the rewritten form below.
     */
    private URI keyManagementServiceAddressOrig;
    private URI keyManagementServiceAddressRewrite;
    /**
     * Both URLs are filled by ServerUrlRetrieverThread from the second and third lines of the
     * lookup reply. They may be written after the constructor has returned if the lookup outlives
     * its 30 second wait.
     */
    private String secretVaultServerUrl1;
    private String secretVaultServerUrl2;
    /**
     * Key bodies as returned by the vault servers. retrieveKeys writes them and
     * getMamKey1/getMamKey2 read them.
     */
    private String mamKey1;
    private String mamKey2;
    private String vaultName;
    private boolean enableLogging=false;
    /**
     * The first line of the lookup reply, parsed as an int. A non-numeric line throws and ends
     * that lookup attempt before the URLs are read.
     */
    private int numberOfVaultServers;
    /**
     * retrieveKeys sets this to true only when both keys are non-null after the call.
     */
    public boolean retrieveKeyFlag;
    HttpClient httpClient;
    /**
     * Read by rewriteUrl and addHeadersForAG to decide whether requests are translated and given
     * gateway headers.
     */
    private MAMAuthInfo mamAuthInfo;
    private ProfileData profileData;

    // Store SF Token obtained from token exchange (secondary token).
    private String sfToken;
    /**
     * Starts true and is cleared only when the constructor receives a non-null primary token.
     */
    private boolean needAuthentication = true;

    /**
     * The caller blocks for up to 30 seconds here while the vault server URLs are looked up on a
     * separate thread.
     */
    public EncryptionKeyManager(ProfileData profileData, int profileId, ProfileDatabase profileDb, MAMAuthInfo authInfo, String vaultName, HttpClient httpClient,boolean enableLogging) {
        String primaryToken = null;

        // Three outcomes: no auth info, auth info without a token, or a usable token. Only the
        // last one clears needAuthentication and later lets token be set.
        if (authInfo == null) {
            if (enableLogging) {
                Log.e(TAG, "no authInfo");
            }
        } else if (authInfo.primaryToken.getToken() == null) {
            if (enableLogging) {
                Log.e(TAG, "authInfo has no primaryToken");
            }
        } else {
            primaryToken = authInfo.primaryToken.getToken();
            if (primaryToken == null) {
                if (enableLogging) {
                    Log.e(TAG, "authInfo.primaryToken has no token");
                }
            }
            else {
                needAuthentication = false;
            }
        }

        // The profile id maps to a device management id. That id is the key for the device id,
        // device token and key management address lookups that follow.
        int deviceManagementId = profileDb.getDeviceManagementId(profileId);

        citrixDeviceId = profileDb.getDeviceId(deviceManagementId);

        citrixDeviceToken = profileDb.getDeviceToken(deviceManagementId);

        keyManagementServiceAddressOrig = null;
        keyManagementServiceAddressRewrite = null;

        // Example: a primary token T gives the header value "CitrixAuth T"; sfToken uses the same
        // prefix.
        if (primaryToken != null) {
            token = "CitrixAuth "+primaryToken;
        }
        this.vaultName=vaultName;
        this.httpClient=httpClient;

        // These will be needed to rewrite this URL when going through AG.
        mamAuthInfo = authInfo;
        this.profileData = profileData;

        this.enableLogging = enableLogging;
        try
        {
            String keyManagementServiceAddressRaw = profileDb.getKeyManagementServiceAddress(deviceManagementId);
            if (keyManagementServiceAddressRaw != null) {
                keyManagementServiceAddressOrig = new URI(keyManagementServiceAddressRaw);

                // The original address and its gateway-rewritten form are kept apart: requests go
                // to the rewrite, and challenge parsing uses the original.
                keyManagementServiceAddressRewrite = new URI(rewriteUrl(keyManagementServiceAddressRaw));

                ServerUrlRetrieverThread serverUrlRetrieverThread = new ServerUrlRetrieverThread();
                serverUrlRetrieverThread.start();

                try {
                    // join returns after 30000 ms even if the lookup is still running. The thread
                    // then keeps going and may set the URLs later, while the constructor carries
                    // on with whatever is set so far.
                    serverUrlRetrieverThread.join(30000); // wait for the thread or 30 seconds - whichever comes first.
                    if (enableLogging && serverUrlRetrieverThread.isAlive()) {
                        Log.e(TAG, "Could not get Server URLs -- timed out");
                    }
                }
                catch (InterruptedException ie) {
                    if (enableLogging) {
                        // Log and swallow the interruption.
                        Log.e(TAG, "Could not get Server URLs");
                    }
                }

                if (enableLogging) {
                    Log.v(TAG, "******************************************************");
                    Log.v(TAG, "keyManagementServiceAddress -> " + keyManagementServiceAddressRewrite);
                    Log.v(TAG, "secretVaultServerUrl1 -> " + secretVaultServerUrl1);
                    Log.v(TAG, "secretVaultServerUrl2 -> " + secretVaultServerUrl2);
                    // Credential values are logged only as present or null, never as their
                    // contents.
                    Log.v(TAG, "Authorization: " + (token != null ? "<present>" : "null"));
                    Log.v(TAG, "X-Citrix-Device-ID: "+ citrixDeviceId);
                    Log.v(TAG, "X-Citrix-Device-Token: "+ (citrixDeviceToken != null ? "<present>" : "null"));
                    Log.v(TAG, "Vault Name: " + vaultName);
                    Log.v(TAG, "******************************************************");
                }
            }
            else if (enableLogging) {
                Log.w(TAG, "No key management service address");
            }
        }
        catch (URISyntaxException urise)
        {
            if (enableLogging) {
                Log.e(TAG,"Incorrect Key Management Server URL ->" + keyManagementServiceAddressRewrite);
            }
        }
    }

    /***
     * Did the constructor fail to find a Token
     *
     */
    public boolean needAuthentication() {
        return needAuthentication;
    }

    /**
     * These three helpers write to the log only when enableLogging was set by the constructor.
     */
    private void logDebug(String text) {
        if (enableLogging) {
            Log.d(TAG,text);
        }
    }

    private void logInfo(String text) {
        if (enableLogging) {
            Log.i(TAG,text);
        }
    }

    private void logError(String text) {
        if (enableLogging) {
            Log.e(TAG,text);
        }
    }

    // This will look at the class members that are needed to retrieve encryption keys.
    // Without these, it will just fail anyway.
    private boolean areClassMembersValid() {
        // Requires both vault URLs, a non-empty primary token, a vault name, and at least one of
        // device id or device token. sfToken is not checked, so a secondary token alone does not
        // pass.
        return (!TextUtils.isEmpty(secretVaultServerUrl1)) &&
               (!TextUtils.isEmpty(secretVaultServerUrl2)) &&
               (!TextUtils.isEmpty(token)) &&
               (!TextUtils.isEmpty(citrixDeviceId) || !TextUtils.isEmpty(citrixDeviceToken)) &&
                !TextUtils.isEmpty(vaultName) ;
    }

    /**
     * Fetches both keys in parallel and reports the outcome through retrieveKeyFlag instead of a
     * return value.
     */
    public void retrieveKeys() {
    	boolean retrieveStatus = false;
    	
    	// If all values for key retrieval parameters are not available,
    	// consider Key Retrieval as failed.
    	if (areClassMembersValid()) {
			// One thread per vault server. Both are started before either is joined, so the two
			// requests overlap.
			MamEncryptionKeyRetrieverThread mamKey1RetrieverTask = new MamEncryptionKeyRetrieverThread(
					secretVaultServerUrl1, vaultName);
			mamKey1RetrieverTask.start();
	
			MamEncryptionKeyRetrieverThread mamKey2RetrieverTask = new MamEncryptionKeyRetrieverThread(
					secretVaultServerUrl2, vaultName);
			mamKey2RetrieverTask.start();
	
			try {
				// Each key is read only after its thread's join returns, which makes the thread's
				// write visible here.
				mamKey1RetrieverTask.join();
				mamKey1 = mamKey1RetrieverTask.decodedMAMKey;
				mamKey2RetrieverTask.join();
				mamKey2 = mamKey2RetrieverTask.decodedMAMKey;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
    	
		// Keys held from an earlier call also satisfy this check when validation fails on this
		// call.
		if (mamKey1 != null && mamKey2 != null) {
			retrieveStatus = true;
		}
		retrieveKeyFlag = retrieveStatus;
    }

    /**
     * Deletes the key on both vault servers in parallel. Returns true only when both answered 200,
     * and false when validation fails or either join is interrupted.
     */
    public boolean destroyKeys() {
    	boolean deKeyStatus1 = false;
    	boolean deKeyStatus2 = false;

    	// If all values for key destruction parameters are not available,
    	// consider Key Destruction as failed.
    	if (areClassMembersValid()) {    	
	        MamEncryptionKeyDestroyThread mamKey1DestroyTask = new MamEncryptionKeyDestroyThread(this.secretVaultServerUrl1,this.vaultName);
	        mamKey1DestroyTask.start();
	
	        MamEncryptionKeyDestroyThread mamKey2DestroyTask = new MamEncryptionKeyDestroyThread(this.secretVaultServerUrl2,this.vaultName);
	        mamKey2DestroyTask.start();
	
	        try
	        {
	            mamKey1DestroyTask.join();
	            deKeyStatus1=mamKey1DestroyTask.destroyed;
	            mamKey2DestroyTask.join();
	            deKeyStatus2=mamKey2DestroyTask.destroyed;
	        }
	        catch (InterruptedException e)
	        {
	            e.printStackTrace();
	        }
    	}

        return deKeyStatus1 && deKeyStatus2;
    }

    /**
     * Finds the vault server URLs, first with the primary token and then, if needed, with a
     * secondary token obtained from a challenge.
     */
    public class ServerUrlRetrieverThread extends Thread {
        /**
         * Set only after a 200 reply has been read without an exception.
         */
        private boolean bSucceeded = false; 

        public void run() {
            // First, attempt to get the server locations using the primary token.
            runWithToken( EncryptionKeyManager.this.token );

            // check for a configured secondary token now
            if (!bSucceeded && (EncryptionKeyManager.this.sfToken!=null)) {
                // if that did not work, try the SF token, if we have it.
                runWithToken( EncryptionKeyManager.this.sfToken );
            }
        }

        /**
         * Posts to the rewritten key management address. On a 200 it reads the vault URLs;
         * otherwise it tries to treat the reply as an authentication challenge.
         */
        public void runWithToken(String theToken) {
            long startTime = System.currentTimeMillis();
            // Needs the rewritten address, a token, and at least one of the two device
            // identifiers; otherwise no request is sent.
            if (keyManagementServiceAddressRewrite!=null && theToken!=null &&
                (citrixDeviceId != null || citrixDeviceToken != null)) {
                logInfo("Locating Vault Servers with token");
                HttpPost request = new HttpPost(keyManagementServiceAddressRewrite);
                request.setHeader("Authorization", theToken);
                request.addHeader("X-Citrix-Device-ID", citrixDeviceId);
                request.addHeader("X-Citrix-Device-Token", citrixDeviceToken);
                request.setHeader("Content-Type", "message/http");
                addHeadersForAG(request);

                try
                {
                    HttpResponse response = httpClient.execute(request);
                    int statusCode = response.getStatusLine().getStatusCode();
                    if (statusCode == 200)
                    {
                        HttpEntity httpEntity = response.getEntity();
                        try
                        {
                            InputStream isr = httpEntity.getContent();
                            BufferedReader rd = new BufferedReader(new InputStreamReader(isr));
                            // The body is read as three lines: a count, then the two vault URLs.
                            // Example: lines "2", U1, U2 give numberOfVaultServers 2 and the two
                            // URLs. A missing third line leaves secretVaultServerUrl2 null, which
                            // later fails validation.
                            numberOfVaultServers = Integer.parseInt(rd.readLine());
                            secretVaultServerUrl1 = rd.readLine();
                            secretVaultServerUrl2 = rd.readLine();

                            logInfo("Vault servers located successfully");
                            bSucceeded = true;
                            rd.close();
                            isr.close();
                        }
                        catch (IOException ie)
                        {
                            if (enableLogging)
                                Log.i(TAG, "Locating Vault Servers,Error Code 1");
                        }
                        catch (Exception e)
                        {
                            // A NumberFormatException from a non-numeric count line lands in this
                            // catch.
                            if (enableLogging)
                                Log.i(TAG, "Locating Vault Servers,Error Code 2");
                        }
                        finally
                        {
                            // The entity is consumed whether or not reading succeeded, so
                            // httpClient's connection is released in every case.
                            httpEntity.consumeContent();
                        }
                    }
                    else {
                        // The server returned something other than a 200 ok. Log it, so we know something is wrong.
                        logError("Locating Vault Servers, server returned status " + statusCode);

                        // try to see if this is a challenge from AG
                        try {
                            // Parsing uses the original address, not the rewritten one. A reply
                            // that is not recognised as a challenge either returns null or throws,
                            // and either way this attempt ends without URLs.
                            CitrixAuthChallenge authChallenge = CitrixAuthChallenge.Parse(response, keyManagementServiceAddressOrig);
                            if (authChallenge != null) {
                                // handleChallenge needs profileData for the StorefrontInformation
                                // it reads; without it the challenge is ignored.
                                if (profileData != null) {
                                    logInfo("Handling a CitrixAuthChallenge");
                                    handleChallenge(authChallenge);
                                }
                            }
                        }
                        catch (DeliveryServicesException dsex) {
                            logError("Apparently not a CitrixAuthChallenge...");
                        } catch (Exception ex) {
                            // this really isn't expected
                            logError("Exception while checking/handling challenge");
                        }
                    }

                }
                catch (ClientProtocolException cpe)
                {
                    if (enableLogging)
                    {
                        // Distinguish a repeating redirect from other protocol errors.
                        if (cpe.getCause() instanceof CircularRedirectException)
                            Log.i(TAG, "Locating Vault Servers,Error Code 3.1");
                        else
                            Log.i(TAG, "Locating Vault Servers,Error Code 3.2");
                    }
                }
                catch (IOException ioe)
                {
                    if (enableLogging)
                        Log.i(TAG, "Locating Vault Servers,Error Code 4");
                }
            }
            else {
                logError("Could not find all information to locate vault servers");
            }

            // Elapsed time is logged whatever the outcome, including when no request was sent.
            logDebug("setSecretVaultServers = " + (System.currentTimeMillis() - startTime) + " ms");
        }

        /*
         * Try to talk to Storefront to get a secondary token.  If successful, 
         * save the token in sfToken.
         */
        private void handleChallenge(CitrixAuthChallenge auth) {
            // Needs both the StorefrontInformation and its primary token. If either is missing,
            // sfToken is left unchanged and run() makes no second attempt.
            final StorefrontInformation sfInfo = profileData.m_dsInfo;
            if (sfInfo == null) {
                logError("handleChallenge: No Storefront information");
                return;
            }
            if (sfInfo.primaryToken.getToken() == null) {
                logError("handleChallenge: No primary token");
                return;
            }
            logInfo("Calling getTokenFromToken");
            StorefrontAuthResult sfAuthResult = getTokenFromToken(sfInfo, auth);

            // The secondary token is accepted only when the status is success and the token string
            // is non-empty. It is stored with the same prefix as token.
            if ((sfAuthResult.status == AsyncTaskStatus.StatusSuccess) &&
                (sfAuthResult.secondaryToken!=null) &&
                !TextUtils.isEmpty(sfAuthResult.secondaryToken.getToken())
            ) {
                logInfo("got a secondary token");
                EncryptionKeyManager.this.sfToken = "CitrixAuth "+sfAuthResult.secondaryToken.getToken();
            }
        }

        /***
         * getTokenFromToken - Use the primary Citrix Auth token to
         *                     perform authentication to Storefront
         */
        private StorefrontAuthResult getTokenFromToken(StorefrontInformation sfInfo,
                CitrixAuthChallenge authChallenge) {
            logDebug("getTokenFromToken entry");
            // Each listed checked exception becomes an AsyncTaskStatus, so the caller gets a
            // status instead of an exception. A DeliveryServicesException passes its own error
            // code through. Runtime exceptions other than IllegalStateException are not caught
            // here and reach the catch-all in runWithToken.
            StorefrontAuthResult returnResult = new StorefrontAuthResult();
            try {
                RequestTokenResponse resp = AuthFromPrimaryToken.getSecondaryToken(authChallenge, sfInfo.primaryToken,
                        sfInfo.tokenManager, sfInfo.agAuthInfo, sfInfo.deviceMgmtInfo.deviceId, httpClient);
                returnResult.secondaryToken = resp;
                returnResult.status = AsyncTaskStatus.StatusSuccess;
            }
            catch (SSLException sslExcep) {
                returnResult.status = AsyncTaskStatus.StatusSSLException;
            }
            catch (IllegalStateException e) {
                returnResult.status = AsyncTaskStatus.StatusErrorOther;
            }
            catch (ClientProtocolException e) {
                returnResult.status = AsyncTaskStatus.StatusIOException;
            }
            catch (XPathExpressionException e) {
                returnResult.status = AsyncTaskStatus.StatusXPathException;
            }
            catch (TransformerException e) {
                returnResult.status = AsyncTaskStatus.StatusTransformerException;
            }
            catch (ParserConfigurationException e) {
                returnResult.status = AsyncTaskStatus.StatusParserConfigurationException;
            }
            catch (IOException e) {
                returnResult.status = AsyncTaskStatus.StatusIOException;
            }
            catch (SAXException e) {
                returnResult.status = AsyncTaskStatus.StatusSAXException;
            }
            catch (DeliveryServicesException e) {
                returnResult.status = e.getErrorCode(); 
            }
            logDebug("getTokenFromToken exit result = "+returnResult.status);
            return returnResult;
        }
    }
    
    /**
     * Fetches one key from one vault server. decodedMAMKey stays null unless the server answers
     * 200 and the body is read.
     */
    private class MamEncryptionKeyRetrieverThread extends Thread {
        private final static String TAG="MamEncryptionKeyRetrieverTask";
        String vaultServerAddress;
        String vaultName;
        String decodedMAMKey=null;
        public MamEncryptionKeyRetrieverThread(String vaultServerAddress, String vaultName) {
            this.vaultServerAddress = vaultServerAddress;
            this.vaultName = vaultName;
        }
        public void run() {
            long startTime = System.currentTimeMillis();
            String address = this.vaultServerAddress;
            // The path is appended before rewriting, so the gateway rewriter translates the whole
            // request address.
            address = address +"/retrieve_key";
            
            address = rewriteUrl(address);
            
            HttpPost request = new HttpPost(address);
            // Uses the secondary token when the lookup obtained one, and the primary token
            // otherwise.
            request.setHeader("Authorization", sfToken==null ? token : sfToken );
            request.addHeader("X-Citrix-Device-ID", citrixDeviceId);
            request.addHeader("X-Citrix-Device-Token", citrixDeviceToken);
            // This header is sent on retrieval only; the destroy request does not carry it.
            request.addHeader("X-Citrix-KMS-Create","yes");

            request.setHeader("Content-Type", "message/http");
            addHeadersForAG(request);

            try
            {
                // The vault name is the whole request body. Building the StringEntity can throw
                // UnsupportedEncodingException, which is caught below.
                request.setEntity(new StringEntity(vaultName));
                HttpResponse response = httpClient.execute(request);
                int statusCode = response.getStatusLine().getStatusCode();
                // Any other status leaves decodedMAMKey null without a log entry.
                if (statusCode == 200)
                {
                    HttpEntity httpEntity = response.getEntity();
                    try
                    {
                        InputStream isr = httpEntity.getContent();
                        // The whole response body becomes the key string; the log below reports a
                        // null result as a failure.
                        decodedMAMKey = CtxIoUtils.toString(isr);
                        isr.close();
                        if (enableLogging) {
                            if (decodedMAMKey != null)
                                Log.i(TAG,"MAM key retrieved successfully");
                            else
                                Log.e(TAG,"MAM key retrieved failed");
                        }
                    }
                    catch (IOException ie)
                    {
                        ie.printStackTrace();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        httpEntity.consumeContent();
                    }
                }
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            catch (ClientProtocolException cpe)
            {
                cpe.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            logDebug("MamEncryptionKeyRetrieverThread time = "+(System.currentTimeMillis()-startTime)+" ms");

        }
    }


    /**
     * Deletes the key on one vault server. destroyed becomes true only when the server answers
     * 200.
     */
    private class MamEncryptionKeyDestroyThread extends Thread {
        private final static String TAG = "MamEncryptionKeyDestroyTask";
        String deleteKeyAddress;
        String vaultName;
        boolean destroyed=false;
        public MamEncryptionKeyDestroyThread(String vaultServerAddress,  String name) {
            deleteKeyAddress = vaultServerAddress;
            vaultName = name;
        }

        @Override
        public void run() {
            long startTime = System.currentTimeMillis();

            String address = this.deleteKeyAddress;
            // Same address scheme as retrieval: vault URL plus path, then gateway rewriting.
            address = address +"/delete_key";
            address = rewriteUrl(address);

            HttpPost request = new HttpPost(address);
            request.setHeader("Authorization", sfToken==null? token : sfToken);
            request.addHeader("X-Citrix-Device-ID", citrixDeviceId);
            request.addHeader("X-Citrix-Device-Token", citrixDeviceToken);
            request.setHeader("Content-Type", "message/http");
            addHeadersForAG(request);

            try
            {
                // The vault name is again the body, so it picks which vault's key the server
                // deletes.
                request.setEntity(new StringEntity(vaultName));
                HttpResponse response =null;
                try
                {
                    response=httpClient.execute(request);
                    if(response.getStatusLine().getStatusCode()==200){
                        destroyed=true;
                    }
                }
                catch (ClientProtocolException e)
                {
                    if (enableLogging)
                        Log.i(TAG, "Locating Vault Servers,Error Code 5");
                }
                catch (IOException ioe)
                {
                    if (enableLogging)
                        Log.i(TAG, "Locating Vault Servers,Error Code 6");
                }
                finally
                {
                    // response is null when execute threw, and then there is nothing to consume.
                    if(response!=null)
                    {
                        try
                        {
                            response.getEntity().consumeContent();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }

            logDebug("MamEncryptionKeyDestroyThread time = "+(System.currentTimeMillis()-startTime)+" ms");

        }
    }

    /**
     * Translates the URL through the gateway rewriter only when mamAuthInfo says a gateway is in
     * use and has a rewriter. Otherwise, or when the string is not a valid URL, it returns the
     * input unchanged. It is called by the constructor and by both key threads.
     */
    private String rewriteUrl(String url) {
        String result = url;

        // Try to rewrite the URL for the AG.
        if ((mamAuthInfo != null) && mamAuthInfo.UsingAG && (mamAuthInfo.urlRewriter != null)) {
            try {
                URL oldURL = new URL(url);
                URL newURL = mamAuthInfo.urlRewriter.translateUrl(oldURL);
                result = newURL.toExternalForm();
            } catch (MalformedURLException e) {
                // Bad URL.  Just keep it as is.
            }
        }
        logDebug("Rewrote URL from " + url + " to " + result);
        return result;
    }

    /**
     * Uses the same condition as rewriteUrl plus a non-null cookie set. A rewritten request
     * without cookies therefore gets neither the cookie nor the gateway host header.
     */
    private void addHeadersForAG(HttpPost request) {
        // set headers if we're connecting via an Access Gateway
        if ((mamAuthInfo != null) && mamAuthInfo.UsingAG && (mamAuthInfo.urlRewriter != null) && (mamAuthInfo.cookies != null)) {
            // Add the Access Gateway cookie to the HttpPost
            request.addHeader("Cookie", HttpHelper.getCookieHeader(mamAuthInfo.cookies));
            // The gateway header carries only the host part of the gateway address, and it is
            // added only when the rewriter reports one.
            URL gatewayAddress = mamAuthInfo.urlRewriter.getGatewayAddress();
            if (gatewayAddress != null) {
                request.addHeader("X-Citrix-Gateway",  gatewayAddress.getHost());

            }
        }
    }

    /**
     * Null until retrieveKeys has fetched this key. destroyKeys does not clear either stored key.
     */
    public String getMamKey1() {
        return mamKey1;
    }

    public String getMamKey2() {
        return mamKey2;
    }
}
