/*
 * Builds an Android MediaFormat from a media subtype GUID, a format-type GUID and a format block
 * whose class depends on that format type. getMediaFormat compares the format type against known
 * GUIDs, casts the block to match and hands it to a filler method. Video paths unwrap nested
 * headers down to the bitmap header for width and height; audio paths set the channel count,
 * sample rate and codec-specific keys. The null GUID and any unknown format type return null, and
 * no MIME type is set here.
 */
package com.pelvaro.client.module.vd.MultiMedia;

import android.annotation.TargetApi;
import android.media.MediaFormat;
import android.os.Build;

import com.pelvaro.util.LogFacade;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

/** Creates that Android MediaFormat object from a received media type. */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class MediaFormatMap implements ProtocolConstants
{
	private static final String LOG_CAT = "MMA: MediaFormatMap"; 
	
	// This method setups a MediaFormat based on the mediaType, formatType and formatBlock info.
	public static MediaFormat getMediaFormat(byte[] mediaType, byte[] formatType, Object formatBlock)
	{
		// Created before the checks, so the branches that return null simply discard it.
		MediaFormat mediaFormat = new MediaFormat();
		
		if( Arrays.equals(formatType, GUID_NULL))
		{
			LogFacade.logWarningSimple(LOG_CAT, "formatType=GUID_NULL");
			
			return null;
		}
		else if( Arrays.equals(formatType, FORMAT_None))
		{
			// Each branch casts formatBlock to the class its GUID implies, so a block of a
			// different class throws ClassCastException.
			getMediaFormatFrom_ByteArray(mediaFormat, mediaType, (byte[]) formatBlock);
			return mediaFormat;
		}
		else if( Arrays.equals(formatType, FORMAT_VideoInfo))
		{
			getMediaFormatFrom_VIDEOINFOHEADER(mediaFormat, mediaType, (ProtocolTypes.VIDEOINFOHEADER)formatBlock);
			return mediaFormat;
		}
		else if( Arrays.equals(formatType, FORMAT_VideoInfo2))
		{
			getMediaFormatFrom_VIDEOINFOHEADER2(mediaFormat, mediaType, (ProtocolTypes.VIDEOINFOHEADER2)formatBlock);
			return mediaFormat;
		}
		else if( Arrays.equals(formatType, FORMAT_MPEGVideo))
		{
			getMediaFormatFrom_MPEG1VIDEOINFO(mediaFormat, mediaType, (ProtocolTypes.MPEG1VIDEOINFO)formatBlock);
			return mediaFormat;
		}
		else if( Arrays.equals(formatType, FORMAT_MPEG2Video))
		{
			getMediaFormatFrom_MPEG2VIDEOINFO(mediaFormat, mediaType, (ProtocolTypes.MPEG2VIDEOINFO)formatBlock);
			return mediaFormat;
		}
		else if( Arrays.equals(formatType, FORMAT_WaveFormatEx))
		{
			getMediaFormatFrom_WAVEFORMATEX(mediaFormat, mediaType, (ProtocolTypes.WAVEFORMATEX)formatBlock);
			return mediaFormat;
		}
		else
		{
			LogFacade.logWarningSimple(LOG_CAT, "unrecognize format type guid, guid=" + Arrays.toString(formatType));
			return null;
		}
	}
	
	private static void getMediaFormatFrom_BITMAPINFOHEADER(MediaFormat mediaFormat, byte[] mediaType, ProtocolTypes.BITMAPINFOHEADER bitmapHeader)
	{
		// Only the dimensions come from the bitmap header; every video format type ends up here.
		mediaFormat.setInteger(MediaFormat.KEY_WIDTH, bitmapHeader.biWidth);
		mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, bitmapHeader.biHeight);
	};
	
	private static void getMediaFormatFrom_ByteArray(MediaFormat mediaFormat, byte[] mediaType, byte[] formatBlock)
	{
		// For the AMR-NB subtype the format is fixed at 8000 Hz mono; any other subtype with
		// FORMAT_None yields a format with no keys set.
		if( Arrays.equals(mediaType, MEDIASUBTYPE_AMR_NB_AUDIO))
		{
			mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, 8000);
			 mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
		}
	}
	
	private static void getMediaFormatFrom_MPEG1VIDEOINFO(MediaFormat mediaFormat, byte[] mediaType, ProtocolTypes.MPEG1VIDEOINFO mpeg1VideoInfo)
	{
		// MPEG-1 info wraps a VIDEOINFOHEADER and MPEG-2 info wraps a VIDEOINFOHEADER2, so both
		// reach the same bitmap-header filler.
		getMediaFormatFrom_VIDEOINFOHEADER(mediaFormat, mediaType, mpeg1VideoInfo.videoInfoHeader);
	}
	
	private static void getMediaFormatFrom_MPEG2VIDEOINFO(MediaFormat mediaFormat, byte[] mediaType, ProtocolTypes.MPEG2VIDEOINFO mpeg2VideoInfo)
	{
		getMediaFormatFrom_VIDEOINFOHEADER2(mediaFormat, mediaType, mpeg2VideoInfo.videoInfoHeader);
	}
	
	private static void getMediaFormatFrom_VIDEOINFOHEADER(MediaFormat mediaFormat, byte[] mediaType, ProtocolTypes.VIDEOINFOHEADER videoInfoHeader)
	{
		getMediaFormatFrom_BITMAPINFOHEADER(mediaFormat, mediaType, videoInfoHeader.bitmapHeader);
	}
	
	private static void getMediaFormatFrom_VIDEOINFOHEADER2(MediaFormat mediaFormat, byte[] mediaType, ProtocolTypes.VIDEOINFOHEADER2 videoInfoHeader)
	{
		getMediaFormatFrom_BITMAPINFOHEADER(mediaFormat, mediaType, videoInfoHeader.bitmapHeader);
	}	
	
	private static void getMediaFormatFrom_WAVEFORMATEX(MediaFormat mediaFormat, byte[] mediaType, ProtocolTypes.WAVEFORMATEX waveFormatEx)
	{
		mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, waveFormatEx.channels);
		mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, waveFormatEx.samplesPerSecond);
		mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, waveFormatEx.bitsPerSample);

		if(waveFormatEx.formatTag == 65534)// WAVE_FORMAT_EXTENSIBLE
		{
			ProtocolTypes.WAVEFORMATEXTENSIBLE extra = (ProtocolTypes.WAVEFORMATEXTENSIBLE) waveFormatEx.extra;
		}
		
		// For this tag the extra block is cast to HEAACWAVEINFO, and a waveFormatTag of 1 sets
		// Android's is-adts key so the decoder expects ADTS-framed input.
		if(waveFormatEx.formatTag == 5648)// WAVE_FORMAT_MPEG_HEAAC
		{
			ProtocolTypes.HEAACWAVEINFO extra = (ProtocolTypes.HEAACWAVEINFO) waveFormatEx.extra;
			if(extra.waveFormatTag == 1)
			{				
				mediaFormat.setInteger("is-adts", 1);
			}
		}
		
		if(waveFormatEx.formatTag == 255)// WAVE_FORMAT_RAW_AAC1
		{
			ProtocolTypes.AudioSpecificConfig extra = (ProtocolTypes.AudioSpecificConfig) waveFormatEx.extra;
			
			// The config bytes are copied into a new buffer and rewound to position 0. put leaves
			// the position at the end, and without the rewind the csd-0 buffer would expose no
			// remaining bytes.
			ByteBuffer buffer = ByteBuffer.allocate(extra.configBytes.length);
			buffer.put(extra.configBytes);
			((Buffer) buffer).rewind();
			mediaFormat.setByteBuffer("csd-0", buffer);
		}
	}
}
