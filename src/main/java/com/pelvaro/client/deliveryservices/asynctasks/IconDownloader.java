/*
 * Downloads a single icon image as a Callable, so several icons can be fetched in parallel by an
 * executor. The constructor builds the image URL from a base URL and icon type, and call() fetches
 * the PNG through ResourcesClient.GetPNGImage and tags the result with the base URL and key list,
 * so the caller can match each finished download back to the entries it updates.
 */
package com.pelvaro.client.deliveryservices.asynctasks;

import com.pelvaro.client.deliveryservices.asynctasks.results.IconDownloadResult;
import com.pelvaro.client.deliveryservices.resources.ResourcesClient;
import com.pelvaro.client.deliveryservices.utilities.AGAuthenticationInfo;

import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.client.HttpClient;

//This class is for downloading icon images
public class IconDownloader implements Callable<IconDownloadResult>
{
    
    private HttpClient m_httpClient;
    private String m_token;
    private String m_deviceId = null;
    private String m_resourcesServiceUrl;
    public String m_baseUrl;
    private String m_imageUrl;
    private AGAuthenticationInfo m_agAuthInfo;
    /**
     * Keys passed in unchanged and copied onto the result, so the receiver knows which entries the
     * image belongs to.
     */
    private List<Integer> m_updateList;

    public IconDownloader(String resourcesServiceUrl,
                        HttpClient httpClient,
                        String token,
                        final String imageBaseUrl,
                        int iconType,
                        AGAuthenticationInfo agAuthInfo,
                        List<Integer> keys,
                        String deviceIdFromProvisioning)
    {
        m_resourcesServiceUrl = resourcesServiceUrl;
        m_httpClient = httpClient;
        m_token = token;
        m_baseUrl = imageBaseUrl;
        // The icon type is appended as a path segment: base ".../image" with type 48 gives
        // ".../image/48".
        m_imageUrl = imageBaseUrl + "/" + iconType;
        m_agAuthInfo = agAuthInfo;
        m_updateList = keys;
        m_deviceId =  deviceIdFromProvisioning;
    }

    @Override
    public IconDownloadResult call() throws Exception
    {
        IconDownloadResult result = null;
        result = ResourcesClient.GetPNGImage(m_resourcesServiceUrl,
                                             m_httpClient,
                                             m_imageUrl,
                                             m_token,
                                             m_deviceId,
                                             m_agAuthInfo);
        // Fields set after the download so results that finish out of order can still be matched
        // to their request.
        result.imageBaseUrl = this.m_baseUrl;
        result.keys = this.m_updateList;
        return result;
    }
}
