package resources3;

/**
 * Class defining one res id.
 */
public abstract class ResourceIdsSingle {
    /**
     * This field is static but not final, so it can be reassigned at runtime.
     */
    public static int resId = 2130969615;
}
