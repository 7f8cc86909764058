/*
 * Runs a JavaScript snippet in a WebView by posting a "javascript:" URL load to the view's own
 * thread; a null view just logs the script and returns.
 */
package welrenex;

import android.webkit.WebView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebViewScripts {

	private static final Logger logger = LoggerFactory.getLogger(AdWebView.class);

	public static void injectJavascript(final String script, final WebView webView) {

		if (webView == null) {
			logger.error("Attempted to inject Javascript into WebView while was not attached:\n\t" + script);
			return;
		}

		webView.post(new Runnable() {
			@Override
			public void run() {
				try {
					// The script is logged in two halves split at length/2, e.g. 11 characters log
					// as 0–5 and 5–11; errors in the posted task are only logged.
					int length = script.length();
					int split = length / 2;

					logger.debug("Injecting Javascript into WebView:\n\t" + script.substring(0, split));
					logger.debug(script.substring(split, script.length()));

					webView.loadUrl("javascript:" + script);
				} catch (Exception e) {
					logger.debug("injectJavaScript blew up with error: " + e);
				}
			}
		});

	}
}
