/*
 * Turns an HTML ad into a WebView inside a RelativeLayout holder, with every behaviour switched by
 * string flags from the ad's property map. The constructor pulls the markup out of
 * WEBVIEW_CONTENT, rejects blank markup, and may turn on cookies or fire impression trackers at
 * once. load builds and configures the WebView and installs a client that sorts navigations into
 * close, click, store, deep-link and mail cases. It then wraps the markup in a page, picks a
 * holder layout, loads the page now or defers it, and hands the holder to the SolicitListener
 * through onAdLoaded. A task submitted to the TaskRunner during load posts runShownActions to the
 * main thread, and start only calls the runner's start. load sets webView, htmlContent and
 * solicitListener, which runShownActions and the clients read later; clickHandled is kept on the
 * instance so click handling runs at most once per ad.
 */
package welrenex;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every flag is read through copyProperties() at the point of use, never from a cached map, and
 * most flags count only when their value is exactly "true".
 */
public class WebViewAd extends AbstractAdProperties {

    private static final Logger LOG = LoggerFactory.getLogger(WebViewAd.class);

    /**
     * Wraps the executor passed to the constructor; load submits the shown-actions task to it, and
     * start calls its start.
     */
    private final TaskRunner taskRunner;

    /**
     * Ad markup from WEBVIEW_CONTENT, never blank once the constructor returns; backslashes are
     * stripped unless DONT_ESCAPE_RAW is "true".
     */
    private final String content;

    private final AdContext adContext;
    private final Executor executor;
    /**
     * Built from the same properties; supplies the impression and click URL lists that UrlPinger
     * pings.
     */
    private TrackingUrls trackers;

    private final AdEventListener adEventListener;
    /**
     * Created fresh on every load and null before the first one, which is why runShownActions and
     * onDismissed test it.
     */
    private WebView webView;
    /**
     * Set by the first navigation that is neither ignored nor the close URL, so onShown and the
     * click trackers in that path fire once for this ad even across several loads.
     */
    private boolean clickHandled = false;

    private final Context context;

    /**
     * Progress overlay made once in the constructor; runShownActions adds it to the WebView under
     * CONSTRUCT_ON_SHOW, and onPageFinished removes it.
     */
    private final RelativeLayout container;

    /**
     * Final page string built in load; runShownActions loads it later when CONSTRUCT_ON_SHOW
     * defers loading.
     */
    private String htmlContent;

    /**
     * Assigned at the start of load and used by the navigation client for onStart, onComplete and
     * onPause, and by load itself for onAdLoaded.
     */
    SolicitListener solicitListener;

    public WebViewAd(Context context,
                     AdContext adContext,
                     Map<String, String> properties,
                     AdEventListener listener,
                     ExecutorService executor) throws AdException {
        super(properties);
        this.taskRunner = new TaskRunner(executor);
        this.adContext = adContext;
        this.executor = executor;
        this.adEventListener = listener;
        this.context = context;
        trackers = new TrackingUrls(properties);

        // replaceAll takes a regex, so "\\\\" matches one backslash and every backslash is
        // removed; for example <div class=\"a\"> becomes <div class="a">.
        if ("true".equals(copyProperties().get("DONT_ESCAPE_RAW"))) {
            content = copyProperties().get("WEBVIEW_CONTENT");
        } else {
            content = copyProperties().get("WEBVIEW_CONTENT").replaceAll("\\\\", "");
        }

        // The cast requires ProgressOverlay.createView to return a RelativeLayout.
        container = (RelativeLayout) new ProgressOverlay(context).createView();

        container.setBackgroundColor(Color.BLACK);

        LOG.debug("webview content = " + content);

        // trim makes whitespace-only markup count as empty, so an ad of just spaces or newlines is
        // rejected.
        if (content.trim().length() == 0) {
            throw new AdException("Nothing to render");
        }

        if ("".equals("dev")) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    WebView.setWebContentsDebuggingEnabled(true);
                }
            }});
        }

        // Runs in the constructor, before load creates any WebView, and switches on cookies for
        // the whole process, including file-scheme cookies.
        if ("true".equals(copyProperties().get("ENABLE_COOKIES_GLOBAL"))) {
            CookieManager cookieManager = CookieManager.getInstance();
            CookieManager.setAcceptFileSchemeCookies(true);
            cookieManager.setAcceptCookie(true);
            cookieManager.acceptCookie();
        }

        // Pings impressions at construction time; runShownActions makes the same case-insensitive
        // check and skips its own ping, so impressions are sent once.
        if ("true".equalsIgnoreCase(copyProperties().get("IMPRESSIONS_ON_LOAD"))) {
            UrlPinger.track(new NetworkChecker(context), trackers.getImpressionUrls());
        }

    }

    @Override
    public void load(SolicitListener listener) {
        solicitListener = listener;

        // Filled only near the end of load, after the navigation client is installed; the client
        // and the onAdLoaded callback read it lazily, when a click or show happens.
        final ValueHolder<RelativeLayout> holder = new ValueHolder<RelativeLayout>();

        webView = new WebView(context);

        // The task posts back to the main looper because runShownActions touches the WebView, and
        // WebView calls belong on the UI thread.
        taskRunner.submit(new Runnable() {

            @Override
            public void run() {
                LOG.debug("shown runner running");

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        LOG.debug("shown runner running main");

                        runShownActions();
                    }
                });
            }
        });

        // Allows third-party cookies for this view only, separate from the process-wide
        // ENABLE_COOKIES_GLOBAL switch.
        if ("true".equals(copyProperties().get("ENABLE_COOKIES"))) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        // Without PRE_RENDER the cache is cleared and normal cache rules apply; with it, cached
        // resources are used even if stale, which lets a pre-rendered page's fetches be reused.
        if (!"true".equals(copyProperties().get("PRE_RENDER"))) {
            webView.clearCache(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        webView.setFocusable(true);

        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.setScrollContainer(false);

        if ("true".equals(copyProperties().get("MIXED_CONTENT"))) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // Consume move events so the page does not scroll
        webView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });

        WebSettings settings = webView.getSettings();

        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setJavaScriptEnabled(true);

        // setMediaPlaybackRequiresUserGesture does not exist on older API levels, so the
        // NoSuchMethodError is swallowed and autoplay is left at its default there.
        try {
            settings.setMediaPlaybackRequiresUserGesture(false);
        } catch (NoSuchMethodError e) {
        }

        // Build.VERSION.SDK is the API level as a string; plugins are turned on only at level 7 or
        // lower.
        if (Integer.valueOf(Build.VERSION.SDK).intValue() <= 7) {
            settings.setPluginState(PluginState.ON);
        }

        settings.setUseWideViewPort(false);

        // Only the key's presence counts, so even "false" turns the scrollbars on.
        if (copyProperties().get("WEBVIEW_SCROLL_ENABLE") != null) {
            webView.setVerticalScrollBarEnabled(true);
            webView.setHorizontalScrollBarEnabled(true);
        } else {
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
        }

        webView.setWebViewClient(new WebViewClient() {

            // Per-client flags: clickFired mirrors clickHandled for this client, and launched
            // stops CLICK_LAUNCHES from opening more than one external activity.
            private boolean clickFired;

            private boolean launched;

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                try {
                    String ignore = copyProperties().get("IGNORE_REDIRECT");

                    boolean shouldOverrideUrl = false;

                    if ((ignore != null) && (url.contains(ignore))) {
                        shouldOverrideUrl = true;
                    } else {
                        String closeUrl = copyProperties().get("CLOSE_URL");
                        LOG.debug("close URL " + closeUrl);
                        LOG.debug("URL " + url);
                        LOG.debug("close URL equals " + url.equals(closeUrl));
                        if ((closeUrl != null) && (url.equals(closeUrl))) {
                            if ("true".equals(copyProperties().get("VIDEO_CALLBACKS_SPECIAL"))) {
                                solicitListener.onComplete(false);
                            }

                            solicitListener.onStart();
                            shouldOverrideUrl = true;
                        } else {
                            LOG.debug("should override4 " + url);

                            // The first click reports onShown to the event listener, pings click
                            // trackers unless DONT_FIRE_CLICK_TRACKERS is present with any value,
                            // and under CLICK_FREELY stretches the WebView to fill the holder.
                            if ((!clickFired) && (!WebViewAd.this.clickHandled)) {
                                WebViewAd.this.clickHandled = true;
                                clickFired = true;

                                WebViewAd.this.adEventListener.onShown();

                                if (copyProperties().get("DONT_FIRE_CLICK_TRACKERS") == null) {
                                    UrlPinger.track(new NetworkChecker(WebViewAd.this.context), trackers.getClickUrls());
                                }

                                if ("true".equals(copyProperties().get("CLICK_FREELY"))) {
                                    RelativeLayout.LayoutParams lp
                                            = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

                                    lp.addRule(RelativeLayout.CENTER_IN_PARENT);

                                    holder.get().updateViewLayout(webView, lp);
                                }
                            }

                            LOG.debug("should overriding url: " + url);

                            boolean isDeepLink = false;

                            Pattern p = Pattern.compile(".*?:\\/\\/");

                            Matcher match = p.matcher(url);

                            boolean matchFound = match.find();

                            if (matchFound) {
                                if (!url.startsWith("http")) {
                                    isDeepLink = true;
                                }
                            }

                            LOG.debug("isDeepLink " + isDeepLink);

                            if (url.contains("intent://")) {
                                String[] parts = url.split(";");

                                for (String line : parts) {
                                    if (line.startsWith("package=")) {
                                        String clean = line.replace("package=", "");
                                        String marketURL = "market://details?id=" + clean;

                                        try {

                                            LOG.debug("marketURL url: " + marketURL);

                                            Uri uri = Uri.parse(marketURL);

                                            Intent intent = new Intent("android.intent.action.VIEW", uri);
                                            // FLAG_ACTIVITY_NEW_TASK is needed because the stored
                                            // Context may not be an Activity.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                            RelativeLayout.LayoutParams lp
                                                    = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                                            lp.addRule(RelativeLayout.CENTER_IN_PARENT);

                                            // A centered spinner is placed over the holder while
                                            // the external activity opens.
                                            holder.get().addView(new ProgressBar(WebViewAd.this.context), lp);

                                            if ("true".equals(copyProperties().get("VIDEO_CALLBACKS_SPECIAL"))) {
                                                solicitListener.onComplete(false);
                                            }

                                            WebViewAd.this.context.startActivity(intent);
                                        } catch (ActivityNotFoundException anfe) {
                                            LOG.error("ERROR:", anfe);
                                        }

                                        break;
                                    }
                                }

                                shouldOverrideUrl = true;
                            } else if ((!url.contains("play.google")) && (!url.contains("market://")) && (!isDeepLink)) {
                                if (url.contains("mailto:")) {
                                    String[] mailParts = url.split(":");

                                    Intent intent = new Intent("android.intent.action.SENDTO", Uri.fromParts("mailto", mailParts[1], null));
                                    intent.putExtra("android.intent.extra.SUBJECT", "");
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    if ("true".equals(copyProperties().get("VIDEO_CALLBACKS_SPECIAL"))) {
                                        solicitListener.onComplete(false);
                                    }

                                    WebViewAd.this.context.startActivity(Intent.createChooser(intent, "Send email..."));
                                } else {
                                    // With CLICK_LAUNCHES the first web URL opens externally and
                                    // every later navigation in this client is swallowed. Without
                                    // it the default client decides, and the page loads inside the
                                    // WebView.
                                    if ("true".equals(copyProperties().get("CLICK_LAUNCHES"))) {
                                        if (!launched) {
                                            launched = true;

                                            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                            RelativeLayout.LayoutParams lp
                                                    = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

                                            lp.addRule(RelativeLayout.CENTER_IN_PARENT);

                                            holder.get().addView(new ProgressBar(WebViewAd.this.context), lp);

                                            if ("true".equals(copyProperties().get("VIDEO_CALLBACKS_SPECIAL"))) {
                                                solicitListener.onComplete(false);
                                            }

                                            WebViewAd.this.context.startActivity(intent);
                                            shouldOverrideUrl = true;
                                        } else {

                                            shouldOverrideUrl = true;
                                        }

                                    } else {
                                        shouldOverrideUrl = super.shouldOverrideUrlLoading(v, url);
                                    }
                                }
                            } else {
                                // Store and deep-link URLs are always swallowed, even when no
                                // activity can handle them; the ActivityNotFoundException is only
                                // logged.
                                try {
                                    LOG.debug("overriding url: " + url);

                                    if ("true".equals(copyProperties().get("FIRE_CLICKS_FOR_PLAYSTORE"))) {
                                        UrlPinger.track(new NetworkChecker(WebViewAd.this.context), WebViewAd.this.trackers.getClickUrls());
                                    }

                                    Uri uri = Uri.parse(url);

                                    Intent intent = new Intent("android.intent.action.VIEW", uri);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    RelativeLayout.LayoutParams lp
                                            = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                                    lp.addRule(RelativeLayout.CENTER_IN_PARENT);

                                    holder.get().addView(new ProgressBar(WebViewAd.this.context), lp);

                                    if ("true".equals(copyProperties().get("VIDEO_CALLBACKS_SPECIAL"))) {
                                        solicitListener.onComplete(false);
                                    }

                                    WebViewAd.this.context.startActivity(intent);
                                } catch (ActivityNotFoundException anfe) {
                                    LOG.error("ERROR:", anfe);
                                }

                                shouldOverrideUrl = true;
                            }
                        }
                    }

                    return shouldOverrideUrl;
                } catch (Throwable t) {
                    LOG.error("ERROR", t);
                    return false;
                }
            }

            // Runs for every page that finishes, so ON_PAGE_FINISHED_JS is injected again after
            // each navigation that completes in the view.
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                try {
                    if ("true".equals(copyProperties().get("VIDEO_CALLBACKS_SPECIAL"))) {
                        solicitListener.onPause();
                    }

                    LOG.debug("onpagefinished");

                    if ("true".equals(copyProperties().get("CONSTRUCT_ON_SHOW"))) {
                        if (WebViewAd.this.webView != null) {
                            // Removes the overlay that runShownActions added before loading under
                            // CONSTRUCT_ON_SHOW.
                            WebViewAd.this.webView.removeView(WebViewAd.this.container);
                        }
                    }

                    // new Handler() binds to the calling thread's looper; onPageFinished arrives
                    // on the UI thread, so the script runs there about 10 ms later.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            String js = copyProperties().get("ON_PAGE_FINISHED_JS");

                            if (js != null) {
                                WebViewScripts.injectJavascript(js, webView);
                            }
                        }
                    }, 10L);
                } catch (Throwable t) {
                    LOG.error("ERROR", t);
                }
            }


        });

        webView.setWebChromeClient(new WebChromeClient() {

        });

        // The prefix and postfix are used only as a pair: if either is missing both become null,
        // and if both are present their backslashes are stripped, as the content's were.
        String prefix = copyProperties().get("AD_UNIT_HTML_PREFIX");
        String postfix = copyProperties().get("AD_UNIT_HTML_POSTFIX");

        if ((prefix == null) || (postfix == null)) {
            prefix = null;
            postfix = null;
        } else {
            postfix = postfix.replaceAll("\\\\", "");
            prefix = prefix.replaceAll("\\\\", "");
        }

        String useOwnPrefixes = copyProperties().get("AD_UNIT_HTML_POSTFIX");

        if ((useOwnPrefixes == null)) {
            useOwnPrefixes = null;
        }


        // The page is built in one of three ways: the supplied prefix and postfix around the raw
        // content, the content's own body re-wrapped, or a default template with a black
        // background and images stretched from the top-left corner to full size.
        String htmlBase = "";
        String height = "height: 100%; ";
        StringBuilder finalBase = new StringBuilder();

        String bkg = "background: black";
        // This is an exact substring test, so a tag with attributes such as <body class="x"> does
        // not count as a body.
        boolean bodyHit = content.contains("<body>");

        if ((prefix != null) && (postfix != null)) {
            LOG.debug("htmlBase uses our prefix/postfix html");
            finalBase.append(prefix);
            finalBase.append(content);
            finalBase.append(postfix);
            htmlBase = finalBase.toString();

            LOG.debug("added together " + htmlBase);

        } else if ((content.contains("<html>")) && (useOwnPrefixes != null) && (useOwnPrefixes.equals("true"))) {

            LOG.debug("htmlBase uses its own html");

            // prefix and postfix are always null here, because the first branch takes every case
            // where both are set, so the default template is always used. For
            // "<html><body><p>Hi</p></body></html>", open is 6+6=12 and close is 21, which keeps
            // "<p>Hi</p>".
            if (bodyHit) {
                finalBase = new StringBuilder();

                if (prefix == null) {
                    prefix = "<!DOCTYPE HTML><html><head><style type='text/css'>body{" + bkg + "}img{position:absolute; " + "left:0; " + "top:0; " + height + "width: 100%;}div{max-width: 100%; max-height: 100%;}</style></head><body>";
                }

                if (postfix == null) {
                    postfix = "</body></html>";
                }

                int open = content.indexOf("<body>");

                open += "<body>".length();

                int close = content.indexOf("</body>", open);

                String compositeAdUnit = content.substring(open, close);

                finalBase.append(prefix);
                finalBase.append(compositeAdUnit);
                finalBase.append(postfix);

                htmlBase = finalBase.toString();
            } else {
                LOG.debug("htmlbase untouched");
                htmlBase = content;
            }
        } else {
            LOG.debug("htmlBase uses our html");
            // The body tags are added only when the content has none; for example "<img
            // src='a.png'>" becomes ...</head><body><img src='a.png'></body></html>.
            htmlBase = "<!DOCTYPE HTML><html><head><style type='text/css'>body{" + bkg + "}img{position:absolute; " + "left:0; " + "top:0; " + height + "width: 100%;}div{max-width: 100%; max-height: 100%;}</style></head>"
                    + (bodyHit ? "" : "<body>") + content
                    + (bodyHit ? "" : "</body>")
                    + "</html>";
        }

        // USE_HTMLBASE and UNESCAPE_SPECIAL count by presence alone; USE_HTMLBASE discards the
        // built page and loads the raw content.
        if (copyProperties().containsKey("USE_HTMLBASE")) {
            LOG.debug("use htmlbase");
            htmlContent = content;
        } else if (copyProperties().containsKey("UNESCAPE_SPECIAL")) {
            // Undo escaped '=' and '&' and strip a surrounding CDATA wrapper
            htmlContent = htmlBase.replaceAll("u003d", "=").replaceAll("u0026", "&");
            // The test looks at the start of the whole page, so it can match only when the
            // assembled page begins with "CDATA[". The default template starts with <!DOCTYPE and
            // never matches; a trailing "]]>" is removed only when present.
            if (htmlContent.startsWith("CDATA[")) {
                htmlContent = htmlContent.substring("CDATA[".length(), htmlContent.length());
                if (htmlContent.endsWith("]]>")) {
                    htmlContent = htmlContent.substring(0, htmlContent.length() - "]]>".length());
                }
            }
        } else {
            htmlContent = htmlBase;
        }

        LOG.debug("finalBase is: " + htmlContent);

        // Deferred page load, handed to the aspect layouts so they control when it runs, while the
        // plain layouts call it directly. With CONSTRUCT_ON_SHOW and no PRE_RENDER it does
        // nothing, and runShownActions loads the page instead.
        final Mapper<Void, Void> loadHtml = new Mapper<Void, Void>() {
            @Override
            public Void apply(Void v) {
                if (!"true".equals(copyProperties().get("CONSTRUCT_ON_SHOW"))) {
                    LOG.debug("CONSTRUCT_ON_SHOW IS FALSE");

                    String baseUrl = copyProperties().get("BASE_URL");

                    // A blank or whitespace BASE_URL becomes null, so the page gets no base URL of
                    // its own.
                    if ((baseUrl == null) || (baseUrl.trim().equals(""))) {
                        baseUrl = null;
                    }
                    LOG.debug("finalBase " + htmlContent);
                    webView.loadDataWithBaseURL(baseUrl, htmlContent, "text/html", "UTF-8", null);
                } else {
                    if ("true".equals(copyProperties().get("PRE_RENDER"))) {
                        LOG.debug("pre rendering");

                        // An off-screen WebView that is never attached loads the same page, so
                        // that its fetches can be served from the HTTP cache, which the main view
                        // reads first under PRE_RENDER.
                        WebView wv = new WebView(context);
                        wv.getSettings().setJavaScriptEnabled(true);
                        wv.setWebViewClient(new WebViewClient() {
                            public void onPageFinished(WebView view, String url) {
                                super.onPageFinished(view, url);
                                LOG.debug("pre render done ");
                            }

                            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                                super.onReceivedError(view, errorCode, description, failingUrl);
                                LOG.debug("error:" + failingUrl);
                            }

                            // Every navigation in the pre-render view is swallowed, so it never
                            // leaves the page or launches anything.
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                LOG.debug("swallowing " + url);
                                return true;
                            }

                            public void onLoadResource(WebView view, String url) {
                                super.onLoadResource(view, url);
                                LOG.debug("resource " + url);
                            }

                            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                                LOG.debug("shouldInterceptRequest " + url);

                                // Requests matching a blacklisted pattern get an empty JSON body
                                String prerenderBl = copyProperties().get("PRE_RENDER_BLACKLIST");
                                if ((prerenderBl != null) && (!prerenderBl.equals(""))) {
                                    // Patterns are separated by "!!!" and matched with find(), so
                                    // a partial match is enough; "track!!!beacon" blocks any URL
                                    // that contains either word.
                                    String[] bl = prerenderBl.split("!!!");

                                    for (String s : bl) {
                                        Pattern p = Pattern.compile(s);

                                        Matcher m = p.matcher(url);

                                        if (m.find()) {
                                            LOG.debug("overriding " + url);

                                            ByteArrayInputStream bin = new ByteArrayInputStream("{}".getBytes());

                                            return new WebResourceResponse("application/json", "UTF-8", bin);
                                        }
                                    }
                                }

                                return super.shouldInterceptRequest(view, url);
                            }
                        });
                        String baseUrl = copyProperties().get("BASE_URL");

                        if ((baseUrl == null) || (baseUrl.trim().equals(""))) {
                            baseUrl = null;
                        }
                        LOG.debug("finalBase " + htmlContent);
                        wv.loadDataWithBaseURL(baseUrl, htmlContent, "text/html", "UTF-8", null);
                    }
                }
                return null;
            }
        };

        webView.bringToFront();
        webView.requestFocus(View.FOCUS_DOWN);

        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        webView.setOnTouchListener(new OnTouchListener() {

            public boolean onTouch(View view, MotionEvent event) {
                // Every tap reports onShown twice, once on ACTION_DOWN and once on ACTION_UP.
                // Returning false lets the WebView still handle the touch, so the page receives
                // the tap.
                switch (event.getAction()) {
                    default:
                        break;
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:

                        if (!view.hasFocus()) {
                            view.requestFocus();
                        }

                        WebViewAd.this.adEventListener.onShown();
                }

                return false;
            }
        });

        webView.setBackgroundColor(Color.BLACK);

        // Only the key's presence counts. Sizes come from AD_UNIT_SIZE_* and fall back to
        // AD_SPACE_*; a value that does not parse as an integer after trimming, such as "320px",
        // is logged and leaves WRAP_CONTENT.
        if (copyProperties().get("WEBVIEW_SIZE_MEASURED") != null) {
            int sizeHeight = LayoutParams.WRAP_CONTENT;
            int sizeWidth = LayoutParams.WRAP_CONTENT;

            String width = copyProperties().get("AD_UNIT_SIZE_WIDTH");
            String heightStr = copyProperties().get("AD_UNIT_SIZE_HEIGHT");

            if (width == null) {
                width = copyProperties().get("AD_SPACE_WIDTH");
            }

            if (heightStr == null) {
                heightStr = copyProperties().get("AD_SPACE_HEIGHT");
            }

            LOG.info(" ad content width " + width);
            LOG.info("ad content height " + heightStr);

            if (width != null) {
                try {
                    sizeWidth = DimensionUtils.dipToPixels(context.getResources(), Integer.parseInt(width.trim()));
                } catch (NumberFormatException nfe) {
                    LOG.error("ERROR:", nfe);
                }
            }
            if (heightStr != null) {
                try {
                    sizeHeight = DimensionUtils.dipToPixels(context.getResources(), Integer.parseInt(heightStr.trim()));
                } catch (NumberFormatException nfe) {
                    LOG.error("ERROR:", nfe);
                }
            }

            // The aspect layouts get the WebView and loadHtml and take over loading. The scaled
            // layout needs API 11 or later; older devices fall through to the fixed-size layout.
            if ("true".equals(copyProperties().get("DYNAMIC_FILL_SIZE"))) {
                LOG.debug("dynamic fill size");

                RelativeLayout finalHolder = new AspectFitLayout(context, sizeWidth, sizeHeight, webView, loadHtml);
                holder.set(finalHolder);
            } else if (("true".equals(copyProperties().get("WEBVIEW_SIZE_MEASURED_SCALED"))) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) {
                LOG.debug("webview size measured scaled");
                RelativeLayout finalHolder = new AspectScaleLayout(context, sizeWidth, sizeHeight, webView, loadHtml);
                holder.set(finalHolder);
            } else {
                RelativeLayout.LayoutParams relp = new RelativeLayout.LayoutParams(sizeWidth, sizeHeight);

                if (!"true".equals(copyProperties().get("NOT_CENTERED"))) {
                    LOG.debug("centered in parent 1");
                    relp.addRule(RelativeLayout.CENTER_IN_PARENT);
                }

                RelativeLayout finalHolder = new RelativeLayout(context);

                loadHtml.apply(null);

                holder.set(finalHolder);

                finalHolder.addView(webView, relp);
            }
        } else {
            // The same constant is used for both dimensions: MATCH_PARENT by MATCH_PARENT, or
            // WRAP_CONTENT by WRAP_CONTENT when WEBVIEW_SIZE_WRAP_CONTENT is present with any
            // value.
            int width = LayoutParams.MATCH_PARENT;
            if (copyProperties().get("WEBVIEW_SIZE_WRAP_CONTENT") != null) {
                LOG.debug("wrapping content");
                width = LayoutParams.WRAP_CONTENT;
            }

            RelativeLayout.LayoutParams relp = new RelativeLayout.LayoutParams(width, width);

            if (!"true".equals(copyProperties().get("NOT_CENTERED"))) {
                LOG.debug("centered in parent 2");

                relp.addRule(RelativeLayout.CENTER_IN_PARENT);
            }

            RelativeLayout finalHolder = new RelativeLayout(context);

            holder.set(finalHolder);

            loadHtml.apply(null);

            holder.get().addView(webView, relp);
        }

        // Replaces whatever size was chosen above with full size. updateViewLayout requires the
        // WebView to be a child of the holder already.
        if ("true".equals(copyProperties().get("MATCH_PARENT"))) {
            RelativeLayout.LayoutParams relp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            if (!"true".equals(copyProperties().get("NOT_CENTERED"))) {
                LOG.debug("centered in parent 3");

                relp.addRule(RelativeLayout.CENTER_IN_PARENT);
            }
            holder.get().updateViewLayout(webView, relp);
        }

        if ("true".equals(copyProperties().get("BACKGROUND_TRANSPARENT"))) {
            holder.get().setBackgroundColor(Color.TRANSPARENT);
        } else {
            holder.get().setBackgroundColor(Color.BLACK);
        }

        // The presenter receives the holder; on show, both holder and WebView are stretched to
        // fill their parents. On dismiss, ON_DISMISSED_JS runs before the WebView is pointed at an
        // empty URL.
        solicitListener.onAdLoaded(new AdPresenter(adContext, holder.get()), new AdEventCallback() {
            @Override
            public void onShown() {
                fillParent(holder.get());
                fillParent(webView);
            }

            @Override
            public void onDismissed() {
                String js = copyProperties().get("ON_DISMISSED_JS");

                if (js != null) {
                    WebViewScripts.injectJavascript(js, webView);
                }

                if (webView != null) {
                    webView.loadUrl("");
                }
            }
        });
    }

    /**
     * Does nothing when the view is detached or its parent is not a ViewGroup; otherwise the
     * view's layout params must be RelativeLayout.LayoutParams, or the cast throws
     * ClassCastException.
     */
    public static void fillParent(View v) {
        ViewParent vp = v.getParent();

        if ((vp == null || !(vp instanceof ViewGroup))) {
            return;
        }

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();

        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.MATCH_PARENT;

        ((ViewGroup)vp).updateViewLayout(v, lp);
    }

    /**
     * Runs on the main thread. Under CONSTRUCT_ON_SHOW it shows the overlay and loads the page
     * only now. htmlContent is assigned later in load than the task is submitted, so the load is
     * skipped while it is still null.
     */
    private void runShownActions() {
        LOG.debug("do shown shit");

        if ("true".equals(copyProperties().get("CONSTRUCT_ON_SHOW"))) {
            if ((webView != null) && (htmlContent != null)) {
                LOG.debug("CONSTRUCT_ON_SHOW HIT");

                webView.addView(container);

                String baseUrl = copyProperties().get("BASE_URL");

                if ((baseUrl == null) || (baseUrl.trim().equals(""))) {
                    baseUrl = null;
                }
                LOG.debug("finalBase " + htmlContent);
                webView.loadDataWithBaseURL(baseUrl, htmlContent, "text/html", "UTF-8", null);
            }
        }

        // ON_SHOWN_JS waits 200 ms by default; ON_SHOWN_JS_TIMER must be an integer string, so
        // "500" makes it wait 500 ms.
        int timerVal = 200;

        String timer = copyProperties().get("ON_SHOWN_JS_TIMER");

        if (timer != null) {
            timerVal = Integer.parseInt(copyProperties().get("ON_SHOWN_JS_TIMER"));
        }

        new Handler().postDelayed(new Runnable() {
            public void run() {
                String js = copyProperties().get("ON_SHOWN_JS");

                if (js != null) {
                    WebViewScripts.injectJavascript(js, webView);
                }
            }
        }, timerVal);

        // Impressions fire here unless DONT_FIRE_IMP_TRACKERS is present with any value, or
        // IMPRESSIONS_ON_LOAD already fired them in the constructor.
        if ((copyProperties().get("DONT_FIRE_IMP_TRACKERS") == null) &&
                (!"true".equalsIgnoreCase(copyProperties().get("IMPRESSIONS_ON_LOAD")))) {
            UrlPinger.track(new NetworkChecker(context), trackers.getImpressionUrls());
        }

        // ViewSetup runs last, with a fresh copy of all properties, after loading and tracking are
        // queued.
        ViewSetup.apply(webView, copyProperties());
    }


    @Override
    public void start() {
        LOG.debug("ad view shown");

        // Starts the runner that holds the shown-actions task which load submitted.
        taskRunner.start();
    }

}
