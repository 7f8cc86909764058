// Stand-in for Fabric's Unity initializer (io.fabric.unity.android): notes which caller initialised it.
package io.fabric.unity.android;

import android.content.Context;

public class FabricInitializer {
    public static volatile Caller initializedBy;

    public enum Caller { Unity, Android }

    public static void initializeFabric(Context context, Caller caller) {
        initializedBy = caller;
    }
}
