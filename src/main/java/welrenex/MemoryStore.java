/*
 * Converts byte arrays to streams and back. encode wraps the array in a ByteArrayInputStream,
 * which reads the same array rather than a copy. decode drains the stream into a growing buffer.
 */
package welrenex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import cn.alletia.nga.shell.StreamUtil;

/**
 * Between bytes in memory and the streams a DiskStorage reads and writes; decode reads the whole
 * stream and closes it.
 */
public final class MemoryStore implements Converter<byte[], InputStream> {

    @Override
    public InputStream encode(byte[] value) {
        return new ByteArrayInputStream(value);
    }

    @Override
    public byte[] decode(InputStream value) throws LoadException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            try {
                StreamUtil.io(value, bytes);
            } finally {
                // Closing in finally means the stream is closed even when copying fails. A failure
                // on close also becomes a LoadException.
                value.close();
            }
        } catch (IOException e) {
            throw new LoadException("Cannot read stored value", e);
        }
        return bytes.toByteArray();
    }
}
