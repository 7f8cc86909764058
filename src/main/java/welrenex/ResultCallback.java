/*
 * Stores a load result in a shared holder and wakes every thread waiting on that holder.
 */
package welrenex;

final class ResultCallback implements Mapper
{
    private ValueHolder resultHolder;

    ResultCallback(JavascriptRedirectEngine javascriptRedirectEngine, ValueHolder resultHolder)
    {
        this.resultHolder = resultHolder;
    }

    private Void complete(LoadResult loadResult)
    {
        // The value is set before notifyAll, so a thread woken by the notify already finds the
        // result.
        resultHolder.set(loadResult);
        synchronized(resultHolder)
        {
            resultHolder.notifyAll();
            return null;
        }
    }

    @Override
    public final Object apply(Object loadResult)
    {
        return complete((LoadResult) loadResult);
    }
}
