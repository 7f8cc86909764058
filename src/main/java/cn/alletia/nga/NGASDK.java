/*
 * Declares the ad SDK's two calls: init with an activity, a free-form parameter map and a
 * callback, then loadAd with any NGAProperties subtype.
 */
package cn.alletia.nga;

import android.app.Activity;

import cn.alletia.nga.properties.NGAProperties;
import cn.alletia.nga.router.LoadAdCallback;

import java.util.Map;

/**
 * @brief NGA广告接口
 */
public interface NGASDK {
    void init(Activity activity, Map<String, Object> params, InitCallback callback);

    <T extends NGAProperties> void loadAd(T properties);

    /**
     * @brief 初始化回调
     */
    interface InitCallback extends LoadAdCallback {
    }
}
