/*
 * Start callback for a content ad. It logs the start and, unless the loader defers adding, posts
 * ContentAddRunnable to the main looper to bind and attach the shared content view; it always
 * returns null.
 */
package welrenex;

import android.os.Looper;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.formats.NativeContentAd;

class ContentStartCallback implements Mapper<Void, AdEvent> { 
    final NativeContentAd contentAd; 
    final RelativeLayout layout; 
    final ContentAdLoader loader;
    
    ContentStartCallback(ContentAdLoader loader, NativeContentAd contentAd, RelativeLayout layout) {
            this.loader = loader;
	    this.contentAd = contentAd;
	    this.layout = layout;
    }

    @Override
    public Void apply(AdEvent ev) {
            AdMobProvider.log.debug("native onStart");
            // deferAdd carries loadNativeAd's ignoreLayout; when it is true, the layout stays
            // empty.
            if(!loader.deferAdd){
                    new MainHandler(Looper.getMainLooper()).post(new ContentAddRunnable(this));
            }
            return null;
    }
}
