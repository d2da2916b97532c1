/*
 * Publishes dimension IDs as public static int fields that other code reads by name; the class
 * computes and checks nothing and only holds the literals. Every name carries the 7f07 prefix, and
 * the values use the packed 0xPPTTEEEE layout of Android resource IDs: top byte 0x7f, next byte
 * 0x07, and the low 16 bits as the entry. The fields are not final, so they are not compile-time
 * constants; callers fetch them at run time and javac does not copy the numbers into calling
 * classes.
 */
package app.res;

/**
 * Abstract with no abstract members, so it cannot be instantiated and exists only to hold the
 * static fields.
 */
public abstract class DimenIds {
    /**
     * Worked value: 0x7f070000 is 2131165184, and adding entry 0x19a (410) gives 2131165594.
     */
    public static int dimen_7f07019a = 2131165594;
    /**
     * Declarations alternate between a low run of entries starting at 0x19a and a high run
     * starting at 0x386 (902, giving 2131166086). Each initializer is a standalone literal, so the
     * order affects neither the values nor any lookup by name.
     */
    public static int dimen_7f070386 = 2131166086;
    public static int dimen_7f0701a9 = 2131165609;
    public static int dimen_7f070388 = 2131166088;
    public static int dimen_7f0701cc = 2131165644;
    public static int dimen_7f07039a = 2131166106;
    public static int dimen_7f0701ce = 2131165646;
    public static int dimen_7f0703a5 = 2131166117;
    public static int dimen_7f0701d0 = 2131165648;
    public static int dimen_7f0703a6 = 2131166118;
    public static int dimen_7f0701d1 = 2131165649;
    public static int dimen_7f0703a7 = 2131166119;
    public static int dimen_7f07022c = 2131165740;
    public static int dimen_7f0703b2 = 2131166130;
    public static int dimen_7f07029d = 2131165853;
    public static int dimen_7f0703b4 = 2131166132;
    public static int dimen_7f07029e = 2131165854;
    public static int dimen_7f0703b9 = 2131166137;
    public static int dimen_7f0702b0 = 2131165872;
    public static int dimen_7f0703be = 2131166142;
    public static int dimen_7f0702b2 = 2131165874;
    public static int dimen_7f0703c4 = 2131166148;
    public static int dimen_7f0702bb = 2131165883;
    public static int dimen_7f0703c7 = 2131166151;
    public static int dimen_7f0702bc = 2131165884;
    public static int dimen_7f0703c9 = 2131166153;
    public static int dimen_7f0702bf = 2131165887;
    public static int dimen_7f0703cd = 2131166157;
    public static int dimen_7f0702c2 = 2131165890;
    public static int dimen_7f0703ce = 2131166158;
    public static int dimen_7f07030a = 2131165962;
    public static int dimen_7f0703cf = 2131166159;
    public static int dimen_7f07030b = 2131165963;
    public static int dimen_7f0703d0 = 2131166160;
    public static int dimen_7f07030c = 2131165964;
    public static int dimen_7f0703d1 = 2131166161;
    public static int dimen_7f070312 = 2131165970;
    public static int dimen_7f0703d2 = 2131166162;
    public static int dimen_7f070315 = 2131165973;
    public static int dimen_7f0703d4 = 2131166164;
    public static int dimen_7f07031a = 2131165978;
    public static int dimen_7f0703da = 2131166170;
    public static int dimen_7f07031b = 2131165979;
    public static int dimen_7f0703e1 = 2131166177;
    public static int dimen_7f07031c = 2131165980;
    public static int dimen_7f0703e2 = 2131166178;
    public static int dimen_7f07031d = 2131165981;
    public static int dimen_7f0703e3 = 2131166179;
    public static int dimen_7f07031e = 2131165982;
    public static int dimen_7f0703e4 = 2131166180;
    public static int dimen_7f07031f = 2131165983;
    public static int dimen_7f0703e9 = 2131166185;
    /**
     * The low run restarts here at entry 0xd5 (213): 2131165184 + 213 = 2131165397. That is
     * smaller than the 0x19a value declared first, so values are not sorted in declaration order.
     */
    public static int dimen_7f0700d5 = 2131165397;
    public static int dimen_7f070320 = 2131165984;
    public static int dimen_7f0700d6 = 2131165398;
    public static int dimen_7f070321 = 2131165985;
    public static int dimen_7f0700d7 = 2131165399;
    public static int dimen_7f070322 = 2131165986;
    public static int dimen_7f0700dc = 2131165404;
    public static int dimen_7f070323 = 2131165987;
    public static int dimen_7f0700dd = 2131165405;
    public static int dimen_7f070327 = 2131165991;
    public static int dimen_7f0700df = 2131165407;
    public static int dimen_7f070328 = 2131165992;
    public static int dimen_7f0700e0 = 2131165408;
    public static int dimen_7f070329 = 2131165993;
    public static int dimen_7f0700e4 = 2131165412;
    public static int dimen_7f07032a = 2131165994;
    public static int dimen_7f0700e8 = 2131165416;
    public static int dimen_7f07032b = 2131165995;
    public static int dimen_7f0700e9 = 2131165417;
    public static int dimen_7f07032c = 2131165996;
    public static int dimen_7f0700ee = 2131165422;
    public static int dimen_7f07032e = 2131165998;
    public static int dimen_7f0700f4 = 2131165428;
    public static int dimen_7f07032f = 2131165999;
    public static int dimen_7f0700fd = 2131165437;
    public static int dimen_7f070331 = 2131166001;
    public static int dimen_7f0700fe = 2131165438;
    public static int dimen_7f070336 = 2131166006;
    public static int dimen_7f070101 = 2131165441;
    public static int dimen_7f070337 = 2131166007;
    public static int dimen_7f070103 = 2131165443;
    public static int dimen_7f070357 = 2131166039;
    public static int dimen_7f070104 = 2131165444;
    public static int dimen_7f070358 = 2131166040;
    /**
     * Entries 0x18b through 0x191 are consecutive, so their values rise by one from 2131165579 up
     * to 2131165585.
     */
    public static int dimen_7f07018b = 2131165579;
    public static int dimen_7f07035a = 2131166042;
    public static int dimen_7f07018c = 2131165580;
    public static int dimen_7f07035e = 2131166046;
    public static int dimen_7f07018d = 2131165581;
    public static int dimen_7f07035f = 2131166047;
    public static int dimen_7f07018e = 2131165582;
    public static int dimen_7f070360 = 2131166048;
    public static int dimen_7f07018f = 2131165583;
    public static int dimen_7f07036c = 2131166060;
    public static int dimen_7f070190 = 2131165584;
    public static int dimen_7f07036d = 2131166061;
    public static int dimen_7f070191 = 2131165585;
    public static int dimen_7f07036e = 2131166062;
    public static int dimen_7f070194 = 2131165588;
    public static int dimen_7f07036f = 2131166063;
    public static int dimen_7f070198 = 2131165592;
    /**
     * The last entry, 0x370 (880), gives 2131166064. With top byte 0x7f the sign bit stays clear,
     * so every such value is positive and below Integer.MAX_VALUE (2147483647).
     */
    public static int dimen_7f070370 = 2131166064;
}
