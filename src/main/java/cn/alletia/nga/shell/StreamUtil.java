/*
 * Static IO helpers that copy a stream or reader to its counterpart, read all text into a String,
 * and close quietly. The copy and read methods rethrow IOException unchecked through sneakyThrow.
 * They leave every stream they are given open, so the caller still owns those streams and must
 * close them.
 */
package cn.alletia.nga.shell;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

/**
 * IO 工具类
 * Stream, Reader, Writer 通用的封装
 */
@SuppressWarnings({"unused"})
public class StreamUtil {
    private static final String TAG = StreamUtil.class.getSimpleName();

    public final static void close(final Closeable c) {
        // \u5982\u679c\u4e0d\u9700\u8981\u6253\u5370\u5f02\u5e38,\u8fd9\u4e2a\u65b9\u6cd5\u4f5c\u7528\u5c31\u662f\u4e22\u5f03close\u65f6\u53d1\u751f\u7684\u5f02\u5e38.
        try {
            if (c != null) {
                c.close();
            }
        } catch (final IOException ex) {
            Log.w(TAG, ex);
        }
    }

    public static void io(final InputStream in, final OutputStream out) {
        io(in, out, -1);
    }

    // A buffer size of -1 selects the 8192-byte default, and the loop copies until read returns -1
    // at end of stream.
    public static void io(final InputStream in, final OutputStream out, int buffersize) {
        if (buffersize == -1) {
            buffersize = DEFAULT_BUFFER_SIZE;
        }
        final byte[] buffer = new byte[buffersize];
        int amount;
        try {
            while ((amount = in.read(buffer)) >= 0) {
                out.write(buffer, 0, amount);
            }
        } catch (final IOException e) {
            sneakyThrow(e);
        }
    }

    public static void io(final Reader in, final Writer out) {
        io(in, out, -1);
    }

    // Here -1 selects 4096 chars, half the byte default.
    public static void io(final Reader in, final Writer out, int buffersize) {
        if (buffersize == -1) {
            buffersize = DEFAULT_BUFFER_SIZE / 2;
        }
        final char[] buffer = new char[buffersize];
        int amount;
        try {
            while ((amount = in.read(buffer)) >= 0) {
                out.write(buffer, 0, amount);
            }
        } catch (final IOException e) {
            sneakyThrow(e);
        }
    }

    public static String readText(final InputStream in) {
        return readText(in, null, -1);
    }

    public static String readText(final InputStream in, final String encoding) {
        return readText(in, encoding, -1);
    }

    public static String readText(final InputStream in, final String encoding, final int buffersize) {
        try {
            // A null encoding uses the platform default charset. An unsupported charset name fails
            // with an IOException that is rethrown unchecked.
            return readText(encoding == null ? new InputStreamReader(in) : new InputStreamReader(in, encoding), buffersize);
        } catch (final IOException e) {
            return sneakyThrow(e);
        }
    }

    public static String readText(final Reader reader) {
        return readText(reader, -1);
    }

    public static String readText(final Reader reader, final int buffersize) {
        final StringWriter sw = new StringWriter();
        io(reader, sw, buffersize);
        return sw.toString();
    }

    // 下面是一些私有的函数和辅助函数
    private static final int DEFAULT_BUFFER_SIZE = 8192;

    // The cast to the type variable is erased at runtime, so the original checked exception is
    // thrown unchanged while callers need not declare it. The generic return type lets callers
    // write return sneakyThrow(e).
    private static <T extends Throwable, R> R sneakyThrow(final Throwable t) throws T {
        throw (T) t;
    }
}
