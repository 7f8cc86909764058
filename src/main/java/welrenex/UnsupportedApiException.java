/*
 * Checked marker exception that YuMeSdkHandler throws on devices below API level 16.
 */
package welrenex;

public class UnsupportedApiException extends Exception {
	
}
