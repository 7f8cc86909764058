/*
 * Delegates to Android's Uri.encode, which leaves letters, digits and _-!.~'()* unescaped.
 */
package welrenex;

import android.net.Uri;

/**
 * The other encoding of the user agent: URI-encoded, spaces as "%20".
 */
public class UserAgentParser {

	public static String parse(String userAgent) {
		return Uri.encode(userAgent);
	}
}
