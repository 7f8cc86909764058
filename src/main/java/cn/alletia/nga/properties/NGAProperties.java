/*
 * Carries one ad slot's activity, app id, position id and error listener in final fields that the
 * constructor sets once and the getters read back. No value is checked, so nulls pass straight
 * through. Errors reach the host through NGAdListener.onErrorAd, with a code and a message.
 */
package cn.alletia.nga.properties;

import android.app.Activity;

/**
 * @brief 广告位参数
 */
public class NGAProperties {
    private final Activity mActivity;
    private final String mAppId;
    private final String mPositionId;
    private final NGAdListener mListener;

    public NGAProperties(Activity activity, String appId, String positionId, NGAdListener listener) {
        mActivity = activity;
        mAppId = appId;
        mPositionId = positionId;
        mListener = listener;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getPositionId() {
        return mPositionId;
    }

    public NGAdListener getListener() {
        return mListener;
    }

    /**
     * @brief 广告回调
     */
    public interface NGAdListener {
        void onErrorAd(int code, String message);
    }
}
