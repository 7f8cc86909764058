/*
 * Empty result after loadAd logs an AdException or LoadException.
 */
package welrenex;

final class RefreshFailedResult implements EmptyAdUnit {
    @SuppressWarnings("unused")
    RefreshFailedResult(HighlanderProvider hProv){
    }
}
