/*
 * Sends an unsolicited viewport-changed event, command code 63493, carrying the same 40-byte body
 * layout as the viewport get response: two fixed words, field flags, zoom factor, then server and
 * client rectangles from a ViewportInfo. It differs from that response only in the command code
 * and the second fixed word, 12 instead of 5.
 */
package com.pelvaro.client.module.vd.mobilevc.events;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.client.module.wd.VirtualStream;

public class MRVCEventViewportChanged
{
	private int					m_transactionId;
	/**
	 * 40 bytes = 2+2+2+2 for the short fields plus 8×4 for the two rectangles.
	 */
	private final int 			COMMAND_SIZE = VdCommandHeader.HEADER_SIZE + 40; 
	private VirtualStream		m_vStream;
	private ViewportInfo		m_viewportInfo;

	public MRVCEventViewportChanged(VirtualStream vStream, int transactionId, ViewportInfo viewportInfo)
	{
		m_vStream 		  = vStream;
		m_transactionId   = transactionId;
		m_viewportInfo    = viewportInfo;
	}
	
    /**
     *  Sends out DISPLAY_VIEWPORT_CHANGED event
     */
	public void send()
	{
    	byte[] packet = new byte[COMMAND_SIZE];

    	int offset = 0;
    	// Each write returns the next offset, so the order of calls here fixes the packet layout.
    	offset = VdCommandHeader.serialize(packet, offset, COMMAND_SIZE,
    									   63493,
									       m_transactionId); 
    
    	offset = ArrayWriter.writeInt2(packet, offset, 0);
        offset = ArrayWriter.writeInt2(packet, offset, 12); 		

    	offset = ArrayWriter.writeInt2(packet, offset, m_viewportInfo.getFieldFlags());
    	offset = ArrayWriter.writeInt2(packet, offset, m_viewportInfo.getZoomFactor());

    	// Each rectangle goes out as left, top, right, bottom, server rectangle first.
    	offset = ArrayWriter.writeInt4(packet, offset, m_viewportInfo.getServerViewport().left);
    	offset = ArrayWriter.writeInt4(packet, offset, m_viewportInfo.getServerViewport().top);
    	offset = ArrayWriter.writeInt4(packet, offset, m_viewportInfo.getServerViewport().right);
    	offset = ArrayWriter.writeInt4(packet, offset, m_viewportInfo.getServerViewport().bottom);
   
    	offset = ArrayWriter.writeInt4(packet, offset, m_viewportInfo.getClientViewport().left);
    	offset = ArrayWriter.writeInt4(packet, offset, m_viewportInfo.getClientViewport().top);
    	offset = ArrayWriter.writeInt4(packet, offset, m_viewportInfo.getClientViewport().right);
    	offset = ArrayWriter.writeInt4(packet, offset, m_viewportInfo.getClientViewport().bottom);
    		
    	
    	// A null stream leaves the built packet unsent.
    	if(null != m_vStream)
    		m_vStream.writeBytes(packet, 0, COMMAND_SIZE);
    		
	}
}
