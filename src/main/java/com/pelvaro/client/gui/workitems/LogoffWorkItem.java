/*
 * Work item that asks the engine to log out and always lets processing continue.
 */
package com.pelvaro.client.gui.workitems;

import com.pelvaro.client.asyncProtocolGenerator.IAsyncProtocolGenerator;
import com.pelvaro.client.session.Engine;
import com.pelvaro.client.session.NotConnectedException;

public class LogoffWorkItem implements IAsyncProtocolGenerator.IAsyncWorkItem {
    private final Engine m_engine;

    public LogoffWorkItem(Engine engine)
    {
        m_engine = engine;
    }

    public boolean processWorkItem()
    {
        // NotConnectedException is swallowed, so logging off while not connected does nothing and
        // still returns true.
        try
        {
            m_engine.logoutRequest();
        } catch (NotConnectedException e)
        {
            // Not connected. There is nothing to logout.
        }
        
        return true;
    }
}
