/*
 * Marker subtype of AdResponse that declares no members of its own.
 */
package welrenex;

public interface EmptyAdUnit extends AdResponse {
}
