/*
 * Checked marker exception that YuMeSdkHandler throws when the SDK's init call returns false.
 */
package welrenex;

public class YuMeInitException extends Exception{
	
}
