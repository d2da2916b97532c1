/*
 * Publishes IDs as mutable public static int fields named integer_ plus the hex of their value.
 * Every name has the 7f04 prefix, and the values lie between 0x7f040000 (2130968576) and
 * 0x7f04ffff (2131034111). That range does not overlap the 0x7f0b values in IntegerResIds, so the
 * two classes hold distinct numbers even though their names look alike. No code here reads or
 * writes the fields; callers do so by name at run time because the fields are not final.
 */
package app.res;

/**
 * Abstract with no abstract members: a holder that cannot be instantiated.
 */
public abstract class IntegerIds {
    /**
     * Worked value: 2130968576 + 0x1d9 (473) = 2130969049.
     */
    public static int integer_7f0401d9 = 2130969049;
    /**
     * Declarations interleave a low run from 0x1d9 and a high run from 0x4d5 (1237, so
     * 2130969813). Each initializer is an independent literal, so reordering lines changes no
     * value.
     */
    public static int integer_7f0404d5 = 2130969813;
    public static int integer_7f0401da = 2130969050;
    public static int integer_7f0404e7 = 2130969831;
    public static int integer_7f0401dd = 2130969053;
    public static int integer_7f0404f4 = 2130969844;
    public static int integer_7f04020c = 2130969100;
    public static int integer_7f0404ff = 2130969855;
    public static int integer_7f04022f = 2130969135;
    public static int integer_7f040502 = 2130969858;
    public static int integer_7f040290 = 2130969232;
    public static int integer_7f040533 = 2130969907;
    public static int integer_7f040291 = 2130969233;
    public static int integer_7f040537 = 2130969911;
    public static int integer_7f040305 = 2130969349;
    public static int integer_7f040320 = 2130969376;
    public static int integer_7f040325 = 2130969381;
    public static int integer_7f040326 = 2130969382;
    public static int integer_7f040333 = 2130969395;
    public static int integer_7f040339 = 2130969401;
    public static int integer_7f04033b = 2130969403;
    public static int integer_7f04033e = 2130969406;
    public static int integer_7f040343 = 2130969411;
    public static int integer_7f040345 = 2130969413;
    public static int integer_7f040348 = 2130969416;
    public static int integer_7f040349 = 2130969417;
    public static int integer_7f040370 = 2130969456;
    public static int integer_7f040373 = 2130969459;
    public static int integer_7f040374 = 2130969460;
    /**
     * Entries 0x376 through 0x379 step by one, giving 2130969462 to 2130969465; 0x37a follows two
     * lines later as 2130969466.
     */
    public static int integer_7f040376 = 2130969462;
    public static int integer_7f040377 = 2130969463;
    public static int integer_7f040378 = 2130969464;
    public static int integer_7f040379 = 2130969465;
    /**
     * Entry 0x038 (56) gives 2130968632, the smallest value here even though it is declared
     * mid-list, so position says nothing about magnitude.
     */
    public static int integer_7f040038 = 2130968632;
    public static int integer_7f04037a = 2130969466;
    public static int integer_7f040047 = 2130968647;
    public static int integer_7f04037e = 2130969470;
    public static int integer_7f040051 = 2130968657;
    public static int integer_7f04037f = 2130969471;
    public static int integer_7f04006a = 2130968682;
    public static int integer_7f040380 = 2130969472;
    public static int integer_7f040088 = 2130968712;
    public static int integer_7f040382 = 2130969474;
    public static int integer_7f04008a = 2130968714;
    public static int integer_7f040383 = 2130969475;
    public static int integer_7f04008b = 2130968715;
    public static int integer_7f040385 = 2130969477;
    public static int integer_7f04008c = 2130968716;
    public static int integer_7f040386 = 2130969478;
    public static int integer_7f04008d = 2130968717;
    public static int integer_7f040396 = 2130969494;
    public static int integer_7f0400bb = 2130968763;
    public static int integer_7f040397 = 2130969495;
    public static int integer_7f0400ca = 2130968778;
    public static int integer_7f04039b = 2130969499;
    public static int integer_7f0400d9 = 2130968793;
    public static int integer_7f04040a = 2130969610;
    public static int integer_7f0400dd = 2130968797;
    public static int integer_7f040467 = 2130969703;
    public static int integer_7f0400f6 = 2130968822;
    public static int integer_7f040468 = 2130969704;
    public static int integer_7f0400fc = 2130968828;
    public static int integer_7f040469 = 2130969705;
    public static int integer_7f0400fd = 2130968829;
    public static int integer_7f04046a = 2130969706;
    public static int integer_7f0400ff = 2130968831;
    public static int integer_7f040481 = 2130969729;
    public static int integer_7f040101 = 2130968833;
    public static int integer_7f040482 = 2130969730;
    public static int integer_7f04010f = 2130968847;
    public static int integer_7f040483 = 2130969731;
    public static int integer_7f040111 = 2130968849;
    public static int integer_7f040484 = 2130969732;
    public static int integer_7f040118 = 2130968856;
    public static int integer_7f040486 = 2130969734;
    public static int integer_7f04011f = 2130968863;
    public static int integer_7f040487 = 2130969735;
    public static int integer_7f040126 = 2130968870;
    public static int integer_7f040488 = 2130969736;
    public static int integer_7f040128 = 2130968872;
    public static int integer_7f04048a = 2130969738;
    public static int integer_7f0401d6 = 2130969046;
    public static int integer_7f0404a9 = 2130969769;
    public static int integer_7f0401d8 = 2130969048;
    /**
     * The final entry, 0x4c6 (1222), gives 2130969798. The largest entry, 0x537 (1335, giving
     * 2130969911), sits earlier at integer_7f040537.
     */
    public static int integer_7f0404c6 = 2130969798;
}
