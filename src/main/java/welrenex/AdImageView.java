/*
 * Shows an ad as a single bitmap downloaded from URL_PROPERTY, placed in a full-size centered
 * ImageView inside a RelativeLayout that load() hands to the SolicitListener. The download runs on
 * the supplied Executor, either at construction or in start() depending on CONSTRUCT_ON_SHOW.
 * Whichever of load() and the download finishes second puts the bitmap on the view. Impression
 * URLs are pinged once, either in the constructor or in start(), as IMPRESSIONS_ON_LOAD decides. A
 * tap opens CLICK_PROPERTY in an external activity.
 */
package welrenex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdImageView extends AbstractAdProperties {

	private static final Logger logger = LoggerFactory.getLogger(AdImageView.class);
	private final AdContext adContext;
	private final AdEventListener clickListener;
	private final String url;
	private String clickUrl;
	private final Context context;
	private TrackingUrls trackingUrls;
	private Bitmap bitmap;
	private ImageView imageView;
	private Executor executor;

	public AdImageView(Context context, AdContext adContext, Map<String, String> properties, AdEventListener listener,
			Executor executor) throws AdException {
		super(properties);

		logger.debug("NATIVE_CALL_TO_ACTION_TRACKER_PROPERTY property = "
				+ copyProperties().get("NATIVE_CALL_TO_ACTION_TRACKER_PROPERTY"));
		logger.debug("MAIN_IMAGE_PROPERTY property = " + copyProperties().get("MAIN_IMAGE_PROPERTY"));
		logger.debug("NATIVE_ICON_PROPERTY property = "
				+ copyProperties().get("NATIVE_ICON_PROPERTY"));
		logger.debug("NATIVE_CALL_TO_ACTION_TEXT_PROPERTY property = "
				+ copyProperties().get("NATIVE_CALL_TO_ACTION_TEXT_PROPERTY"));
		logger.debug("NATIVE_CALL_TO_ACTION_PROPERTY property = "
				+ copyProperties().get("NATIVE_CALL_TO_ACTION_PROPERTY"));
		logger.debug("NATIVE_TITLE_PROPERTY property = "
				+ copyProperties().get("NATIVE_TITLE_PROPERTY"));
		logger.debug(
				"NATIVE_TEXT_PROPERTY property = " + copyProperties().get("NATIVE_TEXT_PROPERTY"));

		logger.debug("url property = " + copyProperties().get("URL_PROPERTY"));
		this.executor = executor;
		this.adContext = adContext;
		this.trackingUrls = new TrackingUrls(properties);
		this.clickListener = listener;
		this.context = context;
		this.url = copyProperties().get("URL_PROPERTY").replaceAll("\\\\", "");
		if (copyProperties().get("CLICK_PROPERTY") == null) {
			clickUrl = null;
		} else {
			clickUrl = copyProperties().get("CLICK_PROPERTY").replaceAll("\\\\", "");
		}

		if (this.url.trim().length() == 0) {
			throw new AdException("Nothing to render");
		}
		// Matched case-sensitively, unlike IMPRESSIONS_ON_LOAD; when CONSTRUCT_ON_SHOW is "true"
		// the download is deferred to start() instead.
		if (!"true".equals(copyProperties().get("CONSTRUCT_ON_SHOW"))) {

			executor.execute(new Runnable() {

				@Override
				public void run() {
					try {
						loadImage();
					} catch (AdException e) {
						logger.error("Error:", e);
					}

				}
			});
		}
		if ("true".equalsIgnoreCase(copyProperties().get("IMPRESSIONS_ON_LOAD"))) {
			UrlPinger.track(new NetworkChecker(context), trackingUrls.getImpressionUrls());
		}
	}

	/**
	 * Fetches the bytes with no extra headers and decodes them. A null bitmap (undecodable data)
	 * leaves the view empty. Each failure type is rethrown as an AdException named after it.
	 */
	private void loadImage() throws AdException {
		try {
			byte[] bytes = WebUtil.fetchBytes(new URL(url), new HashMap<String, String>());
			bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

			// If load() has not yet created the view, the bitmap is only stored and load() applies
			// it later; the view update is posted through the ad context's handler rather than
			// made from the executor thread.
			if (imageView != null && bitmap != null) {
				adContext.getHandler().post(new Runnable() {
					@Override
					public void run() {
						imageView.setImageBitmap(bitmap);
					}
				});
			}

		} catch (MalformedURLException e1) {
			throw new AdException("MalformedURLException", e1);
		} catch (IOException e) {
			throw new AdException("IOException", e);
		} catch (UnauthorizedException e) {
			throw new AdException("FourOhOneException", e);
		}
	}

	@Override
	public void load(SolicitListener solicitListener) {

		RelativeLayout relativeLayout = new RelativeLayout(context);

		imageView = new ImageView(context);

		imageView.setBackgroundResource(android.R.color.transparent);

		// Without a click URL the image gets no click listener at all.
		if (clickUrl != null) {
			imageView.setOnClickListener(new View.OnClickListener() {

				boolean clicked;

				@Override
				public void onClick(View v) {
					// The flag belongs to this listener, so click tracking and the launch happen
					// on the first tap only.
					if (!clicked) {
						clicked = true;
						UrlPinger.track(new NetworkChecker(context), trackingUrls.getClickUrls());
						try {

							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setData(Uri.parse(clickUrl));
							context.startActivity(intent);
						} catch (Exception e) {
							try {

								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(intent);
							} catch (Exception e2) {
								if (clickUrl.contains("market://")) {
									try {

										Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl
												.replace("market://", "https://")));
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										context.startActivity(intent);
									} catch (Exception e3) {
										logger.error("ERROR", e3);
									}
								}
							}
						}

					}

				}

			});
		}
		// Covers the case where the download finished before load() ran.
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
		RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		relativeLayout.addView(imageView, relativeLayoutParams);
		relativeLayout.setBackgroundResource(android.R.color.transparent);
		solicitListener.onAdLoaded(new AdPresenter(adContext, relativeLayout), new AdEventCallback() {

			@Override
			public void onShown() {

			}

			@Override
			public void onDismissed() {

			}
		});

	}

	/**
	 * start() expects load() to have run first, because imageView is only created there.
	 */
	@Override
	public void start() {

		// Pairs with the constructor so impressions are pinged exactly once, here only when they
		// were not pinged on load.
		if (!"true".equalsIgnoreCase(copyProperties().get("IMPRESSIONS_ON_LOAD"))) {
			UrlPinger.track(new NetworkChecker(context), trackingUrls.getImpressionUrls());
		}

		if ("true".equals(copyProperties().get("CONSTRUCT_ON_SHOW"))) {
			executor.execute(new Runnable() {

				@Override
				public void run() {
					try {
						loadImage();
					} catch (AdException e) {
						logger.error("Error:", e);
					}

				}
			});
		}

		ViewSetup.apply(imageView, copyProperties());
	}

}
