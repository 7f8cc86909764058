/*
 * Reads characters from a string through the standard Reader contract, keeping a read position and
 * a mark position under a private lock. Closing drops the string, after which every operation
 * except close and markSupported throws IOException.
 */
package welrenex;

import java.io.IOException;
import java.io.Reader;

public final class StringSourceReader extends Reader {
    /** the source string to get chars from */
    private String source;
    
    /** # of character in source */
    private int length;
    
    /** the next char to read from */
    private int position = 0;
    
    /** the position mark */
    private int markPosition = 0;
    
    /**
     * A null string fails here on length(), not at the first read.
     */
    public StringSourceReader(String str) {
        super(new Object());
        source = str;
        length = str.length();
    }
    
    /**
     * Check to make sure that the stream has not been closed
     * 
     * @throws IOException If the stream is closed
     */
    private void ensureOpen() throws IOException {
        if (source == null) {
            throw new IOException("Stream closed");
        }
    }
    
    /* (non-Javadoc)
     * @see java.io.Reader#close()
     */
    public final void close() {
        source = null;
    }

    /* (non-Javadoc)
     * @see java.io.Reader#mark(int)
     */
    public final void mark(int readLimit) throws IOException {
        // The read-ahead limit is only checked for sign. Reset returns to the mark however far
        // reading has gone, and before any mark it rewinds to the start.
        if (readLimit < 0) {
            throw new IllegalArgumentException("Read-ahead limit < 0");
        }
        
        synchronized (this.lock) {
            ensureOpen();
            markPosition = position;
        }
    }

    /* (non-Javadoc)
     * @see java.io.Reader#markSupported()
     */
    public final boolean markSupported() {
        return true;
    }

    /* (non-Javadoc)
     * @see java.io.Reader#read()
     */
    public final int read() throws IOException {
        synchronized (this.lock) {
            ensureOpen();
            return position >= length ? -1 : source.charAt(position++);
        }
    }

    /* (non-Javadoc)
     * @see java.io.Reader#read(char[], int, int)
     */
    public final int read(final char[] cbuf, final int offset, final int len) throws IOException {
        synchronized (this.lock) {
            ensureOpen();
            // The offset + len < 0 test catches int overflow when both values are large.
            if (offset < 0 || offset > cbuf.length || len < 0 || offset + len > cbuf.length || offset + len < 0) {
                throw new IndexOutOfBoundsException();
            }
            
            final int count;
            // A zero-length request returns 0 even at the end, while any other request at the end
            // returns -1. With length 10, position 7 and len 5, three characters are copied and
            // position becomes 10.
            if (len == 0) {
                count = 0;
            } else {
                if (position >= length) {
                    count = -1;
                } else {
                    count = Math.min(length - position, len);
                    source.getChars(position, position + count, cbuf, offset);
                    position += count;
                }
            }
            
            return count;
        }
    }

    /* (non-Javadoc)
     * @see java.io.Reader#ready()
     */
    public final boolean ready() throws IOException {
        // All characters are already in memory, so an open reader is always ready.
        synchronized (this.lock) {
            ensureOpen();
            return true;
        }
    }

    /* (non-Javadoc)
     * @see java.io.Reader#reset()
     */
    public final void reset() throws IOException {
        synchronized (this.lock) {
            ensureOpen();
            position = markPosition;
        }
    }

    /* (non-Javadoc)
     * @see java.io.Reader#skip(long)
     */
    public final long skip(long ns) throws IOException {
        synchronized (this.lock) {
            ensureOpen();
            final long rv;
            if (position >= length) {
                rv = 0;
            } else {
                // A negative ns moves backward, clamped at the start: position 4 with ns -10 gives
                // n = -10, rv = -4 and position 0. At the end nothing moves, even for a negative
                // ns.
                final long n = Math.min(length - position, ns);
                rv = Math.max(-position, n);
                position += rv;
            }
            return rv;
        }
    }
}
