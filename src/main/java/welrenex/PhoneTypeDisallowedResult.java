/*
 * Empty result when a phone requests a type outside phoneAdTypes.
 */
package welrenex;

final class PhoneTypeDisallowedResult implements EmptyAdUnit {
    @SuppressWarnings("unused")
    PhoneTypeDisallowedResult(HighlanderProvider hProv){
    }
}
