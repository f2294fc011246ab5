// Stand-in for AdMob's AdMobAdapterExtras (an ad service that no registry serves here).
package com.google.ads.mediation.admob;

import java.util.HashMap;
import java.util.Map;

public class AdMobAdapterExtras {
	private final Map<String, Object> extras = new HashMap<String, Object>();

	public void addExtra(String key, Object value) {
		extras.put(key, value);
	}
}
