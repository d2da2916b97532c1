package com.pelvaro.client.gui;

import com.pelvaro.client.graphics.CtxDimension;

/**
 * Allows one size request to the host at a time. Requests made while an ack is pending are stored,
 * and only the latest one is kept. It is sent when the host acknowledges.
 */
public class HostSizeChangeManager implements HostSessionSizeChangeListener
{
    /**
     * Milliseconds to wait for an ack before sending a new request anyway.
     */
    private static final int SERVER_REFRESH_WAIT_TIMEOUT = 2000;

    private boolean m_bWaitingForHostAck;
    private boolean m_bRequestOnAck;
    private boolean m_nextRequestSizeForced;
    private long m_lastRequestTime;
    private int m_pendingInitCount;
    /**
     * All state is read and changed only under this lock, including the listener calls.
     */
    private Object m_criticalSection = new Object();

    private CtxDimension m_nextRequestSize = new CtxDimension();
    private HostSessionSizeChangeListener m_responseListener;
    private HostSizeChangeRequestListener m_requestListener;

    public HostSizeChangeManager(HostSessionSizeChangeListener responseListener, HostSizeChangeRequestListener requestListener)
    {
        m_requestListener = requestListener;
        m_responseListener = responseListener;
        m_lastRequestTime = System.currentTimeMillis();
    }

    public void sendHostSizeChangeRequest(int width, int height, boolean forceChange)
    {
        synchronized (m_criticalSection)
        {
            if (m_bWaitingForHostAck)
            {
                //Host is busy resizing.  Check if we are waiting too long and send new request.
                //If not just store the last request parameters and send the request when host ack comes.
                if (System.currentTimeMillis() - m_lastRequestTime > SERVER_REFRESH_WAIT_TIMEOUT)
                {
                    //Send new request
                    sendHostSizeRequest(width, height, forceChange);
                }
                else
                {
                    //Wait for ack and then send the request
                    m_nextRequestSize.width = width;
                    m_nextRequestSize.height = height;
                    m_nextRequestSizeForced = forceChange;
                    m_bRequestOnAck = true;
                    // Setting the count to 1 makes the very next ack send the stored request.
                    m_pendingInitCount = 1;
                }
            }
            else
            {
                //Send the request right away
                m_lastRequestTime = System.currentTimeMillis();
                sendHostSizeRequest(width, height, forceChange);
            }
        }
    }

    @Override
    public void onHostSizeChanged(CtxDimension size)
    {
        synchronized (m_criticalSection)
        {
            //inform the actual listener about size change.
            m_responseListener.onHostSizeChanged(size);

            if (m_bRequestOnAck)
            {
                //There was another window resize while the host was busy, so we need 
                //to make a new request after the current busy session ends.
                --m_pendingInitCount;
                if (0 == m_pendingInitCount)
                {
                    //Send the waiting request
                    m_bRequestOnAck = false;
                    // m_bWaitingForHostAck stays true because this request is now outstanding. Its
                    // ack takes the else branch and clears the flag.
                    sendHostSizeRequest(m_nextRequestSize.width, m_nextRequestSize.height, m_nextRequestSizeForced);
                }
            }
            else
            {
                //Host acknowledged the request, no longer waiting.
                m_bWaitingForHostAck = false;
            }
        }
    }

    private void sendHostSizeRequest(int width, int height, boolean forceChange)
    {
        m_bWaitingForHostAck = true;
        // The count is read only while a request is stored. Storing one resets it to 1.
        m_pendingInitCount = 2;   //This number is used as a cheap way to block the requests when there is another request processed by the host already.
        // The waiting flag is set before calling out, so an ack delivered during this call still
        // sees the request as outstanding.
        m_requestListener.requestHostSizeChange(width, height, forceChange);
    }
}
