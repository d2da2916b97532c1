/*
 * Parses the capability list sent by the host into a map keyed by element type, and builds the
 * client's set from it. generateCapsFromWire reads an element array header, then each element's
 * header and body. Only type 1 is decoded, through MtVcTouchCap; other types are skipped by their
 * byte count, so the stream stays aligned. A repeated type overwrites the earlier entry.
 * generateClientCaps returns a touch capability carrying maxTouchPoints if the host offered type
 * 1, and otherwise an empty map.
 */
package com.pelvaro.client.module.vd.multitouch;

import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.vd.multitouch.caps.MtVcTouchCap;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.util.LogFacade;

import java.io.EOFException;
import java.util.Hashtable;
import java.util.Map;

public class MtVcUtil {
	private static final String TAG = "MtVcUtil";

	private MtVcUtil() {
	}

	public static Map<Integer, WireCap> generateCapsFromWire(final VirtualStream vStream) throws EOFException {
		Map<Integer, WireCap> caps = new Hashtable<Integer, WireCap>();

		MtVcElementArrayHeader elementArrayHeader = null;
		elementArrayHeader = MtVcElementArrayHeader.createFromStream(vStream);

		for (int i = 0; i < elementArrayHeader.m_ElementsCount; ++i) {
			MtVcElementHeader elementHeader = MtVcElementHeader.createFromStream(vStream);

			WireCap wireCap = readCapFromWire(elementHeader, vStream);
			// Skipped types yield null and are left out, since Hashtable rejects null values.
			if (wireCap != null) {
				LogFacade.logDebug(TAG, "generateCapsFromWire(): " + wireCap.toString());
				caps.put(elementHeader.getElementType(), wireCap);
			}
		}
		return caps;
	}

	public static Map<Integer, WireCap> generateClientCaps(Map<Integer, WireCap> fullCaps, final int maxTouchPoints) {
		Map<Integer, WireCap> caps = new Hashtable<Integer, WireCap>();

		// element type 1 is the touch capability
		if ((MtVcTouchCap) fullCaps.get(1) != null) {

			caps.put(1, new MtVcTouchCap(1, maxTouchPoints));

		}

		return caps;
	}

	private static WireCap readCapFromWire(final MtVcElementHeader elementHeader, final VirtualStream vStream) throws EOFException {
		WireCap wireCap = null;
		switch (elementHeader.getElementType()) {
		case 1:
			wireCap = MtVcTouchCap.createFromStream(vStream);
			break;

		default: {
			int totalLen = elementHeader.getByteCount();
			// Example: an unknown element with byte count 20 skips 20 - 8 = 12 bytes; a count of 8
			// or less skips nothing.
			int dataLen = totalLen - MtVcElementHeader.HEADER_SIZE;
			if (dataLen > 0) {
				LogFacade.logDebug(TAG, "readCapFromWire(): skipping: " + dataLen + " bytes");
				vStream.skipBytes(dataLen);
			}

			break;
		}

		}

		return wireCap;
	}
}
