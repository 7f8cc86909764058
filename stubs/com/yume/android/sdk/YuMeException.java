// Stand-in for the com.yume.android.sdk SDK's error: a call before the SDK was started.
package com.yume.android.sdk;

public class YuMeException extends Exception {
}
