/*
 * Holds 41 public static int view ids in two groups, none of them final, so an assignment anywhere
 * changes the value every reader sees. viewIdA through viewIdZ run consecutively from 0x7f0a0037
 * to 0x7f0a0050, and viewIdUpperA through viewIdUpperG carry that run on to 0x7f0a0057.
 */
package resourceids2;

public abstract class ViewIds {
    public static int viewIdUpperA = 0x7f0a0051;
    public static int viewIdUpperB = 0x7f0a0052;
    public static int viewIdUpperC = 0x7f0a0053;
    public static int viewIdUpperD = 0x7f0a0054;
    public static int viewIdUpperE = 0x7f0a0055;
    public static int viewIdUpperF = 0x7f0a0056;
    public static int viewIdUpperG = 0x7f0a0057;
    /**
     * From here the values jump to 0x7f0a04dc and skip some numbers, for example from 0x7f0a04df
     * to 0x7f0a04e3, so the upper group is not one contiguous range.
     */
    public static int viewIdUpperH = 0x7f0a04dc;
    public static int viewIdUpperI = 0x7f0a04dd;
    public static int viewIdUpperJ = 0x7f0a04de;
    public static int viewIdUpperK = 0x7f0a04df;
    public static int viewIdUpperL = 0x7f0a04e3;
    public static int viewIdUpperM = 0x7f0a04e4;
    public static int viewIdUpperN = 0x7f0a04e7;
    public static int viewIdUpperO = 0x7f0a04e8;

    public static int viewIdA = 0x7f0a0037;
    public static int viewIdB = 0x7f0a0038;
    public static int viewIdC = 0x7f0a0039;
    public static int viewIdD = 0x7f0a003a;
    public static int viewIdE = 0x7f0a003b;
    public static int viewIdF = 0x7f0a003c;
    public static int viewIdG = 0x7f0a003d;
    public static int viewIdH = 0x7f0a003e;
    public static int viewIdI = 0x7f0a003f;
    public static int viewIdJ = 0x7f0a0040;
    public static int viewIdK = 0x7f0a0041;
    public static int viewIdL = 0x7f0a0042;
    public static int viewIdM = 0x7f0a0043;
    public static int viewIdN = 0x7f0a0044;
    public static int viewIdO = 0x7f0a0045;
    public static int viewIdP = 0x7f0a0046;
    public static int viewIdQ = 0x7f0a0047;
    public static int viewIdR = 0x7f0a0048;
    public static int viewIdS = 0x7f0a0049;
    public static int viewIdT = 0x7f0a004a;
    public static int viewIdU = 0x7f0a004b;
    public static int viewIdV = 0x7f0a004c;
    public static int viewIdW = 0x7f0a004d;
    public static int viewIdX = 0x7f0a004e;
    public static int viewIdY = 0x7f0a004f;
    public static int viewIdZ = 0x7f0a0050;
}
