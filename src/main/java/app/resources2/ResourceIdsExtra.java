/*
 * Holds two Android resource identifiers as public static int fields.
 */
package app.resources2;

public abstract class ResourceIdsExtra {
	public static int res_7f1504d1 = 0x7F1504D1;
	public static int res_7f1504d2 = 0x7F1504D2;
}
