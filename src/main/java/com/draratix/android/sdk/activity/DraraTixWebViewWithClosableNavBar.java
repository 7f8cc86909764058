/*
 * Stacks a close button above its own DraraTixWebView in a vertical layout.
 * notifyTransportOfWebView can hand the web view out as the target of a new-window request.
 * Pressing the button calls close, which detaches the whole layout and destroys the web view.
 */
package com.draratix.android.sdk.activity;

import android.content.Context;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * A web view under a bar with a close button. Closing takes it off the screen and destroys the web
 * view.
 */
public class DraraTixWebViewWithClosableNavBar extends LinearLayout {
    private final DraraTixWebView webView;

    public DraraTixWebViewWithClosableNavBar(Context context) {
        super(context);
        setOrientation(VERTICAL);
        ImageButton closeButton = new ImageButton(context);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
        addView(closeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        webView = new DraraTixWebView(context);
        // Height 0 with weight 1 makes the web view fill whatever height the button leaves.
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    /**
     * Puts this view's web view into the message's WebViewTransport and sends the message.
     */
    public void notifyTransportOfWebView(Message resultMsg) {
        // The message's obj must be a WebViewTransport, as WebView passes in
        // WebChromeClient.onCreateWindow; any other object throws ClassCastException.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(webView);
        resultMsg.sendToTarget();
    }

    private void close() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        // Destroyed after removal from the view hierarchy, as WebView requires; it must not be
        // used after this.
        webView.destroy();
    }
}
