/*
 * Loads the plugin APK released from assets through a DexClassLoader, constructs its delegate
 * class, and exposes it as an ISdk dynamic proxy. The result is cached for later calls.
 */
package cn.alletia.nga.shell.loader;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import cn.alletia.nga.shell.AdpSdk;
import cn.uc.gamesdk.ISdk;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

public class JavaAdpLoader extends AdpLoader {

    private static final String CLASS_NAME = JavaAdpLoader.class.getSimpleName();
    private static final String PRELOADER_CLASS_NAME = "cn.uc.gamesdk.GameSdkDelegate";

    private ISdk mSdk = null;

    protected JavaAdpLoader(){}

    @Override
    public ISdk getSdkDelegate(final Application application) {
        // A null result from a failed load is not cached, so later calls retry the whole load.
        if(mSdk==null){
            mSdk = loadJava(application);
        }
        return mSdk;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private final ISdk loadJava(final Application app) {
        initPath(app);
        ISdk result = null;

        final String assetPath = assetFolder() + File.separator+"adpsdk.apk";
        // The APK goes under <data dir>/<product>/lib and the optimised dex under <cache
        // dir>/<product>/odex, where the data dir is the parent of the files dir.
        final String targetPath = app.getFilesDir().getParent() + File.separator + mProductName +File.separator+ "lib";
        if (release(app.getAssets(),assetPath, targetPath, "adpsdk.apk")) {
            final String to = targetPath + File.separator + "adpsdk.apk";
            final String dexOut = app.getCacheDir() + File.separator + mProductName+File.separator+"odex";
            File dexDir = new File(dexOut);
            if(!dexDir.exists()){
                dexDir.mkdirs();
            }

            File file = new File(to);
            if(file.exists()){
                // Native libraries are searched for in the app's own <data dir>/lib, and the app's
                // class loader is the parent.
                final DexClassLoader classLoader = new DexClassLoader(to, dexOut, app.getFilesDir().getParent() + File.separator + "lib",
                        app.getClassLoader());
                try {
                    //反射构造方法
                    Constructor<?> constructor = classLoader.loadClass(PRELOADER_CLASS_NAME).getConstructor(
                            new Class[]{ Object.class, Context.class });
                    AdpSdk sdk = new AdpSdk();
                    //反射生成service
                    Object delegate = constructor.newInstance(sdk, app);
                    // The delegate class must implement InvocationHandler, and every call on the
                    // proxy is routed to it. The proxy takes the interfaces of AdpSdk, which must
                    // include ISdk for the cast to succeed. Any failure here is printed and leaves
                    // the result null.
                    InvocationHandler handler = (InvocationHandler) delegate;
                    //创建动态代理
                    result = (ISdk) Proxy.newProxyInstance(classLoader, sdk.getClass().getInterfaces(), handler);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        return result;
    }
}
