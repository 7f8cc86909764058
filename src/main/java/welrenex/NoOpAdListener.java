/*
 * Default ViewableAd listener that ignores both events until setListener replaces it; the ad
 * argument is dropped.
 */
package welrenex;

final class NoOpAdListener implements AdEventCallback {

    @SuppressWarnings("unused")
    NoOpAdListener(ViewableAd ad){
        
    }
    
    @Override
    public final void onShown() {
    }

    @Override
    public final void onDismissed() {
    }

}
