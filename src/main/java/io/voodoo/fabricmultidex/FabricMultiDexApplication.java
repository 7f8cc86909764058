/*
 * Application class that lets the MultiDex base setup run in super.onCreate, then initializes
 * Fabric with Android as the caller.
 */
package io.voodoo.fabricmultidex;

import android.support.multidex.MultiDexApplication;

import io.fabric.unity.android.FabricInitializer;

public class FabricMultiDexApplication extends MultiDexApplication{
	@Override
	public void onCreate() {
		super.onCreate();
		FabricInitializer.initializeFabric(this, FabricInitializer.Caller.Android);
	}
}
