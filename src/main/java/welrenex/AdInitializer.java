/*
 * Keeps the device's public IP address in static state, fetched through PublicIpFinder. Once the
 * held address is found invalid, a timer refreshes it hourly.
 */
package welrenex;

import java.util.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdInitializer
{
	private static final Logger logger = LoggerFactory.getLogger(AdClientImpl.class);
	private static Timer ipRefreshTimer;
	private static String ipAddress = "";
	private static boolean updating = false;

	public static void scheduleIpRefresh()
	{
		String address = AdInitializer.getIpAddress();
		
		if (!PublicIpFinder.isValidIp(address))
		{
	    	// Fetches once right away, then every 60 × 60 × 1000 = 3,600,000 ms (one hour), after
	    	// a first delay of the same length.
	    	refreshIpAddress(true);
	    	ipRefreshTimer = new Timer();
			ipRefreshTimer.scheduleAtFixedRate(new AdRefreshTimerTask(), 60 * 60 * 1000, 60 * 60 * 1000);
	    	
		}

	}
	
	
	public static void refreshIpAddress(boolean refresh)
	{
		// With refresh true, the call is skipped while another fetch is in progress; with false,
		// it always fetches. A failed fetch is logged and keeps the previous address.
		if(!refresh || !updating)
		{
			updating = true;
			
			final StopWatch sw = new StopWatch();
			sw.start();
			
			try
			{
				ipAddress = PublicIpFinder.fetchPublicIp();
			}
			catch (LoadException le)
			{
				logger.error("ERROR:", le);
			}
			
			updating = false;
			logger.debug("TIMINGLOGS updateIPaddress: " + sw.getElapsedTime());
				
		}
	}
	
	public static String getIpAddress()
	{
		return ipAddress;
	}

}
