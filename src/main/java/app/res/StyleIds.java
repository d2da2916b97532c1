/*
 * Publishes style IDs as mutable public static int fields, with names that are the hex of their
 * values under the 7f15 prefix. The list is not sorted: 0x476 is declared before 0x472, and a low
 * run starting at 0x132 follows the 0x4xx entries. Each initializer is a separate literal, so the
 * order changes no value. Callers read the fields by name at run time.
 */
package app.res;

public abstract class StyleIds {
    /**
     * Worked value: 0x7f150000 is 2132082688, and adding 0x464 (1124) gives 2132083812.
     */
    public static int style_7f150464 = 2132083812;
    public static int style_7f150470 = 2132083824;
    public static int style_7f150476 = 2132083830;
    public static int style_7f150472 = 2132083826;
    public static int style_7f150477 = 2132083831;
    public static int style_7f15047c = 2132083836;
    public static int style_7f15047d = 2132083837;
    public static int style_7f15047e = 2132083838;
    public static int style_7f150480 = 2132083840;
    public static int style_7f150483 = 2132083843;
    public static int style_7f150484 = 2132083844;
    public static int style_7f150485 = 2132083845;
    public static int style_7f15049d = 2132083869;
    public static int style_7f15049e = 2132083870;
    public static int style_7f1504a8 = 2132083880;
    public static int style_7f1504a9 = 2132083881;
    public static int style_7f1504aa = 2132083882;
    public static int style_7f1504c0 = 2132083904;
    public static int style_7f1504c8 = 2132083912;
    public static int style_7f1504cc = 2132083916;
    /**
     * Entry 0x132 (306) gives 2132082994, the smallest value in the class.
     */
    public static int style_7f150132 = 2132082994;
    public static int style_7f150156 = 2132083030;
    public static int style_7f1501bc = 2132083132;
    public static int style_7f1501ec = 2132083180;
    public static int style_7f150222 = 2132083234;
    public static int style_7f15022c = 2132083244;
    public static int style_7f150251 = 2132083281;
    public static int style_7f150281 = 2132083329;
    public static int style_7f150358 = 2132083544;
    /**
     * Entries 0x399 through 0x39f are consecutive, so values rise by one from 2132083609 to
     * 2132083615 before the gap at 0x3a0.
     */
    public static int style_7f150399 = 2132083609;
    public static int style_7f15039a = 2132083610;
    public static int style_7f15039b = 2132083611;
    public static int style_7f15039c = 2132083612;
    public static int style_7f15039d = 2132083613;
    public static int style_7f15039e = 2132083614;
    public static int style_7f15039f = 2132083615;
    public static int style_7f1503a1 = 2132083617;
    public static int style_7f1503a2 = 2132083618;
    public static int style_7f1503a3 = 2132083619;
    public static int style_7f1503b4 = 2132083636;
    public static int style_7f1503e4 = 2132083684;
    public static int style_7f15042c = 2132083756;
    public static int style_7f15042e = 2132083758;
    public static int style_7f150431 = 2132083761;
    public static int style_7f15045b = 2132083803;
    public static int style_7f15045c = 2132083804;
}
