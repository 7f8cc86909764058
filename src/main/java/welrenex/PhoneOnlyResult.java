/*
 * Empty result for tablets when the config contains PHONE_ONLY.
 */
package welrenex;

final class PhoneOnlyResult implements EmptyAdUnit {
    @SuppressWarnings("unused")
    PhoneOnlyResult(HighlanderProvider hProv) {
    }
}
