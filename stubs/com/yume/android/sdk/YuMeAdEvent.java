// Stand-in for the com.yume.android.sdk SDK's events.
package com.yume.android.sdk;

public enum YuMeAdEvent {
    INIT_SUCCESS, INIT_FAILED, AD_READY_TO_PLAY, AD_NOT_READY, AD_PLAYING, AD_COMPLETED, AD_STOPPED, AD_CLICKED
}
