/*
 * Lazily fills one cache key from an optional supplier, and uses a private per-instance flag map
 * to remember whether that key's value is known to be absent.
 */
package welrenex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedValueReference<T> implements ValueReference<T> {
	private static final Logger log = LoggerFactory.getLogger(CachedValueReference.class);
	
	/**
	 * Per key, true means a value was supplied or set, and false means the value is known to be
	 * null, so get can skip the supplier.
	 */
	private final Cache<String,Boolean> loadedFlags=new MemoryCache<String,Boolean>();

	private final String key;
	private final String name;
	private final Cache<String, T> cache;
	private final ValueSupplier<T> provider;

	public CachedValueReference(final String key, final Cache<String, T> cache,
			final ValueSupplier<T> provider) {
		this(key, cache, provider, "provider-default");
	}

	private CachedValueReference(final String key, final Cache<String, T> cache,
			final ValueSupplier<T> provider, final String name) {

		this.key = key;
		this.name = name;
		this.cache = cache;
		this.provider = provider;

	}

	@Override
	public T get() throws LoadException {

		T toRet = cache.get(key);
		
		if (toRet == null) {

			// a stored false flag means the value is known to be absent
			if(loadedFlags.contains(key) && !loadedFlags.get(key)){
				return null;
			}
			
			if (provider != null) {
				toRet = provider.get();
				cache.put(key, toRet);
				loadedFlags.put(key, true);
				
			} else {
				// With no supplier, the key is marked absent, so the next get returns null at the
				// flag check.
				loadedFlags.put(key, false);
			}

		}
		
		return toRet;
	}

	@Override
	public void set(final T t) throws LoadException {

		cache.put(key, t);
		// Setting null stores a false flag, so get then returns null without asking the supplier.
		loadedFlags.put(key, t!=null);
		
	}
}
