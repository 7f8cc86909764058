/*
 * Empty result that loadAd returns when the merged params contain BUNK.
 */
package welrenex;

final class BunkResult implements EmptyAdUnit {
    @SuppressWarnings("unused")
    BunkResult(HighlanderProvider hProv){
    }
}
