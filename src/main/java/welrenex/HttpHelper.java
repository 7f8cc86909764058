/*
 * Static helpers for HTTP: checking and re-encoding URLs, opening connections with a user agent
 * and timeouts, reading a response body into a string, and closing resources quietly. open passes
 * the URL through encodeUrl. When the raw string is not a valid URI, encodeUrl rebuilds it from
 * its parts through toUri, and rethrow lets toUri raise checked exceptions unchecked.
 */
package welrenex;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;

public abstract class HttpHelper extends HttpURLConnection {

    /**
     * The user agent used off the main thread comes from the JVM's http.agent property, which is
     * null if that property is unset.
     */
    private static final String DEFAULT_USER_AGENT = System.getProperty("http.agent");

    //Opens an http url connection with fixed timeouts and a user agent taken from the local context

    public static HttpURLConnection open(String url, Context context) throws IOException {
        Validator.check(url);
        if (isImproperlyEncoded(url)) {
            throw new IllegalArgumentException("URL is improperly encoded: " + url);
        }
        // If encoding fails, the original string is kept, and new URL below reports any problem
        // that remains.
        try{
            url = encodeUrl(url);
        }catch(Exception e){

        }
        HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
        connection.setRequestProperty("User-Agent", userAgent(context));
        // Both connecting and reading time out after 10 seconds.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        return connection;
    }

    public static String encodeUrl(String url) throws UnsupportedEncodingException, MalformedURLException, URISyntaxException {
        Validator.check(url);

        if (isImproperlyEncoded(url)) {
            throw new UnsupportedEncodingException("URL is improperly encoded: " + url);
        }

        URI uri = null;

        if (isInvalidUri(url)) {
            uri = toUri(url);
        } else {
            uri = new URI(url);
        }

        return uri.toURL().toString();
    }

    static boolean isImproperlyEncoded(String url) {
        try {
            URLDecoder.decode(url, "UTF-8");
            return false;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return true;
        }
    }

    static boolean isInvalidUri(String url) {
        try {
            new URI(url);
            return false;
        } catch (URISyntaxException e) {
            return true;
        }
    }

    static URI toUri(String url) {
        try {
            URL u = new URL(url);

            // getPort gives -1 when the URL names no port, and the URI constructor treats -1 as no
            // port.
            return new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(),
                    u.getPath(), u.getQuery(), u.getRef());
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    public static String readStream(InputStream is) throws IOException {

        ByteArrayOutputStream s = new ByteArrayOutputStream();

        // The first pass appends nothing because read starts at 0; the whole body is decoded at
        // the end with the platform charset, so no character is split between chunks.
        byte[] bytes = new byte[4096];
        int read = 0;

        while (read != -1) {
            s.write(bytes, 0, read);
            read = is.read(bytes);
        }

        // The stream is closed here, so callers must not read from it again.
        is.close();

        return s.toString();
    }

    /**
     * A null argument is ignored, and a failure on close is printed rather than thrown.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static String userAgent(Context context) {
        Validator.check(context);
        // A WebView may only be created on the main thread, so its user agent string is read only
        // there.
        return (Looper.myLooper() == Looper.getMainLooper() ? new WebView(context).getSettings().getUserAgentString() : DEFAULT_USER_AGENT);
    }

    protected HttpHelper() {
        super(null);
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, so the compiler accepts the throw;
        // the return type lets callers write throw rethrow(e), so their method visibly ends there.
        throw (T) thrown;
    }
}
