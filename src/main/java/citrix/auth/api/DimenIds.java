/*
 * Two integer dimension ids held as literal values.
 */
package citrix.auth.api;

public abstract class DimenIds {
    public static int dimenId01 = 2131165311;
    public static int dimenId02 = 2131165312;
}
