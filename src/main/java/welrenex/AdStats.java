/*
 * Holds fixed build identifiers. getVersion and getBuildNumber return the same number.
 */
package welrenex;

public class AdStats
{

	private static int buildNumber = 199;
	private static String buildId = "2089";

	public static String getBuildId()
	{
		return buildId;
	}

	public static int getBuildNumber()
	{
		return buildNumber;
	}

	/**
	 * The SDK's version, sent to ad networks: its build number.
	 */
	public static int getVersion()
	{
		return buildNumber;
	}
}
