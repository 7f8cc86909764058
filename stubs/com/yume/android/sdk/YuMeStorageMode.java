// Stand-in for the com.yume.android.sdk SDK's storage modes.
package com.yume.android.sdk;

public enum YuMeStorageMode {
    INTERNAL_STORAGE
}
