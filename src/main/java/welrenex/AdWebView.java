package welrenex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdWebView extends AbstractAdProperties {
	private static final Logger logger = LoggerFactory.getLogger(AdWebView.class);
	private final AdEventListener clickListener;
	private final Context context;
	private WebView webView;
	private final RelativeLayout container;
	private TrackingUrls trackingUrls;
	private final AdContext adContext;
	private final TaskRunner taskRunner;
	private SolicitListener solicitListener;
	/**
	 * Instance-wide flag, so click tracking fires once per ad even if load() installs a new
	 * client.
	 */
	private boolean clickHandled = false;

	public AdWebView(Context context, AdContext adContext, Map<String, String> properties, AdEventListener listener, Executor renderExecutor,
			WebView webView) {
		super(properties);
		this.taskRunner = new TaskRunner(renderExecutor);
		this.adContext = adContext;

		this.clickListener = listener;
		this.context = context;
		this.webView = webView;
		trackingUrls = new TrackingUrls(properties);

		container = (RelativeLayout) new ProgressOverlay(context).createView();

		container.setBackgroundColor(Color.BLACK);

		if ("true".equalsIgnoreCase(copyProperties().get("IMPRESSIONS_ON_LOAD"))) {
			UrlPinger.track(new NetworkChecker(context), trackingUrls.getImpressionUrls());
		}
	}

	public SolicitListener getAdCallback() {
		return solicitListener;
	}

	@Override
	public void load(SolicitListener solicitListener) {
		this.solicitListener = solicitListener;
		for (Entry<String, String> prop : this.copyProperties().entrySet()) {
			logger.debug("render prop " + prop.getKey() + " " + prop.getValue());
		}
		// The client reads the layout through this holder when navigations happen; it is only
		// filled further down, before the WebView is added.
		final ValueHolder<RelativeLayout> layout = new ValueHolder<RelativeLayout>();

		logger.debug("DERPDERP BEFORE WEBVIEWCLIENT");
		// With EMPTY_WEBVIEWCLIENT "true" no client is installed, so none of the routing below
		// applies.
		if (!"true".equals(copyProperties().get("EMPTY_WEBVIEWCLIENT"))) {
			webView.setWebViewClient(new WebViewClient() {

				boolean clicked;

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					String closeUrl = null;

					try {
						logger.debug("should override " + url);
						closeUrl = copyProperties().get("CLOSE_URL");

						// An exact match on CLOSE_URL is consumed (returns true, so the WebView
						// does not navigate) and reported as onStart, preceded by
						// onComplete(false) when VIDEO_CALLBACKS_SPECIAL is set.
						if (closeUrl != null && url.equals(closeUrl)) {
							if ("true".equals(copyProperties().get("VIDEO_CALLBACKS_SPECIAL"))) {
								solicitListener.onComplete(false);
							}
							solicitListener.onStart();
							return true;

						}

						// Fires on every intercepted navigation, not just the first.
						if ("true".equals(copyProperties().get("SHOULD_OVERRIDE_CLICK_TRACK"))) {
							clickListener.onShown();
						}

						// The first non-close navigation counts as the click.
						if (!clicked && !clickHandled) {
							clickHandled = true;
							clicked = true;

							// CLICK_FREELY enlarges the WebView to fill and center in the layout
							// once clicked.
							if ("true".equals(copyProperties().get("CLICK_FREELY"))) {
								RelativeLayout.LayoutParams wvparams = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
								wvparams.addRule(RelativeLayout.CENTER_IN_PARENT);
								layout.get().updateViewLayout(webView, wvparams);
							}

							UrlPinger.track(new NetworkChecker(context), trackingUrls.getClickUrls());
						}

						logger.debug("should overriding url: " + url);

						// a scheme other than http(s) counts as a deep link
						boolean isDeepLink = false;
						Pattern pattern = Pattern.compile(".*?:\\/\\/");

						Matcher matcher = pattern.matcher(url);

						isDeepLink = matcher.find();

						if (isDeepLink) {
							if (url.startsWith("http")) {
								isDeepLink = false;
							}
						}

						logger.debug("isDeepLink " + isDeepLink);

						if (url.contains("intent://")) {

							for (String tempString : url.split(";")) {
								if (tempString.startsWith("package=")) {
									String market = "market://details?id=" + tempString.replace("package=", "");

									try {
										logger.debug("marketURL url: " + market);
										Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(market));
										myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

										RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
												LayoutParams.WRAP_CONTENT);
										params.addRule(RelativeLayout.CENTER_IN_PARENT);

										ProgressBar progressBar = new ProgressBar(context);
										
										layout.get().addView(progressBar, params);

										context.startActivity(myIntent);
									} catch (android.content.ActivityNotFoundException anfe) {
										logger.error("ERROR:", anfe);
									}
									break;
								}
							}

							return true;
						} else if (url.contains("play.google") || url.contains("market://") || isDeepLink) {
							try {
								logger.debug("overriding url: " + url);
								Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

								RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
										LayoutParams.WRAP_CONTENT);
								params.addRule(RelativeLayout.CENTER_IN_PARENT);

								ProgressBar progressBar = new ProgressBar(context);

								layout.get().addView(progressBar, params);

								context.startActivity(myIntent);
							} catch (android.content.ActivityNotFoundException anfe) {
								logger.error("ERROR:", anfe);
							}
							return true;
						} else if (url.contains("mailto:")) {

							String[] email = url.split(":");
							Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email[1], null));

							emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");

							emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							context.startActivity(Intent.createChooser(emailIntent, "Send email..."));
							return false;
						} else if ("true".equals(copyProperties().get("CLICK_LAUNCHES")) && !launched) {
							launched = true;
							Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
									LayoutParams.WRAP_CONTENT);
							params.addRule(RelativeLayout.CENTER_IN_PARENT);

							ProgressBar progressBar = new ProgressBar(context);

							layout.get().addView(progressBar, params);
							context.startActivity(myIntent);
							return true;
						}
						return super.shouldOverrideUrlLoading(view, url);
					} catch (Throwable t) {
						logger.error("ERROR", t);
						return false;
					}
				}

				private boolean launched;

				@Override
				public void onPageFinished(WebView view, String url) {

					super.onPageFinished(view, url);

				}
			});

		}

		logger.debug("DERPDERP AFTER SET WEBCHROMECLIENT");

		LayoutParams wvparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);

		// By default the WebView fills the layout and is centered unless NOT_CENTERED is "true".
		if (!"true".equals(copyProperties().get("NOT_CENTERED"))) {
			logger.debug("DERPDERP CENTERED IN PARENT");
			wvparams.addRule(RelativeLayout.CENTER_IN_PARENT);
		}

		// Presence alone enables measured sizing; values are read as dip from AD_UNIT_SIZE_*,
		// falling back to AD_SPACE_*, e.g. "320" and "50" become dipToPixels(320) by
		// dipToPixels(50). The new params no longer carry the centering rule.
		if (copyProperties().get("WEBVIEW_SIZE_MEASURED") != null) {
			logger.debug("DERPDERP IN WEBVIEW SIZE MEASURED");

			String widthString = copyProperties().get("AD_UNIT_SIZE_WIDTH");
			String heightString = copyProperties().get("AD_UNIT_SIZE_HEIGHT");

			if (widthString == null) {
				widthString = copyProperties().get("AD_SPACE_WIDTH");
			}

			if (heightString == null) {
				heightString = copyProperties().get("AD_SPACE_HEIGHT");
			}

			logger.info(" ad content width " + widthString);

			logger.info("ad content height " + heightString);

			int widthDimension = LayoutParams.WRAP_CONTENT;
			// An unparseable width stays WRAP_CONTENT.
			if (widthString != null) {
				try {
					widthDimension = DimensionUtils.dipToPixels(context.getResources(), Integer.parseInt(widthString.trim()));
				} catch (NumberFormatException e) {
					logger.error("ERROR:", e);
				}
			}

			if (heightString != null) {
				// An unparseable height keeps the earlier params, ignoring the measured width.
				try {
					wvparams = new LayoutParams(widthDimension,
							DimensionUtils.dipToPixels(this.context.getResources(), Integer.parseInt(heightString.trim())));

				} catch (NumberFormatException e) {
					logger.error("ERROR:", e);
				}
			} else {
				wvparams = new LayoutParams(widthDimension, LayoutParams.WRAP_CONTENT);

			}
			logger.debug("DERPDERP BEFORE WEBVIEW SIZE WRAP");

		}

		// Takes precedence over every sizing choice above.
		if (copyProperties().get("WEBVIEW_SIZE_WRAP_CONTENT") != null) {
			logger.debug("wrapping content");
			wvparams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}

		logger.debug("DERPDERP AFTER SIZING SHIT");

		layout.set(new RelativeLayout(context));
		layout.get().addView(webView, wvparams);

		logger.debug("DERPDERP BEFORE ONCOMPLETE");

		// Injects a non-blank START_AD_EVENT, then ON_SHOWN_JS, then pings impressions if the
		// constructor did not.
		taskRunner.submit(new Runnable() {

			@Override
			public void run() {

				logger.debug("DERPDERP ADVIEWSHOWN");

				String startEvent = copyProperties().get("START_AD_EVENT");
				if (startEvent != null && !startEvent.trim().isEmpty()) {
					logger.debug("start ad event: " + startEvent);
					WebViewScripts.injectJavascript(startEvent, webView);
				} else {
					logger.debug("Start Ad Event is empty, must start on visibility.");
				}

				String onShownJs = copyProperties().get("ON_SHOWN_JS");
				if (onShownJs != null) {
					WebViewScripts.injectJavascript(onShownJs, webView);
				}
				if (!"true".equalsIgnoreCase(copyProperties().get("IMPRESSIONS_ON_LOAD"))) {
					UrlPinger.track(new NetworkChecker(context), trackingUrls.getImpressionUrls());
				}
			}
		});

		solicitListener.onAdLoaded(new AdPresenter(adContext, layout.get()), new AdEventCallback() {

			@Override
			public void onShown() {

			}

			@Override
			public void onDismissed() {
				// On dismissal the page gets ON_DISMISSED_JS, then the WebView is reset and
				// detached from the layout.
				String onDismissedJs = copyProperties().get("ON_DISMISSED_JS");
				if (onDismissedJs != null) {
					WebViewScripts.injectJavascript(onDismissedJs, webView);
				}

				if (webView != null) {
					webView.loadUrl("");
				}
				if (layout.get().getChildCount() > 0) {
					layout.get().removeAllViews();
				}
			}

		});
	}

	@Override
	public void start() {
		taskRunner.start();
		ViewSetup.apply(webView, copyProperties());
	}

}
