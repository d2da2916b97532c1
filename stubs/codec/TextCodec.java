// Stand-in for codec.TextCodec, a shortened name of the Base64 text codec that the soft-token library's sdtid verifier
// uses (not served under this name): hands on to java.util.Base64, leniently, as sdtid files wrap their Base64 text.
package codec;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class TextCodec {
    private TextCodec() {
    }

    public static byte[] decode(String text) {
        return Base64.getMimeDecoder().decode(text);
    }

    public static byte[] decode(byte[] text) {
        return decode(new String(text, StandardCharsets.US_ASCII));
    }
}
