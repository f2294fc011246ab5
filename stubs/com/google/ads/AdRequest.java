// Stand-in for AdMob's AdRequest (an ad service that no registry serves here): no ad is requested.
package com.google.ads;

import com.google.ads.mediation.admob.AdMobAdapterExtras;

public class AdRequest {
	/**
	 * Extras are dropped here. AdMob's AdRequest keeps them.
	 */
	public void setNetworkExtras(AdMobAdapterExtras extras) {
	}
}
