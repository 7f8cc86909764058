/*
 * A Converter that turns any value into Java-serialized bytes and back through SerializationUtils.
 * It wraps I/O and class-loading failures as LoadException, so stores see a single exception type.
 */
package welrenex;

import java.io.IOException;
import java.io.Serializable;

/**
 * Java serialization of values to bytes and back.
 */
public final class Serializer<T> implements Converter<T, byte[]> {

    @Override
    public byte[] encode(T value) throws LoadException {
        try {
            return SerializationUtils.serialize(value);
        } catch (IOException e) {
            throw new LoadException("Cannot serialize " + value, e);
        }
    }

    @Override
    public T decode(byte[] value) throws LoadException {
        try {
            // ClassNotFoundException arises when the bytes name a class that this classpath does
            // not have.
            return SerializationUtils.<T>deserialize(value);
        } catch (IOException | ClassNotFoundException e) {
            throw new LoadException("Cannot deserialize", e);
        }
    }
}
