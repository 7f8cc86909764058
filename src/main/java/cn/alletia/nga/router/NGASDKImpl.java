/*
 * A lazily held singleton that forwards init and loadAd to a single NGASDK delegate. It falls back
 * to GameSdkADSDK when no delegate has been set. Each public call runs setDefault first.
 */
package cn.alletia.nga.router;

import android.app.Activity;

import cn.alletia.nga.NGASDK;
import cn.alletia.nga.properties.NGAProperties;

import java.util.Map;

/**
 * @brief NGA广告路由
 */
public final class NGASDKImpl implements NGASDK {
    private NGASDK mNGASDK;

    private NGASDKImpl() {

    }

    private void setDefault() {
        if (mNGASDK == null) {
            setNGASDK(new GameSdkADSDK());
        }
    }

    public static NGASDKImpl getInstance() {
        return SingleHolder.INSTANCE;
    }

    /**
     * Only the first non-null delegate is kept. A custom one must be set before the first init or
     * loadAd, or the default takes its place.
     */
    void setNGASDK(NGASDK sdk) {
        if (mNGASDK == null) {
            mNGASDK = sdk;
        }
    }


    @Override
    public void init(Activity activity, Map<String, Object> params, InitCallback callback) {
        setDefault();
        if (mNGASDK != null) {
            mNGASDK.init(activity, params, callback);
        }
    }
    @Override
    public <T extends NGAProperties> void loadAd(T properties) {
        setDefault();
        if (mNGASDK != null) {
            mNGASDK.loadAd(properties);
        }
    }

    private static class SingleHolder {
        private static final NGASDKImpl INSTANCE = new NGASDKImpl();
    }
}
