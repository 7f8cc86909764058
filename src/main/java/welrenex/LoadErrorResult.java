package welrenex;

/**
 * Empty result when wiring up a loaded ad throws anything.
 */
final class LoadErrorResult implements EmptyAd {
    @SuppressWarnings("unused")
    LoadErrorResult(HighlanderProvider hProv){
    }
}
