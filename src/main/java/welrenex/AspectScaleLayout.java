/*
 * Shows a content view at its own item size, centered, and scales it so it appears as the largest
 * aspect-preserving box that fits this layout. It acts only on the first size change that finds
 * the view parentless: fitRect computes the target box, scale factors are derived from it, the
 * view is added, then sizeCallback runs with null.
 */
package welrenex;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.widget.RelativeLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AspectScaleLayout extends RelativeLayout {
    private static final Logger LOG = LoggerFactory.getLogger(AspectScaleLayout.class);
    private final int itemWidth;
    private final int itemHeight;
    private final View contentView;
    private final Mapper<Void, Void> sizeCallback;

    public AspectScaleLayout(Context context, int itemWidth, int itemHeight,
                             View contentView, Mapper<Void, Void> sizeCallback) {
        super(context);
        LOG.debug("dynamic " + contentView.getParent());
        this.sizeCallback = sizeCallback;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;

        this.contentView = contentView;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        LOG.debug("Size changed " + contentView.getParent());
        // A view that already has a parent, including one added by this method on an earlier call,
        // is left untouched, so the scale factors stay fixed at the first size seen.
        if (contentView.getParent() == null) {
            LOG.debug("size changed " + w + " " + h);
            LOG.debug("item size " + itemWidth + " " + itemHeight);
            Rect container = new Rect();
            container.set(0, 0, w, h);


            Rect item = new Rect();
            item.set(0, 0, itemWidth, itemHeight);
            Rect filledRect = fitRect(item, container);
            LOG.debug("filled " + filledRect.width() + " " + filledRect.height());
            // The layout box keeps the item's own dimensions; only the scale properties below
            // change how big it looks, since scaling does not alter the measured size.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    item.width(),
                    item.height()
            );
            params.addRule(CENTER_IN_PARENT);
            // setScaleX and setScaleY need API 11, so older devices show the view at its unscaled
            // item size.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                // Example: item 200x100 in a 300x300 layout gives a fitted 300x150, so both
                // factors are 1.5; equal factors keep the aspect ratio.
                float scaleX = (float) filledRect.width() / (float) item.width();
                float scaleY = (float) filledRect.height() / (float) item.height();
                LOG.debug("scalingX " + scaleX);
                LOG.debug("scalingY " + scaleY);
                contentView.setScaleX(scaleX);
                contentView.setScaleY(scaleY);

            }
            addView(contentView, params);
            sizeCallback.apply(null);
        }
    }

    private Rect fitRect(Rect bitmap, Rect self) {
        double imageAspect = (double) bitmap.width() / bitmap.height();
        double selfAspect = (double) self.width() / self.height();
        LOG.debug("aspects " + imageAspect + " self " + selfAspect);
        int newWidth;
        int newHeight;
        if (imageAspect > selfAspect) {
            LOG.debug("image aspect bigger than self");
            newWidth = (int) (self.height() * imageAspect);
            newHeight = self.height();
        } else {
            LOG.debug("self aspect bigger");
            newWidth = self.width();
            newHeight = (int) (1 / imageAspect * self.width());
        }

        Rect result = new Rect();
        result.set(0, 0, newWidth, newHeight);
        if (result.width() > self.width()) {
            result.set(0, 0, self.width(), (self.width() * result.height() / result.width()));
        } else if (result.height() > self.height()) {
            result.set(0, 0, (self.height() * result.width() / result.height()), self.height());
        }
        return result;
    }
}
