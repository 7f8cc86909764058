/*
 * Event codes built on a private base of 100, so they come out as 101, 102 and 103.
 */
package cn.alletia.nga.shell;

public class InnerEventKey {

    private static final int SDK_EVENT = 100;

    //初始化成功事件
    public static final int ON_SDK_INIT_SUCC = SDK_EVENT + 1;
    //初始化失败事件
    public static final int ON_SDK_INIT_FAIL = SDK_EVENT + 2;
    //隐藏游戏加载界面
    public static final int ON_SDK_INIT_HIDE_LOADING = SDK_EVENT + 3;

}
