/*
 * Converts Long ids to and from decimal text, for example 42 to "42" and back; decode throws
 * NumberFormatException on any other text.
 */
package welrenex;

/**
 * The text key under which a queue entry with a numeric id is stored.
 */
public final class EntryKeyFactory implements Converter<Long, String> {

    @Override
    public String encode(Long id) {
        return String.valueOf(id);
    }

    @Override
    public Long decode(String key) {
        return Long.valueOf(key);
    }
}
