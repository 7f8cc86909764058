/*
 * Load handler passed to HighlanderLoader; its constructor keeps neither argument.
 */
package welrenex;

final class HighlanderCallback implements AdLoadHandler {
    
    @SuppressWarnings("unused")
    HighlanderCallback(HighlanderProvider hProv,ValueHolder<ViewableAd> value){
    }

}
