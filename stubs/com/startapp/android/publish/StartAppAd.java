// Stand-in for the StartApp ad SDK, which is not served here: its ad shows as a Toast.
package com.startapp.android.publish;

import android.content.Context;
import android.widget.Toast;

public final class StartAppAd {

	public static void showAd(Context context) {
		Toast.makeText(context, "StartApp ad", Toast.LENGTH_SHORT).show();
	}
}
