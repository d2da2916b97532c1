package app.resources4;

/**
 * Holds layout resource ids. The fields are not final, so references read them at runtime.
 */
public abstract class LayoutIds
{
    public static int layoutIdA = 2131558452;
    public static int layoutIdB = 2131558466;
    public static int layoutIdC = 2131558542;
    public static int layoutIdD = 2131558556;
    public static int layoutIdE = 2131558698;
    public static int layoutIdF = 2131558700;
    public static int layoutIdG = 2131558704;
    public static int layoutIdH = 2131558711;
}
