/*
 * Renders the schema's properties, starts a WebViewLoader and blocks the calling thread until a
 * ResultCallback stores the page's LoadResult in a shared ValueHolder. A loaded result becomes an
 * EngineAdResult built from the page's engine and the rendered properties.
 */
package welrenex;

import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Loads a house ad whose page decides on it: renders the template like a solicitation, loads the
 * page (WEBVIEW_CONTENT) in a WebView and waits until the page reports an ad (adLoaded) or none
 * (adUnavailable, or the JS_REQUEST_TIMEOUT passing).
 */
public class JavascriptRedirectEngine extends SolicitEngine<DefaultAdSchema> {

    public JavascriptRedirectEngine(AdContext adContext, Map<String, String> properties, AdRenderer renderFactory,
            DefaultAdSchema schema, ExecutorService executor) {
        super(adContext, properties, renderFactory, schema, executor);
    }

    @Override
    public AdResult load(DefaultAdSchema schema, AdViewListener listener) throws AdException {
        Map<String, String> props = renderAd(schema);
        ValueHolder<LoadResult> holder = new ValueHolder<LoadResult>();
        // The holder's lock is held while the loader is created, and wait() releases it, so the
        // loop wakes only when someone notifies on this same holder.
        synchronized (holder) {
            new WebViewLoader(adContext.getContext(), adContext, props, listener, executor,
                    new ResultCallback(this, holder));
            // The wait sits in a loop because wait can return without a notify; while the holder
            // is still null, the thread goes back to waiting.
            while (holder.get() == null) {
                try {
                    holder.wait();
                } catch (InterruptedException e) {
                    // An interrupt ends the wait and surfaces as AdException.
                    throw new AdException("Interrupted waiting for the page", e);
                }
            }
        }
        // A page that reports no ad makes load throw rather than return a result.
        if (!holder.get().isLoaded()) {
            throw new AdException("The page has no ad");
        }
        return new EngineAdResult(holder.get().getAd(), props);
    }
}
