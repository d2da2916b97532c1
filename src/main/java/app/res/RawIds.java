/*
 * Holds one mutable int, 0x7f120000 = 2131886080, whose low 16-bit entry part is zero.
 */
package app.res;

public abstract class RawIds {
    public static int raw_7f120000 = 2131886080;
}
