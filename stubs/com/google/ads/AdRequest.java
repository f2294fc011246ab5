// Stand-in for AdMob's AdRequest (an ad service that no registry serves here): holds the extras.
package com.google.ads;

import com.google.ads.mediation.admob.AdMobAdapterExtras;

public class AdRequest {
	AdMobAdapterExtras extras;

	public void setNetworkExtras(AdMobAdapterExtras extras) {
		this.extras = extras;
	}
}
