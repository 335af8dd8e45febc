package com.mivozo.webview;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import sandy.shofelagneyrm.R;

public class RateDialog extends Dialog {

	private Context mContext;

	SharedPreferences sharedPref;

	public RateDialog(Context context) {
		super(context);
		mContext = context;

		// The cast needs an Activity as context; getPreferences opens that activity's private
		// file, which is the one WebViewActivity reads IS_RATED from, since it passes itself in.
		sharedPref = ((Activity) mContext).getPreferences(Context.MODE_PRIVATE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rate_dialog);

		this.setTitle(mContext.getString(R.string.rate_title));

		this.findViewById(R.id.cancelButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dismiss();
					}
				});

		this.findViewById(R.id.rateButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {

						String appPackageName = mContext.getPackageName();
						Intent browserIntent = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("market://details?id="
										+ appPackageName));
						try {
							mContext.startActivity(browserIntent);
						} catch (ActivityNotFoundException e) {
							mContext.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse(StaticData.rate_url + appPackageName)));
						}

						// Reached only when a start attempt returned; if the fallback also throws,
						// the handler exits before this point and nothing is saved.
						SharedPreferences.Editor editor = sharedPref.edit();
						editor.putBoolean(WebViewActivity.IS_RATED, true);
						editor.commit();

						dismiss();
					}
				});

		this.findViewById(R.id.laterButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dismiss();
					}
				});

	}

}
