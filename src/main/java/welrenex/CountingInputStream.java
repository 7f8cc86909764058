/*
 * Wraps a stream and keeps a running total of the bytes that its reads return and its skips pass
 * over.
 */
package welrenex;

import java.io.IOException;
import java.io.InputStream;

public final class CountingInputStream extends DelegatingInputStream {
    /**
     * Not reset by mark or reset, which are not overridden here, so bytes read again after a reset
     * are counted again.
     */
    private long bytesRead;
    
    public CountingInputStream(InputStream internal) {
        super(internal);
    }
    
    public final long getBytesRead() {
        return bytesRead;
    }
    
    
    @Override
    public final int read() throws IOException {
        int retval = super.read();
        // The end-of-stream value -1 is left out so it never reduces the total.
        if (retval != -1) bytesRead++;
        return retval;
    }
    
    @Override
    public final int read(final byte[] buffer) throws IOException {
        int retval = super.read(buffer);
        // A read into a zero-length buffer returns 0 and adds nothing.
        if (retval != -1) bytesRead += retval;
        return retval;
    }
    
    @Override
    public final int read(final byte[] buffer, final int byteOffset, int byteCount) throws IOException {
        int retval = super.read(buffer, byteOffset, byteCount);
        if (retval != -1) bytesRead += retval;
        return retval;
    }
    
    @Override
    public final long skip(long byteCount) throws IOException {
        long retval = super.skip(byteCount);
        // skip returns the count actually skipped, not -1, so it is added without a check.
        bytesRead += retval;
        return retval;
    }
    
}
