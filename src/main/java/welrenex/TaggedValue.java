/*
 * Abstract base that keeps the string value passed to its constructor and returns it from
 * getValue.
 */
package welrenex;

public abstract class TaggedValue {

    private final String value;

    protected TaggedValue(final String tag, final String errorFormat,
                          final String value) {
        this.value = value;
    }

    public final String getValue() {
        return value;
    }
}
