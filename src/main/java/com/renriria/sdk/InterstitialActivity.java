/*
 * Full-screen activity that shows an interstitial ad whose request was prepared elsewhere. It
 * takes a request identifier from its launch intent, looks the request up in AdZone, and builds a
 * full-size web view with a close button in the top-right corner. It then hands both views to the
 * request, which loads the creative into them. Back presses are held while the request cannot
 * close, and destroying the activity reports a collapse and clears the request.
 */
package com.renriria.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Interstitial Activity to Show intersitial ads
 */
public class InterstitialActivity extends Activity {

    /**
     * Intent extra key under which InterstitialAdRequest.Show stores the request's identifier;
     * onCreate reads it back.
     */
    public final static String INTENT_AD_REQUEST_KEY = "adRequestId";
    /**
     * Set only when the intent carries an identifier that AdZone still resolves; otherwise it
     * stays null and the activity finishes at once.
     */
    private InterstitialAdRequest adRequest = null;
    private RelativeLayout rootLayout;
    private RelativeLayout contentLayout;
    private InterstitialWebView adWebView;
    private ImageView closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get unique ad request identifier and fetch the interstitial ad request.
        Intent intent = getIntent();
        String adRequestId = intent.getStringExtra(INTENT_AD_REQUEST_KEY);
        if ( adRequestId != null ) {
            // The found request is cast to InterstitialAdRequest, so the identifier is expected to
            // come from an interstitial request.
            AdRequest request = AdZone.findRequest(adRequestId);
            if ( request != null ) {
                this.adRequest = (InterstitialAdRequest)request;
            }
        }

        // Show Interstitial Ad
        if ( adRequest == null) {
            AdZoneLogger.sharedLogger().error("InterstitialActivity", AdZoneError.E_30501 + " Failed to show Interstitial, ad unit information missing");
            // closeButton is still null here, so this only finishes the activity.
            hideAndFinish();
        } else {
            // Window features must be requested before setContentView, which setUpContentView
            // calls, so this order is required.
            enableFullScreen();
            setUpContentView();
            try {
                AdZone.unregisterRequest(this.adRequest);
                // attachViews swaps in this activity's web view, loads the stored creative into it
                // and marks the request SHOWN; because the state is not PRELOAD during that load,
                // the close button timer starts.
                this.adRequest.attachViews(adWebView, closeButton);
            } catch (Exception ex) {
                AdZoneLogger.sharedLogger().error("InterstitialActivity", AdZoneError.E_30501.toString() + ", failed to render intertitial " + ex.getMessage());
                // The failure is reported once as E_30501; onDestroy still sends OnCollapsed and
                // clears the request.
                this.adRequest.notifyFailure(AdZoneError.E_30501);
                finish();
            }
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if(rootLayout != null) {
            rootLayout.removeAllViews();
        }
        if( contentLayout != null) {
            contentLayout.removeAllViews();
        }
        // Runs on every destroy that had a request, including after a failed attach, so a listener
        // can get OnCollapsed after OnFailed.
        if (this.adRequest!=null) {
            if (this.adRequest.adRequestListener != null) {
                this.adRequest.adRequestListener.OnCollapsed(this.adRequest);
            }
            this.adRequest.clear();
        }
        this.adWebView = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back press and keeps the ad open while canClose is false; if
        // the check throws, control falls to the default handling below, which closes the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                // If the ad cannot be closed yet, consume the back key
                return this.adRequest.canClose() ? super.onKeyDown(keyCode, event) : true;
            } catch (Exception ex) {
                AdZoneLogger.sharedLogger().error("InterstitialActivity", "Failed to check if Ad can be closed, allowing Ad to be closed on back " + ex.getMessage());
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Nests the web view and the close button in a content layout inside the root layout; any
     * error is only logged, so fields not yet assigned stay null.
     */
    private void setUpContentView() {
        AdZoneLogger.sharedLogger().debug("InterstitialActivity", "Set content view for Interstitial");
        try {
            //Setup content.
            rootLayout = new RelativeLayout(this);
            rootLayout.setId(100);
            RelativeLayout.LayoutParams rootLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            contentLayout = new RelativeLayout(this);
            RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            contentLayout.setLayoutParams(contentLayoutParams);

            adWebView = new InterstitialWebView(this, null);
            RelativeLayout.LayoutParams adParent = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            adParent.addRule(RelativeLayout.CENTER_IN_PARENT);
            RelativeLayout.LayoutParams adChildParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // The web view is added before the close button, so the button is drawn on top of it.
            contentLayout.addView(adWebView, adChildParams);

            // Create and add close button
            contentLayout.addView(createCloseButton());
            contentLayout.setBackgroundColor(Color.TRANSPARENT);
            rootLayout.addView(contentLayout);

            setContentView(rootLayout, rootLayoutParams);
        }catch (Exception e) {
            AdZoneLogger.sharedLogger().error("InterstitialActivity", AdZoneError.E_30501.toString() + " Failed to set screen size for Intestitial.");
        }
    }

    private void hideAndFinish() {
        // Hides the content layout that holds both the ad and the button before finishing; if no
        // button was created, this only finishes.
        if (closeButton != null && closeButton.getParent() != null) {
            RelativeLayout buttonParent = ((RelativeLayout) closeButton.getParent());
            if (buttonParent != null) {
                buttonParent.setVisibility(View.GONE);
            }
        }
        finish();
    }

    private void enableFullScreen() {
        AdZoneLogger.sharedLogger().debug("InterstitialActivity", "Enforce full screen for Interstitial");
        try {
            // Title bar removal
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);

            // For full screen
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("InterstitialActivity", AdZoneError.E_30501.toString() + " failed to disable title bar for interstitial");
        }

    }

    private ImageView createCloseButton() {
        // Returns the existing button, so repeated calls never create a second one.
        if(closeButton != null) {
            return closeButton;
        }

        // Defining close button with default image and settings
        closeButton = new ImageView(this);
        final Resources resources = closeButton.getResources();
        closeButton.setBackground(resources.getDrawable(R.drawable.close_button));
        RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams((int)resources.getDimension(R.dimen.closeButtonWidth), (int)resources.getDimension(R.dimen.closeButtonHeight));
        closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideAndFinish();
            }
        });
        int margin = (int)resources.getDimension(R.dimen.closeButtonMargin);
        closeButtonParams.setMargins(margin, margin, margin, margin);
        closeButton.setLayoutParams(closeButtonParams);
        // Starts invisible; the button reaches the request through attachViews as
        // closeImageButton.
        closeButton.setVisibility(View.INVISIBLE);
        return closeButton;
    }


    /**
     * Passes the web view's visibility and window focus changes to the activity's ad request, as
     * AdZoneView does for banners; with no request, both events are ignored apart from the focus
     * super call.
     */
    class InterstitialWebView extends WebView {

        public InterstitialWebView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void onVisibilityChanged(@NonNull View changedView, int visibility) {
            if (adRequest != null) {
                if( visibility == View.VISIBLE ) {
                    adRequest.setVisibility(true);
                } else {
                    adRequest.setVisibility(false);
                }
            }
        }

        @Override
        public void onWindowFocusChanged(boolean hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);

            AdZoneLogger.sharedLogger().debug("InterstitialActivity", "mraid: Interstitial onWindowFocusChanged, has focus " + hasWindowFocus);
            if ( adRequest != null ) {
                adRequest.notifyWindowFocusChange(hasWindowFocus);
            }
        }
    };
}
