/*
 * Composes two converters, so that any A becomes bytes by way of an intermediate B.
 */
package welrenex;

/**
 * Converts a value with the first converter and its result to bytes with the second.
 */
public final class ChainedConverter<A, B> implements Converter<A, byte[]> {

    private final Converter<A, B> first;
    private final Converter<B, byte[]> second;

    public ChainedConverter(Converter<A, B> first, Converter<B, byte[]> second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public byte[] encode(A value) throws LoadException {
        return second.encode(first.encode(value));
    }

    @Override
    public A decode(byte[] value) throws LoadException {
        // Decoding runs the steps in reverse: the second converter turns bytes into B, then the
        // first turns B into A.
        return first.decode(second.decode(value));
    }
}
