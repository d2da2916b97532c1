package com.pelvaro.client.gui;

import android.os.Handler;

import com.pelvaro.client.module.vd.multitouch.IMtVcTouchEventsCallback;
import com.pelvaro.client.module.vd.multitouch.IMultitouchVirtualChannelHost;

/**
 * The callback host for multitouch virtual channel events. Instances of this class provide callbacks that can be
 * invoked by the server side of the virtual channel.
 */
public class MultitouchVCCallbackHost
{
    private IMtVcTouchEventsCallback m_mtvcEventsCallback;
    private ReceiverView m_receiverView;
    private Handler m_handler;
    private IMultitouchVirtualChannelHost m_multitouchCallback;

    /**
     * ctor
     */
    public MultitouchVCCallbackHost(ReceiverView receiverView, Handler handler)
    {
        m_receiverView = receiverView;
        m_handler = handler;
        initialize();
    }

    /**
     * The callback is built once, so getMultitouchCallback always returns the same instance.
     */
    private void initialize()
    {
        m_multitouchCallback = new IMultitouchVirtualChannelHost()
        {
            @Override
            public void setMultitouchSupport(boolean multitouchEnabled)
            {
                // Runs on the caller's thread without posting, unlike setMtVcEventsCallback.
                if (null != m_receiverView)
                    m_receiverView.setHostMultitouchSupport(multitouchEnabled);
            }

            @Override
            public void setMtVcEventsCallback(final IMtVcTouchEventsCallback eventsCallback)
            {
                // post back handler is passed in. Run the code on the handler
                m_handler.post(new Runnable(){
                    @Override
                    public void run(){
                        m_mtvcEventsCallback = eventsCallback;

                        // app could possibly decouple, we need to check for null again
                        if(null != m_receiverView)
                            m_receiverView.setMtVcEventsCallback(m_mtvcEventsCallback);
                    }
                });
            }
        };
    }

    /**
     * Gets the multitouch virtual channel callback.
     * 
     * @return IMultitouchVirtualChannelHost interface - callback for multitouch VCs.
     */
    public IMultitouchVirtualChannelHost getMultitouchCallback()
    {
        return m_multitouchCallback;
    }

}
