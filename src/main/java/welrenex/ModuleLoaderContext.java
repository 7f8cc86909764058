package welrenex;

final class ModuleLoaderContext implements PromiseProvider {
	
	final AdModuleLoader loader;
	final AdConfig2 type;
	
	ModuleLoaderContext(AdModuleLoader loader, AdConfig2 type) {
		this.loader = loader;
		this.type = type;
	}

	/**
	 * Each call returns a new supplier, which looks the type up only when get is called.
	 */
	@Override
	public final ValueSupplier<AdConfig2> getPromise() {
		return new TypeLookupSupplier(this);
	}

}
