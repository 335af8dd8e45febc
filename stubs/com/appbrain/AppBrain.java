// Stand-in for the AppBrain ad SDK, which is not served here: its ads show as a Toast naming them.
package com.appbrain;

import android.content.Context;
import android.widget.Toast;

public final class AppBrain {

	private static final Ads ADS = new Ads();

	/**
	 * Does nothing here, while AppBrain's init sets up its SDK.
	 */
	public static void init(Context context) {
	}

	public static Ads getAds() {
		return ADS;
	}

	public static final class Ads {
		public void showInterstitial(Context context) {
			Toast.makeText(context, "AppBrain interstitial ad", Toast.LENGTH_SHORT).show();
		}
	}
}
