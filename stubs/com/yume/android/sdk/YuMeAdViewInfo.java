// Stand-in for the com.yume.android.sdk SDK's ad view placement.
package com.yume.android.sdk;

public class YuMeAdViewInfo {

    public int width;
    public int height;
    public int left;
    public int top;
    public int statusBarAndTitleBarHeight;
}
