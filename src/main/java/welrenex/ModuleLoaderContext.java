/*
 * Pairs the loader with the config being loaded and hands out a TypeLookupSupplier that resolves
 * that config against the client's saved named types.
 */
package welrenex;

final class ModuleLoaderContext implements PromiseProvider {
	
	final AdModuleLoader loader;
	final AdConfig4 type;
	
	ModuleLoaderContext(AdModuleLoader loader, AdConfig4 type) {
		this.loader = loader;
		this.type = type;
	}

	@Override
	public final ValueSupplier<AdConfig4> getPromise() {
		return new TypeLookupSupplier(this);
	}

}
