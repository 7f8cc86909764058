/*
 * Three orientation values: portrait, landscape, or none.
 */
package welrenex;

public enum Orientation {
    PORTRAIT,
    LANDSCAPE,
    NONE
}
