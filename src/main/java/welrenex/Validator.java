/*
 * A static null check that turns a null argument into IllegalArgumentException with a fixed
 * message.
 */
package welrenex;

/**
 * Argument checks.
 */
final class Validator {

    private Validator() {
    }

    static void check(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("argument must not be null");
        }
    }
}
