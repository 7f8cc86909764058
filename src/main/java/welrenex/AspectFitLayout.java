/*
 * Sizes a content view to the largest box with the item's aspect ratio that fits inside this
 * layout, and centers it. The work happens on the first size change: fitRect computes the box, the
 * view is added at that size, and sizeCallback is then invoked with null.
 */
package welrenex;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AspectFitLayout extends RelativeLayout {
    private static final Logger LOG = LoggerFactory.getLogger(AspectFitLayout.class);
    private final int itemWidth;
    private final int itemHeight;
    private final View contentView;
    private final Mapper<Void, Void> sizeCallback;

    public AspectFitLayout(Context context, int itemWidth, int itemHeight,
                           View contentView, Mapper<Void, Void> sizeCallback) {
        super(context);
        this.sizeCallback = sizeCallback;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.contentView = contentView;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a parentless view is attached, so after the first size change the view belongs to
        // this layout and later resizes leave it at its first computed size; a view already
        // attached elsewhere is never added.
        if (contentView.getParent() == null) {
            LOG.debug("size changed " + w + " " + h);
            LOG.debug("item size " + itemWidth + " " + itemHeight);
            Rect container = new Rect();
            container.set(0, 0, w, h);


            Rect item = new Rect();
            item.set(0, 0, itemWidth, itemHeight);
            Rect filledRect = fitRect(item, container);
            LOG.debug("filled " + filledRect.width() + " " + filledRect.height());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    filledRect.width(),
                    filledRect.height()
            );
            params.addRule(CENTER_IN_PARENT);
            addView(contentView, params);
            sizeCallback.apply(null);
        }
    }

    /**
     * Scales bitmap to fill self along one axis, then shrinks it if the other axis overflows. For
     * a 200x100 item in a 300x300 container, aspect 2 exceeds 1, giving 600x300; the width
     * overflows, so the result becomes 300 by 300*300/600 = 150.
     */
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
