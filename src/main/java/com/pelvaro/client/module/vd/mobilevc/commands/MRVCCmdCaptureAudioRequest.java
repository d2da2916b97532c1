/*
 * Parses the host's request to capture audio. initialise keeps the already-read command header,
 * then reads the request fields from the stream in wire order, and the getters pass them to the
 * capture code. toString turns the quality and encoding codes into symbolic names for logging.
 * Until initialise has run, the header is null and every field is zero.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class MRVCCmdCaptureAudioRequest implements MRVCHost2ClientCommand
{
	private VdCommandHeader m_commandHeader;
	long captureId; // 8 byte unsigned long
	int quality; // As defined in ::CMP_CAPTURE_QUALITY
	int encoding; // As defined in ::CMP_AUDIO_ENCODING
	int durationLimit;

	public long getCaptureId()
	{
		return captureId;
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
		 * CMD_CAPTURE_AUDIO_REQUEST data following the command header:
		
		+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		|                 Capture id (8)                                |
		+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		|   Quality (2)                 | Encoding (2)                  |
		+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		| Duration limit (4)                                            |
		+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		*/

		captureId = vstream.readLong8();
		// Each read takes the next bytes of the stream, so the order must match the layout above:
		// 8 + 2 + 2 + 4 = 16 bytes after the header. A short stream throws EOFException, and the
		// fields read before it keep their new values.
		quality = vstream.readInt2();
		encoding = vstream.readInt2();
		durationLimit = vstream.readInt4();
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("CMD_CAPTURE_AUDIO_REQUEST ");
		sb.append( "captureId=" );
		sb.append( Long.toHexString ( captureId ) );
		sb.append( "; quality=" );
		// Quality is one of 0, 25, 50, 75 or 100; any other value prints as INVALID with the raw
		// number, e.g. 30 gives "*****INVALID***** 30".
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
	
		// Codes 0 to 7 each have a name; anything else is flagged invalid together with its
		// number.
		switch( encoding )
		{
		default:
			sb.append( "*****INVALID***** " + encoding );
			break;

		case 0:
			sb.append( "CMP_AUDIO_ENCODING_DEFAULT" );
			break;

		case 1:
			sb.append( "CMP_AUDIO_ENCODING_MPEG4" );
			break;

		case 2:
			sb.append( "CMP_AUDIO_ENCODING_MP3" );
			break;

		case 3:
			sb.append( "CMP_AUDIO_ENCODING_3GPP" );
			break;

		case 4:
			sb.append( "CMP_AUDIO_ENCODING_WAV" );
			break;

		case 5:
			sb.append( "CMP_AUDIO_ENCODING_AAC_ADTS" );
			break;

		case 6:
			sb.append( "CMP_AUDIO_ENCODING_AMR_NB" );
			break;

		case 7:
			sb.append( "CMP_AUDIO_ENCODING_AMR_WB" );
			break;
		}
		sb.append("; durationLimit=" + durationLimit);
		return sb.toString();
	}

}
