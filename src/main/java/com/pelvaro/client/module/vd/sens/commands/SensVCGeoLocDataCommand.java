/*
 * Turns a location into address text through a reverse geocode and sends it as a geolocation data
 * packet. The constructor takes the top Geocoder result and UTF-8 encodes six fields. It places
 * them back to back after a fixed 29-byte structure and records each field's byte length and its
 * offset from the start of the packet. send() writes the header, twelve 16-bit length/offset
 * values and a source byte, then copies each non-empty field to its recorded offset. If no address
 * is found, or the lookup throws an IOException, every length stays zero and only the 29-byte
 * fixed part is sent.
 */
package com.pelvaro.client.module.vd.sens.commands;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.sens.SensVdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.common.uihdx.util.PlatformUtils;
import com.pelvaro.hdx.client.util.LittleEndianUtils;
import com.pelvaro.util.LogFacade;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;

public class SensVCGeoLocDataCommand
{
	private static final String TAG = "SensVCGeoLocDataCommand";
	private final String UTF8_CHARSET = PlatformUtils.getCharsetName("UTF8");

	/**
	 * This is the fixed part before the strings, and address1 starts at this offset. The header,
	 * the twelve 16-bit fields and the source byte written in send() must therefore all fit in
	 * these 29 bytes.
	 */
	private final int SIZE_OF_GEOLOC_DATA_STRUCTURE = 2 + 1 + (13 * 2); // 29 --> Sizeof GEOLOCATION Data
	/**
	 * Each length counts UTF-8 bytes, not characters. Each offset counts from byte 0 of the whole
	 * packet, header included. A missing field keeps length 0, so its offset equals the start of
	 * the next field.
	 */
	private int m_address1Length = 0;
	private int m_address1Offset = 0;
	
	private int m_address2Length = 0;
	private int m_address2Offset = 0;
	
	private int m_cityLength = 0;
	private int m_cityOffset = 0;
	
	private int m_countryLength = 0;
	private int m_countryOffset = 0;

	private int m_postalCodeLength = 0;
	private int m_postalCodeOffset = 0;

	private int m_provinceLength = 0;
	private int m_provinceOffset = 0;
	
	/**
	 * Stays 0 when no address was found or the location has no provider. It is 1 for any named
	 * provider and 4 for GPS.
	 */
	private int m_dataSource = 0;

	private byte[] m_address1Data;
	private byte[] m_address2Data;
	private byte[] m_cityData;
	private byte[] m_countryData;
	private byte[] m_postalCodeData;
	private byte[] m_provinceData;

	private VirtualStream m_vStream;


	public SensVCGeoLocDataCommand(VirtualStream vStream, Context appCtx, Location location)
	{	
		m_vStream = vStream;
		
		Geocoder geocoder = new Geocoder(appCtx, Locale.getDefault());
        try
        {
			// Asks for at most one result. If this throws an IOException, it is logged and no
			// field is filled, so every length stays zero.
			List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1); //take top 1 result
			if(addresses != null && !addresses.isEmpty())
			{
				Address address = addresses.get(0);
				
				String address1 = address.getAddressLine(0); //First Address Line
				if(address1 !=null)
				{
					m_address1Data = address1.getBytes(UTF8_CHARSET);
					m_address1Length = m_address1Data.length;
				}
				// The first string always begins right after the fixed structure. Each later
				// offset is the previous offset plus the previous length: a 12-byte address1 puts
				// address2 at 41, and if address2 is missing, city also starts at 41.
				m_address1Offset = SIZE_OF_GEOLOC_DATA_STRUCTURE;

				String address2 = address.getAddressLine(1); //Second Address Line
				if(address2 !=null)
				{
					m_address2Data = address2.getBytes(UTF8_CHARSET);
					m_address2Length = m_address2Data.length;
				}
				m_address2Offset = m_address1Offset + m_address1Length;

				String city = address.getLocality();
				if(city !=null)
				{
					m_cityData = city.getBytes(UTF8_CHARSET);
					m_cityLength = m_cityData.length;
				}
				m_cityOffset = m_address2Offset + m_address2Length;

				String country = address.getCountryName();
				if(country !=null)
				{
					m_countryData = country.getBytes(UTF8_CHARSET);
					m_countryLength = m_countryData.length;
				}
				m_countryOffset = m_cityOffset + m_cityLength;

				String postalCode = address.getPostalCode();
				if(postalCode !=null)
				{
					m_postalCodeData = postalCode.getBytes(UTF8_CHARSET);
					m_postalCodeLength = m_postalCodeData.length;				
				}
				m_postalCodeOffset = m_countryOffset + m_countryLength;

				String province = address.getAdminArea();
				if(province !=null)
				{
					m_provinceData = province.getBytes(UTF8_CHARSET);
					m_provinceLength = m_provinceData.length;	
				}				
				m_provinceOffset = m_postalCodeOffset + m_postalCodeLength;				

				// The provider is read only when an address was found, so a failed lookup always
				// sends source 0.
				String provider = location.getProvider();
				if(provider != null)
				{
					m_dataSource = 1;
					
					if (LocationManager.GPS_PROVIDER.equals(provider))
					{
						// Source GPS
						m_dataSource = 4;
					}
				}
			}
		}
        catch (UnsupportedEncodingException e)
        {
            // Any fields encoded before the failure keep their lengths, and the packet is still
            // sendable afterwards.
            LogFacade.logError(TAG, "Error message : " + LogFacade.describeThrowable(e));
        }
        catch (IOException e)
        {
        	LogFacade.logError(TAG, "Error message : " + LogFacade.describeThrowable(e));
		}
	}
	
	private int getSize()
	{
		// For example, a 12-byte address1 and a 6-byte city with nothing else give 29 + 18 = 47
		// bytes.
		return SIZE_OF_GEOLOC_DATA_STRUCTURE + m_address1Length + m_address2Length + m_cityLength + m_countryLength + m_postalCodeLength + m_provinceLength;
	}

	public void send()
	{
		int commandSize = getSize();

		byte[] commandBuffer = new byte[commandSize];
		int offset = 0;
		// 9 = geolocation data command id
		offset = SensVdCommandHeader.serialize(commandBuffer, offset, commandSize, 9);

		// GeoLocation Data - Data Specific to this command
		offset = LittleEndianUtils.writeInt16At(commandBuffer, offset, m_address1Length);
		offset = LittleEndianUtils.writeInt16At(commandBuffer, offset, m_address1Offset);

		offset = LittleEndianUtils.writeInt16At(commandBuffer, offset, m_address2Length);
		offset = LittleEndianUtils.writeInt16At(commandBuffer, offset, m_address2Offset);

		offset = LittleEndianUtils.writeInt16At(commandBuffer, offset, m_cityLength);
		offset = LittleEndianUtils.writeInt16At(commandBuffer, offset, m_cityOffset);

		offset = LittleEndianUtils.writeInt16At(commandBuffer, offset, m_countryLength);
		offset = LittleEndianUtils.writeInt16At(commandBuffer, offset, m_countryOffset);

		offset = LittleEndianUtils.writeInt16At(commandBuffer, offset, m_postalCodeLength);
		offset = LittleEndianUtils.writeInt16At(commandBuffer, offset, m_postalCodeOffset);

		offset = LittleEndianUtils.writeInt16At(commandBuffer, offset, m_provinceLength);
		offset = LittleEndianUtils.writeInt16At(commandBuffer, offset, m_provinceOffset);

		// The returned offset is not needed, because the strings are placed at their stored
		// offsets rather than at a running position.
		ArrayWriter.writeByte(commandBuffer, offset, m_dataSource);
		
		// A zero length also means the field's array was never created, so these checks keep
		// System.arraycopy away from null arrays.
		if(m_address1Length>0)
		{
			System.arraycopy(m_address1Data, 0, commandBuffer, m_address1Offset, m_address1Length);
		}		
		if(m_address2Length>0)
		{
			System.arraycopy(m_address2Data, 0, commandBuffer, m_address2Offset, m_address2Length);
		}		
		if(m_cityLength>0)
		{
			System.arraycopy(m_cityData, 0, commandBuffer, m_cityOffset, m_cityLength);
		}		
		if(m_countryLength>0)
		{
			System.arraycopy(m_countryData, 0, commandBuffer, m_countryOffset, m_countryLength);
		}		
		if(m_postalCodeLength>0)
		{
			System.arraycopy(m_postalCodeData, 0, commandBuffer, m_postalCodeOffset, m_postalCodeLength);
		}		
		if(m_provinceLength>0)
		{
			System.arraycopy(m_provinceData, 0, commandBuffer, m_provinceOffset, m_provinceLength);
		}		
		
		// With no stream, the packet is built and then dropped.
		if (m_vStream != null)
		{
			m_vStream.writeBytes(commandBuffer, 0, commandSize);
		}
	}
}
