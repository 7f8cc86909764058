package welrenex;

public final class NetworkConfig extends GeneralRequest {
	
	private final String secret;
	private final String appId;
	private final String placementId;
	private final int version;
	private final String token;

	public NetworkConfig(String appId, String countryCode, int seed, String bundle, String version,
			String placementId, int apiVersion, String token, String secret){
		super(countryCode, seed, bundle, version);
		this.secret = secret;
		this.appId = appId;
		this.placementId = placementId;
		// The stored version is always 3. The version string argument goes only to the superclass.
		this.version = 3;  
		this.token = token;
	}

	public final String getSecret() {
		return secret;
	}

	public final String getAppId() {
		return appId;
	}

	public final String getPlacementId() {
		return placementId;
	}

	public final int getVersion() {
		return version;
	}

	public final String getToken() {
		return token;
	}
}
