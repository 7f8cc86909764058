/*
 * A single method that gives the layout params used when an ad's view is placed.
 */
package welrenex;

import android.view.ViewGroup;

/**
 * How an ad's view is laid out in its place; null params leave the place's default.
 */
public interface AdLayout {
    ViewGroup.LayoutParams getLayoutParams();
}
