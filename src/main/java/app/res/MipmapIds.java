/*
 * Holds mutable int IDs under the 7f08 prefix whose names spell their values in hex. For example,
 * 0x7f080000 (2131230720) plus 0xe8 (232) is 2131230952, and plus 0x1a9 (425) is 2131231145.
 */
package app.res;

public abstract class MipmapIds {
    public static int mipmap_7f0800e8 = 2131230952;
    public static int mipmap_7f080115 = 2131230997;
    public static int mipmap_7f080148 = 2131231048;
    public static int mipmap_7f080158 = 2131231064;
    public static int mipmap_7f080177 = 2131231095;
    public static int mipmap_7f080179 = 2131231097;
    public static int mipmap_7f080183 = 2131231107;
    public static int mipmap_7f080184 = 2131231108;
    public static int mipmap_7f080185 = 2131231109;
    public static int mipmap_7f08018e = 2131231118;
    public static int mipmap_7f08018f = 2131231119;
    public static int mipmap_7f080191 = 2131231121;
    public static int mipmap_7f080197 = 2131231127;
    public static int mipmap_7f0801a9 = 2131231145;
}
