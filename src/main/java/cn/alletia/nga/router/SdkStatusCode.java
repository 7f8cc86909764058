package cn.alletia.nga.router;

/**
 * SDK错误码
 */
public class SdkStatusCode {
    /**
     * 成功
     */
    public static final int SUCCESS = 0;
    /**
     * 失败
     */
    public static final int FAIL = -2;
    /**
     * NGA SDK: 初始化成功
     */
    public static final int INIT_SUCCESS = 100;
    /**
     * NGA SDK: 初始化失败
     */
    public static final int INIT_FAIL = -100;
    /**
     * 未初始化
     */
    public static final int NO_INIT = -10;

    private SdkStatusCode(){}
}
