/*
 * A two-way mapping used by the stores, where either direction may throw LoadException.
 */
package welrenex;

/**
 * Converts values of type A to type B and back.
 */
public interface Converter<A, B> {

    B encode(A value) throws LoadException;

    A decode(B value) throws LoadException;
}
