package app.res;

/**
 * Entries share the type byte 0x02 and differ only in the low 16 bits: 0x7f02001d is 2130837504 +
 * 29 = 2130837533.
 */
public abstract class DrawableIds {
    public static int drawable_7f02001d = 2130837533;
    public static int drawable_7f02001e = 2130837534;
    public static int drawable_7f02001f = 2130837535;
    /**
     * Entry 0x21 is absent between these two, so the ids are not contiguous. Do not compute one
     * from another by adding an offset.
     */
    public static int drawable_7f020020 = 2130837536;
    public static int drawable_7f020022 = 2130837538;
    public static int drawable_7f020023 = 2130837539;
    public static int drawable_7f020024 = 2130837540;
    public static int drawable_7f020025 = 2130837541;
}
