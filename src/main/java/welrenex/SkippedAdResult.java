/*
 * A skipped-ad result; AdCacheListener sends it to the session's onAdSkipped.
 */
package welrenex;

public class SkippedAdResult extends AdLoadResult {
}
