/*
 * Builds a full-screen black layout holding a centered default progress bar from the stored
 * Android context. Each createView call builds a new view tree, which the caller attaches.
 */
package welrenex;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

public class ProgressOverlay
{
	private final Context context;
	
	public ProgressOverlay(Context context)
	{
		this.context = context;
	}
	public View createView()
	{
		RelativeLayout layout = new RelativeLayout(context);
		// The ids from ViewIds let the layout and bar be looked up later with findViewById.
		layout.setId(ViewIds.progressLayout);
		layout.setLayoutParams(new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
		layout.setBackgroundColor(Color.BLACK);
		
		ProgressBar bar = new ProgressBar(context);
		bar.setId(ViewIds.progressBar);
		RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		barParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		// The bar takes no clicks or focus, so it does not capture input or focus.
		bar.setClickable(false);
		bar.setFocusable(false);
		bar.setFocusableInTouchMode(false);
		layout.addView(bar, barParams);
		return layout;
	}
}
