/*
 * Marker strategy: AdCacheListener only checks whether the loader already holds an ad.
 */
package welrenex;

public final class FallbackAdStrategy extends AdStrategy {

}
