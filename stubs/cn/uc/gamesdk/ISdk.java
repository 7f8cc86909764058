// Stand-in for the game-platform SDK's plugin interface (cn.uc.gamesdk); only the members the code calls.
package cn.uc.gamesdk;

import android.app.Activity;

import cn.uc.gamesdk.param.SDKParams;

public interface ISdk {
    void init(Activity activity, SDKParams sdkParams);

    void login(Activity activity, SDKParams sdkParams);

    void pay(Activity activity, SDKParams sdkParams);

    void submitRoleData(Activity activity, SDKParams sdkParams);

    String getSid();

    void logout(Activity activity, SDKParams sdkParams);

    void exit(Activity activity, SDKParams sdkParams);

    void execute(Activity activity, SDKParams sdkParams);
}
