// Stand-in for the closed ad plugin's entry class (cn.uc.gamesdk.GameSdkDelegate, loaded from
// adpsdk.apk). It serves no ads: init reports success, "adp_init" answers with the init-success
// event, and every other action is kept in REQUESTS so a run can see that it arrived.
package cn.uc.gamesdk;

import android.content.Context;

import cn.uc.gamesdk.even.EventPublisher;
import cn.uc.gamesdk.param.SDKParams;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameSdkDelegate implements InvocationHandler {
    public static final List<SDKParams> REQUESTS = new CopyOnWriteArrayList<>();
    private static final int ON_SDK_INIT_SUCC = 10101;
    private static final int INIT_SUCCESS = 100;

    private final Object target;

    public GameSdkDelegate(Object target, Context context) {
        this.target = target;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if ("init".equals(method.getName())) {
            EventPublisher.instance().publish(ON_SDK_INIT_SUCC, "init ok");
            return null;
        }
        if ("execute".equals(method.getName())) {
            SDKParams params = (SDKParams) args[1];
            if ("adp_init".equals(params.get("action", ""))) {
                EventPublisher.instance().publish(INIT_SUCCESS, "adp init ok");
            } else {
                REQUESTS.add(params);
            }
            return null;
        }
        return method.invoke(target, args);
    }
}
