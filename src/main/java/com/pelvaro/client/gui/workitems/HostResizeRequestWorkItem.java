/*
 * Work item that asks the Engine to switch the session to the given dimension when the protocol
 * thread processes it.
 */
package com.pelvaro.client.gui.workitems;

import com.pelvaro.client.asyncProtocolGenerator.AsyncWorkItem;
import com.pelvaro.client.graphics.CtxDimension;
import com.pelvaro.client.session.Engine;
import com.pelvaro.client.session.NotConnectedException;

public class HostResizeRequestWorkItem extends AsyncWorkItem {

	Engine m_engine;
	CtxDimension m_dimension;
	
	public HostResizeRequestWorkItem(Engine engine, CtxDimension d)
	{
		this.m_engine = engine;
		this.m_dimension = d;
	}
	
	
	@Override
	public boolean processWorkItem() {
		try {
			m_engine.setResolution(m_dimension);
		} catch (NotConnectedException e) {
			e.printStackTrace();
		}
		// Returns true even after a NotConnectedException, so a failed resize is dropped rather
		// than retried.
		return true;
	}

}
