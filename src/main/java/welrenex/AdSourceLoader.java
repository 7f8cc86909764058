package welrenex;

import java.util.Map;

/**
 * Maps an ad type and its request parameters to an AdResponse.
 */
public interface AdSourceLoader {

	/**
	 * Creates the response for an ad request.
	 * 
	 * @param request -the ad type that is being created
	 * @param params -parameters from the ad request 
	 */
	public AdResponse loadAd(AdType request, Map<String, String> params);

}
