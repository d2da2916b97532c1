/*
 * Parses the host's request to take a picture. initialise stores the command header, then reads
 * the capture id, quality, image format, camera, desired size, thumbnail type and thumbnail size
 * from the stream in wire order. The getters hand these values to the capture code, and toString
 * renders the coded fields as symbolic names for logging. Until initialise has run, the header is
 * null and every field is zero.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class MRVCCmdCapturePictureRequest implements MRVCHost2ClientCommand
{
	private VdCommandHeader m_commandHeader;
	long captureId; // 8 byte unsigned long
	int quality; // As defined in ::CMP_CAPTURE_QUALITY
	int encoding; // As defined in ::CMP_IMAGE_FORMAT
	int cameraSelection; // As defined in ::CMP_CAPTURE_CAMERA
	int desiredWidth;
	int desiredHeight;
	int thumbnailType; // As defined in ::CMP_THUMBNAIL
	/**
	 * On the wire the thumbnail width and height are 2-byte fields, unlike the 4-byte desired
	 * width and height.
	 */
	private int m_thumbnailWidth;
	private int m_thumbnailHeight;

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

	public int getEncoding()
	{
		return encoding;
	}

	public int getQuality()
	{
		return quality;
	}

	public int getThumbnailHeight()
	{
		return m_thumbnailHeight;
	}

	public int getThumbnailType()
	{
		return thumbnailType;
	}

	public int getThumbnailWidth()
	{
		return m_thumbnailWidth;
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
		 * CMD_CAPTURE_PICTURE_REQUEST data following the command header:

		+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		|                 Capture id (8)                                |
		+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		|   Quality (2)                 | Encoding (2)                  |
		+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		| Camera Selection (2)          | Desired Width (4)             |
		+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		| Desired Width cont. (2)       | Desired height (4)            |
		+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		| Desired height cont.(2)       | Thumbnail Type (2)            |
		+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		| Thumbnail Width (2)           | Thumbnail height(2)           |
		+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		 */
		captureId = vstream.readLong8();
		// Reads must follow the layout above, because each one consumes the next bytes. After the
		// 8-byte id come 2+2+2+4+4+2+2+2 = 20 bytes, and reordering any read shifts every field
		// after it. A short stream throws EOFException, and the earlier fields keep what was read.
		quality = vstream.readInt2();
		encoding = vstream.readInt2();
		cameraSelection = vstream.readInt2();
		desiredWidth = vstream.readInt4();
		desiredHeight = vstream.readInt4();
		thumbnailType = vstream.readInt2();

		// thumbnail width and height
		m_thumbnailWidth = vstream.readInt2();
		m_thumbnailHeight = vstream.readInt2();
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append( "CMD_CAPTURE_PICTURE_REQUEST " );

		sb.append( "captureId=" );
		sb.append( Long.toHexString ( captureId ) );
		sb.append( "; quality=" );
		// Unlike the audio and video requests, an unknown quality here prints as the bare number
		// rather than being flagged invalid.
		switch( quality )
		{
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

		default:
			sb.append( Integer.toString(quality) );
			break;
		}
	
		sb.append("; encoding=");
	
		// Only 1 and 2 are named image formats, so 0 is flagged invalid here, while the audio and
		// video encodings give 0 a default name.
		switch( encoding )
		{
		case 1:
			sb.append( "CMP_IMAGE_FORMAT_JPEG" );
			break;

		case 2:
			sb.append( "CMP_IMAGE_FORMAT_PNG" );
			break;

		default:
			sb.append( "*****INVALID***** " + encoding );
			break;
		}

		sb.append("; cameraSelection=");
	
		switch( cameraSelection )
		{
		case 0:
			sb.append( "CMP_CAPTURE_CAMERA_DEFAULT" );
			break;

		case 1:
			sb.append( "CMP_CAPTURE_CAMERA_FRONT" );
			break;

		case 2:
			sb.append( "CMP_CAPTURE_CAMERA_BACK" );
			break;

		default:
			sb.append( "*****INVALID***** " + cameraSelection );
			break;
		}

		sb.append("; desiredWidth=");
		sb.append(Integer.toString( desiredWidth) );
		sb.append("; desiredHeight=");
		sb.append(Integer.toString( desiredHeight) );
		sb.append("; thumbnailType=");
		
		// The thumbnail width and height are left out of this text, even for CMP_THUMBNAIL_CUSTOM.
		switch( thumbnailType )
		{
		case 1:
			sb.append( "CMP_THUMBNAIL_DEFAULT" );
			break;

		case 0:
			sb.append( "CMP_THUMBNAIL_NONE" );
			break;

		case 2:
			sb.append( "CMP_THUMBNAIL_SMALL" );
			break;

		case 3:
			sb.append( "CMP_THUMBNAIL_MEDIUM" );
			break;

		case 4:
			sb.append( "CMP_THUMBNAIL_LARGE" );
			break;

		case 5:
			sb.append( "CMP_THUMBNAIL_CUSTOM" );
			break;


		default:
			sb.append( "*****INVALID***** " + thumbnailType );
			break;
		}
		return sb.toString();
	}

}
