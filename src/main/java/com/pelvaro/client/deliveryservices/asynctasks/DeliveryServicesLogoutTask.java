/*
 * Logs a session out of a store in the background by posting a destroy-token request for the
 * primary token to the store host's authentication service. It then clears AG session state when a
 * gateway and its auth result are present. The request address is derived from the store address;
 * when AG is in use, it is rewritten through the gateway's URL rewriter and the gateway's extra
 * headers are attached. Exceptions are printed and swallowed, so the gateway cleanup step is
 * reached regardless and the task returns null, giving callers no indication of whether logout
 * succeeded.
 */
package com.pelvaro.client.deliveryservices.asynctasks;

import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.client.authmanager.accessgateway.AccessGateway;
import com.pelvaro.client.authmanager.accessgateway.authentication.AgAuthResult;
import com.pelvaro.client.deliveryservices.asynctasks.parameters.DeliveryServicesLogoutTaskParams;
import com.pelvaro.client.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.client.httputilities.HttpClientHelper;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.pnagent.networking.XMLRequestBuilder;
import com.pelvaro.client.smartcard.ui.SmartcardCertificateSelector;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class DeliveryServicesLogoutTask  extends IAsyncTask.DefaultDelegate<DeliveryServicesLogoutTaskParams, Void, Void>{

    private final static String TAG = "DeliveryServicesAPPCLogoutTask";
    private final static String AuthenticationServicePath = "/Citrix/Authentication/auth/v1/token";
    /**
     * Media types declared for the destroy-token request body and for the expected response.
     */
    private final static String ContentType = "application/vnd.citrix.destroytoken+xml";
    private final static String AcceptType = "application/vnd.citrix.destroytokenresponse+xml";

    @Override
    public Void doInBackground(IAsyncTask<DeliveryServicesLogoutTaskParams, Void, Void> thisTask,
            DeliveryServicesLogoutTaskParams... params) {
        Log.d(TAG, "doInBackground");
        
        DeliveryServicesLogoutTaskParams taskParams = params[0];
        HttpClient httpClient = taskParams.m_httpClient;
        String storeUrl = taskParams.m_storeAddress;
        RequestTokenResponse requestTokenResponse = taskParams.m_primaryToken;
        try{
            String requestBody = XMLRequestBuilder.buildRequestForDeliveryServicesLogout(requestTokenResponse.getToken());
            StringEntity entity = null;
            HttpPost request = null;
            
            URL url = new URL(storeUrl);              
            URL authUrl = new URL(url.getProtocol(), url.getHost(), AuthenticationServicePath);
            Map<String, String> agHeaders = null;
            // A null AG info is treated as not using AG, so the URL is left unrewritten and no
            // extra headers are added.
            if(taskParams.m_AGAuthInfo != null && taskParams.m_AGAuthInfo.bUsingAG) {
                authUrl = taskParams.m_AGAuthInfo.urlRewriter.translateUrl(authUrl);
                agHeaders = taskParams.m_AGAuthInfo.getAGHeaders();
            }

            request = new HttpPost(authUrl.toURI());
            // The body is encoded as UTF-8; the request also carries its own Content-Type header
            // with the destroy-token media type.
            entity = new StringEntity(requestBody, "UTF-8");
            entity.setContentType("text/xml");
            request.setHeader("Content-Type", ContentType);
            request.setHeader("ACCEPT",AcceptType);

            // The Authorization header is added only for a non-empty token, formatted as the
            // scheme name, a space, then the token.
            if(!TextUtils.isEmpty(requestTokenResponse.getToken())){
                final String AuthorizationHeaderFormat = "%s %s";              
                String authHeader = String.format(AuthorizationHeaderFormat, "CitrixAuth", requestTokenResponse.getToken());
                request.addHeader("Authorization", authHeader);
            }

            if(agHeaders != null){
                for (Map.Entry<String, String>entry : agHeaders.entrySet()) {
                    request.addHeader(entry.getKey(), entry.getValue());
                }
            }
            request.setEntity(entity);
            Log.d(TAG, "Executing URL :"+authUrl.toExternalForm());
            // Any status other than 200 is only logged. It is not treated as an error and does not
            // stop the cleanup below.
            HttpResponse response = httpClient.execute(request);
            int responseCode  = response.getStatusLine().getStatusCode();
            if(responseCode == 200) {
                Log.d(TAG, "Logged out of DS/Appc");
            }
            else{                
                Log.d(TAG, "Failed to log out of DS/AppC with error code : "+responseCode);
            }
            // Cached smartcard certificate data tied to this client is cleared only when the
            // request completes without an exception, whatever its status code.
            SmartcardCertificateSelector smartcardCertificateSelector = (SmartcardCertificateSelector) HttpClientHelper.GetSmartcardCertificateSelector(httpClient);
            if (smartcardCertificateSelector != null) {
                smartcardCertificateSelector.clearCachedData();
            }
        }
        catch (ClientProtocolException cpe) {
            cpe.printStackTrace();           
        }catch(MalformedURLException mle){
            mle.printStackTrace();  
        }catch (IOException ioe) {
            ioe.printStackTrace();          
        }catch(IllegalStateException ise){
            ise.printStackTrace();
        }catch(URISyntaxException urise){
            urise.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }
        
        AccessGateway gateway = taskParams.m_accessGateway;
        AgAuthResult authResult = taskParams.m_authResult;
        // AG session state is cleared only when an auth result, a gateway and that gateway's SSL
        // socket factory are all present, whether or not the logout request succeeded.
        if (authResult != null && gateway != null && gateway.getSSLSocketFactory() != null) {
            Log.d(TAG, "Clearing AG session State");
            gateway.clearSessionState(authResult);
            Log.d(TAG, "AG session State cleared");
        }
        
        return null;
    }  
}
