/*
 * Connects the soft keyboard and the session's MRVC call scope to an MRVC events callback. The
 * constructor builds a callback setter, a keyboard state listener and a static state-to-flags
 * converter, which other code fetches through the getters and hands out. Once the setter's
 * applyCallback stores the events callback, the keyboard listener and each send method forward
 * events through it; while it is null they return without sending. The call scope is set later,
 * either directly or when the session handler delivers it to the listener added by
 * registerMRVCForInstance.
 */
package com.pelvaro.client.module.vd.mobilevc;

import com.pelvaro.hdx.client.gui.CallScope;
import com.pelvaro.hdx.client.gui.keyboard.ISoftKeyboard;
import com.pelvaro.hdx.client.session.IcaSessionManager;
import com.pelvaro.hdx.client.util.Transformer2;

public class MRVCInitializer
{
    /**
     * Static, so all instances share one converter, and each constructor call replaces it with an
     * equivalent new one.
     */
    private static Transformer2 m_softKeyboardStateToMRVCKeyboardFlagsConverter;

    private CallScope m_mrvcCallbackHost;
    /**
     * Null until the bind-commit setter runs; every send path checks it first, so events raised
     * before binding are dropped.
     */
    private IMrVcEventsCallback m_mrvcEventsCallback;
    private ISoftKeyboard.StateListener m_mrvcKeyboardStateChange;
    private CallScope.CallbackSetter m_mrvcOnBindCommit;

    public MRVCInitializer()
    {
        initMrvcBindCommit();
        initKeyboardFlagsConverter();
        initMrvcKeyboardStateChange();
    }

    /**
     * Maps the soft keyboard state to MRVC keyboard flags: 6 while the keyboard is up or coming up, else 0.
     */
    private static void initKeyboardFlagsConverter()
    {
        m_softKeyboardStateToMRVCKeyboardFlagsConverter = new Transformer2()
        {
            @Override public Object apply(Object kbdState)
            {
                return kbdState ==ISoftKeyboard.State.UP || kbdState== ISoftKeyboard.State.COMING_UP
                        ? 6
                        : 0;
            }
        };
    }

    private void initMrvcBindCommit()
    {
        m_mrvcOnBindCommit = new CallScope.CallbackSetter()
        {
            @Override
            public void applyCallback(IMrVcEventsCallback callback)
            {
                m_mrvcEventsCallback = callback;
            }
        };
    }

    private void initMrvcKeyboardStateChange()
    {
        m_mrvcKeyboardStateChange = new ISoftKeyboard.StateListener()
        {
            @Override public void onStateChanged(ISoftKeyboard.State state)
            {
                if (m_mrvcEventsCallback == null)
                    return;
                // The converter returns an autoboxed int, so this cast always succeeds and sends
                // either 6 or 0.
                m_mrvcEventsCallback.sendEventKeyboardStateChanged((Integer) m_softKeyboardStateToMRVCKeyboardFlagsConverter.apply(state));
            }
        };
    }

    public CallScope getMrvcCallbackHost()
    {
        return m_mrvcCallbackHost;
    }

    public IMrVcEventsCallback getMrvcEventsCallback()
    {
        return m_mrvcEventsCallback;
    }

    public ISoftKeyboard.StateListener getMrvcKeyboardStateChange()
    {
        return m_mrvcKeyboardStateChange;
    }

    public CallScope.CallbackSetter getMrvcOnBindCommit()
    {
        return m_mrvcOnBindCommit;
    }

    public Transformer2 getSoftKeyboardStateToMRVCKeyboardFlagsConverter()
    {
        return m_softKeyboardStateToMRVCKeyboardFlagsConverter;
    }

    public void registerMRVCForInstance(final IcaSessionManager icaSessionManager, final CallScope.OrientationListener orientationListener)
    {
        // Listener id 1 receives the call scope as its payload object, and the cast relies on
        // that. Each scope delivered this way replaces the previous one, gets the orientation
        // listener and has its capture files cleaned up.
        icaSessionManager.getSessionHandler().addListener(1, (id, obj) ->
        {
            m_mrvcCallbackHost = (CallScope) obj;
            m_mrvcCallbackHost.setOrientationListener(orientationListener);
            m_mrvcCallbackHost.cleanupCaptureFiles();
        });
    }

    public void sendButtonPressedEvent(int buttonId)
    {
        if (m_mrvcEventsCallback == null)
            return;
        m_mrvcEventsCallback.sendButtonPressedEvent(buttonId);
    }

    public void sendEventDisplaySettingsChanged()
    {
        if (m_mrvcEventsCallback == null)
            return;
        m_mrvcEventsCallback.sendEventDisplaySettingsChanged();
    }

    public void sendEventOrientationChanged()
    {
        if (m_mrvcEventsCallback == null)
            return;
        m_mrvcEventsCallback.sendEventOrientationChanged();
    }

    public void sendEventViewportChanged(ViewportInfo viewportInfo)
    {
        if (m_mrvcEventsCallback == null)
            return;
        m_mrvcEventsCallback.sendEventViewportChanged(viewportInfo);
        // The origin event is sent after the viewport event and built from the viewport
        // rectangle's left and top with a leading 0; a rectangle whose left is 40 and top is 80
        // gives origin info (0, 40, 80).
        m_mrvcEventsCallback.sendEventViewportOriginChanged(
                new ViewportOriginInfo(0,
                        viewportInfo.getViewportRect().left,viewportInfo.getViewportRect().top)
        );
    }

    /**
     * Writes the same field that the session listener in registerMRVCForInstance sets, so
     * whichever runs last wins.
     */
    public void setMRVCCallbackHost(CallScope mrvcCallbackHost)
    {
        m_mrvcCallbackHost = mrvcCallbackHost;
    }
}
