/*
 * Converter that ignores its input: encode returns a fixed string and decode a ResultHolder with a
 * null value.
 */
package welrenex;

public final class PlaceholderConverter implements Converter<Object, Object> {
    @Override
    public final Object encode(final Object value) {
        return "hello";
    }

    @Override
    public final Object decode(final Object serialized) {
        return new ResultHolder();
    }
}
