/*
 * Holds two int state constants, 1 and 2. The protected constructor keeps code outside the package
 * from creating instances.
 */
package welrenex;

public final class StateFlags {
	
	public static final int STATE_ONE = 1;
	public static final int STATE_TWO = 2;
	
	protected StateFlags() { }
}
