package welrenex;

import java.io.InputStream;

/**
 * Takes the place of a closed stream. read() always returns -1 (end of stream), and the owner is
 * not kept.
 */
final class ClosedInputStream extends InputStream {
	ClosedInputStream(DelegatingInputStream owner) {
	}

	public final int read() {
		return -1;
	}
}
