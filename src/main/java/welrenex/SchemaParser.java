/*
 * Maps a 1-based configuration code to an AdType by declaration order, so reordering the AdType
 * constants changes what every code means.
 */
package welrenex;

/**
 * Reads the codes the configuration gives ad types by: code n is the n-th AdType.
 */
public final class SchemaParser {

	private SchemaParser() {
	}

	/**
	 * @throws IllegalArgumentException for a code that names no ad type
	 */
	public static AdType adTypeFromCode(Integer code) {
		AdType[] types = AdType.values();
		// Example: with four types, code 1 gives the first and 4 the last, while 0 or 5 throw. A
		// null code fails on unboxing with NullPointerException.
		if (code < 1 || code > types.length) {
			throw new IllegalArgumentException("No ad type has code " + code);
		}
		return types[code - 1];
	}
}
