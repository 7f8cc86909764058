package welrenex;

final class ConditionalPingTask implements Runnable
{
    private Mapper callback;
    private String url;

    ConditionalPingTask(Mapper completed, String url)
    {
        this.callback = completed;
        this.url = url;
    }

    @Override
    public final void run()
    {
        // wait until the callback reports that pinging may start
        for(;;)
        {
            // The callback is polled with a null argument every 5 seconds until it returns true.
            // As long as it returns false, the loop ends only when the thread is interrupted.
            Boolean ready = ((Boolean) callback.apply( null ));
            if ( ready )
            {
                break;
            }
            try
            {
                Thread.sleep(5000L);
            }
            catch(InterruptedException e)
            {
                UrlPinger.logger.error("ERROR:", e);
                Thread.currentThread().interrupt();
                return;
            }
        }
        UrlPinger.logger.debug("ping " + url);
        try
        {
            String s = UrlPinger.fetch(url);
            UrlPinger.logger.debug("ping response " + s);
        }
        catch(Exception exception)
        {
            UrlPinger.logger.error("FAILED TRACKING " + url, exception);
        }
    }
}
