// Stand-in for the com.yume.android.sdk SDK's usage modes.
package com.yume.android.sdk;

public enum YuMeSdkUsageMode {
    PREFETCH_MODE
}
