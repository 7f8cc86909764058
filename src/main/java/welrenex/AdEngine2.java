package welrenex;

/**
 * Adds nothing to LoadEngine.
 */
public interface AdEngine2 extends LoadEngine {

}
