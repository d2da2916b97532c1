/*
 * Publishes view IDs as mutable public static int fields. Most are literals whose names spell
 * their value in hex under the 7f0a prefix. The last two instead copy R.id.bottomSheet and
 * R.id.designBottomSheet when the class is initialized, so those two follow whatever the imported
 * R class holds. The fields are not final, so a write from any class changes what every later
 * reader sees.
 */
package app.res;

import com.pelvaro.Receiver.R;

public abstract class ViewIds {
    /**
     * Worked value: 0x7f0a0000 is 2131361792, and adding 0x359 (857) gives 2131362649.
     */
    public static int view_7f0a0359 = 2131362649;
    public static int view_7f0a035a = 2131362650;
    public static int view_7f0a035b = 2131362651;
    public static int view_7f0a035e = 2131362654;
    public static int view_7f0a035f = 2131362655;
    public static int view_7f0a0360 = 2131362656;
    public static int view_7f0a0361 = 2131362657;
    public static int view_7f0a0365 = 2131362661;
    public static int view_7f0a0367 = 2131362663;
    public static int view_7f0a036b = 2131362667;
    public static int view_7f0a0376 = 2131362678;
    public static int view_7f0a0377 = 2131362679;
    public static int view_7f0a0378 = 2131362680;
    public static int view_7f0a0379 = 2131362681;
    public static int view_7f0a037a = 2131362682;
    public static int view_7f0a037b = 2131362683;
    /**
     * Entry 0x39c (924) gives 2131362716. Entries up to 0x3a9 (2131362729) all appear, the later
     * ones interleaved with a run starting at 0x102.
     */
    public static int view_7f0a039c = 2131362716;
    public static int view_7f0a039d = 2131362717;
    public static int view_7f0a039e = 2131362718;
    public static int view_7f0a039f = 2131362719;
    public static int view_7f0a03a0 = 2131362720;
    public static int view_7f0a03a1 = 2131362721;
    public static int view_7f0a03a2 = 2131362722;
    public static int view_7f0a03a3 = 2131362723;
    public static int view_7f0a03a4 = 2131362724;
    public static int view_7f0a03a5 = 2131362725;
    /**
     * Entry 0x102 (258) gives 2131362050, the smallest literal in the class. It is declared after
     * larger values, which shows the list is unordered and that nothing relies on order.
     */
    public static int view_7f0a0102 = 2131362050;
    public static int view_7f0a03a6 = 2131362726;
    public static int view_7f0a0118 = 2131362072;
    public static int view_7f0a03a7 = 2131362727;
    public static int view_7f0a011a = 2131362074;
    public static int view_7f0a03a8 = 2131362728;
    public static int view_7f0a0141 = 2131362113;
    public static int view_7f0a03a9 = 2131362729;
    public static int view_7f0a015b = 2131362139;
    public static int view_7f0a043b = 2131362875;
    public static int view_7f0a01bc = 2131362236;
    public static int view_7f0a046c = 2131362924;
    public static int view_7f0a01be = 2131362238;
    public static int view_7f0a0498 = 2131362968;
    public static int view_7f0a01bf = 2131362239;
    public static int view_7f0a049c = 2131362972;
    public static int view_7f0a0248 = 2131362376;
    public static int view_7f0a0503 = 2131363075;
    public static int view_7f0a02c2 = 2131362498;
    public static int view_7f0a0504 = 2131363076;
    public static int view_7f0a032d = 2131362605;
    public static int view_7f0a0506 = 2131363078;
    public static int view_7f0a032e = 2131362606;
    public static int view_7f0a0507 = 2131363079;
    public static int view_7f0a032f = 2131362607;
    public static int view_7f0a0508 = 2131363080;
    public static int view_7f0a0332 = 2131362610;
    public static int view_7f0a0509 = 2131363081;
    public static int view_7f0a0334 = 2131362612;
    public static int view_7f0a050a = 2131363082;
    public static int view_7f0a0335 = 2131362613;
    public static int view_7f0a050b = 2131363083;
    public static int view_7f0a0337 = 2131362615;
    public static int view_7f0a0539 = 2131363129;
    public static int view_7f0a033e = 2131362622;
    public static int view_7f0a054e = 2131363150;
    public static int view_7f0a034d = 2131362637;
    public static int view_7f0a0576 = 2131363190;
    public static int view_7f0a034f = 2131362639;
    public static int view_7f0a0350 = 2131362640;
    public static int view_7f0a0351 = 2131362641;
    public static int view_7f0a0352 = 2131362642;
    public static int view_7f0a0356 = 2131362646;
    public static int view_7f0a0357 = 2131362647;
    public static int view_7f0a0358 = 2131362648;
    /**
     * Static initializers run in textual order, but these two read only R.id and no field of this
     * class, so their position does not matter.
     */
    public static int bottomSheet = R.id.bottomSheet;
    public static int designBottomSheet = R.id.designBottomSheet;
}
