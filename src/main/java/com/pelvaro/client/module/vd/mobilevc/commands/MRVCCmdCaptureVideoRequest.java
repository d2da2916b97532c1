/*
 * Parses the host's request to record video. initialise stores the command header, then reads the
 * capture id, quality, encoding, camera, desired size and duration limit from the stream in wire
 * order. The getters expose these values to the capture code, and toString renders the coded
 * fields by name for logging. Until initialise has run, the header is null and every field is
 * zero.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class MRVCCmdCaptureVideoRequest implements MRVCHost2ClientCommand
{
	private VdCommandHeader m_commandHeader;
	long captureId; // 8 byte unsigned long
	int quality; // As defined in ::CMP_CAPTURE_QUALITY
	int encoding; // As defined in ::CMP_VIDEO_ENCODING
	int cameraSelection; // As defined in ::CMP_CAPTURE_CAMERA
	int desiredWidth;
	int desiredHeight;
	int durationLimit;

	public int getCameraSelection()
	{
		return cameraSelection;
	}

	public long getCaptureId()
	{
		return captureId;
	}

	public int getDesiredHeight()
	{
		return desiredHeight;
	}

	public int getDesiredWidth()
	{
		return desiredWidth;
	}

	public int getDurationLimit()
	{
		return durationLimit;
	}

	public int getEncoding()
	{
		return encoding;
	}

	public int getQuality()
	{
		return quality;
	}

	@Override
	public VdCommandHeader getVdCommandHeader()
	{
		return m_commandHeader;
	}

	@Override
	public void initialise(VdCommandHeader vdCommandHeader, VirtualStream vstream) throws EOFException
	{
		m_commandHeader = vdCommandHeader;

		/*
		 * CMD_CAPTURE_VIDEO_REQUEST data following the command header:
		
		+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		|                 Capture id (8)                                |
		+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		|   Quality (2)                 | Encoding (2)                  |
		+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		| Camera Selection (2)          | Desired Width (4)             |
		+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		| Desired Width cont. (2)       | Desired height (4)            |
		+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		| Desired height cont (2)       | Duration limit (4)            |
		+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		 */
		captureId = vstream.readLong8();
		// The order must match the layout above: after the 8-byte id come 2+2+2+4+4+4 = 18 bytes,
		// and moving any read shifts all later fields. EOFException from a short stream reaches
		// the caller, and the fields read so far keep their values.
		quality = vstream.readInt2();
		encoding = vstream.readInt2();
		cameraSelection = vstream.readInt2();
		desiredWidth = vstream.readInt4();
		desiredHeight = vstream.readInt4();
		durationLimit = vstream.readInt4();
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("CMD_CAPTURE_VIDEO_REQUEST ");
		sb.append( "captureId=" );
		sb.append( Long.toHexString ( captureId ) );
		sb.append( "; quality=" );
		// Quality uses steps of 25 from 0 to 100; any other value is shown as INVALID with the raw
		// number.
		switch( quality )
		{
		default:
			sb.append( "*****INVALID***** " + quality );
			break;

		case 0:
			sb.append( "CMP_CAPTURE_QUALITY_DEFAULT" );
			break;

		case 25:
			sb.append( "CMP_CAPTURE_QUALITY_LOW" );
			break;

		case 50:
			sb.append( "CMP_CAPTURE_QUALITY_MEDIUM" );
			break;

		case 75:
			sb.append( "CMP_CAPTURE_QUALITY_HIGH" );
			break;

		case 100:
			sb.append( "CMP_CAPTURE_QUALITY_MAXIMUM" );
			break;
		}

		sb.append("; encoding=");

		// The cases are not in numeric order: 2 is H264 and 3 is H263, so check the mapping before
		// adding codes.
		switch( encoding )
		{
		default:
			sb.append( "*****INVALID***** " + encoding );
			break;

		case 0:
			sb.append( "CMP_VIDEO_ENCODING_DEFAULT" );
			break;

		case 1:
			sb.append( "CMP_VIDEO_ENCODING_MPEG4" );
			break;

		case 3:
			sb.append( "CMP_VIDEO_ENCODING_H263" );
			break;

		case 2:
			sb.append( "CMP_VIDEO_ENCODING_H264" );
			break;
		}
	
		sb.append("; cameraSelection=");
	
		// Camera codes: 0 is default, 1 front, 2 back; any other value is reported as invalid.
		switch( cameraSelection )
		{
		default:
			sb.append( "*****INVALID***** " + cameraSelection );
			break;

		case 0:
			sb.append( "CMP_CAPTURE_CAMERA_DEFAULT" );
			break;

		case 1:
			sb.append( "CMP_CAPTURE_CAMERA_FRONT" );
			break;

		case 2:
			sb.append( "CMP_CAPTURE_CAMERA_BACK" );
			break;
		}
	
		sb.append("; desiredWidth=");
		sb.append(Integer.toString( desiredWidth) );
		sb.append("; desiredHeight=");
		sb.append(Integer.toString( desiredHeight) );
		sb.append("; durationLimit=");
		sb.append(Integer.toString( durationLimit) );
		return sb.toString();
	}   

}
