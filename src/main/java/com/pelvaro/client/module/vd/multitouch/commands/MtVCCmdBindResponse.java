/*
 * Builds and sends the multitouch bind response. Client caps are derived from the processed server
 * caps and the supported-caps flags, a buffer is sized from their reported sizes, and then a
 * command header, an element array header and each cap are serialized in sequence before the whole
 * buffer is written to the stream.
 */
package com.pelvaro.client.module.vd.multitouch.commands;

import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.vd.multitouch.MtVcElementArrayHeader;
import com.pelvaro.client.module.vd.multitouch.MtVcUtil;
import com.pelvaro.client.module.vd.multitouch.MtVdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.util.LogFacade;

import java.util.Map;

public class MtVCCmdBindResponse {

    private static final String TAG = "MtVCCmdBindResponse";

    private static int getBindResponsePacketSize(Map<Integer, WireCap> caps)
    {
        // Header size
        int size = 8;

        // Each capability
        for (WireCap cap : caps.values())
        {
            // Each cap's getSize must equal the bytes its serialize writes, or the buffer is too
            // small or keeps trailing zero bytes.
            size += cap.getSize();
        }

        return size;
    }

    public static void send(VirtualStream stream, Map<Integer, WireCap> processedServerCaps, int supportedClientCaps)
    {
        if (null == stream)
        {
            // With no stream, nothing is generated or sent.
            return;
        }

        // - Generate client caps, based on server caps and flags
        Map<Integer, WireCap> clientCaps = MtVcUtil.generateClientCaps(processedServerCaps, supportedClientCaps);

        // Example: a single 12-byte touch cap gives 8 + 12 + 8 = 28 bytes, and that total is also
        // written into the command header.
        int packetSize = getBindResponsePacketSize(clientCaps) + 8;
        byte[] packet = new byte[packetSize];

        // Serialize command header (type 128) and cap array; each call returns the next offset
        int currentOffset = MtVcElementArrayHeader.serialize(packet, MtVdCommandHeader.serialize(packet, 0, packetSize, 128), clientCaps.size());

        // Caps are written in the map's iteration order; the array header already carries their
        // count.
        for (WireCap clientCap : clientCaps.values())
        {
            currentOffset = clientCap.serialize(packet, currentOffset);
            LogFacade.logDebug(TAG, "sendBindResponse(): " + clientCap.toString());
        }
        // The full computed size is sent, not the final offset.
        stream.writeBytes(packet, 0, packetSize);
    }


}
