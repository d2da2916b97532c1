/*
 * Wraps the HTTP entity of a policy response and decides whether any policy is configured for the
 * app. The decision uses the content length, or reads the first byte when the length is unknown.
 * setEntity must run before isPolicyConfigured or getEntityContent return anything useful, and
 * consumeContent releases the entity.
 */
package com.pelvaro.client.deliveryservices.asynctasks.results;

import android.util.Log;

import com.pelvaro.client.deliveryservices.devicemanagement.DeviceAndAppStateResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

import org.apache.http.HttpEntity;

public class DSPoliciesResult extends DeliveryServicesResult
{

    /**
     * HttpEntity.getContentLength returns -1 when the length is not known.
     */
    private static final long UNKOWN_CONTENT_LENGTH = -1;
    private static final int EOS = -1;
    public DeviceAndAppStateResult deviceAndAppState = new DeviceAndAppStateResult();
    private HttpEntity m_entity;
    
    private static final String TAG = "DSPoliciesResult";
    
    // indicates if there is any policy configured for this app
    private boolean m_policyConfigured = false;
    InputStream entityContent;
    public void consumeContent() throws IOException
    {
        if (m_entity != null)
        {
            m_entity.consumeContent();
            // Clearing the entity makes a second call do nothing and makes isEntityNull return
            // true.
            m_entity = null;
        }
    }

    public boolean isPolicyConfigured(){
        return m_policyConfigured;
    }
    /**
     * Examples: length 0 gives not configured; length 512 gives configured with the raw stream;
     * unknown length gives a peek at one byte; a null entity gives not configured with no stream.
     */
    public void setEntity(HttpEntity entity) throws IllegalStateException, IOException
    {
        m_entity = entity;
        if (m_entity != null)
        {
            long contentLength = entity.getContentLength();
            if (contentLength != UNKOWN_CONTENT_LENGTH)
            {
                entityContent = m_entity.getContent();
                if (contentLength == 0)
                {
                    Log.d(TAG, "Content Length returned is 0. No Policy Configured for this app");
                    m_policyConfigured = false;
                }
                else
                {
                    m_policyConfigured = true;
                }
            }
            else
            {
                // Content Length is unknown, read the first byte to check for end of stream and push it back. 
                PushbackInputStream pIs = new PushbackInputStream(entity.getContent());
                // Reading the byte removes it from the stream, so unread pushes it back and
                // callers still see the full content.
                int firstByte = pIs.read(); 
                if (firstByte == EOS)
                {
                    Log.d(TAG, "Empty XML Returned. No Policy Configured for this app");
                    m_policyConfigured = false;
                }
                else
                {
                    pIs.unread(firstByte);
                    m_policyConfigured = true;
                }
                // The wrapping stream replaces the raw one, so the pushed-back byte is read first.
                entityContent = pIs;
            }
        }
        else
        {
            m_policyConfigured = false;
        }
    }
    public boolean isEntityNull()
    {
        return (m_entity == null);
    }
    public InputStream getEntityContent() throws IllegalStateException, IOException
    {
        return entityContent;
    }

}
