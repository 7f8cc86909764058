/*
 * Runnable that requests one URL once and logs the response or the failure.
 */
package welrenex;

final class PingTask implements Runnable
{
    private String url;

    PingTask(String url)
    {
        this.url = url;
    }

    @Override
    public final void run()
    {
        UrlPinger.logger.debug("ping " + url);
        try
        {
            // Any exception, including IllegalArgumentException from a null url, is logged, not
            // rethrown.
            String s = UrlPinger.fetch(url);
            UrlPinger.logger.debug("ping response " + s);
        }
        catch(Exception exception)
        {
            UrlPinger.logger.error("FAILED TRACKING " + url, exception);
        }
    }
}
