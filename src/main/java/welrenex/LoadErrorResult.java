/*
 * Empty result that loadAd returns when building the ViewableAd throws.
 */
package welrenex;

final class LoadErrorResult implements EmptyAdUnit {
    @SuppressWarnings("unused")
    LoadErrorResult(HighlanderProvider hProv){
    }
}
