/*
 * Static helpers over android.util.Base64: bytes to bytes with the default flags, and strings to
 * and from Base64 through UTF-8.
 */
package welrenex;

import java.nio.charset.StandardCharsets;

import android.util.Base64;

/**
 * Base64 coding.
 */
public final class Base64Codec {

    private Base64Codec() {
    }

    public static byte[] encode(byte[] value) {
        // Base64.DEFAULT breaks long output into lines, unlike the NO_WRAP string form below.
        return Base64.encode(value, Base64.DEFAULT);
    }

    /** The Base64 form, on one line, of the text's UTF-8 bytes. */
    public static String encode(String value) {
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** The UTF-8 text of Base64 data. */
    public static String decode(String value) {
        return new String(Base64.decode(value, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
