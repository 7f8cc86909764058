/*
 * Turns an AdConfig4 into a ConfigProvider by asking the AdContext registry for a provider under
 * the config's module name, and falls back to a HighlanderProviderFactory when the registry
 * returns null. Each provider gets a ModuleLoaderContext tied to this loader and the config,
 * through which it can later reach the client's saved named types. Security and argument errors
 * are logged and rethrown as LoadException.
 */
package welrenex;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdModuleLoader extends AbstractValueSource {
	
	private final static Logger log = LoggerFactory.getLogger(AdModuleLoader.class);
	
	final AdClient client;
	private final AdContext moduleRegistry;
	private final ExecutorService executor;
	
	/**
	 * The registry is initialised here, once per loader, before any load can call createProvider
	 * on it.
	 */
	public AdModuleLoader(AdContext moduleRegistry, AdClient client, ExecutorService executor) {
		this.executor = executor;
		this.client = client;
		moduleRegistry.init();
		this.moduleRegistry = moduleRegistry;
	}

	/**
	 * Synchronized on the loader, so concurrent loads create providers one at a time.
	 */
	private synchronized ConfigProvider loadModule(AdConfig4 toLoad) throws LoadException {
		try {
			ModuleLoaderContext mlc = new ModuleLoaderContext(this, toLoad);
			log.debug("attempting load of module " + toLoad.getModuleName());
			ConfigProvider ret = moduleRegistry.createProvider(toLoad.getModuleName(), mlc, executor);
			if (ret == null) {
				log.info("module doesn't exist for " + toLoad.getModuleName() + " using highlander");
				ret = new HighlanderProviderFactory(moduleRegistry,mlc,executor);
			} 
			if (ret == null) {
				throw new LoadException("<AdModuleLoader><4>, Couldn't load admodule");
			}
			return ret;
		} catch (SecurityException e) {
			log.error("<AdModuleLoader><7>, SecurityException loading admodule:" + toLoad.getModuleName(), e);
			throw new LoadException("<AdModuleLoader><8>, ERROR loading admodule:" + toLoad.getModuleName(), e);
		} catch (IllegalArgumentException e) {
			log.error("<AdModuleLoader><11>, IllegalArgumentException loading admodule:" + toLoad.getModuleName(), e);
			throw new LoadException("<AdModuleLoader><12>, ERROR loading admodule:" + toLoad.getModuleName(), e);
		}
	}
	
	
	@Override
	public final Object load(Object toLoad) throws LoadException {
		// Any argument that is not an AdConfig4 throws ClassCastException.
		return loadModule((AdConfig4)toLoad);
	}

	/**
	 * Returns true for any value, including null and objects that load would reject with
	 * ClassCastException.
	 */
	@Override
	public final boolean contains(Object toTest) {
		return true;
	}
}
