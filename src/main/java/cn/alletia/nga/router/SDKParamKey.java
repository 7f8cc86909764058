/*
 * String keys for SDKParams and parameter maps, grouped by comments into common, recharge and data
 * sections. ACTION's value "action" is the key AdpGameSdk.execute reads to find the request's
 * action. DEBUG_MODE's value "debugMode" is the same literal that GameSdkADSDK.init reads from the
 * caller's map. Some keys share a value: ROLE_ID and STRING_ROLE_ID are both "roleId", and
 * LOG_LEVEL and STRING_LOG_LEVEL are both "logLevel". Either name in each pair reads or writes the
 * same map entry.
 */
package cn.alletia.nga.router;

/**
 * @brief SDK参数定义
 */
public class SDKParamKey {
    /**
     * 入参数据键
     */
    public static final String ACTION = "action";
    /**
     * "sdkParams" differs from NGAConstant.ADP_SDK_PARAMS ("adp_sdk_params"), the key GameSdkADSDK
     * uses for nested parameters, so the two keys cannot replace each other.
     */
    public static final String PARAMS_KEY = "sdkParams";
    /**
     * 回调ID
     */
    public static final String CALLBACK_ID = "callback_id";
    /**
     * 调试模式
     */
    public static final String DEBUG_MODE = "debugMode";
    /**
     * 渠道号
     */
    public static final String STRING_CHANNEL_ID = "channelId";
    /**
     * 用户SID
     */
    public static final String STRING_TOKEN = "token";
    /**
     * 用户ID
     */
    public static final String STRING_USER_ID = "userID";
    /**
     * 分区ID
     */
    public static final String STRING_ZONE_ID = "zoneId";
    /**
     * 分区名称
     */
    public static final String STRING_ZONE_NAME = "zoneName";
    /**
     * 日志等级
     */
    public static final String LOG_LEVEL = "logLevel";
    // common
    /**
     * 角色ID
     */
    public static final String ROLE_ID = "roleId";
    /**
     * 角色名字
     */
    public static final String ROLE_NAME = "roleName";
    /**
     * 账号ID
     */
    public static final String ACCOUNT_ID = "accountId";
    /**
     * 游戏区服ID
     */
    public static final String SERVER_ID = "serverId";
    /**
     * 角色等级
     */
    public static final String GRADE = "grade";
    /**
     * 游戏CP下单号
     */
    public static final String CP_ORDER_ID = "cpOrderId";
    /**
     * 商户的支付结果通知地址
     */
    public static final String NOTIFY_URL = "notifyUrl";
    /**
     * 订单签名值
     */
    public static final String SIGN = "sign";
    /**
     * 签名方式
     */
    public static final String SIGN_TYPE = "signType";
    /**
     * 金额
     */
    public static final String AMOUNT = "amount";
    /**
     * 场景
     */
    public static final String SCENE = "scene";

    // 充值
    /**
     * 支付回调参数
     */
    public static final String STRING_PAY_CALLBACK_PARAMS = "payCallbackParams";
    /**
     * 支付结果回调地址
     */
    public static final String STRING_PAY_CALLBACK_URL = "payCallbackURL";
    /**
     * 产品名称
     */
    public static final String STRING_PAY_PRODUCT_NAME = "payProductName";
    /**
     * 产品数量
     */
    public static final String INT_PRODUCT_COUNT = "productCount";
    /**
     * 产品单价
     */
    public static final String INT_PRODUCT_UNIT_PRICE = "productUnitPrice";

    // data

    public static final String STRING_ROLE_ID = "roleId";
    /**
     * Same value as ROLE_NAME, so both names address one entry.
     */
    public static final String STRING_ROLE_NAME = "roleName";
    public static final String STRING_DESC = "desc";
    public static final String LONG_ROLE_CTIME = "roleCTime";
    /**
     * "roleLevel" is a separate key from GRADE ("grade"); the two do not share an entry.
     */
    public static final String LONG_ROLE_LEVEL = "roleLevel";

    /**
     * 方向
     */
    public static final String ORIENTATION = "orientation";
    /**
     * 主页活动
     */
    public static final String ACTIVITY_MAIN = "activityMain";
    /**
     * 退出窗口
     */
    public static final String BOOL_EXIT_UI = "exitWithUI";
    /**
     * 调试模式
     */
    public static final String BOOL_DEBUG = "debug";
    /*
     * 要接受的日志等级
     */
    public static final String STRING_LOG_LEVEL = "logLevel";
    /**
     * 业务线
     */
    public static final String BUSINESS = "business";

    /**
     * 回调信息
     */
    public static final String CALLBACK_INFO = "callbackInfo";

    /**
     * 游戏自定义参数
     */
    public static final String GAME_PARAMS = "gameParams";

    /**
     * 拉起信息
     */
    public static final String PULLUP_INFO = "pullup_info";
}
