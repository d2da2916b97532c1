package resourceIds;

/**
 * Holder for a resource id; the value is packed as package, type and entry bytes.
 */
public abstract class MiscResIds {
  // aapt resource value: 0x7f050000
  public static int miscId = 2131034112;
}
