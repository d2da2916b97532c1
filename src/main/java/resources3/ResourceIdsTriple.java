package resources3;

/**
 * Class defining three res ids.
 */
public abstract class ResourceIdsTriple {
    /**
     * These fields are static but not final, so they can be reassigned at runtime.
     */
    public static int resIdFirst = 2131165519;

    public static int resIdSecond = 2131165520;

    public static int resIdThird = 2131165521;
}
