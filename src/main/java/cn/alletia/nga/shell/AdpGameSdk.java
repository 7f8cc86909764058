/*
 * A singleton that loads an ISdk delegate and passes requests to it. initSdk moves a three-value
 * state from IDLE to INIT_ING and gets the delegate from AdpLoader on a new thread. When mReceiver
 * gets the delegate's init result, it sets the state and republishes ON_INIT_SUCC or
 * ON_INIT_FAILED through EventPublisher. execute passes requests to the delegate only in
 * INIT_SUCC. checkActivity and checkInited throw checked Ali* exceptions without declaring them,
 * through @SneakyThrows, and callers catch these to choose a recovery path. mSdk and mState are
 * written on the caller's thread, the loader thread and in receiver callbacks.
 */
package cn.alletia.nga.shell;

import android.app.Activity;
import android.text.TextUtils;

import cn.alletia.nga.shell.loader.AdpLoader;
import cn.alletia.nga.shell.param.AdpLoaderParams;
import cn.uc.gamesdk.ISdk;
import cn.uc.gamesdk.even.BaseReceiver;
import cn.uc.gamesdk.even.EventPublisher;
import cn.uc.gamesdk.even.SDKEventReceiver;
import cn.uc.gamesdk.even.Subscribe;
import cn.uc.gamesdk.exception.AliLackActivityException;
import cn.uc.gamesdk.exception.AliNotInitException;
import cn.uc.gamesdk.param.SDKParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

/**
 * 框架入口
 */
public class AdpGameSdk {
  private static final String CLASS_NAME = AdpGameSdk.class.getSimpleName();
  //版本号
  private static final String SDK_VERSION = "7.1.5.25";

  public static final int ADP_SDK_EVENT = 10000;
  /**
   * Public event codes; ON_INIT_FAILED is 10012, one more than ON_INIT_SUCC.
   */
  public static final int ON_INIT_SUCC = 10011;
  public static final int ON_INIT_FAILED = ON_INIT_SUCC + 1;

  /**
   * The delegate's init result arrives under these codes. mReceiver turns them into state changes
   * and the public codes.
   */
  private static final int ON_SDK_INIT_SUCC = 10101;
  private static final int ON_SDK_INIT_FAIL = 10102;

  private BaseReceiver mReceiver;
  //用于收集游戏注册的监听
  private List<SDKEventReceiver> mCPReceiverList;
  private ISdk mSdk = null;
  private State mState = State.IDLE;
  /**
   * Static and set when the class loads, then reset each time an init starts from IDLE. It is
   * passed to the delegate as "initStartTime".
   */
  private static Long initStartTime = System.currentTimeMillis();

  private static class InstanceHolder {
    static final AdpGameSdk INSTANCE = new AdpGameSdk();
  }

  public static final AdpGameSdk defaultSdk() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * null is ignored. Duplicate registrations are added again.
   */
  public void registerSDKEventReceiver(SDKEventReceiver receiver) {
    if (receiver != null) {
      mCPReceiverList.add(receiver);
    }
  }

  public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
    if (receiver != null) {
      mCPReceiverList.remove(receiver);
      receiver.detach();
    }
  }

  /**
   * 初始化SDK框架
   *
   * @param activity
   * @param sdkParams
   */
  public void initSdk(Activity activity, SDKParams sdkParams) {
    initSdk(activity, sdkParams, true);
  }

  /**
   * A null activity throws AliLackActivityException first. Otherwise nothing is returned; the
   * result arrives later as ON_INIT_SUCC or ON_INIT_FAILED.
   */
  public void initSdk(final Activity activity, final SDKParams sdkParams, boolean isCanChannelBackGround) {
    if (!checkActivity(activity)) {
      return;
    }
    AppContextHelperReflectionUtil.initAppContextHelper(activity);

    switch (mState) {
      // A call during loading does nothing. Its caller waits for the event from the run already in
      // progress.
      case INIT_ING:
        break;
      case INIT_SUCC:
        EventPublisher.instance().publish(ON_INIT_SUCC, "初始化成功");
        break;
      case IDLE:
        mState = State.INIT_ING;
        initStartTime = System.currentTimeMillis();
        new Thread(new Runnable() {
          @Override
          public void run() {
            // A null delegate puts the state back to IDLE, so a later initSdk can try again.
            mSdk = AdpLoader.instance().getSdkDelegate(activity.getApplication());
            if (mSdk != null) {
              SDKParams loaderParams = new AdpLoaderParams(sdkParams);
              loaderParams.put("ve", SDK_VERSION);
              loaderParams.put("initStartTime", AdpGameSdk.initStartTime);
              // mState stays INIT_ING here. It becomes INIT_SUCC only when ON_SDK_INIT_SUCC
              // reaches mReceiver.
              mSdk.init(activity, loaderParams);
            } else {
              mState = State.IDLE;
              EventPublisher.instance().publish(ON_INIT_FAILED, "初始化失败");
            }
          }
        }).start();

        break;
    }
  }

  /**
   * SDK 框架执行用户指令
   *
   * @param activity
   * @param sdkParams
   */
  public void execute(Activity activity, SDKParams sdkParams) {
    // A null activity throws AliLackActivityException. Any state other than INIT_SUCC throws
    // AliNotInitException, which GameSdkADSDK catches to start framework init.
    if (!checkActivity(activity) || !checkInited()) {
      return;
    }

    if (sdkParams == null || sdkParams.isEmpty()) {
      throw new IllegalArgumentException("sdkParams不能为空");
    }

    // A missing action defaults to "" and is then rejected as empty. The delegate receives a new
    // SDKParams built from the request.
    String action = (String) sdkParams.get("action", "");

    if (TextUtils.isEmpty(action)) {
      throw new IllegalArgumentException("action不能为空");
    }
    mSdk.execute(activity, new SDKParams(sdkParams));
  }

  // 验证 activity
  @SneakyThrows
  private boolean checkActivity(Activity aty) {
    if (aty == null) {
      throw new AliLackActivityException("activity为空");
    }
    return true;
  }

  // 验证SDK 是否初始化成功
  @SneakyThrows
  private boolean checkInited() {
    if (mSdk == null || mState != State.INIT_SUCC) {
      throw new AliNotInitException("未初始化");
    }
    return true;
  }

  private AdpGameSdk() {
    // 连接loader
    AdpLoader.instance();

    mReceiver = new BaseReceiver() {

      @Subscribe(event = ON_SDK_INIT_SUCC)
      void onInitSucc(String data) {
        mState = State.INIT_SUCC;
        EventPublisher.instance().publish(ON_INIT_SUCC, data);

      }

      @Subscribe(event = ON_SDK_INIT_FAIL)
      void onInitFailed(String data) {
        // A failure clears the delegate and returns to IDLE, so the next initSdk starts over.
        mSdk = null;
        mState = State.IDLE;
        EventPublisher.instance().publish(ON_INIT_FAILED, data);
      }
    };
    // With Collections.synchronizedList, each add and remove call is synchronized on the list.
    mCPReceiverList = Collections.synchronizedList(new ArrayList<SDKEventReceiver>());
  }

  private enum State {
    IDLE, INIT_ING, INIT_SUCC;
  }
}
