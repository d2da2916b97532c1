/*
 * Maps media subtype GUID byte arrays to Android MIME type strings through a static HashMap that
 * is filled once when the class initializes. Keys are the Arrays.toString renderings of the
 * arrays, because arrays used directly as map keys compare by identity. A lookup renders its
 * argument the same way, so any array with equal contents finds the entry.
 */
package com.pelvaro.client.module.vd.MultiMedia;

import com.pelvaro.util.LogFacade;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/*
 * Maps the supported media subtypes of the MultiMedia virtual channel to Android MIME types.
 */
class MimeTypeMap implements ProtocolConstants
{
	private static final String LOG_CAT = "MMA: MimeTypeMap"; 
	/**
	 * The mapping is many-to-one: several subtype constants share each MIME type, such as
	 * video/mp4v-es, video/avc and audio/mp4a-latm.
	 */
	private static Map<String, String> sMimeTypeMap = new HashMap<String, String>();
	static
	{
		// MEDIASUBTYPE_M4S2
		sMimeTypeMap.put(Arrays.toString(MEDIASUBTYPE_M4S2_U), "video/mp4v-es");				
		sMimeTypeMap.put(Arrays.toString(MEDIASUBTYPE_m4s2), "video/mp4v-es");				

		// MEDIASUBTYPE_MP4V
		sMimeTypeMap.put(Arrays.toString(MEDIASUBTYPE_MP4V_U), "video/mp4v-es");			
		sMimeTypeMap.put(Arrays.toString(MEDIASUBTYPE_mp4v), "video/mp4v-es");			
		
		// MEDIASUBTYPE_MP4S
		sMimeTypeMap.put(Arrays.toString(MEDIASUBTYPE_MP4S_U), "video/mp4v-es");			
		sMimeTypeMap.put(Arrays.toString(MEDIASUBTYPE_mp4s), "video/mp4v-es");			
		
		// MEDIASUBTYPE_AVC1
		sMimeTypeMap.put(Arrays.toString(MEDIASUBTYPE_AVC1), "video/avc");
		
		// MEDIASUBTYPE_H264
		sMimeTypeMap.put(Arrays.toString(MEDIASUBTYPE_H264_U), "video/avc");	
		sMimeTypeMap.put(Arrays.toString(MEDIASUBTYPE_h264), "video/avc");		
		
		// MEDIASUBTYPE_X264
		sMimeTypeMap.put(Arrays.toString(MEDIASUBTYPE_X264_U), "video/avc");		
		sMimeTypeMap.put(Arrays.toString(MEDIASUBTYPE_x264), "video/avc");		
		
		// MEDIASUBTYPE_MPEG_ADTS_AAC
		sMimeTypeMap.put(Arrays.toString(MEDIASUBTYPE_MPEG_ADTS_AAC), "audio/mp4a-latm");
		
		// MEDIASUBTYPE_MPEG_HEAAC
		sMimeTypeMap.put(Arrays.toString(MEDIASUBTYPE_MPEG_HEAAC), "audio/mp4a-latm");
		
		// MEDIASUBTYPE_RAW_AAC1
		sMimeTypeMap.put(Arrays.toString(MEDIASUBTYPE_RAW_AAC1), "audio/mp4a-latm");
		
		// MPEG audio
		sMimeTypeMap.put(Arrays.toString(WMMEDIASUBTYPE_MP3), "audio/mpeg");
		sMimeTypeMap.put(Arrays.toString(MEDIASUBTYPE_MPEG1AudioPayload), "audio/mpeg");
		sMimeTypeMap.put(Arrays.toString(MEDIASUBTYPE_MPEG2_AUDIO), "audio/mpeg");
		
		// MEDIASUBTYPE_AMR_NB_AUDIO
		sMimeTypeMap.put(Arrays.toString(MEDIASUBTYPE_AMR_NB_AUDIO), "audio/3gpp");
		
		// Logs the whole table once, when the class is loaded.
		LogFacade.logInfo(LOG_CAT, "mimeTypeMap=" + sMimeTypeMap.toString());
	}
	
	// returns null if mediaType is not found.
	public static String getMimeTypeFromMediaType(byte[] mediaType)
	{
		// A null mediaType renders as the string "null", which is not a key, so the method returns
		// null.
		String key = Arrays.toString(mediaType);
		if(sMimeTypeMap.containsKey(key))
			return sMimeTypeMap.get(key);
		else 
			return null;
	}
}
