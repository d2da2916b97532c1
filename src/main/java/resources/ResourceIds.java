package resources;

public abstract class ResourceIds {
    /**
     * Fixed Android resource id, kept exactly as generated.
     */
    public static int resourceId = 0x7f0a057b;
}
