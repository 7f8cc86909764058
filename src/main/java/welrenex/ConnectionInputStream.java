/*
 * Wraps a response stream so that closing it also ends its HTTP connection, which lets openStream
 * hand the connection's lifetime to whoever reads the stream.
 */
package welrenex;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Disconnects the associated <code>HttpURLConnection</code> whenever this
 * stream is closed.
 * 
 */
final class ConnectionInputStream extends DelegatingInputStream {

	private HttpURLConnection connection;

	ConnectionInputStream(final InputStream delegate,
			final HttpURLConnection connection) {

		super(delegate);

		this.connection = connection;
	}

	@Override
    public final void close() throws IOException {
	    
	    super.close();
	    
	    try {
	        
	        // Runs after the delegate is closed, and any failure here is only logged, so close
	        // never throws because of it.
	        connection.disconnect();
	        
	    } catch(Throwable t) {
	        
	        WebUtil.log.error("ERROR", t);
	    }
	}
}
