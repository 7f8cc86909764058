/*
 * An ISdk whose methods all do nothing. getSid returns null.
 */
package cn.alletia.nga.shell;

import android.app.Activity;

import cn.uc.gamesdk.ISdk;
import cn.uc.gamesdk.param.SDKParams;

/**
 * sdk stub
 */
public class AdpSdk implements ISdk {

    @Override
    public void init(Activity activity, SDKParams sdkParams) {
    }

    @Override
    public void login(Activity activity, SDKParams sdkParams) {
    }

    @Override
    public void pay(Activity activity, SDKParams sdkParams) {
    }

    @Override
    public void submitRoleData(Activity activity, SDKParams sdkParams) {
    }

    @Override
    public String getSid() {
        // Callers of getSid on this class get null, never a session id.
        return null;
    }

    @Override
    public void logout(Activity activity, SDKParams sdkParams) {

    }

    @Override
    public void exit(Activity activity, SDKParams sdkParams) {

    }

    @Override
    public void execute(Activity activity, SDKParams sdkParams) {
    }

}
