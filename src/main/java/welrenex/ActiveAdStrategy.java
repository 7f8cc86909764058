/*
 * Marker strategy: AdCacheListener consumes the loaded ad directly when it receives this.
 */
package welrenex;

public final class ActiveAdStrategy extends AdStrategy {
}
