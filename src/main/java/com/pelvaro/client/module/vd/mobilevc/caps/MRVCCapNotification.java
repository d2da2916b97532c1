/*
 * Wraps one two-byte notification flag mask. createFromStream reads it, setNotificationFlags
 * replaces it, serialize writes a VDCapHead header followed by the mask, and toString names the
 * set bits.
 */
package com.pelvaro.client.module.vd.mobilevc.caps;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class MRVCCapNotification extends WireCap
{
    /**
     * Three two-byte units make 6 bytes, of which the single flag field takes 2; getSize and the
     * header call both use this total.
     */
    private static final int CAP_SIZE = 3*2;

    private int m_notificationFlags;


    /**
     * The stream must already be positioned on the flag field, because no header is read here; a
     * short stream throws EOFException.
     */
    public static MRVCCapNotification createFromStream(VirtualStream stream) throws EOFException
    {
        MRVCCapNotification cap = new MRVCCapNotification();
        cap.m_notificationFlags = stream.readInt2();
        return cap;
    }


    @Override
    public int getSize()
    {
        return CAP_SIZE;
    }


    @Override
    public int serialize(byte[] buffer, int offset)
    {
        offset = VDCapHead.serialize(buffer, offset, 15, CAP_SIZE);
        offset = ArrayWriter.writeInt2(buffer, offset, m_notificationFlags);
        return offset;
    }


    public void setNotificationFlags(int notificationFlags)
    {
        m_notificationFlags = notificationFlags;
        
    }
    
    public String toString() {
    	String message = "CAPID_NOTIFICATION. Notification flags = ";
    	
    	// Only the low four bits are named; with flags = 0x5 the text ends with NOTIFICATION_LIGHT
    	// NOTIFICATION_AUDIO.
    	if ((m_notificationFlags & 1) != 0) 
    		message += "NOTIFICATION_LIGHT ";
    	if ((m_notificationFlags & 2) != 0) 
    		message += "NOTIFICATION_VIBRATE ";
    	if ((m_notificationFlags & 4) != 0) 
    		message += "NOTIFICATION_AUDIO ";
    	if ((m_notificationFlags & 8) != 0) 
    		message += "NOTIFICATION_TEXT ";
    
    
    	return message;
    }

}
