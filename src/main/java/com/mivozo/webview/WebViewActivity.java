package com.mivozo.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.appbrain.AppBrain;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.revmob.RevMob;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import sandy.shofelagneyrm.R;

@SuppressWarnings("deprecation")
public class WebViewActivity extends Activity implements View.OnClickListener {

	/**
	 * Set by shouldOverrideUrlLoading: downloadme is the decoded URL used for the extension
	 * checks, and downloadmeorginal is the raw URL handed to the download, because the HTTP
	 * request needs the undecoded form.
	 */
	public String downloadme;
	public String downloadmeorginal;
	private boolean isDownloadRunning = false;
	/**
	 * One-shot flags that limit the back-press interstitials to one each per activity instance;
	 * isAppBrainShowed also stops the every-fourth-page AppBrain interstitial once a back press
	 * has shown one.
	 */
	private boolean isAdmobShowed = false;
	private boolean isAppBrainShowed = false;
	/**
	 * Counts back presses that stepped through history; it is never reset, so the checks for 2 and
	 * 3 each fire once.
	 */
	private int backCount = 0;

	private InterstitialAd interstitial;
	private WebView webView;
	private ProgressBar progressBar;
	private ImageButton rateImageButton;
	private ImageButton homeImageButton;
	private ImageButton refereshImageButton;
	private RevMob revmob;

	static final String PRIVACY = "https://www.example.com/privacy.html";

	/**
	 * Static, so it counts finished pages across every instance of this activity for the life of
	 * the process.
	 */
	private static int HitKeys = 0;

	private boolean isRateDialogShowed = false;

	/**
	 * Key that RateDialog sets to true; onBackPressed reads it from this activity's getPreferences
	 * file.
	 */
	public static final String IS_RATED = "is_rated";

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_layout);
		AppBrain.init(this);
		StartAppSDK.init(this, getString(R.string.START_APP_ID), true);
		revmob = RevMob.start(this);
		revmob.showPopup(this);
		this.webView = this.findViewById(R.id.webview);
		this.progressBar = this.findViewById(R.id.progressBar);
		this.rateImageButton = this.findViewById(R.id.rateImageButton);
		this.homeImageButton = this.findViewById(R.id.homeImageButton);
		this.refereshImageButton = this.findViewById(R.id.refreshImageButton);

		this.rateImageButton.setOnClickListener(this);
		this.homeImageButton.setOnClickListener(this);
		this.refereshImageButton.setOnClickListener(this);

		AdView adView = this.findViewById(R.id.ad);
		AdRequest adRequest2 = new AdRequest.Builder().build();
		adView.loadAd(adRequest2);

		// Without a network the WebView gets no settings, URL or client, so it stays blank behind
		// the alert and HelloWebViewClient never runs.
		if (isNetworkConnected()) {
			this.webView.getSettings().setJavaScriptEnabled(true);
			this.webView.getSettings().setDomStorageEnabled(true);
			this.webView.getSettings().setLayoutAlgorithm(
					WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
			this.webView.getSettings().setBuiltInZoomControls(false);
			this.webView.loadUrl(StaticData.WebUrl);
			this.webView.setWebViewClient(new HelloWebViewClient());
		} else {
			new AlertDialog.Builder(this)
					.setMessage("No Internet connection")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
		}

		// Create the interstitial.
		this.interstitial = new InterstitialAd(this);
		this.interstitial.setAdUnitId(this.getString(R.string.INTERSTITIAL_ID));

		AdRequest adRequest = new AdRequest.Builder().build();
		// Loaded once here; displayInterstitial and onBackPressed show it only after this load has
		// finished, as checked through isLoaded.
		this.interstitial.loadAd(adRequest);
	}

	/**
	 * Treats any active network record as connected; a null record, meaning there is no default
	 * network, yields false.
	 */
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_our_programs) {
			Uri uri = Uri.parse(StaticData.moreApps);
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			// Any failure to open the more-apps link, not only a missing handler, falls back to
			// the web store page for this package.
			try {
				startActivity(i);
			} catch (Exception e) {
				Uri uri1 = Uri
						.parse("https://play.google.com/store/apps/details?id="
								+ getApplicationContext().getPackageName());
				Intent i1 = new Intent(Intent.ACTION_VIEW, uri1);
				startActivity(i1);
			}

		} else if (id == R.id.action_rate_app) {
			String appPackageName = getPackageName();
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + appPackageName));
			try {
				startActivity(browserIntent);
			} catch (ActivityNotFoundException e) {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse(StaticData.rate_url + appPackageName)));
			}
		} else if (id == R.id.action_privacy) {
			Intent browserIntent = new Intent(this, PrivacyActivity.class);
			startActivity(browserIntent);

		} else if (id == R.id.action_share) {
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent
					.putExtra(
							Intent.EXTRA_TEXT,
							"https://play.google.com/store/apps/details?id="
									+ getApplicationContext()
											.getPackageName());
			sendIntent.setType("text/plain");
			startActivity(sendIntent);
		} else if (id == R.id.action_suggestions) {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("message/rfc822");
			i.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
			try {
				startActivity(Intent.createChooser(i, "Send mail..."));
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(this,
						"There are no email clients installed.",
						Toast.LENGTH_SHORT).show();
			}
		}

		return super.onOptionsItemSelected(item);
	}

	public void displayInterstitial() {
		if (interstitial.isLoaded()) {
			interstitial.show();
			AppBrain.getAds().showInterstitial(this);
		}
	}

	private void displayAppBrainInterstitial() {
		AppBrain.getAds().showInterstitial(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private class HelloWebViewClient extends WebViewClient {
		/**
		 * Swaps any load error for the bundled error page, loaded into the outer webView field.
		 */
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			webView.loadUrl("file:///android_asset/myerrorpage.html");
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				downloadmeorginal = url;
				url = URLDecoder.decode(url, "UTF-8");
				downloadme = url;
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				downloadme = url;
				downloadmeorginal = url;
			}
			if (url != null && url.startsWith("market://")) {
				try {
					view.getContext().startActivity(
							new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getApplicationContext(),
							"There is no app to open this link.",
							Toast.LENGTH_SHORT).show();
				}
				return true;
			} else {
				// Suffix checks are case-sensitive and run on the decoded, trimmed URL:
				// "a%20b.png" decodes to "a b.png" and matches, while "clip.ogg" matches neither
				// list because only ".OGG" is listed, so it loads in the WebView.
				if (downloadme.trim().endsWith(".jpg")
						|| downloadme.trim().endsWith(".png")
						|| downloadme.trim().endsWith(".gif")
						|| downloadme.trim().endsWith(".jpeg")) {

					try {

						// The raw URL is passed because the task both fetches it and decodes its
						// last segment for the file name.
						new DownloadImage().execute(downloadmeorginal);

					} catch (Exception e) {
						Toast.makeText(getApplicationContext(), e.getMessage(),
								Toast.LENGTH_LONG).show();
					}
					return true;
				} else if (downloadme.trim().endsWith(".mp3")
						|| downloadme.trim().endsWith(".mov")
						|| downloadme.trim().endsWith(".3gp")
						|| downloadme.trim().endsWith(".mp4")
						|| downloadme.trim().endsWith(".wav")
						|| downloadme.trim().endsWith(".FLA")
						|| downloadme.trim().endsWith(".AAC")
						|| downloadme.trim().endsWith(".WMA")
						|| downloadme.trim().endsWith(".VBR")
						|| downloadme.trim().endsWith(".CBR")
						|| downloadme.trim().endsWith(".OGG")
						|| downloadme.trim().endsWith(".MP2")) {

					try {

						new DownloadImage().execute(downloadmeorginal);

					} catch (Exception e) {
						Toast.makeText(getApplicationContext(), e.getMessage(),
								Toast.LENGTH_LONG).show();
					}
					return true;
				}

				return false;
			}

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Counting pages from 1, pages 4, 8, 12 and so on show the AppBrain interstitial until
			// a back press sets isAppBrainShowed; the RevMob popup appears only for the first page
			// finished in the process.
			HitKeys = HitKeys + 1;

			if (HitKeys % 4 == 0 && !isAppBrainShowed) {
				displayAppBrainInterstitial();
			}
			super.onPageFinished(view, url);
			if (HitKeys == 1) {
				revmob.showPopup(WebViewActivity.this);
			}
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Used for both image and media links: checks the target path, then streams the URL into the
	 * Download folder, returning true only when a new file was written.
	 */
	class DownloadImage extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			Toast.makeText(getApplicationContext(),
					getString(R.string.download_image_running),
					Toast.LENGTH_LONG).show();
		}

		@Override
		protected Boolean doInBackground(String... params) {

			isDownloadRunning = true;

			String url = params[0];

			// The name is the text after the last '/', so ".../a%20b.png" gives "a%20b.png",
			// decoded below to "a b.png"; a URL ending in '/' gives an empty name, which resolves
			// to the folder itself.
			String filename = url.substring(url.lastIndexOf('/') + 1,
					url.length());
			File file = null;

			File SDCardRoot = Environment.getExternalStorageDirectory();

			try {
				file = new File(SDCardRoot + "/Download", URLDecoder.decode(
						filename, "UTF-8"));
			} catch (UnsupportedEncodingException | IllegalArgumentException e1) {
				file = new File(SDCardRoot + "/Download", filename);
				e1.printStackTrace();
			}

			// A decoded name can contain "../" or "/" (from %2F). The canonical check drops any
			// target outside Download, including the folder itself, because the separator is
			// required. The "done" toast appears only when a file was written.
			if (!isInsideFolder(new File(SDCardRoot + "/Download"), file)) {
				return false;
			}

			// An existing file is neither overwritten nor fetched again; the task returns false,
			// so no done toast appears.
			if (!file.exists()) {

				try {

					URL aURL = new URL(params[0]);

					HttpURLConnection conn = (HttpURLConnection) aURL
							.openConnection();
					conn.setConnectTimeout(30000);
					conn.setReadTimeout(30000);
					conn.setInstanceFollowRedirects(true);
					InputStream is = conn.getInputStream();
					try {
						file.createNewFile();

						// If the Download folder does not exist, createNewFile throws. The
						// exception is caught below, printed, and any partial file is deleted.
						OutputStream outstream = new FileOutputStream(file);
						try {
							byte[] buffer = new byte[2048];
							int len;
							while ((len = is.read(buffer, 0, buffer.length)) >= 0) {
								outstream.write(buffer, 0, len);
							}
						} finally {
							outstream.close();
						}
						return true;

					} catch (Exception exception) {
						exception.printStackTrace();
						// Deleting the partly written file keeps a later tap from finding it
						// present and skipping the download.
						file.delete();
					} finally {
						is.close();
					}

				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}

			return false;
		}

		private boolean isInsideFolder(File base, File file) {
			try {
				String basePath = base.getCanonicalPath();
				String filePath = file.getCanonicalPath();
				// The separator also stops a sibling from passing: a base ending in "/Download"
				// would otherwise accept "/Download2/x.png"; an IOException while resolving either
				// path counts as outside.
				return filePath.startsWith(basePath + File.separator);
			} catch (IOException e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Cleared on every completion; the done toast shows only for true, so skipped and
			// failed downloads show just the start toast.
			isDownloadRunning = false;
			if (result) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.download_image_done), Toast.LENGTH_LONG)
						.show();
			}
		}

	}

	@Override
	public void onBackPressed() {
		// With history available, the first press shows the AppBrain interstitial, and the AdMob
		// one appears on the first press where it has loaded; the second press adds a StartApp ad;
		// the third offers RateDialog when IS_RATED is false; later presses only navigate back.
		if (webView.canGoBack()) {
			backCount++;

			if (!isAppBrainShowed) {
				AppBrain.getAds().showInterstitial(this);
				isAppBrainShowed = true;
			}
			if (interstitial.isLoaded() && !isAdmobShowed) {
				interstitial.show();
				isAdmobShowed = true;
			}
			if (backCount == 2) {
				StartAppAd.showAd(WebViewActivity.this);
			}
			if (backCount == 3) {
				// get from the SharedPreferences
				SharedPreferences sharedPref = this.getPreferences(
						Context.MODE_PRIVATE);
				boolean isRated = sharedPref.getBoolean(IS_RATED, false);

				if (!isRated) {
					RateDialog rateDialog = new RateDialog(this);
					rateDialog.show();
				}
			}
			// goBack runs after any ad or dialog is shown, so the page changes beneath them.
			webView.goBack();
		} else {
			// With no history left, the AppBrain interstitial is shown on every exit regardless of
			// isAppBrainShowed, and then the activity finishes.
			AppBrain.getAds().showInterstitial(this);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rateImageButton:
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(StaticData.rate_url
							+ getPackageName()));
			this.startActivity(browserIntent);
			break;
		case R.id.homeImageButton:
			// Steps back one page after showing the RevMob popup; with no history it does nothing.
			if (webView.canGoBack()) {
				
				revmob.showPopup(WebViewActivity.this);
				webView.goBack();
			}
			break;
		case R.id.refreshImageButton:
			Intent browserIntent1 = new Intent(Intent.ACTION_VIEW,
					Uri.parse(StaticData.moreApps));
			try {
				this.startActivity(browserIntent1);
			} catch (ActivityNotFoundException e) {
				this.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse(StaticData.rate_url + getPackageName())));
			}
			break;

		default:
			break;
		}

	}

}
