/*
 * Adapts the NGASDK interface to the AdpGameSdk singleton by sending init and ad-load requests as
 * SDKParams tagged with an action, with the caller's data nested under ADP_SDK_PARAMS. When
 * AdpGameSdk.execute throws AliNotInitException, the request is held: initFrameWork starts the
 * framework, and its success callback sends the same request again. Outcomes come back through two
 * SDKEventReceiver objects registered with AdpGameSdk. Each receiver forwards its event to the
 * InitCallback stored in a field at that moment. init stores mIsDebugMode, and later loadAd calls
 * reuse it, so init has to run first for the debug flag to carry over.
 */
package cn.alletia.nga.router;

import android.app.Activity;
import android.text.TextUtils;

import cn.alletia.nga.NGASDK;
import cn.alletia.nga.properties.NGAProperties;
import cn.alletia.nga.shell.AdpGameSdk;
import cn.uc.gamesdk.even.SDKEventReceiver;
import cn.uc.gamesdk.even.Subscribe;
import cn.uc.gamesdk.exception.AliLackActivityException;
import cn.uc.gamesdk.exception.AliNotInitException;
import cn.uc.gamesdk.param.SDKParams;

import java.util.HashMap;
import java.util.Map;

/**
 * @brief 广告SDK
 */
final class GameSdkADSDK implements NGASDK {
    /**
     * Stays false until an init call supplies a "debugMode" entry. After that it is copied into
     * every framework-init and loadAd request.
     */
    private boolean mIsDebugMode = false;
    /**
     * initFrameWork replaces this field on each call, so a framework event reaches only the most
     * recent caller's wrapper.
     */
    private InitCallback mInitFrameworkCallback;
    /**
     * The caller's init callback, reached on SdkStatusCode.INIT_SUCCESS (100) or INIT_FAIL (-100).
     * The exception paths set it to null after reporting a failure.
     */
    private InitCallback mInitNGASDKCallback;
    /**
     * 初始化广告框架的Receiver
     */
    private SDKEventReceiver mInitFrameworkReceiver = new SDKEventReceiver() {
        @Subscribe(event = AdpGameSdk.ON_INIT_SUCC)
        private void onInitSuccess(String data) {
            if (mInitFrameworkCallback != null) {
                mInitFrameworkCallback.success();
            }
        }

        @Subscribe(event = AdpGameSdk.ON_INIT_FAILED)
        private void onInitFailed(String data) {
            if (mInitFrameworkCallback != null) {
                // The framework's event payload becomes part of the Throwable message, so the
                // caller sees the reason it gave.
                mInitFrameworkCallback.fail(new Throwable(String.format("广告SDK：SDK框架初始化失败（%s）", data)));
            }
        }
    };
    /**
     * 初始化NGA广告的Receiver
     */
    private SDKEventReceiver mInitNGASDKReceiver = new SDKEventReceiver() {
        @Subscribe(event = SdkStatusCode.INIT_SUCCESS)
        private void onAdpInitSuccess(String data) {
            if (mInitNGASDKCallback != null) {
                mInitNGASDKCallback.success();
            }
        }

        @Subscribe(event = SdkStatusCode.INIT_FAIL)
        private void onAdpInitFail(String data) {
            if (mInitNGASDKCallback != null) {
                mInitNGASDKCallback.fail(new Throwable(data));
            }
        }
    };

    @Override
    public void init(final Activity activity, final Map<String, Object> params, final InitCallback callback) {
        // Null or empty params are rejected before any field changes. callback is called here
        // without a null check, so it must be non-null.
        if (params == null || params.isEmpty()) {
            callback.fail(new Throwable("广告SDK:初始化参数为空"));
            return;
        }
        // A missing or null entry keeps the earlier flag. A value that is not a Boolean fails this
        // cast with ClassCastException.
        if (params.containsKey("debugMode") && params.get("debugMode") != null) {
            mIsDebugMode = (boolean) params.get("debugMode");
        }
        // The caller's whole map is copied and nested under ADP_SDK_PARAMS. The outer params carry
        // only the ADP_INIT action and the debug flag.
        final SDKParams sdkParams = new SDKParams();
        sdkParams.putAll(params);
        final SDKParams adpSdkParams = new SDKParams();
        adpSdkParams.put(SDKParamKey.ACTION, NGAConstant.ADP_INIT);
        adpSdkParams.put(SDKParamKey.DEBUG_MODE, mIsDebugMode);
        adpSdkParams.put(NGAConstant.ADP_SDK_PARAMS, sdkParams);
        boolean isInitFramework;
        try {
            // The callback and receiver are set before execute. If execute throws
            // AliNotInitException, the retry at the framework-success step finds them already in
            // place.
            mInitNGASDKCallback = callback;
            AdpGameSdk.defaultSdk().registerSDKEventReceiver(mInitNGASDKReceiver);
            AdpGameSdk.defaultSdk().execute(activity, adpSdkParams);
            isInitFramework = false;
        } catch (AliLackActivityException e) {
            // A null activity ends here. The caller is failed at once and no framework init is
            // tried.
            isInitFramework = false;
            e.printStackTrace();
            if (mInitNGASDKCallback != null) {
                mInitNGASDKCallback.fail(e);
                mInitNGASDKCallback = null;
            }
        } catch (AliNotInitException e) {
            // AdpGameSdk.checkInited throws this while the framework is not in INIT_SUCC. Only
            // this case leads to initFrameWork and a retry.
            isInitFramework = true;
        }
        if (isInitFramework) {
            initFrameWork(activity, params, new InitCallback() {
                @Override
                public void success() {
                    try {
                        // The retry resends the same adpSdkParams. A second exception is reported
                        // to the caller instead of starting framework init again.
                        mInitNGASDKCallback = callback;
                        AdpGameSdk.defaultSdk().execute(activity, adpSdkParams);
                    } catch (AliNotInitException | AliLackActivityException e) {
                        e.printStackTrace();
                        if (mInitNGASDKCallback != null) {
                            mInitNGASDKCallback.fail(e);
                            mInitNGASDKCallback = null;
                        }
                    }
                }

                @Override
                public void fail(Throwable e) {
                    e.printStackTrace();
                    if (mInitNGASDKCallback != null) {
                        mInitNGASDKCallback.fail(e);
                        mInitNGASDKCallback = null;
                    }
                }
            });
        }
    }

    @Override
    public <T extends NGAProperties> void loadAd(final T properties) {
        // A missing activity, appId or positionId is reported to the listener as code 10004, and
        // no request is sent.
        if (properties.getActivity() == null || TextUtils.isEmpty(properties.getAppId())
                || TextUtils.isEmpty(properties.getPositionId())) {
            properties.getListener().onErrorAd(10004, "parameter error");
            return;
        }
        // The same map serves as the framework-init params if the framework is not ready. It
        // always holds three entries, so initFrameWork's empty check passes.
        Map<String, Object> params = new HashMap<>();
        params.put(NGAConstant.APP_ID, properties.getAppId());
        params.put(SDKParamKey.DEBUG_MODE, mIsDebugMode);
        params.put(NGAConstant.ADP_PROPERTIES, properties);
        final SDKParams adpSdkParams = new SDKParams();
        adpSdkParams.put(SDKParamKey.ACTION, NGAConstant.ADP_LOAD_AD);
        adpSdkParams.put(NGAConstant.ADP_SDK_PARAMS, new SDKParams().putAll(params));
        try {
            AdpGameSdk.defaultSdk().execute(properties.getActivity(), adpSdkParams);
        } catch (AliNotInitException e) {
            // The framework is not ready: it is initialised with the load params, and the
            // identical load request is resent once that succeeds.
            initFrameWork(properties.getActivity(), params, new InitCallback() {
                @Override
                public void success() {
                    try {
                        AdpGameSdk.defaultSdk().execute(properties.getActivity(), adpSdkParams);
                    } catch (AliNotInitException | AliLackActivityException e) {
                        // A failed retry is only logged in this branch, and the listener is not
                        // called.
                        e.printStackTrace();
                    }
                }

                @Override
                public void fail(Throwable e) {
                    e.printStackTrace();
                    // A framework-init failure reaches the listener as SdkStatusCode.NO_INIT
                    // (-10), with the failure's message.
                    properties.getListener().onErrorAd(SdkStatusCode.NO_INIT, e.getMessage());
                }
            });
        } catch (AliLackActivityException e) {
            // Only logged; the listener is not called here.
            e.printStackTrace();
        }
    }

    /**
     * Starts AdpGameSdk's framework init and reports the outcome to callback. The report comes
     * directly when initSdk throws, or later through mInitFrameworkReceiver. If the framework is
     * already initialising, initSdk publishes nothing and the result comes from the run in
     * progress. If it has already succeeded, ON_INIT_SUCC is published at once.
     */
    private void initFrameWork(Activity activity, Map<String, Object> params, final InitCallback callback) {
        if (params == null || params.isEmpty()) {
            callback.fail(new Throwable("广告SDK:初始化参数为空"));
            return;
        }
        SDKParams sdkParams = new SDKParams();
        sdkParams.putAll(params);
        SDKParams frameworkSdkParams = new SDKParams();
        // No action key is set, because these params go to initSdk, not execute.
        frameworkSdkParams.put(SDKParamKey.DEBUG_MODE, mIsDebugMode);
        frameworkSdkParams.put(NGAConstant.ADP_SDK_PARAMS, sdkParams);
        // This wrapper checks for null, so relaying receiver events still works when no callback
        // was passed.
        mInitFrameworkCallback = new InitCallback() {
            @Override
            public void success() {
                if (callback != null) {
                    callback.success();
                }
            }

            @Override
            public void fail(Throwable e) {
                if (callback != null) {
                    callback.fail(e);
                }
            }
        };
        // The receiver is registered before initSdk runs, so it is in place before initSdk can
        // publish an outcome.
        AdpGameSdk.defaultSdk().registerSDKEventReceiver(mInitFrameworkReceiver);
        try {
            AdpGameSdk.defaultSdk().initSdk(activity, frameworkSdkParams, false);
        } catch (AliLackActivityException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.fail(e);
            }
        }
    }
}
