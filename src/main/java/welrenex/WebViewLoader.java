/*
 * Turns an ad's parameter map into a displayed HTML ad. The constructor reads the markup and
 * script pieces from the map, then picks a path. If a forwarding token is set and it appears in
 * the content, or forwarding is set to html, the callback at once gets a successful LoadResult
 * wrapping a WebViewAd. Otherwise runWebView builds and loads a WebView on the main thread. There
 * the callback goes to a JSWebViewInterface bound as JSInterface and to its timeout timer, and is
 * called directly only when a VPAID ad lacks its data.
 */
package welrenex;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.welrenex.imd.JSWebViewInterface;
import com.welrenex.imd.MraidInterface;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebViewLoader
{
	private static final Logger logger = LoggerFactory.getLogger(MraidInterface.class);
	private WebView webView;
	private boolean loaded = false, failed = false;
	private final Map<String, String> params;
	private final AdEventListener listener;
	private final String content;
	private final String frontJs;
	private final String middleJs;
	private final String backJs;
	private final String baseUrl;
	private final String allowForwardToken;
	private final String forwardToUrlWebview;
	//VPAID and URL webviews
	private final String urlMiddleJs;
	private final String urlBackJs;
	
	private final AdContext adContext;
	private final ExecutorService executor;
	private final Context context;

	public WebViewLoader(final Context context, final AdContext adContext, final Map<String, String> params, final AdEventListener listener, final ExecutorService executor, final Mapper<Void, LoadResult> callback)
			throws AdException
	{
		this.adContext = adContext;
		this.executor = executor;
		this.listener = listener;
		this.context = context;
		this.params = params;

		// Unless DONT_ESCAPE_RAW is exactly "true", every backslash is stripped from the content;
		// the pattern matches one backslash, so a\"b becomes a"b. WEBVIEW_CONTENT must be present
		// in that case, since calling replaceAll on null throws.
		if ("true".equals(params.get("DONT_ESCAPE_RAW")))
		{
			content = params.get("WEBVIEW_CONTENT");
		}
		else
		{
			content = params.get("WEBVIEW_CONTENT").replaceAll("\\\\", "");
		}
		
		logger.debug("content = " + content);
		frontJs = params.get("FRONT_JAVASCRIPT_FOR_WEBVIEW");
		middleJs = params.get("MIDDLE_JAVASCRIPT_FOR_WEBVIEW");
		backJs = params.get("BACK_JAVASCRIPT_FOR_WEBVIEW");
		baseUrl = params.get("BASEURL_FOR_WEBVIEW");
		allowForwardToken = params.get("ALLOW_FORWARDING_TO_URLWEBVIEW_TOKEN");
		forwardToUrlWebview = params.get("FORWARD_TO_URLWEBVIEW");
		urlMiddleJs = params.get("URL_MIDDLE_JAVASCRIPT_FOR_WEBVIEW");
		urlBackJs = params.get("URL_BACK_JAVASCRIPT_FOR_WEBVIEW");

		// configure WebView debugging
		if ("".equals("dev"))
		{
			final Handler mHandler = new Handler(Looper.getMainLooper());
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					{
						WebView.setWebContentsDebuggingEnabled(true);
					}
				}
			});
		}
		
		// The token must be non-blank. Then either its presence in the content or
		// FORWARD_TO_URLWEBVIEW equal to "html" in any letter case selects the URL path. Example:
		// token FWD with content containing FWD forwards even when FORWARD_TO_URLWEBVIEW is
		// absent.
		if (allowForwardToken != null && !allowForwardToken.trim().isEmpty() &&
					(content.contains(allowForwardToken) || (forwardToUrlWebview != null && forwardToUrlWebview.equalsIgnoreCase("html")))
			)
		{
			runUrlWebView(callback);
		}
		else
		{
			runWebView(callback);
		}
	}

	/**
	 * Reports success right away with a new WebViewAd over the same context and params. No WebView
	 * is built here, and nothing waits for a page to load.
	 */
	public void runUrlWebView (Mapper<Void, LoadResult> callback) throws AdException
	{
		logger.debug("DERPDERPDERP runURLWebView");

		callback.apply(new LoadResult(true, new WebViewAd(this.context, this.adContext, this.params, this.listener, this.executor)));
		
	}
	
	/**
	 * Returns as soon as the setup is posted. All WebView work runs later on the main looper,
	 * because Android views must be created and used on the UI thread.
	 */
	public void runWebView(final Mapper<Void, LoadResult> callback)
	{

		// Sdk_int 10 - gingerbread 2.3.x
		// sdk_int 14 - ICE_CREAM_SANDWICH 4.0.1 - 4.0.2
		// sdk_int 15 - ICE_CREAM_SANDWICH_MR1 4.0.3 - 4.0.4
		// sdk_int 16 - 4.1 - 4.1.x
		// sdk_int 17 - 4.2 - 4.2.2
		// sdk_int 18 - 4.3
		// sdk_int 19 - 4.4

		logger.debug("DERPDERPDERP about to run webview");

		Looper mainLooper = Looper.getMainLooper();
		Handler mHandler = new Handler(mainLooper);
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// The field is assigned on the main thread inside the posted task, not when
				// runWebView returns.
				webView = new WebView(context);

				// enable cookies for global webview settings
				if ("true".equals(params.get("ENABLE_COOKIES_GLOBAL")))
				{
					// CookieManager is process-wide, so these settings affect every WebView in the
					// app, not only this one.
					CookieManager cookieManager = CookieManager.getInstance();
					CookieManager.setAcceptFileSchemeCookies(true);
					cookieManager.setAcceptCookie(true);
					cookieManager.acceptCookie();
				}

				// enable third-party cookies for this webview
				if ("true".equals(params.get("ENABLE_COOKIES")) && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
				{
					// Third-party cookies are enabled per WebView, and only on versions above
					// KITKAT.
					CookieManager cookieManager = CookieManager.getInstance();
					cookieManager.setAcceptThirdPartyCookies(webView, true);
				}

				final WebSettings webSettings = webView.getSettings();
				webSettings.setSupportZoom(false);
				webSettings.setBuiltInZoomControls(false);
				webSettings.setJavaScriptEnabled(true);
				webSettings.setDomStorageEnabled(true);
				webView.setFocusable(true);
				webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

				final RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.FILL_PARENT);

				webView.setLayoutParams(params1);

				// setMediaPlaybackRequiresUserGesture is missing on older platforms. The
				// NoSuchMethodError is swallowed so setup continues with the platform default.
				try
				{
					webSettings.setMediaPlaybackRequiresUserGesture(false);
				}
				catch (NoSuchMethodError nsme)
				{
				}

				// The interface receives the callback and the WebView. It is exposed to page
				// script under the name JSInterface and also runs the timeout timer started below.
				final JSWebViewInterface jsInterface = new JSWebViewInterface(context, adContext, params, listener, executor, webView, callback);
				webView.addJavascriptInterface(jsInterface, "JSInterface");

				// Build.VERSION.SDK is the API level as a string; plugins are switched on only for
				// level 7 or lower.
				if (Integer.valueOf(Build.VERSION.SDK) <= 7)
				{
					webSettings.setPluginState(WebSettings.PluginState.ON);
				}

				webSettings.setUseWideViewPort(false);

				// Scrolling
				if ("true".equals(params.get("WEBVIEW_SCROLL_ENABLE")))
				{
					logger.debug("SCROLL ENABLED");
					webView.setVerticalScrollBarEnabled(true);
					webView.setHorizontalScrollBarEnabled(true);
					webView.setScrollContainer(true);
				}
				else
				{
					webView.setVerticalScrollBarEnabled(false);
					webView.setHorizontalScrollBarEnabled(false);
					// With scrolling off, the listener returns true only for ACTION_MOVE. Drags
					// are consumed so the page cannot scroll, while taps and other actions still
					// reach the page.
					webView.setOnTouchListener(new View.OnTouchListener()
					{
						@Override
						public boolean onTouch(View v, MotionEvent event)
						{
							return (event.getAction() == MotionEvent.ACTION_MOVE);
						}
					});
				}

				WebChromeClient wcc = new WebChromeClient()
				{

				};

				webView.setWebChromeClient(wcc);

				webView.bringToFront();
				webView.requestFocus(View.FOCUS_DOWN);
				webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
				webView.setBackgroundColor(Color.BLACK);

				String htmlPrefix = null;
				String htmlPostfix = null;
				
				final String rawPrefix = params.get("AD_UNIT_HTML_PREFIX");
				final String rawPostfix = params.get("AD_UNIT_HTML_POSTFIX");

				// Prefix and postfix are used only as a pair, and each has its backslashes
				// stripped like the content.
				if ((rawPrefix != null) && (rawPostfix != null))
				{
					htmlPostfix = rawPostfix.replaceAll("\\\\", "");
					htmlPrefix = rawPrefix.replaceAll("\\\\", "");
				}

				String htmlBase = content;

				// Scripts wrap the content only when both front and back scripts are non-blank.
				// Example: front <script>A</script>, content X, back <script>B</script>, prefix
				// <html> and postfix </html> give
				// <html><script>A</script>X<script>B</script></html>.
				if ((frontJs != null) && !frontJs.trim().isEmpty())
				{
					if ((backJs != null) && !backJs.trim().isEmpty())
					{
						htmlBase = frontJs + content + backJs;
					}
				}

				if ((htmlPrefix != null) && (htmlPostfix != null))
				{
					logger.debug("htmlBase uses our prefix/postfix html");
					htmlBase = htmlPrefix + htmlBase + htmlPostfix;
				}

				String jsRequestTimeout = params.get("JS_REQUEST_TIMEOUT");

				// A VPAID ad ignores htmlBase and builds its page from the prefix, front script,
				// variable declarations and its own middle and back scripts. Both variants need
				// the prefix and postfix.
				if ("true".equals(params.get("IS_VPAID")))
				{
					final String pid = params.get("PID_VALUE");
					final String sid = params.get("SID_VALUE");
					final String vpaidUrl = params.get("URL_URL_FOR_WEBVIEW");

					// pid and sid sit between middleJs and backJs, joined by &sid=, and each is
					// passed through escapeJsString. This variant wins over the URL variant when
					// both could apply.
					if ((pid != null) && (sid != null) && (htmlPrefix != null) && (htmlPostfix != null))
					{
						final String fullHtml = htmlPrefix + frontJs + buildVariableScript() + middleJs + escapeJsString(pid) + "&sid=" + escapeJsString(sid) + backJs + htmlPostfix;

						webView.loadDataWithBaseURL(baseUrl, fullHtml, "text/html", "UTF-8", null);

						if (jsRequestTimeout != null && !jsRequestTimeout.trim().isEmpty())
						{
							// Integer.parseInt throws on a non-numeric JS_REQUEST_TIMEOUT, and it
							// does so inside the posted task after the page load has started.
							jsInterface.timeoutTimerStart(callback, Integer.parseInt(jsRequestTimeout));
						}

						// The page is logged in two halves split at length / 2. For a 9-character
						// page, half is 4, giving the first 4 and then the last 5 characters.
						int half = fullHtml.length() / 2;
						logger.debug("htmlBase final content:\n\t " + fullHtml.substring(0, half));
						logger.debug(fullHtml.substring(half, fullHtml.length()));
					}
					else if ((vpaidUrl != null && !vpaidUrl.isEmpty()) && htmlPrefix != null && htmlPostfix != null)
					{
						// The URL variant places the escaped vpaid URL between urlMiddleJs and
						// urlBackJs.
						final String fullHtml = htmlPrefix + frontJs + buildVariableScript() + urlMiddleJs + escapeJsString(vpaidUrl) + urlBackJs + htmlPostfix;


						webView.loadDataWithBaseURL(baseUrl, fullHtml, "text/html", "UTF-8", null);

						if (jsRequestTimeout != null && !jsRequestTimeout.trim().isEmpty())
						{
							jsInterface.timeoutTimerStart(callback, Integer.parseInt(jsRequestTimeout));
						}

						int half = fullHtml.length() / 2;
						logger.debug("htmlBase final content:\n\t " + fullHtml.substring(0, half));
						logger.debug(fullHtml.substring(half, fullHtml.length()));
						
					
					}
					else
					{
						// Without pid and sid, or a URL, plus the prefix and postfix, the load
						// fails at once and no page is loaded.
						callback.apply(new LoadResult(false, null));
					}
				}
				else
				{
					// Non-VPAID ads load htmlBase as UTF-8 HTML, with baseUrl as the base for
					// relative references.
					webView.loadDataWithBaseURL(baseUrl, htmlBase, "text/html", "UTF-8", null);

					if (jsRequestTimeout != null && !jsRequestTimeout.trim().isEmpty())
					{
						jsInterface.timeoutTimerStart(callback, Integer.parseInt(jsRequestTimeout));
					}

					final int half = htmlBase.length() / 2;

					logger.debug("htmlBase final content:\n\t " + htmlBase.substring(0, half));
					logger.debug(htmlBase.substring(half, htmlBase.length()));
				}
			}
		});

		logger.debug("DERPDERPDERP ran webview");
	}

	private String buildVariableScript()
	{
		final StringBuilder javascriptVariableBuilder = new StringBuilder();

		String tagqa = params.get("TAGQA_VARIABLE");
		String playerId = params.get("PLAYERID_VARIABLE");
		String playerContainerId = params.get("PLAYERCONTAINERID_VARIABLE");
		String playerWidth = params.get("PLAYERWIDTH_VARIABLE");
		String playerHeight = params.get("PLAYERHEIGHT_VARIABLE");
		String controls = params.get("CONTROLS_VARIABLE");
		String render = params.get("RENDER_VARIABLE");
		String appName = params.get("APPNAME_VARIABLE");
		String appVersion = params.get("APPVERSION_VARIABLE");
		String bundleId = params.get("PACKAGE_NAME");
		String appStoreUrl = "http%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3D" + bundleId;
		String dnt = params.get("DNT_VARIABLE");
		// AND_ID is preferred; ANDROID_ID is read only when AND_ID is absent.
		String aid = params.get("AND_ID") != null ? params.get("AND_ID") : params.get("ANDROID_ID");
		String idfa = params.get("IDFA_VARIABLE");
		String latitude = params.get("LATITUDE_VARIABLE");
		String longitude = params.get("LONGITUDE_VARIABLE");
		String tracki = params.get("TRACKI_VARIABLE");
		String trackc = params.get("TRACKC_VARIABLE");
		String custom1 = params.get("CUSTOM1_VARIABLE");
		String custom2 = params.get("CUSTOM2_VARIABLE");
		String custom3 = params.get("CUSTOM3_VARIABLE");
		String videourl = params.get("VIDEOURL_VARIABLE");
		String viewMode = params.get("VIEWMODE_VARIABLE");
		String companionId = params.get("COMPANIONID_VARIABLE");

		String pubMacros = params.get("PUBMACROS_VARIABLE");
		
		
		Map<String, String> variableMap = new HashMap<String, String>();

		variableMap.put("tagqa", tagqa == null ? "" : tagqa);
		variableMap.put("playerId", playerId == null ? "" : playerId);
		variableMap.put("playerContainerId", playerContainerId == null ? "" : playerContainerId);
		variableMap.put("playerWidth", playerWidth == null ? "" : playerWidth);
		variableMap.put("playerHeight", playerHeight == null ? "" : playerHeight);
		variableMap.put("controls", controls == null ? "" : controls);
		variableMap.put("render", render == null ? "" : render);
		variableMap.put("appname", appName == null ? "" : appName);
		variableMap.put("appversion", appVersion == null ? "" : appVersion);
		variableMap.put("bundleid", bundleId == null ? "" : bundleId);
		variableMap.put("appstoreurl", appStoreUrl == null ? "" : appStoreUrl);
		variableMap.put("dnt", dnt == null ? "" : dnt);
		variableMap.put("aid", aid == null ? "" : aid);
		variableMap.put("idfa", idfa == null ? "" : idfa);
		variableMap.put("latitude", latitude == null ? "" : latitude);
		variableMap.put("longitude", longitude == null ? "" : longitude);
		variableMap.put("tracki", tracki == null ? "" : tracki);
		variableMap.put("trackc", trackc == null ? "" : trackc);
		variableMap.put("custom1", custom1 == null ? "" : custom1);
		variableMap.put("custom2", custom2 == null ? "" : custom2);
		variableMap.put("custom3", custom3 == null ? "" : custom3);
		variableMap.put("videourl", videourl == null ? "" : videourl);
		variableMap.put("viewMode", viewMode == null ? "" : viewMode);
		variableMap.put("companionId", companionId == null ? "" : companionId);
		variableMap.put("pubMacros", pubMacros == null ? "" : pubMacros);

		for (Map.Entry<String, String> entry : variableMap.entrySet())
		{
			javascriptVariableBuilder.append("var ").append(entry.getKey()).append(" = '").append(escapeJsString(entry.getValue())).append("';");
		}

		return javascriptVariableBuilder.toString();
	}

	private static String escapeJsString(final String value)
	{
		final StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			final char c = value.charAt(i);
			if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c < 0x20 || c == '\u2028' || c == '\u2029')
			{
				sb.append(String.format("\\u%04x", (int) c));
			}
			else
			{
				sb.append(c);
			}
		}
		return sb.toString();
	}

}
