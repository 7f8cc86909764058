/*
 * Marker interface tying render engines to the LoadEngine contract.
 */
package welrenex;

public interface RenderEngine extends LoadEngine {

}
