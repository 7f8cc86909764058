/*
 * Serializes use of a wrapped converter: encode and decode are synchronized on the pool, so only
 * one call runs at a time across both methods. The constructor accepts a converter of any types
 * and casts it without a check, so a type mismatch appears only as a ClassCastException when a
 * value passes through.
 */
package welrenex;

/**
 * Shares one converter between threads: calls to it go through one at a time.
 */
public final class Pool<A, B> implements Converter<A, B> {

    private final Converter<A, B> converter;

    @SuppressWarnings("unchecked")
    public Pool(Converter<?, ?> converter) {
        this.converter = (Converter<A, B>) converter;
    }

    @Override
    public synchronized B encode(A value) throws LoadException {
        return converter.encode(value);
    }

    @Override
    public synchronized A decode(B value) throws LoadException {
        return converter.decode(value);
    }
}
