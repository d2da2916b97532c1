package com.pelvaro.client.pnagent.networking;

import android.util.Log;

import com.pelvaro.client.accessgateway.authentication.AgAuthResultEntEdition;
import com.pelvaro.client.httputilities.CookieKeyValuePair;
import com.pelvaro.client.pnagent.AccessGatewayInformation;
import com.pelvaro.client.pnagent.asynctasks.AsyncTaskResult;

import java.io.IOException;
import java.io.InputStream;

/**
 * Network helpers shared by the PNAgent tasks.
 */
public class NetworkUtil
{
    private static final String TAG = "NetworkUtil";
    /**
     * Wraps XenAppServices.getConfigXml, passing the Access Gateway cookies when a gateway is in use.
     * 
     * For the Enterprise Edition gateway it also collects the load balance cookie and stores it in the auth result.
     */
    public static InputStream getConfigXmlAsStream(XenAppServices xenAppServices, AccessGatewayInformation ag_Information, String configXmlFullUrl, AsyncTaskResult asyncTaskResult)
    {
            CookieKeyValuePair cookies[] = null;
            CookieKeyValuePair loadBalanceCookie = null;
            if ( ag_Information.m_bUsingAccessGateway )
            {
                cookies = ag_Information.m_authResult.getCookies();
                //Below needs to happen only for the Enterprise Edition gateway (type 2).
                if (ag_Information.m_agType == 2)
                    loadBalanceCookie = new CookieKeyValuePair();
            }
            InputStream inputStream = xenAppServices.getConfigXml(configXmlFullUrl, cookies,loadBalanceCookie, asyncTaskResult);
            
            /*Perform the following operations only for the Enterprise Edition gateway
             * Store the loadBalanceCookie received with config.xml in the AgAuthResult.
             */
            if (inputStream != null && loadBalanceCookie !=null)
            {
                if (null !=loadBalanceCookie.getName() )
                {
                    Log.v(TAG, "getConfigXmlAsStream: Got load balance cookie. name = " + loadBalanceCookie.getName() + " value = " + loadBalanceCookie.getValue());
                    AgAuthResultEntEdition agEntResult = (AgAuthResultEntEdition)ag_Information.m_authResult;
                    agEntResult.setLoadBalanceCookie(loadBalanceCookie);
                }
            }
        return inputStream;
    }  
    
    /**
     * inputStream must be non-null; close errors are printed and swallowed.
     */
    public static synchronized void closeInputStream(InputStream inputStream)
    {
        try
        {
            inputStream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
