/*
 * Holds integer resource ids as public static, non-final fields, so any caller can reassign them;
 * the first eleven are fixed integer literals, while the last two take their values from the
 * generated R.string class.
 */
package app.resources3;

import com.pelvaro.Receiver.R;

/**
 * Holds resource ids.
 */
public abstract class ResourceIds {

	public static int resourceId1 = 2132018422;
	public static int resourceId2 =  2132018423;
	public static int resourceId3 =  2132018424;
	public static int resourceId4 =  2132018425;
	public static int resourceId5 =  2132018430;
	public static int resourceId6 =  2132018431;
	public static int resourceId7 =  2132018432;
	public static int resourceId8 =  2132018438;
	public static int resourceId9 =  2132018442;
	public static int resourceId10 = 2132018449;
	public static int resourceId11 = 2132018450;
	public static int locationPermissionMessage = R.string.locationPermissionMessage;
	public static int locationPermissionTitle = R.string.locationPermissionTitle;
}
