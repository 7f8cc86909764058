/*
 * A full-screen WebView page with JavaScript and file access enabled, loading the URL from the
 * intent. The intent also carries the id under which AdViewer keeps the listener. Displayed is
 * reported on first creation, and every finish reports closed.
 */
package io.presage.ads;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import io.presage.R;

/**
 * Shows an ad's (or the EULA's) page in a WebView under a close button. Closing, by the button
 * or by back, reports to the viewer's listener.
 */
public class AdActivity extends Activity {
    private int id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.presage_ad);
        // The default is 0 when the extra is missing, and AdViewer ids start at 1, so such an
        // activity finds no listener.
        id = getIntent().getIntExtra(AdViewer.EXTRA_ID, 0);
        WebView webView = findViewById(R.id.presage_web);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.loadUrl(getIntent().getStringExtra(AdViewer.EXTRA_URL));
        findViewById(R.id.presage_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        AdViewer.Listener listener = AdViewer.listener(id);
        // savedInstanceState is null only on a first creation, so a recreated activity, e.g. after
        // rotation, does not report displayed again.
        if (savedInstanceState == null && listener != null) {
            listener.onDisplayed();
        }
    }

    @Override
    public void finish() {
        // The close button and back both end in finish, and AdViewer.closed removes the listener,
        // so onClosed fires at most once per id.
        super.finish();
        AdViewer.closed(id);
    }
}
