/*
 * Holds styleable attribute arrays and an index as public static fields, partly copied from the
 * generated R class.
 */
package app.resources2;

import com.pelvaro.Receiver.R;

public abstract class StyleableAttrs {
	public static int[] styleable_7f040556 = {0x7F040556};
	public static int[] styleable_7f040485 = {0x7F040485, 0x7F040489};
	public static int[] styleable_7f040555 = {0x7F040555};
	public static int attrIndex;
	public static int[] attrIdsC = R.styleable.TunnelledWebView;
	/**
	 * Index into attrIdsC, taken from the generated R.styleable constant.
	 */
	public static int styleableCountD = R.styleable.TunnelledWebView_tunnelEnabled;
}
