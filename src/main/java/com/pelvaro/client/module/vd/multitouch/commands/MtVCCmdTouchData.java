/*
 * Builds one multitouch virtual channel packet from a table of touch points and writes it to a
 * virtual stream. The constructor converts the caller's table through
 * MtVcUtil.generateRawTouchData and keeps the count. send sizes a buffer for a command header, an
 * element array header and one element per touch point. It then serializes each part in turn,
 * passing along the write offset, and writes the whole buffer when a stream was supplied.
 */
package com.pelvaro.client.module.vd.multitouch.commands;

import android.content.Context;

import com.pelvaro.client.module.vd.multitouch.MtVcElementArrayHeader;
import com.pelvaro.client.module.vd.multitouch.MtVcElementHeader;
import com.pelvaro.client.module.vd.multitouch.MtVcTouchData;
import com.pelvaro.client.module.vd.multitouch.MtVcUtil;
import com.pelvaro.client.module.vd.multitouch.MtVdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.util.Collection;
import java.util.Hashtable;

/**
 * Wrapper for MRVCCmdTouchData Command
 */

public class MtVCCmdTouchData{

    private int m_touchDataCount;
    private Hashtable<Integer, MtVcTouchData> m_TouchData;
    private VirtualStream m_vStream;
    
    public MtVCCmdTouchData (VirtualStream vStream, Hashtable<Integer, MtVcTouchData> TouchData, int TouchDataCount, Context context){
        m_vStream = vStream;
        m_TouchData = new MtVcUtil().generateRawTouchData(TouchData, TouchDataCount);
        m_touchDataCount = TouchDataCount;
    }
    
    // Packet: command header, element array header, then one element per touch point
    public void send(){
        
        MtVcElementArrayHeader touchArrayHeader = new MtVcElementArrayHeader(m_touchDataCount);
        // Each touch point takes an element header plus its touch data, so with a count of 3 this
        // is 3 * (HEADER_SIZE + DATA_SIZE).
        final int touchInputDataSize = ((MtVcElementHeader.HEADER_SIZE + MtVcTouchData.DATA_SIZE) * m_touchDataCount);
        final int packetSize = MtVdCommandHeader.HEADER_SIZE + touchInputDataSize + MtVcElementArrayHeader.HEADER_SIZE;
        byte[] packetBuff = new byte[packetSize];
        
        int packetPtr = 0;
        // Each serialize call returns the next free offset; the header records the total packet
        // size and the command value 129.
        packetPtr = MtVdCommandHeader.serialize(packetBuff, packetPtr, packetSize, 129);
        packetPtr = touchArrayHeader.serialize(packetBuff, packetPtr);
        
        // MT_VC_ELEMENT
        Collection<MtVcTouchData> touchDataArray = this.m_TouchData.values();
        
        // The buffer size assumes the converted table holds exactly m_touchDataCount entries, and
        // elements are written in the table's iteration order.
        for(MtVcTouchData d: touchDataArray)
        {
            packetPtr = d.serialize(packetBuff, packetPtr);
        }
        
        // With no stream the packet is built and then dropped.
        if (null != m_vStream)
        {
            m_vStream.writeBytes(packetBuff, 0, packetSize);
        }
    }
}
