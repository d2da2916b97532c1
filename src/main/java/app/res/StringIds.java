/*
 * Publishes string IDs as mutable public static int fields whose names spell their values in hex
 * under the 7f14 prefix. Readers access them by name at run time, since the fields are not final.
 */
package app.res;

public abstract class StringIds {
    /**
     * Worked value: 0x7f140000 is 2132017152, and adding 0x45e (1118) gives 2132018270.
     */
    public static int string_7f14045e = 2132018270;
    public static int string_7f140465 = 2132018277;
    public static int string_7f140466 = 2132018278;
    public static int string_7f140467 = 2132018279;
    public static int string_7f140468 = 2132018280;
    public static int string_7f140469 = 2132018281;
    public static int string_7f1404e2 = 2132018402;
    public static int string_7f14063a = 2132018746;
    /**
     * Values drop here to entry 0x190 (400, giving 2132017552). Declaration order does not follow
     * numeric order, and nothing here depends on it.
     */
    public static int string_7f140190 = 2132017552;
    public static int string_7f140191 = 2132017553;
    public static int string_7f140192 = 2132017554;
    public static int string_7f140193 = 2132017555;
    public static int string_7f1401d3 = 2132017619;
    public static int string_7f1401d4 = 2132017620;
    public static int string_7f1401d5 = 2132017621;
    public static int string_7f1401e3 = 2132017635;
    public static int string_7f14031b = 2132017947;
    public static int string_7f140324 = 2132017956;
    public static int string_7f14039c = 2132018076;
    public static int string_7f1403d7 = 2132018135;
    public static int string_7f140407 = 2132018183;
    public static int string_7f140408 = 2132018184;
    public static int string_7f140409 = 2132018185;
    public static int string_7f140436 = 2132018230;
    public static int string_7f14043f = 2132018239;
    public static int string_7f140440 = 2132018240;
    public static int string_7f140441 = 2132018241;
    public static int string_7f140442 = 2132018242;
    public static int string_7f140443 = 2132018243;
    public static int string_7f140444 = 2132018244;
    public static int string_7f14044f = 2132018255;
    public static int string_7f140450 = 2132018256;
    public static int string_7f140455 = 2132018261;
    /**
     * The last entry, 0x456 (1110), gives 2132018262, so the final field is neither the largest
     * nor the smallest value.
     */
    public static int string_7f140456 = 2132018262;
}
