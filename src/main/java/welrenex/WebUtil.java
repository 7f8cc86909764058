package welrenex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides helper methods for connecting to URLs over HTTP.
 * 
 */
public class WebUtil {

	final static Logger log = LoggerFactory.getLogger(WebUtil.class);

	/**
	 * Sends any method with an optional UTF-8 body. The timeout bounds reads only, not connecting.
	 * A 401 raises UnauthorizedException, and a 204 returns an empty body.
	 */
	public static HttpResponse fetchResponse(URL url, Map<String, String> headers, String method, String body, int timeout) throws UnauthorizedException, IOException {
		try {
			// Get the connection, this doesn't actually connect yet
			final HttpURLConnection connection = (HttpURLConnection) url.openConnection();

			try {
				// Setup the connection, and get the response stream
				connection.setReadTimeout(timeout);
				connection.setRequestMethod(method);

				// Add headers
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					connection.addRequestProperty(entry.getKey(), entry.getValue());
				}

				// Output is enabled only for a non-empty body, so an empty string sends no body at
				// all.
				if (body != null && body.length() > 0) {
					connection.setDoOutput(true);
				}
				connection.setDoInput(true);

				// Write the body
				if (body != null && body.length() > 0) {
					// Getting the output stream already opens the connection, and the connect call
					// after it has no further effect.
					OutputStream out = connection.getOutputStream();
					connection.connect();
					try {
						cn.alletia.nga.shell.StreamUtil.io(new ByteArrayInputStream(body.getBytes("UTF-8")), out);
					} finally {
						out.close();
					}
				} else {
					connection.connect();
				}

				// Reading the status finishes the request, so the body must be fully written and
				// closed before this point.
				int responseCode = connection.getResponseCode();
				log.info("response code " + responseCode);
				if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
					throw new UnauthorizedException();
				} 
				// A 204 carries no content, so the input stream is never read.
				if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
					return new HttpResponse(new byte[0], connection.getHeaderFields(), HttpURLConnection.HTTP_NO_CONTENT);
				}
				// Copy the respons into memory
				ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
				// For status codes of 400 and above, HttpURLConnection throws IOException here
				// instead of returning the error body.
				InputStream inStream = connection.getInputStream();

				if (inStream == null) {
					throw new IOException("<WebUtil><1>Failed to get response");
				}
				
				try {
					cn.alletia.nga.shell.StreamUtil.io(inStream, resultStream);
				} finally {
					inStream.close();
				}

				// HttpURLConnection keeps the status from the first read, so this second call
				// makes no new request.
				return new HttpResponse(resultStream.toByteArray(), connection.getHeaderFields(), connection.getResponseCode());
			} finally {
				// Runs on every exit path, including the 401 throw and the 204 return.
				connection.disconnect();
			}

		} catch (MalformedURLException e) {

			log.error("<WebUtil><2>ERROR:", e);
			throw new IOException("<WebUtil><3>ERROR:");

		} catch (ProtocolException e) {

			log.error("<WebUtil><4>ERROR:", e);
			throw new IOException("<WebUtil><5>Error:");
		}
	}

	/**
	 * This method will fetch a string from the URL with a default timeout of 30
	 * seconds.
	 * 
	 * @param httpUrl
	 *            The URL to fetch the string from
	 * @param properties
	 *            The properties that will be passed to the URL
	 * @return The text output from the URL
	 * @throws UnauthorizedException
	 * @throws IOException
	 *             If a good connection cannot be made to the URL
	 */
	public static String fetchString(final URL httpUrl, final Map<String, String> properties) throws UnauthorizedException, IOException {

		// Decodes with the platform default charset, ignoring any charset the response declares.
		return new String(fetchBytes(httpUrl, properties));
	}

	/**
	 * This method will fetch a string from the URL
	 * 
	 * @param httpUrl
	 *            The URL to fetch the string from
	 * @param properties
	 *            The properties that will be passed to the URL
	 * @param connectionTimeout
	 *            The length in milliseconds to wait before timing out.
	 * @return The text output from the URL
	 * @throws UnauthorizedException
	 * @throws IOException
	 *             If a good connection cannot be made to the URL
	 */
	public static String fetchString(final URL httpUrl, final Map<String, String> properties, final int connectionTimeout) throws UnauthorizedException,
			IOException {

		return new String(fetchBytes(httpUrl, properties, connectionTimeout));
	}

	/**
	 * Fetches a byte array from a URL
	 * 
	 * @param httpUrl
	 *            The URL to fetch the string from
	 * @param properties
	 *            The properties that will be passed to the URL
	 * @return The bytes received from the URL
	 * @throws UnauthorizedException
	 * @throws IOException
	 *             If a good connection cannot be made to the URL
	 */
	public static byte[] fetchBytes(final URL httpUrl, final Map<String, String> properties) throws UnauthorizedException, IOException {

		// The default read timeout is 30000 ms, which is 30 seconds.
		return fetchBytes(httpUrl, properties, 30000);
	}

	/**
	 * Fetches a byte array from a URL
	 * 
	 * @param httpUrl
	 *            The URL to fetch the string from
	 * @param properties
	 *            The properties that will be passed to the URL
	 * @param connectionTimeout
	 *            The length in milliseconds to wait before timing out.
	 * @return The bytes received from the URL
	 * @throws UnauthorizedException
	 * @throws IOException
	 *             If a good connection cannot be made to the URL
	 */
	public static byte[] fetchBytes(final URL httpUrl, final Map<String, String> properties, final int connectionTimeout)
			throws UnauthorizedException, IOException {

		try {
			// Get the connection, this doesn't actually connect yet
			final HttpURLConnection connection = (HttpURLConnection) httpUrl.openConnection();

			try {
				// Setup the connection, and get the response stream
				connection.setRequestMethod("GET");
				connection.setReadTimeout(connectionTimeout);
				// Plain GET with no request body.
				connection.setDoOutput(false);
				connection.setDoInput(true);

				// Add properties
				for (Map.Entry<String, String> entry : properties.entrySet()) {
					connection.addRequestProperty(entry.getKey(), entry.getValue());
				}

				connection.connect();

				// Checked before getInputStream, which throws a plain IOException for a 401.
				if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
					throw new UnauthorizedException();

				// Copy the respons into memory
				ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
				InputStream inStream = connection.getInputStream();

				if (inStream == null) {
					throw new IOException("<WebUtil><1>Failed to get response");
				}
				
				try {
					cn.alletia.nga.shell.StreamUtil.io(inStream, resultStream);
				} finally {
					inStream.close();
				}

				return resultStream.toByteArray();
			} finally {
				// Safe to disconnect on every path because the body is already copied into memory.
				connection.disconnect();
			}

		} catch (MalformedURLException e) {

			log.error("<WebUtil><2>ERROR:", e);
			throw new IOException("<WebUtil><3>ERROR:");

		} catch (ProtocolException e) {

			log.error("<WebUtil><4>ERROR:", e);
			throw new IOException("<WebUtil><5>Error:");
		}
	}

	/**
	 * Opens a stream to read bytes from the input URL
	 * 
	 * @param httpUrl
	 *            The URL to fetch the string from
	 * @param properties
	 *            The properties that will be passed to the URL
	 * @return An InputStream of bytes content
	 * @throws UnauthorizedException
	 * @throws IOException
	 *             If a good connection cannot be made to the URL
	 */
	public static InputStream openStream(final URL httpUrl, final Map<String, String> properties) throws UnauthorizedException, IOException {

		// The connection stays open after return. The caller must close the returned stream, which
		// also disconnects it.
		try {
			// Get the connection, this doesn't actually connect yet
			final HttpURLConnection connection = (HttpURLConnection) httpUrl.openConnection();

			// Setup the connection, and get the response stream
			connection.setRequestMethod("GET");
			connection.setReadTimeout(30000);
			connection.setDoOutput(false);
			connection.setDoInput(true);

			// Add properties
			for (Map.Entry<String, String> entry : properties.entrySet()) {
				connection.addRequestProperty(entry.getKey(), entry.getValue());
			}

			connection.connect();

			// Checked before getInputStream, so a 401 raises UnauthorizedException rather than the
			// IOException getInputStream would throw.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new UnauthorizedException();
			}
				

			return new ConnectionInputStream(connection.getInputStream(), connection);

		} catch (MalformedURLException e) {

			log.error("<WebUtil><16>ERROR:", e);
			throw new IOException("<WebUtil><17>ERROR:");

		} catch (ProtocolException e) {

			log.error("<WebUtil><18>ERROR:", e);
			throw new IOException("<WebUtil><19>Error:");
		}
	}

	/**
	 * Unlike openStream, this returns the raw stream, so closing it does not disconnect the
	 * connection.
	 */
	public static StreamResponse fetchStreamResponse(URL httpUrl, Map<String, String> properties) throws UnauthorizedException, IOException {

		try {
			// Get the connection, this doesn't actually connect yet
			final HttpURLConnection connection = (HttpURLConnection) httpUrl.openConnection();

			// Setup the connection, and get the response stream
			connection.setRequestMethod("GET");
			connection.setReadTimeout(30000);

			// Add properties
			for (Map.Entry<String, String> entry : properties.entrySet()) {
				connection.addRequestProperty(entry.getKey(), entry.getValue());
			}

			connection.connect();

			if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new UnauthorizedException();
			}

			return new StreamResponse(connection.getInputStream(), connection.getHeaderFields(), connection.getResponseCode());

		} catch (MalformedURLException e) {

			// These use the same error codes as openStream.
			log.error("<WebUtil><16>ERROR:", e);
			throw new IOException("<WebUtil><17>ERROR:");

		} catch (ProtocolException e) {

			log.error("<WebUtil><18>ERROR:", e);
			throw new IOException("<WebUtil><19>Error:");
		}
	}

}
