/*
 * A no-ad result, stored on timeout, when ads are disabled, or when attempts run out.
 */
package welrenex;

public class NoAdResult extends AdLoadResult {
}
