// Stand-in for the com.yume.android.sdk SDK's the ad block (slot) types.
package com.yume.android.sdk;

public enum YuMeAdBlockType {
    PREROLL
}
