// Stand-in for AdMob's AdMobAdapterExtras (an ad service that no registry serves here): the banner
// colours are not used, since no ad is shown.
package com.google.ads.mediation.admob;

public class AdMobAdapterExtras {
	public void addExtra(String key, Object value) {
	}
}
