/*
 * Looks for a helper class among three fixed candidate names by matching the exact types of its
 * declared static fields and public static methods. It then passes the caller's Context to the
 * class's static Context-taking methods and checks that its Context getters hand it back. The
 * public entry tries the candidates in order and stops at the first confirmed one. The private
 * overload does the matching and invocation and rewraps failures with an added message.
 */
package cn.alletia.nga.shell;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppContextHelperReflectionUtil {

    /**
     * Failures of the first two candidates are swallowed so the next can be tried. The third
     * candidate's failure, or its false result turned into a RuntimeException, is logged under the
     * NGASDK tag and never reaches the caller.
     */
    public static void initAppContextHelper(final Context context) {
        try {

            if (initAppContextHelper("cn.uc.gamesdk.a", context)) {
                return;
            }
        } catch (Exception e1) {
        }

        try {
            if (initAppContextHelper("cn.uc.gamesdk.b", context)) {
                return;
            }
        } catch (Exception e2) {
        }

        try {
            if (initAppContextHelper("cn.uc.gamesdk.c", context)) {
                return;
            }
            throw new RuntimeException("sdk framework is incomplete, NGASDK's dependency framework lib is in it or not?");
        } catch (Exception e3) {
            Log.e("NGASDK", e3.getMessage());
            e3.printStackTrace();
        }
    }

    /**
     * Success needs one getter to return the exact Context passed in and one to return its
     * application context, compared by identity. Both flags persist across init methods, so they
     * may be set during different passes.
     */
    private static boolean initAppContextHelper(final String clazzName, final Context context) throws ClassNotFoundException, Exception {
        try {

            final Class<?> clazz = Class.forName(clazzName);

            if (isAppContextHelperClazz(clazz)) {
                final List<Method> initMethods = new ArrayList<Method>();
                final List<Method> getAppContextMethods = new ArrayList<Method>();
                for (final Method method : clazz.getDeclaredMethods()) {
                    if (isMethodInit(method)) {
                        initMethods.add(method);
                    }
                    if (isMethodContext(method)) {
                        getAppContextMethods.add(method);
                    }
                }

                // A matching class with no public static no-argument Context getter cannot be
                // verified, so this is treated as an error rather than a false result.
                if (getAppContextMethods.isEmpty()) {
                    throw new NoSuchMethodException("no application method in:" + clazzName);
                }

                try {
                    boolean contextReturned = false;
                    boolean appContextReturned = false;
                    for (final Method method : initMethods) {
                        method.invoke(clazz, context);
                        for (final Method getter : getAppContextMethods) {
                            final Object returned = getter.invoke(clazz);
                            if (returned == context) {
                                contextReturned = true;
                            } else if (returned == context.getApplicationContext()) {
                                appContextReturned = true;
                            }
                        }
                        if (contextReturned && appContextReturned) {
                            return true;
                        }
                        // When only the raw context has been seen, the same init method is re-run
                        // with the application context. The getters are consulted again only after
                        // the next init method runs, so with a single init method this path ends
                        // in false.
                        if (contextReturned) {
                            method.invoke(clazz, context.getApplicationContext());
                        }
                    }
                    return false;
                } catch (IllegalAccessException e) {
                    // Reflection failures are rewrapped as ClassNotFoundException, which the outer
                    // catch below wraps once more with the incomplete-framework message.
                    throw new ClassNotFoundException("init context fail: IllegalAccessException", e);
                } catch (InvocationTargetException e2) {
                    throw new ClassNotFoundException("init context fail: InvocationTargetException", e2);
                }
            }
            return false;
        } catch (ClassNotFoundException e3) {
            throw new ClassNotFoundException("plz contact with sdk developer, sdk framework is incomplete:" + e3.getMessage(), e3);
        } catch (Exception e4) {
            throw new Exception("plz contact with sdk developer, init sdk framework fail:" + e4.getMessage(), e4);
        }
    }

    private static boolean isAppContextHelperClazz(final Class<?> clazz) {
        // Only a class whose direct superclass is Object passes, since Object is the only class
        // assignable from Object.
        if (!clazz.getSuperclass().isAssignableFrom(Object.class)) {
            return false;
        }
        int fieldContextCount = 0;
        // Counts static fields whose type is exactly Context or exactly Application, and each
        // field counts at most once. For example, one Context field plus one Application field
        // reaches the required two, and so do two Context fields.
        for (final Field field : clazz.getDeclaredFields()) {
            if (isFieldExist(field, Context.class)) {
                fieldContextCount++;
            }
            if (isFieldExist(field, Application.class)) {
                fieldContextCount++;
            }
        }
        if (fieldContextCount < 2) {
            return false;
        }

        int getterCount = 0;
        // Counts public static no-argument methods returning exactly Application, ContentResolver,
        // WifiManager or TelephonyManager. Four are needed, and nothing requires them to be of
        // four different types.
        for (final Method method : clazz.getDeclaredMethods()) {
            if (isMethodApplication(method)) {
                getterCount++;
            }
            if (isMethodContentResolver(method)) {
                getterCount++;
            }
            if (isMethodWifiManager(method)) {
                getterCount++;
            }
            if (isMethodTelephonyManager(method)) {
                getterCount++;
            }
        }
        if (getterCount < 4) {
            return false;
        }
        return true;
    }

    private static boolean isMethodInit(final Method method) {
        return isMethodExist(method, Void.TYPE, Context.class);
    }

    private static boolean isMethodContext(final Method method) {
        return isMethodExist(method, Context.class);
    }

    private static boolean isMethodApplication(final Method method) {
        return isMethodExist(method, Application.class);
    }

    private static boolean isMethodTelephonyManager(final Method method) {
        return isMethodExist(method, TelephonyManager.class);
    }

    private static boolean isMethodWifiManager(final Method method) {
        return isMethodExist(method, WifiManager.class);
    }

    private static boolean isMethodContentResolver(final Method method) {
        return isMethodExist(method, ContentResolver.class);
    }

    private static boolean isFieldExist(final Field field, final Class<?> clazz) {
        // Requiring assignability in both directions means the field's declared type must equal
        // the given class, so a field typed as a subclass does not match.
        return field != null && clazz != null && Modifier.isStatic(field.getModifiers()) && field.getType().isAssignableFrom(clazz) && clazz.isAssignableFrom(field.getType());
    }

    private static boolean isMethodExist(final Method method, final Class<?> clazz, final Class<?>... classes) {
        // With no extra classes the varargs array is empty, which matches only no-argument
        // methods. The return type must equal clazz exactly, and Void.TYPE matches a void method.
        return method != null && clazz != null && Modifier.isPublic(method.getModifiers()) && Modifier.isStatic(method.getModifiers()) && method.getReturnType().isAssignableFrom(clazz)
                && clazz.isAssignableFrom(method.getReturnType()) && Arrays.equals(classes, method.getParameterTypes());
    }
}
