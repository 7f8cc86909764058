/*
 * String constants for GameSdkADSDK. ADP_INIT and ADP_LOAD_AD are values stored under
 * SDKParamKey.ACTION. APP_ID, ADP_PROPERTIES and ADP_SDK_PARAMS are keys for nested parameters.
 */
package cn.alletia.nga.router;

/**
 * @brief NGA相关常量定义
 */
public final class NGAConstant {
    public static final String APP_ID = "appId";
    public static final String ADP_PROPERTIES = "adp_properties";
    public static final String ADP_SDK_PARAMS = "adp_sdk_params";
    public static final String ADP_INIT = "adp_init";
    public static final String ADP_LOAD_AD = "adp_load_ad";
    public static final String PRODUCT_ADP = "adpsdk";
}
