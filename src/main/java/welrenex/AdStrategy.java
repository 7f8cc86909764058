/*
 * Empty base type; its subclass picks AdCacheListener's active or fallback path.
 */
package welrenex;

public class AdStrategy {

}
