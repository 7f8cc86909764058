package welrenex;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.welrenex.imd.MraidInterface;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The controller owns every view it creates. adLayout is the root handed out through AdPresenter,
 * and the ad listener from createListener tears that root down on dismissal.
 */
public class MraidController extends AbstractAdProperties
{

  private static final Logger logger = LoggerFactory.getLogger(MraidController.class);

  /**
   * Holds the creative's web view, created in load(). Every script injection and resize targets
   * it, and it pauses and resumes itself as it leaves or joins a window.
   */
  private ReflectiveWebView mraidWebView;
  /**
   * Is null until playVideo runs on the main thread. After that it sits above the creative in
   * adLayout and is cleared again in onDismissed.
   */
  private WebView videoWebView;

  /**
   * Holds the final HTML document that load() assembles and loadContent() passes to
   * loadDataWithBaseURL.
   */
  private String htmlBase;

  /**
   * Is the black root container passed to AdPresenter. It holds mraidWebView, plus videoWebView
   * once a video plays.
   */
  private RelativeLayout adLayout;

  /**
   * Is set at the start of load(). It is passed on to the JavaScript bridge and receives onClose
   * when the page sends a plain expand command.
   */
  private SolicitListener solicitListener;

  /**
   * Starts as DEFAULT. resize refuses to run in LOADING, HIDDEN or EXPANDED, so once an expand has
   * happened, later resize commands are ignored.
   */
  private ViewState viewState = ViewState.DEFAULT;

  /**
   * Is built in load() by createListener and handed to the host together with the presenter in
   * onAdLoaded.
   */
  private AdEventCallback adListener;

  /**
   * Wraps the shared executor. load() submits the shown-callback to it, and start() calls its
   * start.
   */
  private final TaskRunner callbackRunner;

  private final AdContext adContext;

  private ExecutorService executor;

  /**
   * Receives onDismissed for close commands and onShown for open commands, and is also passed to
   * the JavaScript bridge.
   */
  private final AdEventListener closeCallbacks;

  private final Context appContext;

  /**
   * Holds the impression and click URL lists that are built from the load properties.
   */
  private TrackingUrls trackingData;

  /**
   * Is used by resize to read the visible rectangle and the ad rectangle after the ad view has
   * been attached to it.
   */
  private final ViewMetrics screenMetrics;

  /**
   * Holds a progress overlay with a black background. It is added over the web view only on the
   * CONSTRUCT_ON_SHOW path, and onPageFinished removes it.
   */
  private final RelativeLayout placeholderLayout;

  /**
   * Does only property-driven setup here. No web view exists until load() runs.
   */
  public MraidController(final Context pAppContext, final AdContext pAdContext, final Map<String, String> pLoadProperties,
                         final AdEventListener pCloseCallbacks, final ExecutorService pExecutor)
  {
    super(pLoadProperties);
    this.callbackRunner = new TaskRunner(pExecutor);
    this.adContext = pAdContext;
    this.executor = pExecutor;

    if ("".equals("dev"))
    {
      new Handler(Looper.getMainLooper()).post(new Runnable()
      {
        @Override
        public void run()
        {
          if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
          {
            WebView.setWebContentsDebuggingEnabled(true);
          }
        }
      });


    }

    this.closeCallbacks = pCloseCallbacks;
    this.appContext = pAppContext;
    // Both the impression path and the click path read their URL lists from this one object.
    this.trackingData = new TrackingUrls(pLoadProperties);
    // The overlay is created eagerly, even though it is only added to the web view when
    // CONSTRUCT_ON_SHOW is set.
    this.placeholderLayout = (RelativeLayout) new ProgressOverlay(pAppContext).createView();
    this.placeholderLayout.setBackgroundColor(Color.BLACK);
    final DisplayMetrics metrics = pAppContext.getResources().getDisplayMetrics();
    this.screenMetrics = new ViewMetrics(pAppContext, metrics.density);

    // ENABLE_COOKIES_GLOBAL changes the process-wide CookieManager, including file-scheme cookies,
    // and not just this ad's view.
    if ("true".equals(this.copyProperties().get("ENABLE_COOKIES_GLOBAL")))
    {
      final CookieManager cookieManager = CookieManager.getInstance();
      CookieManager.setAcceptFileSchemeCookies(true);
      cookieManager.setAcceptCookie(true);
      cookieManager.acceptCookie();
    }

    // Impressions fire either here or in onAdViewShown, never both: both places test
    // IMPRESSIONS_ON_LOAD case-insensitively, with opposite outcomes.
    if ("true".equalsIgnoreCase(this.copyProperties().get("IMPRESSIONS_ON_LOAD")))
    {
      final NetworkChecker checker = new NetworkChecker(this.appContext);
      UrlPinger.track(checker, this.trackingData.getImpressionUrls());
    }

  }

  /**
   * Builds and configures the web view, wires its clients, assembles htmlBase and then reports the
   * ad as loaded either at once or later. It throws AdException when WEBVIEW_CONTENT is missing.
   */
  @Override
  public void load(final SolicitListener listener) throws AdException
  {
    // The listener has to be stored before loadContent runs, because the bridge built there reads
    // this field.
    MraidController.this.solicitListener = listener;

    // The submitted task only posts onAdViewShown to the main looper, because that method adds
    // views and injects scripts.
    this.callbackRunner.submit(new Runnable()
    {

      @Override
      public void run()
      {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
          @Override
          public void run()
          {
            MraidController.this.onAdViewShown();
          }
        });

      }
    });

    MraidController.logger.debug("creating mraid ad");

    this.adLayout = new RelativeLayout(this.appContext);

    this.adLayout.setBackgroundColor(Color.BLACK);

    // The anonymous subclass ties the page's lifecycle to window attachment: it pauses on detach
    // and resumes on attach.
    this.mraidWebView = new ReflectiveWebView(this.appContext, executor)
    {

      @Override
      protected void onDetachedFromWindow()
      {
        super.onDetachedFromWindow();
        MraidController.logger.debug("detached, pausing webview");
        try
        {
          // Looks up onPause by reflection and calls it. Every failure, including any Throwable,
          // is logged so that detaching never throws.
          mraidWebView.getClass().getMethod("onPause", (Class[]) null).invoke(mraidWebView, (Object[]) null);
        }
        catch (final InvocationTargetException e)
        {
          MraidController.logger.error("Error in onPause mraid webview<1>: " + e.getMessage());
        }
        catch (final NoSuchMethodException e)
        {
          MraidController.logger.error("Error in onPause mraid webview<2>: " + e.getMessage());
        }
        catch (final IllegalAccessException e)
        {
          MraidController.logger.error("Error in onPause mraid webview<3>: " + e.getMessage());
        }
        catch (final IllegalArgumentException e)
        {
          MraidController.logger.error("Error in onPause mraid webview<4>: " + e.getMessage());
        }
        catch (final Throwable e)
        {
          MraidController.logger.error("Error in onPause mraid webview<4>: " + e.getMessage());
        }
      }

      @Override
      protected void onAttachedToWindow()
      {
        super.onAttachedToWindow();
        MraidController.logger.debug("attached, resuming webview");
        try
        {
          // Does the same for onResume when the view is attached again. Errors are only logged.
          mraidWebView.getClass().getMethod("onResume", (Class[]) null).invoke(mraidWebView, (Object[]) null);
        }
        catch (final InvocationTargetException e)
        {
          MraidController.logger.error("Error in onResume mraid webview<1>: " + e.getMessage());
        }
        catch (final NoSuchMethodException e)
        {
          MraidController.logger.error("Error in onResume mraid webview<2>: " + e.getMessage());
        }
        catch (final IllegalAccessException e)
        {
          MraidController.logger.error("Error in onResume mraid webview<3>: " + e.getMessage());
        }
        catch (final IllegalArgumentException e)
        {
          MraidController.logger.error("Error in onResume mraid webview<4>: " + e.getMessage());
        }
        catch (final Throwable e)
        {
          MraidController.logger.error("Error in onPause mraid webview<4>: " + e.getMessage());
        }
      }
    };

    // Unlike the global flag in the constructor, this enables third-party cookies for this one web
    // view only.
    if ("true".equals(this.copyProperties().get("ENABLE_COOKIES")))
    {
      final CookieManager cookieManager = CookieManager.getInstance();
      cookieManager.setAcceptThirdPartyCookies(this.mraidWebView, true);
    }

    this.adListener = this.createListener();

    // Clears the cache before any content is loaded, so the creative does not reuse resources
    // cached by an earlier ad.
    this.mraidWebView.clearCache(true);
    this.mraidWebView.setFocusable(true);
    this.mraidWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
    this.mraidWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    this.mraidWebView.setScrollContainer(true);
    if ("true".equals(this.copyProperties().get("MIXED_CONTENT")))
    {
      this.mraidWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    }
    this.mraidWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

    final android.webkit.WebSettings settings = this.mraidWebView.getSettings();
    settings.setSupportZoom(true);
    settings.setBuiltInZoomControls(false);
    settings.setJavaScriptEnabled(true);
    // On a runtime without this WebSettings method, the NoSuchMethodError is swallowed and loading
    // continues without the setting.
    try
    {
      settings.setMediaPlaybackRequiresUserGesture(false);
    }
    catch (final NoSuchMethodError pE)
    {
      MraidController.logger.info("NO SUCH METHOD SWALLOW", pE);
    }
    // The plugin state is set only on very old API levels, where the SDK string parses to
    // ECLAIR_MR1 or lower.
    if (Integer.valueOf(Build.VERSION.SDK) <= Build.VERSION_CODES.ECLAIR_MR1)
    {
      settings.setPluginState(WebSettings.PluginState.ON);
    }
    settings.setUseWideViewPort(false);

    this.mraidWebView.setVerticalScrollBarEnabled(false);
    this.mraidWebView.setHorizontalScrollBarEnabled(false);

    // Every navigation the page attempts passes through here: close URL, click tracking, mraid
    // commands, store links, mailto, and then the default handling.
    this.mraidWebView.setWebViewClient(new WebViewClient()
    {
      @Override
      public boolean shouldOverrideUrlLoading(final WebView view, final String url)
      {
        try
        {
          MraidController.logger.debug("should override2 " + url);
          // For a null URL, returning false leaves the navigation to the WebView.
          if (url == null)
          {
            return false;
          }
          else
          {
            final String closeUrl = MraidController.this.copyProperties().get("CLOSE_URL");
            MraidController.logger.debug("close URL " + closeUrl);
            MraidController.logger.debug("URL " + url);
            MraidController.logger.debug("close URL equals " + url.equals(closeUrl));
            // A navigation to the configured CLOSE_URL is swallowed. It calls onStart, and before
            // that onComplete(false) when VIDEO_CALLBACKS_SPECIAL is true.
            if (closeUrl != null && url.equals(closeUrl))
            {
              // close ad here
              if ("true".equals(MraidController.this.copyProperties().get("VIDEO_CALLBACKS_SPECIAL")))
              {
                listener.onComplete(false);
              }
              listener.onStart();
              return true;
            }
            // An mraid command is no click, but its open is.
            if (MraidController.this.copyProperties().get("DONT_FIRE_CLICK_TRACKERS_MRAID") == null
                && (!url.startsWith("mraid://") || url.startsWith("mraid://open")))
            {
              final NetworkChecker checker = new NetworkChecker(MraidController.this.appContext);
              UrlPinger.track(checker, MraidController.this.trackingData.getClickUrls());
            }

            // When the URL cannot be parsed, uri stays null, the mraid branch is skipped and the
            // URL still reaches the store and mailto checks.
            URI uri = null;
            try
            {
              uri = new URI(url);
            }
            catch (final URISyntaxException e)
            {
              MraidController.logger.error("URIException:", e);
            }
            if (uri != null)
            {
              final String scheme = uri.getScheme();
              final String host = uri.getHost();
              uri.getPath();

              if ("mraid".equals(scheme))
              {
                final Map<String, String> properties = new HashMap<String, String>();
                try
                {
                  Map<String, String> query;
                  query = ((MraidController.parseQuery(uri, MraidController.this.closeCallbacks)));
                  if (query != null)
                  {
                    properties.putAll(query);
                  }
                }
                catch (final UnsupportedEncodingException e)
                {
                  MraidController.logger.error("ERROR:", e);
                }
                MraidController.this.handleCommand(host, MraidController.this.appContext, properties);
                return true;
              }
            }

            if (url.contains("play.google") || url.contains("market://"))
            {
              try
              {
                MraidController.logger.debug("overriding url: " + url);
                final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MraidController.this.appContext.startActivity(browserIntent);
              }
              catch (final ActivityNotFoundException e)
              {
                MraidController.logger.error("ERROR:", e);
              }
              return true;
            }
            else if (url.contains("mailto:"))
            {
              final String email = url.split(":")[1];
              final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
              emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
              emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              MraidController.this.appContext.startActivity(Intent.createChooser(emailIntent, "Send email..."));
              return true;
            }
            // Any other URL gets the default WebViewClient behaviour.
            return super.shouldOverrideUrlLoading(view, url);
          }
        }
        catch (final AdException e)
        {
          MraidController.logger.error("ERROR:", e);
          listener.onError(e);
          return false;
        }
        catch (final Throwable e)
        {
          Throwable toReport = e;
          while (true)
          {
            MraidController.logger.error("ERROR:", toReport);
            try
            {
              return false;
            }
            catch (final Throwable t)
            {
              toReport = t;
            }
          }
        }

      }

      // Runs when the page finishes loading. It removes the placeholder and may report the load
      // and inject scripts.
      @Override
      public void onPageFinished(final WebView view, final String url)
      {
        super.onPageFinished(view, url);

        try
        {
          // Removing a view that was never added is harmless here, so this runs on both load
          // paths.
          MraidController.this.mraidWebView.removeView(MraidController.this.placeholderLayout);
          // With CREATE_ON_LOADED set, the host hears onAdLoaded only after the page has finished,
          // not from load().
          if ("true".equals(MraidController.this.copyProperties().get("CREATE_ON_LOADED")))
          {
            final AdPresenter presenter = new AdPresenter(MraidController.this.adContext, MraidController.this.adLayout);
            listener.onAdLoaded(presenter, MraidController.this.adListener);
          }
          // The built-in script looks for a video element. If it finds one, it passes the first
          // video's src and the page's click_url to MraidInterface.loadVideo and pauses the video;
          // otherwise it calls noVideoFound. Either way it hides the first LM_spinner element.
          if (MraidController.this.copyProperties().containsKey("JAVASCRIPT_INJECTION_ON_PAGE_FINISHED"))
          {
            WebViewScripts
                .injectJavascript(
                    "(function () {var videos = document.getElementsByTagName('video');if (videos.length > 0) {window.MraidInterface.loadVideo(videos[0].src, click_url);videos[0].pause();} else {window.MraidInterface.noVideoFound();} var loadings = document.getElementsByClassName('LM_spinner');if (loadings.length > 0) {loadings[0].style.display = 'none';}})()",
                    MraidController.this.mraidWebView);
          }
          if (MraidController.this.copyProperties().containsKey("JAVASCRIPT_INJECTION_ON_PAGE_FINISHED_VALUE"))
          {
            WebViewScripts.injectJavascript(MraidController.this.copyProperties().get("JAVASCRIPT_INJECTION_ON_PAGE_FINISHED_VALUE"),
                MraidController.this.mraidWebView);
          }
        }
        catch (final Throwable e)
        {
          MraidController.logger.error("ERROR:", e);
        }
      }

    });

    // The chrome client only logs console output, then defers to the default handling.
    this.mraidWebView.setWebChromeClient(new WebChromeClient()
    {

      @Override
      public boolean onConsoleMessage(final ConsoleMessage pConsoleMessage)
      {
        try
        {
          MraidController.logger.debug("console message " + pConsoleMessage.message() + " " + pConsoleMessage.lineNumber());

          // A console error mentioning MraidInterface and "not a function" means the page could
          // not reach the Java bridge, so a hint is logged through android.util.Log.
          if (pConsoleMessage.message().contains("MraidInterface") && pConsoleMessage.message().contains("not a function"))
          {
            Log.e("POSTITIAL", "Error with finding the MraidInterface - check if proguard is configured properly");
          }
        }
        catch (final Throwable e)
        {
          MraidController.logger.error("ERROR:", e);
        }
        return super.onConsoleMessage(pConsoleMessage);
      }

    });

    String content;

    // Without WEBVIEW_CONTENT, load() fails before any content is loaded or onAdLoaded is called.
    if (this.copyProperties().get("WEBVIEW_CONTENT") == null)
    {
      throw new AdException("HighlanderException<2>: mraid CONTENT_PROPERTY null");
    }
    // By default every backslash is removed, so <a href=\"x\"> becomes <a href="x">.
    // DONT_ESCAPE_RAW keeps the content as given.
    if ("true".equals(this.copyProperties().get("DONT_ESCAPE_RAW")))
    {
      content = this.copyProperties().get("WEBVIEW_CONTENT");
    }
    else
    {
      content = this.copyProperties().get("WEBVIEW_CONTENT").replaceAll("\\\\", "");
    }

    // The prefix and postfix are used only as a pair. If either one is missing, both are set to
    // null below.
    String adPrefix = this.copyProperties().get("AD_UNIT_HTML_PREFIX");

    String adPostfix = this.copyProperties().get("AD_UNIT_HTML_POSTFIX");

    // Reads the same AD_UNIT_HTML_POSTFIX key as adPostfix. The branch that keeps the content's
    // own HTML is taken only when this value is exactly "true".
    final String htmlCheckFlag = this.copyProperties().get("AD_UNIT_HTML_POSTFIX");
    if (adPrefix != null && adPostfix != null)
    {

      adPostfix = adPostfix.replaceAll("\\\\", "");

      adPrefix = adPrefix.replaceAll("\\\\", "");

    }
    else
    {
      adPrefix = null;

      adPostfix = null;
    }
    // some html snippets already include other parts of html, like <head> or <body>
    final boolean bodyIncluded = (content.contains("<body>"));
    // When a prefix/postfix pair is configured, the content is placed between the two with no
    // further checks.
    if (adPrefix != null && adPostfix != null)
    {

      MraidController.logger.debug("htmlBase uses our prefix/postfix html");
      this.htmlBase = adPrefix + content + adPostfix;

    }
    else
    {
      // Both adPrefix and adPostfix are null on this path, so the built-in head with
      // black-background styles and a plain closing tag take their place.
      if (content.contains("<html>") && htmlCheckFlag != null && htmlCheckFlag.equals("true"))
      {
        MraidController.logger.debug("htmlBase uses its own html");
        if (bodyIncluded)
        {
          String prefix = adPrefix;
          if (prefix == null)
          {
            prefix = "<!DOCTYPE HTML><html><head><style type='text/css'>body{background: black}"
                + "img{position:absolute; left:0; top:0; height: 100%; width: 100%;}" + "div{max-width: 100%; max-height: 100%;}"
                + "</style></head>" + "<body>";
          }
          String postfix = adPostfix;
          if (postfix == null)
          {
            postfix = "</body></html>";
          }
          // Extracts the inner body. For <html><body>X</body></html>, startIndex is 6, the search
          // for </body> starts at 12, and the substring is X, which is then wrapped in the
          // built-in prefix and postfix.
          final int startIndex = content.indexOf("<body>");
          final int prefixLength = "<body>".length();
          final int endIndex = content.indexOf("</body>", startIndex + prefixLength);

          this.htmlBase = prefix + content.substring(startIndex + prefixLength, endIndex) + postfix;
        }
        else
        {

          MraidController.logger.debug("htmlbase untouched");
          this.htmlBase = content;
        }
      }
      else
      {
        MraidController.logger.debug("htmlBase uses our html");
        // Content without <html> is wrapped in a full document with the built-in styles. The
        // <body> tags are added only when the content has none.
        this.htmlBase = "<!DOCTYPE HTML><html><head><style type='text/css'>body{background: black}" + "img{position:absolute; left:0; top:0; height: 100%; width: 100%;}"
            + "div{max-width: 100%; max-height: 100%;}" + "</style></head>" + (bodyIncluded ? "" : "<body>") + content
            + (bodyIncluded ? "" : "</body>") + "</html>";
      }
    }

    MraidController.logger.debug("before htmlbase");
    // USE_HTMLBASE discards the assembled document and uses the content as it stood after the
    // backslash step.
    if ("true".equals(this.copyProperties().get("USE_HTMLBASE")))
    {

      MraidController.logger.debug("use htmlbase");
      this.htmlBase = content;
    }
    else
    {

      if ("true".equals(this.copyProperties().get("UNESCAPE_SPECIAL")))
      {
        content = this.htmlBase.replaceAll("u003d", "=").replaceAll("u0026", "&");
        // The trailing ]]> is removed only if the content also started with CDATA[.
        if (content.startsWith("CDATA["))
        {
          content = content.substring("CDATA[".length(), content.length());
          if (content.endsWith("]]>"))
          {
            content = content.substring(0, content.length() - "]]>".length());
          }
        }
        this.htmlBase = content;
      }
    }
    MraidController.logger.debug("after htmlbase");

    MraidController.logger.debug("htmlbase:" + this.htmlBase);
    this.mraidWebView.bringToFront();
    this.mraidWebView.requestFocus(View.FOCUS_DOWN);
    // Touches request focus, so that form fields in the page can take keyboard input. Returning
    // false lets the WebView still handle the event.
    this.mraidWebView.setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(final View pV, final MotionEvent pEvent)
      {

        try
        {
          switch (pEvent.getAction())
          {
          case MotionEvent.ACTION_DOWN:
          case MotionEvent.ACTION_UP:
            if (!pV.hasFocus())
            {

              pV.requestFocus();
            }
            break;
          }
        }

        catch (final Throwable e)
        {
          MraidController.logger.error("ERROR:", e);
        }

        return false;
      }

    });

    this.mraidWebView.setBackgroundColor(Color.BLACK);

    // Without CONSTRUCT_ON_SHOW the content loads now. onAdLoaded is skipped here when
    // JAVASCRIPT_INJECTION_ON_PAGE_FINISHED or CREATE_ON_LOADED is set, and with CREATE_ON_LOADED
    // onPageFinished makes that call instead.
    if (!"true".equals(this.copyProperties().get("CONSTRUCT_ON_SHOW")))
    {

      this.loadContent();
      if (!this.copyProperties().containsKey("JAVASCRIPT_INJECTION_ON_PAGE_FINISHED") && !"true".equals(this.copyProperties().get("CREATE_ON_LOADED")))
      {
        final AdPresenter presenter = new AdPresenter(this.adContext, this.adLayout);
        listener.onAdLoaded(presenter, this.adListener);
      }
    }
    else
    {
      // With CONSTRUCT_ON_SHOW the host is told the ad is loaded at once, while loadContent waits
      // for onAdViewShown.
      final AdPresenter presenter = new AdPresenter(this.adContext, this.adLayout);
      listener.onAdLoaded(presenter, this.adListener);
    }

  }

  /**
   * Loads htmlBase, injects the MRAID script and any configured pre-bridge script, registers the
   * bridge and then adds the web view to adLayout, in that order.
   */
  private void loadContent()
  {
    // Is passed to the bridge, which calls it when a video ends. It can remove the first
    // .LM_replay and .LM_close elements through the page's L helper, and can run a configured
    // script.
    final Mapper<Void, VideoPlayer> videoDoneCallback = new Mapper<Void, VideoPlayer>()
    {
      @Override
      public Void apply(final VideoPlayer pVideoViewHolder)
      {
        if (MraidController.this.copyProperties().containsKey("JAVASCRIPT_INJECTION_ON_VIDEO_DONE"))
        {
          MraidController.logger.debug("calling vid done");
          WebViewScripts.injectJavascript("L.first(\".LM_replay\").parentNode.removeChild(L.first(\".LM_replay\"));",
              MraidController.this.mraidWebView);
          WebViewScripts.injectJavascript("L.first(\".LM_close\").parentNode.removeChild(L.first(\".LM_close\"));",
              MraidController.this.mraidWebView);
        }
        if (MraidController.this.copyProperties().containsKey("JAVASCRIPT_INJECTION_ON_VIDEO_DONE_VALUE"))
        {
          WebViewScripts.injectJavascript(MraidController.this.copyProperties().get("JAVASCRIPT_INJECTION_ON_VIDEO_DONE_VALUE"),
              MraidController.this.mraidWebView);
        }
        return null;
      }
    };

    // A null or blank BASE_URL is passed as a null base URL.
    final String baseUrl = this.copyProperties().get("BASE_URL");
    String baseUrlVal = null;
    if (baseUrl != null && !baseUrl.trim().equals(""))
    {
      baseUrlVal = baseUrl;
    }
    this.mraidWebView.loadDataWithBaseURL(baseUrlVal, this.htmlBase, "text/html", "UTF-8", null);

    MraidController.logger.debug("htmlbase = ");
    MraidController.logger.debug(this.htmlBase);

    // MRAID_JS is injected right after the load call and before the bridge is registered, so pages
    // find the mraidbridge object that setState calls.
    WebViewScripts.injectJavascript(JsConstants.MRAID_JS, this.mraidWebView);

    if (this.copyProperties().containsKey("JAVASCRIPT_INJECTION_BEFORE_INTERFACE_ADDED"))
    {
      WebViewScripts.injectJavascript(this.copyProperties().get("JAVASCRIPT_INJECTION_BEFORE_INTERFACE_ADDED"), this.mraidWebView);
    }

    // The bridge receives the same properties, listeners, layout and executor that this controller
    // uses, and it is exposed to page scripts as window.MraidInterface.
    final MraidInterface bridge = new MraidInterface(this.appContext,
        this.adContext, this.solicitListener,
        this.copyProperties(), this.closeCallbacks, videoDoneCallback,
        this.adLayout, this.executor);

    this.mraidWebView.addJavascriptInterface(bridge, "MraidInterface");

    // The web view fills adLayout and is centred in it. resize later replaces these layout params.
    final RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    adParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    this.adLayout.addView(this.mraidWebView, adParams);

  }

  public static Map<String, String> parseQuery(final URI pUri, final AdEventListener pCloseCallbacks) throws UnsupportedEncodingException
  {
    final Map<String, String> retval = new LinkedHashMap<String, String>();
    final String query = pUri.getQuery();
    MraidController.logger.debug("query " + query + " " + pUri.toString());

    if (pUri.toString().equals("mraid://close"))
    {
      // The close command has no query; handleCommand dismisses the ad.
    }
    else
    {
      if (query != null)
      {

        final String[] pairs = query.split("&");
        for (final String pair : pairs)
        {
          final int idx = pair.indexOf("=");
          // Both the key and the value are URL-decoded as UTF-8, so a%20b becomes "a b". For a
          // repeated key, the last value wins.
          final String key = URLDecoder.decode(pair.substring(0, idx), "UTF-8");
          final String value = URLDecoder.decode(pair.substring(idx + 1), "UTF-8");
          retval.put(key, value);

        }
      }
    }
    return retval;
  }

  /**
   * Matches the lowercased command name by substring, and the first branch in the order below
   * wins. A null command does nothing.
   */
  private void handleCommand(final String pCommandRaw, final Context pContext, final Map<String, String> pProperties) throws AdException
  {
    if (pCommandRaw != null)
    {
      final String pCommand = pCommandRaw.toLowerCase(Locale.US);
      MraidController.logger.debug("mraid command: " + pCommandRaw);
      // A command such as useCustomClose contains "close" but is excluded here, so it matches no
      // branch.
      if (pCommand.contains("close") && !pCommand.contains("usecustom"))
      {
        // Clicked close ad
        this.closeCallbacks.onDismissed();
      }
      else if (pCommand.contains("vibrate"))
      {

        try
        {
          // Vibrates for 500 ms. A missing service does nothing, and any exception, such as a
          // missing vibrate permission, is only logged.
          final Vibrator v = (Vibrator) pContext.getSystemService(Context.VIBRATOR_SERVICE);
          if (v != null)
          {
            v.vibrate(500L);
          }
        }
        catch (final Exception e)
        {
          MraidController.logger.error("Missing permission for vibrate");
        }

      }
      else if (pCommand.contains("fail"))
      {
        // This exception propagates to shouldOverrideUrlLoading, which reports it through
        // listener.onError.
        throw new AdException("HighlanderException<1>: mraid failed to load");
      }
      else if (pCommand.contains("resize"))
      {

        // An unparsable or absent number becomes -1. An absent customClosePosition defaults to
        // TOP_RIGHT, and an absent allowOffscreen defaults to true.
        this.resize(this.checkRange(this.parseNumber(pProperties.get("width")), 0, 100000), this.checkRange(this.parseNumber(pProperties.get("height")),
            0, 100000),
            this.checkRange(this.parseNumber(pProperties.get("offsetX")), -100000, 100000),
            this.checkRange(this.parseNumber(pProperties.get("offsetY")), -100000, 100000),
            this.parseClosePosition(pProperties.get("customClosePosition"), ClosePosition.TOP_RIGHT),
            this.parseBooleanOrDefault(pProperties.get("allowOffscreen"), true));

      }
      else if (pCommand.contains("expand"))
      {
        // An expand with a url parameter is only logged. A plain expand notifies
        // solicitListener.onClose and sets EXPANDED, which blocks any later resize.
        if (pProperties.containsKey("url"))
        {
          final Uri uri = Uri.parse(pProperties.get("url"));
          MraidController.logger.debug("(unhandled)expand WITH uri = " + uri);
        }
        else
        {
          MraidController.logger.debug("expand just hit");

          this.solicitListener.onClose();

          this.setState(ViewState.EXPANDED);

        }
      }
      else if (pCommand.contains("playvideo") && pProperties.containsKey("uri"))
      {
        MraidController.logger.debug("the playvideo url =" + pProperties.get("uri"));
        this.playVideo(pProperties.get("uri"));
      }
      else if (pCommand.contains("open") && pProperties.containsKey("url"))
      {
        MraidController.logger.debug("clicked mraid, opening url");
        // Reports onShown to the close callbacks before the browser opens. Click trackers fire
        // here as well when FIRE_CLICK_TRACKERS_MRAID_ON_OPEN is set.
        this.closeCallbacks.onShown();
        if (this.copyProperties().get("FIRE_CLICK_TRACKERS_MRAID_ON_OPEN") != null)
        {
          final NetworkChecker checker = new NetworkChecker(pContext);
          UrlPinger.track(checker, this.trackingData.getClickUrls());
        }

        final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pProperties.get("url")));
        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pContext.startActivity(browserIntent);
      }
    }
  }

  /**
   * Sizes and positions the creative inside adLayout from dp values. It gives up with a log entry
   * when the state forbids resizing or the rectangle does not fit.
   */
  void resize(final int pWidth, final int pHeight, final int pOffsetX, final int pOffsetY, final ClosePosition pPosition, final boolean pAllowOffscreen)
  {

    if (this.mraidWebView == null || this.viewState == ViewState.LOADING || this.viewState == ViewState.HIDDEN || this.viewState == ViewState.EXPANDED)
    {
      MraidController.logger.error("Unable to resize WebView");
      return;
    }
    // The ad view must be attached to screenMetrics before the visible and ad rectangles below are
    // read.
    this.screenMetrics.setAdView(this.adLayout);
    int width = ViewMetrics.dpToPixels(pWidth, this.appContext);
    int height = ViewMetrics.dpToPixels(pHeight, this.appContext);
    final int offsetX = ViewMetrics.dpToPixels(pOffsetX, this.appContext);
    final int offsetY = ViewMetrics.dpToPixels(pOffsetY, this.appContext);

    // Offsets are measured from the visible area's top-left corner. With a visible left of 0, an
    // offsetX of 10 px and a width of 300 px, the rectangle spans x 10 to 310.
    final int newX = offsetX + this.screenMetrics.getVisibleRect().left;
    final int newY = offsetY + this.screenMetrics.getVisibleRect().top;
    final Rect rect = new Rect(newX, newY, newX + width, newY + height);
    // When offscreen placement is not allowed, an oversized rectangle is rejected and any other is
    // shifted inside the ad rectangle. With max 0 to 1080, left 900 and width 300, the left
    // becomes clamp(0, 900, 780) = 780.
    if (!pAllowOffscreen)
    {
      // The resize region must be equal to or smaller than the maximum
      // expandable region, and must lie entirely within the screen's viewable
      // region.
      final Rect maxSize = this.screenMetrics.getAdRect();
      if (rect.width() > maxSize.width() || rect.height() > maxSize.height())
      {
        MraidController.logger.error("resizeProperties specified a size that can't fit in the max size");
        return;
      }
      rect.offsetTo(this.clamp(maxSize.left, rect.left, maxSize.right - rect.width()), this.clamp(maxSize.top, rect.top, maxSize.bottom - rect.height()));
    }

    // The zero-size rectangle at the top-left corner checks that the corner lies inside adRect.
    // Because an empty Rect never contains another, the second check rejects a zero width or zero
    // height.
    final Rect emptyRect = new Rect(rect.left, rect.top, rect.left, rect.top);
    final Rect adRect = this.screenMetrics.getAdRect();

    if (!adRect.contains(emptyRect))
    {
      MraidController.logger.error("resizeProperties specified a size that can't fit in the max size 2");
      return;
    }

    if (!rect.contains(emptyRect))
    {
      MraidController.logger.error("resizeProperties specified a size that can't fit in the max size 3");
      return;
    }
    RelativeLayout.LayoutParams params;

    params = new RelativeLayout.LayoutParams(rect.width(), rect.height());
    // The margins place the view relative to adRect's origin, because those are the coordinates
    // the layout uses.
    params.leftMargin = rect.left - this.screenMetrics.getAdRect().left;
    params.topMargin = rect.top - this.screenMetrics.getAdRect().top;

    // Only DEFAULT and RESIZED get past the guard above, so one of these branches always applies
    // the new params before the state becomes RESIZED.
    if (this.viewState == ViewState.DEFAULT)
    {

      this.adLayout.updateViewLayout(this.mraidWebView, params);
    }
    else if (this.viewState == ViewState.RESIZED)
    {
      this.adLayout.updateViewLayout(this.mraidWebView, params);
    }
    this.setState(ViewState.RESIZED);
  }

  /**
   * Stores the state and pushes it to the page. For example, RESIZED produces
   * mraidbridge.setState("resized"), with JSONObject.quote supplying the quotes.
   */
  void setState(final ViewState pState)
  {
    this.viewState = pState;

    WebViewScripts.injectJavascript("mraidbridge.setState(" + JSONObject.quote(pState.getName()) + ")", this.mraidWebView);
  }

  /**
   * Limits pX to the range from pMin to pMax, with pMin winning when pMax is smaller. For example,
   * clamp(0, 900, 780) returns 780.
   */
  int clamp(final int pMin, final int pX, final int pMax)
  {
    return Math.max(pMin, Math.min(pX, pMax));
  }

  /**
   * A null property gives the default. Any other value goes through parseBoolean.
   */
  private boolean parseBooleanOrDefault(final String pProperty, final boolean pDefault)
  {
    return pProperty != null ? this.parseBoolean(pProperty) : pDefault;
  }

  /**
   * Only "false" gives false. "true" gives true, and any other text is logged and also gives true.
   */
  private boolean parseBoolean(final String pVal)
  {
    boolean retval = true;
    if ("true".equals(pVal))
    {
      // do nothing
    }
    else if ("false".equals(pVal))
    {
      retval = false;
    }
    else
    {
      MraidController.logger.error("Invalid boolean parameter: " + pVal);
    }
    return retval;
  }

  /**
   * Each MRAID close-button position is paired with the matching Android Gravity flags.
   */
  public enum ClosePosition
  {
    TOP_LEFT(Gravity.TOP | Gravity.LEFT), TOP_CENTER(Gravity.TOP | Gravity.CENTER), TOP_RIGHT(
        Gravity.TOP | Gravity.RIGHT), CENTER(Gravity.CENTER), BOTTOM_LEFT(Gravity.BOTTOM
        | Gravity.LEFT), BOTTOM_CENTER(Gravity.BOTTOM | Gravity.CENTER), BOTTOM_RIGHT(
        Gravity.BOTTOM | Gravity.RIGHT);
    private final int gravity;

    ClosePosition(final int pGravity)
    {
      this.gravity = pGravity;
    }

  }

  /**
   * Maps MRAID position strings such as top-left to enum values. A null or empty string gives
   * pDefault, and an unrecognised string is logged and gives null.
   */
  private ClosePosition parseClosePosition(final String pPosition, final ClosePosition pDefault)
  {
    ClosePosition retval = pDefault;
    if (!TextUtils.isEmpty(pPosition))
    {
      if (pPosition.equals("top-left"))
      {
        retval = ClosePosition.TOP_LEFT;
      }
      else if (pPosition.equals("top-right"))
      {
        retval = ClosePosition.TOP_RIGHT;
      }
      else if (pPosition.equals("center"))
      {
        retval = ClosePosition.CENTER;
      }
      else if (pPosition.equals("bottom-left"))
      {
        retval = ClosePosition.BOTTOM_LEFT;
      }
      else if (pPosition.equals("bottom-right"))
      {
        retval = ClosePosition.BOTTOM_RIGHT;
      }
      else if (pPosition.equals("top-center"))
      {
        retval = ClosePosition.TOP_CENTER;
      }
      else if (pPosition.equals("bottom-center"))
      {
        retval = ClosePosition.BOTTOM_CENTER;
      }
      else
      {
        MraidController.logger.error("parseClosePosition. Close position invalid: " + pPosition);
        retval = null;
      }
    }
    return retval;
  }

  /**
   * Logs any value outside the range from pMin to pMax and returns pVal as given. For example,
   * checkRange(-5, 0, 100000) logs and returns -5.
   */
  private int checkRange(final int pVal, final int pMin, final int pMax)
  {
    int retval = pVal;
    if (pVal < pMin || pVal > pMax)
    {
      MraidController.logger.error("checkRange. parameter out of range: " + pVal);
    }
    return retval;
  }

  /**
   * Parses a base-10 integer and returns -1 on failure. A null argument also throws
   * NumberFormatException, so "320" gives 320 while "abc" and null both give -1.
   */
  private int parseNumber(final String pVal)
  {
    int retval = -1;
    try
    {
      retval = Integer.parseInt(pVal, 10);
    }
    catch (final NumberFormatException e)
    {
      MraidController.logger.error("Invalid numeric parameter: " + pVal);
    }
    return retval;
  }

  /**
   * Runs on the main thread, posted from the task that load() submits. It finishes deferred
   * loading, fires impressions and runs the shown-time scripts.
   */
  private void onAdViewShown()
  {
    MraidController.logger.debug("adViewShown mraid");
    if ("true".equals(this.copyProperties().get("CONSTRUCT_ON_SHOW")))
    {
      // The placeholder covers the web view until onPageFinished removes it.
      this.mraidWebView.addView(this.placeholderLayout);
      this.loadContent();
    }

    final String jsChange = this.copyProperties().get("ON_SHOWN_JS");
    if (jsChange != null)
    {
      WebViewScripts.injectJavascript(jsChange, this.mraidWebView);
    }

    // This is the other half of the IMPRESSIONS_ON_LOAD rule in the constructor: impressions fire
    // here only when they were not fired on load.
    if (!"true".equalsIgnoreCase(this.copyProperties().get("IMPRESSIONS_ON_LOAD")))
    {
      final NetworkChecker checker = new NetworkChecker(this.appContext);
      UrlPinger.track(checker, this.trackingData.getImpressionUrls());
    }

    if (this.copyProperties().containsKey("JAVASCRIPT_INJECTION_ON_AD_VIEW_SHOWN"))
    {
      // The built-in script calls MraidInterface.startVideo only if the page has at least one
      // video element.
      WebViewScripts.injectJavascript("(function () {var videos = document.getElementsByTagName('video');if (videos.length > 0) {"
          + "window.MraidInterface.startVideo();" + "}})()", this.mraidWebView);
    }

    if (this.copyProperties().containsKey("JAVASCRIPT_INJECTION_ON_AD_VIEW_SHOWN_VALUE"))
    {
      WebViewScripts.injectJavascript(this.copyProperties().get("JAVASCRIPT_INJECTION_ON_AD_VIEW_SHOWN_VALUE"),
          this.mraidWebView);
    }

    if (this.copyProperties().containsKey("JAVASCRIPT_INJECTION_AFTER_AD_VIEW_SHOWN_IMMEDIATE_VALUE"))
    {
      // This script is handed to the ad context's task runner with no delay argument. Its errors
      // are logged inside the task.
      this.adContext.getTaskRunner().execute(new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            WebViewScripts.injectJavascript(MraidController.this.copyProperties().get("JAVASCRIPT_INJECTION_AFTER_AD_VIEW_SHOWN_IMMEDIATE_VALUE"),
                MraidController.this.mraidWebView);
          }
          catch (final Throwable e)
          {
            MraidController.logger.error("ERROR", e);
          }
        }
      });
    }

    if (this.copyProperties().containsKey("JAVASCRIPT_INJECTION_AFTER_AD_VIEW_SHOWN_VALUE"))
    {
      // This one is handed over with the extra argument 5000L. Like the immediate variant, it
      // catches its own errors.
      this.adContext.getTaskRunner().execute(new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            WebViewScripts.injectJavascript(MraidController.this.copyProperties().get("JAVASCRIPT_INJECTION_AFTER_AD_VIEW_SHOWN_VALUE"),
                MraidController.this.mraidWebView);
          }
          catch (final Throwable e)
          {
            MraidController.logger.error("ERROR", e);
          }
        }
      }, 5000L);
    }
    // Applies the remaining property-driven view settings last, after all the shown-time scripts
    // have been queued.
    ViewSetup.apply(this.mraidWebView, this.copyProperties());

  }

  /**
   * Lists the MRAID view states. getName gives the lowercase form the page expects, so EXPANDED
   * becomes "expanded".
   */
  public enum ViewState
  {
    LOADING, DEFAULT, RESIZED, EXPANDED, HIDDEN;
    public String getName()
    {
      return this.toString().toLowerCase(Locale.US);
    }
  }

  @Override
  public void start()
  {
    // Starts the runner that received the shown-callback in load().
    this.callbackRunner.start();
  }

  /**
   * Each call posts to the main thread, creates a new web view that loads the URL with autoplay
   * allowed, and stacks it full-size above the creative.
   */
  @SuppressWarnings("javadoc")
  public void playVideo(final String url)
  {
    MraidController.logger.debug("mraidinterface.playVideo");

    new MainHandler(Looper.getMainLooper()).post(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          MraidController.this.videoWebView = new WebView(MraidController.this.appContext);
          MraidController.this.videoWebView.setWebViewClient(new WebViewClient());
          MraidController.this.videoWebView.getSettings().setJavaScriptEnabled(true);

          MraidController.this.videoWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

          MraidController.this.videoWebView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);

          MraidController.this.videoWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);

          MraidController.this.videoWebView.setWebChromeClient(new WebChromeClient());
          MraidController.this.videoWebView.loadUrl(url);

          final RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
          adParams.addRule(RelativeLayout.CENTER_IN_PARENT);
          // The view is added first and then given centred MATCH_PARENT params, because
          // updateViewLayout only works on a view that is already a child.
          MraidController.this.adLayout.addView(MraidController.this.videoWebView);
          MraidController.this.adLayout.updateViewLayout(MraidController.this.videoWebView, adParams);

          MraidController.this.videoWebView.bringToFront();
        }
        catch (final Throwable e)
        {
          MraidController.logger.error("ERROR:", e);
        }
      }
    });
  }

  /**
   * Builds the host-facing callbacks: on show, the layout and web view fill their parent; on
   * dismissal, the ad is torn down.
   */
  private AdEventCallback createListener()
  {
    return new AdEventCallback()
    {
      @Override
      public void onShown()
      {
        WebViewAd.fillParent(MraidController.this.adLayout);
        WebViewAd.fillParent(MraidController.this.mraidWebView);
      }

      @Override
      public void onDismissed()
      {
        // ON_DISMISSED_JS runs first, while the creative's page is still loaded and can react to
        // it.
        final String jsChange = MraidController.this.copyProperties().get("ON_DISMISSED_JS");
        if (jsChange != null)
        {
          WebViewScripts.injectJavascript(jsChange, MraidController.this.mraidWebView);
        }

        if (MraidController.this.mraidWebView != null)
        {
          MraidController.this.mraidWebView.loadUrl("");
        }

        if (MraidController.this.videoWebView != null)
        {
          MraidController.this.videoWebView.loadUrl("");
        }

        // Removing all children detaches mraidWebView, which triggers its reflective onPause.
        if (MraidController.this.adLayout.getChildCount() > 0)
        {
          MraidController.this.adLayout.removeAllViews();
        }
      }
    };
  }
}
