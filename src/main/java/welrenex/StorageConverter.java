/*
 * A Converter between String and UTF-8 bytes. When decoding, new String replaces byte sequences
 * that are not valid UTF-8 instead of throwing.
 */
package welrenex;

import java.nio.charset.StandardCharsets;

/**
 * Text to its UTF-8 bytes and back.
 */
public final class StorageConverter implements Converter<String, byte[]> {

    @Override
    public byte[] encode(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String decode(byte[] value) {
        return new String(value, StandardCharsets.UTF_8);
    }
}
