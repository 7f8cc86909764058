package welrenex;

import android.util.Base64;

/**
 * Base64 coding.
 */
public final class Base64Codec {

    private Base64Codec() {
    }

    public static byte[] encode(byte[] value) {
        return Base64.encode(value, Base64.DEFAULT);
    }
}
