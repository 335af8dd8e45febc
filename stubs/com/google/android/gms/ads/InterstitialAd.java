// Stand-in for the Google Mobile Ads SDK's interstitial: loaded after loadAd, shown as a Toast.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.Toast;

public class InterstitialAd {

	private final Context context;
	private boolean loaded;

	public InterstitialAd(Context context) {
		this.context = context;
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
		// Marks the ad loaded at once; the real interstitial loads asynchronously over the
		// network.
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		Toast.makeText(context, "AdMob interstitial ad", Toast.LENGTH_SHORT).show();
	}
}
