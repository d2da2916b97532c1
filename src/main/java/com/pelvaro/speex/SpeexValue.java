/*
 * Defines integer request codes and related values for setting and querying a Speex coder, as
 * constants with no behaviour.
 */
package com.pelvaro.speex;

public class SpeexValue {
	/**
	 * Setters are even and each getter is its setter plus one, as quality 4 and 5 or bitrate 18
	 * and 19.
	 */
	public static final int SPEEX_SET_ENH = 0;
	public static final int SPEEX_GET_ENH = 1;
	public static final int SPEEX_GET_FRAME_SIZE = 3;
	public static final int SPEEX_SET_QUALITY = 4;
	public static final int SPEEX_GET_QUALITY = 5;
	public static final int SPEEX_SET_MODE = 6;
	public static final int SPEEX_GET_MODE = 7;
	public static final int SPEEX_GET_LOW_MODE = 9;
	public static final int SPEEX_SET_VBR = 12;
	public static final int SPEEX_GET_VBR = 13;
	public static final int SPEEX_SET_VBR_QUALITY = 14;
	public static final int SPEEX_GET_VBR_QUALITY = 15;
	public static final int SPEEX_SET_COMPLEXITY = 16;
	public static final int SPEEX_SET_BITRATE = 18;
	public static final int SPEEX_GET_BITRATE = 19;
	public static final int SPEEX_SET_SAMPLING_RATE = 24;
	
	/**
	 * These reuse 0 and 1 from SET_ENH and GET_ENH, so one Java switch cannot list both names as
	 * cases.
	 */
	public static final int SPEEX_SET_PF           = 0;
	public static final int SPEEX_GET_PF           = 1;
	public static final int SPEEX_SUBMODE_BITS_PER_FRAME = 1;

	public static final int SPEEX_GET_COMPLEXITY = 17;
	public static final int SPEEX_SET_HANDLER = 20;
	public static final int SPEEX_SET_HIGH_MODE = 10;
	public static final int SPEEX_GET_SAMPLING_RATE = 25;
	/**
	 * Shares 3 with SPEEX_GET_FRAME_SIZE, so the number alone cannot tell them apart.
	 */
	public static final int SPEEX_NB_MODES = 3;
	public static final int SPEEX_SET_LOW_MODE = 8;
	public static final int SPEEX_GET_HIGH_MODE = 11;
	public static final int SPEEX_SET_USER_HANDLER = 22;
	public static final int SPEEX_MODE_FRAME_SIZE = 0;
}
