/*
 * Holds what one load produced: the AdInstance, its AdConfig4 and an int ad type code, all fixed
 * at construction. InterstitialActivity reads the instance through getRefreshedAd to present it.
 */
package com.welrenex.postitial.loader;

import welrenex.AdLoadResult;
import welrenex.AdConfig4;
import welrenex.AdInstance;

/**
 * An ad that a source filled: the ad, the source that filled it and the code of the ad type it
 * was loaded as.
 */
public class LoadedAd extends AdLoadResult {

	/**
	 * Transient: if this object is serialized, the copy comes back with a null ad while the other
	 * two fields survive.
	 */
	private final transient AdInstance refreshedAd;
	private final AdConfig4 terminationType;
	private final int adType;

	public LoadedAd(AdInstance refreshedAd, AdConfig4 terminationType, int adType) {
		this.refreshedAd = refreshedAd;
		this.terminationType = terminationType;
		this.adType = adType;
	}

	public AdInstance getRefreshedAd() {
		return refreshedAd;
	}

	public AdConfig4 getTerminationType() {
		return terminationType;
	}

	public int getAdType() {
		return adType;
	}
}
