/*
 * Callback that ignores its argument and returns null on every call.
 */
package welrenex;

final class NoOpCallback implements Mapper
{
    NoOpCallback(PropertiesErrorReporter propertiesErrorReporter)
    {
    }

    @Override
    public final Object apply(Object obj)
    {
        return null;
    }
}
