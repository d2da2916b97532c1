package com.pelvaro.client.module.vd.mobilevc.commands;

import android.content.Context;

import com.pelvaro.client.module.vd.VDCapList;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.vd.mobilevc.IMobileDeviceController;
import com.pelvaro.client.module.vd.mobilevc.MrVcUtil;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.util.LogFacade;

import java.util.Hashtable;

/**
 * Class to send MobileVC Bind Response Command to the Host component
 */
public class MRVCCmdBindResponse
{
	private static final String TAG = "MRVCCmdBindResponse";

	/*
	 * capabilities to be reported for the MRVC client
	 */
	private Hashtable<Integer, WireCap> m_caps;

	private int m_transactionId;

	/*
	 * virtual stream to the host
	 */
	private VirtualStream m_vStream;


	public MRVCCmdBindResponse(VirtualStream vStream, int transactionId, Hashtable<Integer, WireCap> serverCaps, IMobileDeviceController deviceController, Context context)
	{
		m_vStream = vStream;
		m_transactionId = transactionId;
		//set the capabilities that this client supports
		m_caps = MrVcUtil.generateClientCaps(serverCaps, deviceController, context);
	}

	/*
	 * size of the command header and capability list header plus the size of every capability
	 */
	private int getBindResponsePacketSize(Hashtable<Integer, WireCap> capsToSend)
	{
		// Fixed header bytes that precede the capabilities: the command header plus the capability
		// list header.
		int size = 10;
		//add the size of each capability to capsBufferSize variable
		for(WireCap cap : capsToSend.values())
		{
			size += cap.getSize();
		}
		return size;
	}

	public void send()
	{
		// The list header carries the capability count, so it must be built from the same table
		// that is serialized below.
		VDCapList capList = new VDCapList(m_caps.size());
		
		//calculate the total size needed to store the list of capabilities
		int capsBufferSize = this.getBindResponsePacketSize(m_caps);
		// The buffer is sized exactly; if a capability writes more bytes than its getSize reports,
		// serialization runs past the end of the array.
		byte buf[] = new byte[capsBufferSize];

		//start with the command header
		int pos = VdCommandHeader.serialize(buf, 0, capsBufferSize, 2, 
				m_transactionId);

		//Add all the WireCaps to the buffer
		pos = capList.serialize(buf, pos);
		// Capabilities are written in the Hashtable's iteration order, which is not their id
		// order.
		for(WireCap cap : m_caps.values())
		{
			pos = cap.serialize(buf, pos);
			LogFacade.logDebug(TAG, "sendBindResponse(): " + cap.toString());
		}

		//ok send the bind response
		if(m_vStream != null)
		{
			// With no stream the response is built but silently dropped.
			m_vStream.writeBytes(buf, 0, capsBufferSize);
		}
	}
}
