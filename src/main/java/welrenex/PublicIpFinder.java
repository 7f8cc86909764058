/*
 * Finds the public IPv4 address by asking four plain-HTTP services in a fixed order. Each reply
 * must pass isValidIp; the first that does is returned trimmed, and an empty string is returned
 * when all fail. Fetch errors are logged and count as a failure.
 */
package welrenex;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PublicIpFinder {
	private static final Logger logger = LoggerFactory.getLogger(PublicIpFinder.class);

	public static String fetchPublicIp() throws LoadException {
		String ip = fetchIp("http://checkip.amazonaws.com/");
		logger.debug("ip =" + ip);
		// fetchIp returns the raw reply and isValidIp only trims a copy for the check, so a
		// trailing newline is removed here.
		if (ip != null) return ip.trim();
		
		ip = fetchIp("http://icanhazip.com/");
		logger.debug("ip1 =" + ip);
		if (ip != null) return ip.trim();

		ip = fetchIp("http://curlmyip.com/");
		logger.debug("ip2 =" + ip);
		if (ip != null) return ip.trim();

		ip = fetchIp("http://www.trackip.net/ip");
		logger.debug("ip3 =" + ip);
		if (ip != null) return ip.trim();

		// Failure gives an empty string, not null, so callers test for emptiness.
		return "";
	}

	public static boolean isValidIp(String ip) {
		logger.debug("validating IP " + ip);
		if (ip == null) return false;
		Pattern p = Pattern.compile("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
		Matcher m = p.matcher(ip.trim());
		logger.debug("matches " + m.matches());
		return m.matches();
	}

	private static String fetchIp(String url) {
		try {
			Map<String, String> reqParams = new HashMap<>();
			// Each request sends Connection close, with 1000 as the fetch limit.
			reqParams.put("Connection", "close");
			String ip = WebUtil.fetchString(new URL(url), reqParams, 1000);
			if (isValidIp(ip)) return ip;
		} catch (MalformedURLException e) {
			logger.error("ERROR:", e);
		} catch (IOException e) {
			logger.error("ERROR:", e);
		} catch (UnauthorizedException e) {
			logger.error("ERROR:", e);
		}
		return null;
	}
}
