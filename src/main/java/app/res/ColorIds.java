/*
 * Publishes color IDs as public static int fields that other code reads by name. The hex suffix of
 * each name equals its value, e.g. 7f060280 is 0x7f060000 (2131099648) + 0x280 (640) = 2131100288.
 * The fields are not final, so an assignment from any class changes what every later reader gets.
 */
package app.res;

public abstract class ColorIds {
    public static int color_7f060280 = 2131100288;
    public static int color_7f06029c = 2131100316;
    public static int color_7f0602a0 = 2131100320;
    public static int color_7f0602a1 = 2131100321;
    public static int color_7f0602a2 = 2131100322;
    public static int color_7f0602a3 = 2131100323;
    public static int color_7f060516 = 2131100950;
    public static int color_7f060517 = 2131100951;
    public static int color_7f060518 = 2131100952;
    public static int color_7f060519 = 2131100953;
    public static int color_7f06051a = 2131100954;
    public static int color_7f06051f = 2131100959;
    public static int color_7f060538 = 2131100984;
    public static int color_7f060553 = 2131101011;
    public static int color_7f060554 = 2131101012;
    public static int color_7f060557 = 2131101015;
}
