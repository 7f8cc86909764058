/*
 * Resolves a config against the client's named types, first by its id string, then by its type
 * name; it returns null when neither key is present.
 */
package welrenex;

final class TypeLookupSupplier extends AbstractValueSupplier {

	private ModuleLoaderContext context;
	
	TypeLookupSupplier(ModuleLoaderContext context) {
		this.context = context;
	}
	
	@Override
	public final Object get() {
		AdConfig4 ret = context.loader.client.getSettings().getNamedType(String.valueOf(context.type.getId()));
		if (ret == null) {
			ret = context.loader.client.getSettings().getNamedType(context.type.getTypeName());
		}
		
		return ret;
	}

}
