/*
 * Work item that disconnects the engine; its return value tells the processing loop whether to
 * carry on, as chosen by the constructor flag.
 */
package com.pelvaro.client.gui.workitems;

import com.pelvaro.client.asyncProtocolGenerator.IAsyncProtocolGenerator;
import com.pelvaro.client.session.Engine;

public class DisconnectWorkItem implements IAsyncProtocolGenerator.IAsyncWorkItem {
    private Engine m_engine;
    private boolean m_bStopProcessing;

    public DisconnectWorkItem(Engine engine, boolean bStopProcessing)
    {
        m_engine = engine;
        m_bStopProcessing = bStopProcessing;
    }
    
    public boolean processWorkItem()
    {
        // The flag is inverted for the return: built with true, the item disconnects and returns
        // false so processing stops.
        m_engine.disconnect();

        // true => continue processing, false => stop processing
        return !m_bStopProcessing;
    }
}
