/*
 * Wraps an existing SDKParams by handing it to the SDKParams constructor.
 */
package cn.alletia.nga.shell.param;

import cn.uc.gamesdk.param.SDKParams;

/**
 * 传给插件初始化的参数
 */
public class AdpLoaderParams extends SDKParams {
    public AdpLoaderParams(SDKParams sdkParams) {
        super(sdkParams);
    }
}
