/*
 * Twenty-four integer string ids, all held as literal values rather than read from the R class.
 */
package citrix.auth.api;

public abstract class StringIds {
    /**
     * These fields are public, static and not final, so they are not compile-time constants: they
     * cannot be switch case labels, and an assignment anywhere changes the value every later
     * reader sees.
     */
    public static int stringId01 = 2131558547;
    public static int stringId02 = 2131558728;
    public static int stringId03 = 2131558729;
    public static int stringId04 = 2131558730;
    public static int stringId05 = 2131558731;
    public static int stringId06 = 2131558732;
    public static int stringId07 = 2131558733;
    public static int stringId08 = 2131558734;
    public static int stringId09 = 2131558735;
    public static int stringId10 = 2131558736;
    public static int stringId11 = 2131558737;
    public static int stringId12 = 2131558738;
    public static int stringId13 = 2131558739;
    public static int stringId14 = 2131558740;
    public static int stringId15 = 2131558741;
    public static int stringId16 = 2131558742;
    public static int stringId17 = 2131558743;
    public static int stringId18 = 2131558744;
    public static int stringId19 = 2131558745;
    public static int stringId20 = 2131558746;
    public static int stringId21 = 2131558747;
    public static int stringId22 = 2131558748;
    public static int stringId23 = 2131558749;
    public static int stringId24 = 2131558753;
}
