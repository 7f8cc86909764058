package welrenex;

/**
 * Empty result for a phone request whose type is not in phoneAdTypes.
 */
final class PhoneTypeDisallowedResult implements EmptyAd {
    @SuppressWarnings("unused")
    PhoneTypeDisallowedResult(HighlanderProvider hProv){
    }
}
