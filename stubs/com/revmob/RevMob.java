// Stand-in for the RevMob ad SDK, which is not served here: its popup shows as a Toast.
package com.revmob;

import android.app.Activity;
import android.widget.Toast;

public final class RevMob {

	public static RevMob start(Activity activity) {
		return new RevMob();
	}

	public void showPopup(Activity activity) {
		Toast.makeText(activity, "RevMob popup ad", Toast.LENGTH_SHORT).show();
	}
}
