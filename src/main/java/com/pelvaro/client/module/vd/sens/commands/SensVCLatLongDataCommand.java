/*
 * Sends one fixed-size lat/long packet built from a Location and the negotiated lat/long
 * capability. Feature bits in the capability decide which values are filled in, and the rest are
 * sent as 0. Each value goes out as the raw IEEE 754 bits of a double, in a little-endian 64-bit
 * field.
 */
package com.pelvaro.client.module.vd.sens.commands;

import android.location.Location;
import android.location.LocationManager;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.sens.SensVdCommandHeader;
import com.pelvaro.client.module.vd.sens.caps.SensVcLatLongCap;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.hdx.client.util.LittleEndianUtils;

public class SensVCLatLongDataCommand
{
    /**
     * The five 8-byte values and the source byte take 41 bytes, which leaves 4 bytes of the 45 for
     * the header.
     */
    private static final int COMMAND_SIZE = 45;

    private VirtualStream m_vStream;
    private SensVcLatLongCap m_finalLatLongCap;
    private Location m_location;
    
    public SensVCLatLongDataCommand(VirtualStream vStream, SensVcLatLongCap finalLatLongCap, Location location)
    {
        m_vStream = vStream;
        m_finalLatLongCap = finalLatLongCap;
        m_location = location;
    }
    
    public void send()
    {
        long latitude = 0;
        long longitude = 0;
        long accuracy = 0;
        long altitude = 0;
        int dataSource = 0;

        // Bit 0x01 enables latitude and longitude, 0x04 accuracy, and 0x02 altitude, which is sent
        // only if the Location actually has one. Comparing the masked value with the bit itself is
        // the same as testing for non-zero.
        if ((m_finalLatLongCap.getM_latLongFeatures() & 0x01) == 1)
        {
            latitude = Double.doubleToRawLongBits(m_location.getLatitude());
            longitude = Double.doubleToRawLongBits(m_location.getLongitude());
        }

        if ((m_finalLatLongCap.getM_latLongFeatures() & 0x04) == 4)
        {
            // getAccuracy() returns a float, which is widened to double here so that the field
            // carries double bits like the others.
            accuracy = Double.doubleToRawLongBits(m_location.getAccuracy());
        }

        if ((m_finalLatLongCap.getM_latLongFeatures() & 0x02) == 2 && m_location.hasAltitude() == true)
        {
        	altitude = Double.doubleToRawLongBits(m_location.getAltitude());
        }
        String provider = m_location.getProvider();
        if (provider != null)
        {
            // This is the same mapping as the geolocation command: 1 for any named provider, 4 for
            // GPS, and 0 when the provider is null.
            dataSource = 1;
            
            if (LocationManager.GPS_PROVIDER.equals(provider))
            {
                dataSource = 4; // Source GPS
            }

        }

        byte[] commandBuffer = new byte[COMMAND_SIZE];
        int offset = 0;
        // 7 = lat/long data command id
        offset = SensVdCommandHeader.serialize(commandBuffer, offset, COMMAND_SIZE, 7);
        offset = LittleEndianUtils.writeInt64At(commandBuffer, offset, latitude);
        offset = LittleEndianUtils.writeInt64At(commandBuffer, offset, longitude);
        offset = LittleEndianUtils.writeInt64At(commandBuffer, offset, altitude);
        offset = LittleEndianUtils.writeInt64At(commandBuffer, offset, accuracy);
        // The fifth 64-bit field is always sent as zero.
        offset = LittleEndianUtils.writeInt64At(commandBuffer, offset, 0L);
        offset = ArrayWriter.writeByte(commandBuffer, offset, dataSource); // Source
        
        if (m_vStream != null)
        {
            m_vStream.writeBytes(commandBuffer, 0, COMMAND_SIZE);
        }
    }
}
