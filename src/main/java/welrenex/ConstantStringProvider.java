/*
 * Supplies the device id given at construction and returns that same string on every get.
 */
package welrenex;

final class ConstantStringProvider extends ValueHolder<String> {
	private String value;
	
	ConstantStringProvider(AdClient adClient, String deviceId) {
		this.value = deviceId;
	}
	

	@Override
	public final String get() {
		return value;
	}

}
