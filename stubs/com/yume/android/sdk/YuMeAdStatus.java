// Stand-in for the com.yume.android.sdk SDK's event statuses.
package com.yume.android.sdk;

public enum YuMeAdStatus {
    EMPTY_AD_IN_CACHE, CACHED_AD_EXPIRED
}
