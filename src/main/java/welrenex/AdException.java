/*
 * Checked exception for ad loading and rendering failures, optionally wrapping a cause.
 */
package welrenex;

public class AdException extends Exception 
{

	public AdException(String message)
	{
		super(message);
	}
	
	public AdException(String message, Throwable cause)
	{
		super(message, cause);
	}

}
