/*
 * Adds an ad's View to a given ViewGroup. The source must be an AdPresenter, and params that are
 * not null must be an AdLayoutParams, because both are cast directly.
 */
package welrenex;

import android.view.View;
import android.view.ViewGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewGroupAttacher implements AdAttacher {

	private static final Logger LOG = LoggerFactory.getLogger(ViewGroupAttacher.class);

	private final ViewGroup container;
	private final AdContext adContext;

	public ViewGroupAttacher(AdContext adContext, ViewGroup container) {
		this.adContext = adContext;
		this.container = container;
	}

	@Override
	public void attach(AdSource source, AdLayout params) {
		LOG.debug("welrenexView " + source + " params " + params);
		View welrenexView = ((AdPresenter)source).getView();
		// If params are null, or they hold no LayoutParams, the view is added with the container's
		// default layout parameters.
		if (params == null) {
			LOG.debug("was null");
			container.addView(welrenexView);
		} else {
			LOG.debug("1");
			ViewGroup.LayoutParams layoutParams = ((AdLayoutParams) params).getLayoutParams();
			LOG.debug("2");
			if (layoutParams == null) {
				LOG.debug("3");
				container.addView(welrenexView);
			} else {
				LOG.debug("4");
				container.addView(welrenexView, layoutParams);
			}
		}
	}

	@Override
	public Object getTarget() {
		return container;
	}

}
