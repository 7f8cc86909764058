/*
 * Immutable request record: country, placement, creative and version are handed to GeneralRequest,
 * while the app id, error text, details and call are kept here and read back through getters.
 */
package welrenex;

public final class NetworkConfig extends GeneralRequest {
	
	private final String call;
	private final String appId;
	private final String error;
	private final int apiVersion;
	private final String details;

	public NetworkConfig(String appId, String country, int placement, String creative, String version,
			String error, int apiVersion, String details, String call){
		super(country, placement, creative, version);
		this.call = call;
		this.appId = appId;
		this.error = error;
		// The stored API version is always 3. The version string argument goes only to the superclass.
		this.apiVersion = 3;  
		this.details = details;
	}

	public final String getCall() {
		return call;
	}

	public final String getAppId() {
		return appId;
	}

	public final String getError() {
		return error;
	}

	public final int getApiVersion() {
		return apiVersion;
	}

	public final String getDetails() {
		return details;
	}
}
