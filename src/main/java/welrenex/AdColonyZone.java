/*
 * Holds one AdColonyAd request and returns the same reference it was given.
 */
package welrenex;

import com.jirbo.adcolony.AdColonyAd;

/**
 * A zone of the video network and the ad requested for it.
 */
public class AdColonyZone {

	private final AdColonyAd request;

	public AdColonyZone(AdColonyAd request) {
		this.request = request;
	}

	public AdColonyAd getRequest() {
		return request;
	}
}
