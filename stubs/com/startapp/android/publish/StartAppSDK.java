// Stand-in for the StartApp ad SDK, which is not served here.
package com.startapp.android.publish;

import android.content.Context;

public final class StartAppSDK {

	/**
	 * Ignores its arguments and sets up nothing, unlike StartApp's init.
	 */
	public static void init(Context context, String appId, boolean returnAds) {
	}
}
