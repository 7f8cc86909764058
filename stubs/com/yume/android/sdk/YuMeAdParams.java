// Stand-in for the com.yume.android.sdk SDK's start parameters.
package com.yume.android.sdk;

public class YuMeAdParams {

    public String adServerUrl;
    public String domainId;
    public float storageSize;
    public int adTimeout;
    public int videoTimeout;
    public YuMeAdBlockType eAdBlockType;
    public YuMeSdkUsageMode eSdkUsageMode;
    public YuMeStorageMode eStorageMode;
}
