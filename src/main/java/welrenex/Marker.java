/*
 * An empty interface with no members, usable as a type tag.
 */
package welrenex;

public interface Marker {

}
