/*
 * Single-method function interface mapping a Value to a ReturnType.
 */
package welrenex;

public interface Mapper<ReturnType, Value> {
    
    ReturnType apply(Value input);

}
