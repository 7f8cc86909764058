/*
 * Wraps URLEncoder with UTF-8. Every Java platform supports UTF-8, so the
 * UnsupportedEncodingException branch only maps the checked exception to LoadException.
 */
package welrenex;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL-encodes device strings (UTF-8, spaces as '+') for the targeting of an ad request.
 */
public class UserAgentEncoder {

	public String encode(String text) throws LoadException {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new LoadException("Could not encode " + text, e);
		}
	}
}
