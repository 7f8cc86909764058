/*
 * Ad view listener adding nothing to the shown and dismissed events.
 */
package welrenex;

public interface AdViewListener extends AdEventListener{}
