/*
 * Work item that, when processed, sends a "CANCEL" action event to each listener in the vector, in
 * the vector's order, and then tells the caller to keep processing.
 */
package com.pelvaro.client.gui.workitems;

import com.pelvaro.client.CtxActionEvent;
import com.pelvaro.client.CtxActionListener;
import com.pelvaro.client.asyncProtocolGenerator.IAsyncProtocolGenerator;

import java.util.Enumeration;
import java.util.Vector;

public class CancelConnectionWorkItem implements IAsyncProtocolGenerator.IAsyncWorkItem {
    private Vector<CtxActionListener> m_listeners;

    public CancelConnectionWorkItem(Vector<CtxActionListener> listeners)
    {
        m_listeners = listeners;
    }

    public boolean processWorkItem()
    {
        // A null listener vector is allowed; nothing is notified and the item still returns true.
        if (m_listeners != null)
        {
            // One event object is shared by all listeners rather than built per listener.
            final CtxActionEvent ae = new CtxActionEvent("CANCEL");
            final Enumeration<CtxActionListener> en = m_listeners.elements();
            while (en.hasMoreElements())
            {
                CtxActionListener l = en.nextElement();
                l.actionPerformed(ae);
            }
        }
        
        return true;
    }
}
