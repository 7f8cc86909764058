/*
 * Forwards each InputStream call to the wrapped stream so subclasses can override only what they
 * observe. close closes the wrapped stream and swaps in a ClosedInputStream, so later reads return
 * -1 instead of reaching the closed stream.
 */
package welrenex;

import java.io.IOException;
import java.io.InputStream;

public abstract class DelegatingInputStream extends InputStream {
    private InputStream wrapped;
    
    public DelegatingInputStream(InputStream wr) {
        // Rejecting null here lets every forwarding method skip a null check.
        if (wr == null) {
            throw new NullPointerException("ToWrap must not be null");
        }
        this.wrapped = wr;
    }
    
    public int available() throws IOException {
        return this.wrapped.available();
    }
    
    public void close() throws IOException {
        this.wrapped.close();
        // After the swap, available and skip fall to InputStream's defaults, giving 0, and a
        // second close does nothing.
        this.wrapped = new ClosedInputStream(this);
    }
    
    /**
     * Kept synchronized, matching InputStream's own signatures for mark and reset.
     */
    public synchronized void mark(int readLimit) {
        this.wrapped.mark(readLimit);
    }
    
    public boolean markSupported() {
        return this.wrapped.markSupported();
    }
    
    public int read() throws IOException {
        return this.wrapped.read();
    }
    
    public int read(byte[] b) throws IOException {
        return this.wrapped.read(b);
    }
    
    public int read(byte[] b, int off, int len) throws IOException {
        return this.wrapped.read(b, off, len);
    }
    
    public synchronized void reset() throws IOException {
        this.wrapped.reset();
    }
    
    public long skip(long n) throws IOException {
        return this.wrapped.skip(n);
    }
}
