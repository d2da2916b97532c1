/*
 * Builds and sends the bind-response packet that lists the client's capabilities. The constructor
 * passes the caps it is given, plus the location manager, the SSO lat/long setting and the app
 * context, to SensVcUtil, which produces the table that is kept. send() sizes one buffer from that
 * table, then writes a header, a capability-list count and every capability, and hands the buffer
 * to the stream if there is one.
 */
package com.pelvaro.client.module.vd.sens.commands;

import android.content.Context;
import android.location.LocationManager;

import com.pelvaro.client.module.vd.VDCapList;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.vd.sens.SensVcUtil;
import com.pelvaro.client.module.vd.sens.SensVdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.util.LogFacade;

import java.util.Hashtable;

public class SensVCBindResponseCommand
{
	private static final String TAG = "SensVCBindResponseCommand";

	private VirtualStream                m_vStream;
	private Hashtable<Integer, WireCap> m_caps;

	public SensVCBindResponseCommand(VirtualStream vStream, Hashtable<Integer, WireCap> caps, LocationManager locManager, boolean latLongBySsoEnabled, Context appCtx)
	{
		m_vStream = vStream;

		SensVcUtil util = new SensVcUtil();

		m_caps = util.generateClientCaps(caps, locManager, latLongBySsoEnabled, appCtx);
	}

	private int getBindResponsePacketSize(Hashtable<Integer, WireCap> caps)
	{
		// The buffer is exactly this long, so whatever SensVdCommandHeader and VDCapList serialize
		// ahead of the capabilities has to fit in these 8 bytes.
		int packetSize = 8;

		for(WireCap wireCap : caps.values())
		{
			packetSize += wireCap.getSize();
		}

		return packetSize;
	}

	public void send()
	{
        VDCapList vdCapList = new VDCapList(m_caps.size());
		int packetSize = getBindResponsePacketSize(m_caps);
		byte[] packetBuffer = new byte[packetSize];
		int offset = 0;
		// 2 = bind response command id
		offset = SensVdCommandHeader.serialize(packetBuffer, offset, packetSize, 2);
		offset = vdCapList.serialize(packetBuffer, offset);

		// Each cap writes at the offset the previous one returned, so each serialize call must
		// write exactly getSize() bytes, because the buffer was sized from those values.
		for(WireCap wireCap : m_caps.values())
		{
			offset = wireCap.serialize(packetBuffer, offset);
			LogFacade.logDebug(TAG, "sendBindResponse(): " + wireCap.toString());
		}

		if (m_vStream != null)
		{
			m_vStream.writeBytes(packetBuffer, 0, packetSize);
		}
	}
}
