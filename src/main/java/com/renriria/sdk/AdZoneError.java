package com.renriria.sdk;

/**
 * Enum of standard errors which are passed back to the client in callbacks.
 */
public enum AdZoneError {

	/**
	 * Codes are grouped by hundreds: 301xx start-up, 303xx ad view, 304xx loading, 305xx
	 * presenting, 306xx interstitial view, 307xx SDK.
	 */
	E_30000(30000, "Failed to obtain IDFA for the device"),
	//region AdZone Initializer error
	E_30101(30101, "Internal error while initializing SDK"),
	E_30102(30102, "No valid resources available to initialize SDK"),
	E_30103(30103, "Invalid params for initializing SDK"),
	E_30104(30104, "Attempt to start SDK from a background thread." +
			" Please start SDK on main ui thread"),
	//endregion

	//region Ad View error
	E_30300(30300, "Invalid params for Ad view."),
	//endregion

	//region AD loader error
	E_30400(30400, "Invalid parameters."),
	E_30401(30401, "Failed to load ad"),
	E_30402(30402, "Internal error while loading ad"),
	E_30403(30403, "Failed to connect to AdZone adserver."),
	E_30404(30404, "Failed to load ad, unsupported android version."),
	E_30405(30405, "Attempt to load ad before initializing AdZone SDK." +
			" Please initialize SDK using API, AdZone.Start()."),
	E_30406(30406, "Attempt to request ad from a background thread." +
			" Please request Ads on main ui thread"),
	//endregion

	//region Ad Presenter error
	E_30500(30500, "Failed to show ad."),
	E_30501(30501, "Internal error while attempting to show ad."),
	E_30502(30502, "Ad request in invalid state to show ad."),
	//endregion

	//region interstitial view error
	E_30600(30600, "No internet connection available."),
	E_30601(30601, "Invalid internal state."),
	E_30602(30602, "Ad request in invalid state."),
	E_30603(30603, "Network connection error from ad server."),
	E_30604(30604, "Mraid error"),
	E_30605(30605, "Error while applying orientation change."),
	//endregion

	//region SDK errors
	E_30700(30700, "Internal error while clearing resources."),
	//endregion
	;


	private final int code;
	private final String message;

	/**
	 * code is the numeric code and message the text.
	 */
	AdZoneError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	/**
	 * The string representation of the error.
	 */
	@Override
	public String toString() {
		// Only the code is returned. For example, E_30104.toString() is "30104", which AdZone puts
		// in front of its own text in log lines.
		return Integer.toString(code);
	}

}
