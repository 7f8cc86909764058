/*
 * Sends HTTP GET requests to tracking URLs on a background executor. fetch does the blocking
 * request and is shared by PingTask and ConditionalPingTask. ping queues one request right away,
 * while track queues one conditional task per URL, which waits for the callback to allow it.
 */
package welrenex;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UrlPinger
{
	static final Logger logger = LoggerFactory.getLogger(UrlPinger.class );
	/**
	 * One executor serves every ping and track call made through this class.
	 */
	private static final Executor executor = new SafeExecutor(Executors.newSingleThreadExecutor());

	public static String fetch(String url) throws UnauthorizedException, IOException
	{
		// A null url throws IllegalArgumentException before any request is made.
		if(url == null)
		{
			throw new IllegalArgumentException("Url must not be null.");
		}
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Connection", "close");
		return WebUtil.fetchString(new URL(url), headers );
	}

	/**
	 * A null list queues nothing; each URL gets its own task sharing the same callback.
	 */
	public static void track(Mapper<Boolean, Void> completed, List<String> urls )
	{
		if(urls != null)
		{
			logger.debug("tracking " +urls.size() );
			for(String s :  urls)
			{
				executor.execute(new ConditionalPingTask( completed, s ));
			}
		}
	}

	public static void ping(String url) {
		executor.execute(new PingTask(url));

	}
}
