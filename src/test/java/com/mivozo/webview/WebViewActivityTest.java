/*
 * Robolectric tests drive the launcher activity through its WebView, toolbar buttons, options
 * menu, back key, rate dialog and image downloads, and check what it loads, starts, shows or
 * saves. Each test begins with launch, which resolves the activity from the manifest's launcher
 * intent and runs it to resumed, so the loading and dialogs from onCreate have already happened.
 * The helpers read the WebView, its client, its history and the started intents through
 * Robolectric shadows. Where the activity posts work, the tests idle the main looper before they
 * check dialogs, toasts or files.
 */
package com.mivozo.webview;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import sandy.shofelagneyrm.R;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

	/**
	 * The web store page for this package, that is rate_url plus the application id; tests expect
	 * it as the shared text and as the fallback whenever a market link cannot be opened.
	 */
	private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=sandy.shofelagneyrm";

	/**
	 * Pages under the site's host, used only as history entries; nothing fetches them.
	 */
	private static final String PAGE_1 = "https://www.example.com/1";
	private static final String PAGE_2 = "https://www.example.com/2";
	private static final String PAGE_3 = "https://www.example.com/3";

	/**
	 * Its package manager and connectivity service are shadowed, so tests change network state and
	 * resolvable activities through it before launching.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** Starts the activity as the launcher does: the manifest's launcher intent for the package. */
	private WebViewActivity launch() throws Exception {
		// getLaunchIntentForPackage gives null when the manifest declares no launcher activity,
		// and the next line then throws.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// asSubclass fails at once if the launcher class is not an Activity, and the cast on
		// return fails unless it is WebViewActivity.
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup runs create, start, postCreate, resume and visible, so the returned activity is on
		// screen.
		return (WebViewActivity) Robolectric.buildActivity(launcher, intent).setup().get();
	}

	private static WebView webView(Activity activity) {
		// Gives null if the layout lacks R.id.webview, which makes every helper below throw.
		return activity.findViewById(R.id.webview);
	}

	private static WebViewClient client(Activity activity) {
		// Null when the activity set no client, as the offline test expects.
		return shadowOf(webView(activity)).getWebViewClient();
	}

	private static Intent started(Activity activity) {
		// Takes the next intent off the shadow's queue, so each call consumes one and gives null
		// once none are left.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Puts the site and then the given pages into the WebView's history, as visits do. */
	private static void visit(Activity activity, String... pages) {
		// pushEntryToHistory only records an entry, so canGoBack, goBack and getUrl see it while
		// no page loads; visit(a, PAGE_1, PAGE_2) leaves the history as site, PAGE_1, PAGE_2 with
		// PAGE_2 current.
		shadowOf(webView(activity)).pushEntryToHistory(StaticData.WebUrl);
		for (String page : pages) {
			shadowOf(webView(activity)).pushEntryToHistory(page);
		}
	}

	/** Visits three pages, then presses back three times. */
	private static void threeBacks(WebViewActivity activity) {
		visit(activity, PAGE_1, PAGE_2, PAGE_3);
		// Three presses are what the back test shows the activity answering with the rate prompt.
		for (int back = 0; back < 3; back++) {
			activity.onBackPressed();
		}
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void launchLoadsTheSiteWithToolbarAndBanner() throws Exception {
		WebViewActivity activity = launch();

		assertEquals(StaticData.WebUrl, shadowOf(webView(activity)).getLastLoadedUrl());
		assertTrue(webView(activity).getSettings().getJavaScriptEnabled());
		for (int id : new int[] { R.id.rateImageButton, R.id.homeImageButton,
				R.id.refreshImageButton, R.id.ad }) {
			// isShown also needs every ancestor to be visible, so a hidden toolbar or ad container
			// fails this too.
			assertTrue(activity.findViewById(id).isShown());
		}
	}

	@Test
	public void onlineStartKeepsDomStorageAndHidesProgressWhenPageFinishes() throws Exception {
		WebViewActivity activity = launch();

		assertTrue(webView(activity).getSettings().getDomStorageEnabled());
		// Called by hand because the shadow WebView never finishes a page itself.
		client(activity).onPageFinished(webView(activity), StaticData.WebUrl);
		assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
	}

	@Test
	public void offlineStartShowsDialogAndLoadsNothing() throws Exception {
		// A null active network must be set before launch, since the activity checks connectivity
		// while it is created.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		WebViewActivity activity = launch();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No Internet connection", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// No loaded URL and no client show the activity is expected to skip its WebView setup
		// entirely when offline.
		assertNull(shadowOf(webView(activity)).getLastLoadedUrl());
		assertNull(client(activity));
	}

	@Test
	public void linksOpenOutsideLoadInPageOrDownloadByCaseSensitiveExtension() throws Exception {
		// An executor that drops every task lets a download start without running, so nothing is
		// fetched while the toast for a started download can still be checked.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		WebViewActivity activity = launch();
		WebViewClient client = client(activity);

		// Market links must become an ACTION_VIEW intent and return true, so the WebView never
		// loads them.
		assertTrue(client.shouldOverrideUrlLoading(webView(activity), "market://details?id=x"));
		Intent market = started(activity);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=x", market.getDataString());

		assertFalse(client.shouldOverrideUrlLoading(webView(activity), "https://www.example.com/a"));
		// Extensions match by exact case: .JPG loads in the page, while .FLA counts as a download.
		assertFalse(client.shouldOverrideUrlLoading(webView(activity), "https://www.example.com/x.JPG"));
		assertTrue(client.shouldOverrideUrlLoading(webView(activity), "https://www.example.com/x.FLA"));
		// The link must still download although "%." is not a valid percent escape.
		assertTrue(client.shouldOverrideUrlLoading(webView(activity), "https://www.example.com/100%.jpg"));
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.download_image_running)));
	}

	@Test
	public void downloadSavesDecodedNameOnceAndNeverOutsideDownload() throws Exception {
		AtomicInteger fetches = new AtomicInteger();
		// Port 0 lets the system pick a free port, which is read back through getAddress below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			fetches.incrementAndGet();
			byte[] body = "image".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		// A response of unknown length that sends part of a body and then throws, so the client
		// sees the stream break mid-download.
		server.createContext("/cut/", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("ima".getBytes());
			exchange.getResponseBody().flush();
			throw new IOException("connection lost");
		});
		server.start();
		try {
			// Running the background work inline makes each download finish inside
			// shouldOverrideUrlLoading; idling the main looper then delivers the posted result and
			// toasts.
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			File download = new File(Environment.getExternalStorageDirectory(), "Download");
			download.mkdirs();
			String site = "http://127.0.0.1:" + server.getAddress().getPort() + "/p/";
			WebViewActivity activity = launch();

			assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), site + "a%20b.jpg"));
			shadowOf(getMainLooper()).idle();
			// The last path segment is percent-decoded into the file name: a%20b.jpg is saved as
			// "a b.jpg".
			assertEquals("image", new String(Files.readAllBytes(new File(download, "a b.jpg").toPath())));
			assertTrue(ShadowToast.showedToast(activity.getString(R.string.download_image_running)));
			assertTrue(ShadowToast.showedToast(activity.getString(R.string.download_image_done)));

			client(activity).shouldOverrideUrlLoading(webView(activity), site + "a%20b.jpg");
			client(activity).shouldOverrideUrlLoading(webView(activity), site + "..%2Fout.jpg");
			shadowOf(getMainLooper()).idle();
			// One fetch in all: a name already saved is not fetched again, and "..%2F", decoding
			// to "../", is refused before any request.
			assertEquals(1, fetches.get());
			assertFalse(new File(download.getParentFile(), "out.jpg").exists());

			// The fragment is not sent, so the server answers while the name keeps a lone '%'.
			client(activity).shouldOverrideUrlLoading(webView(activity), site + "a#%.jpg");
			// An interrupted download must leave no partial c.jpg behind.
			client(activity).shouldOverrideUrlLoading(webView(activity), site.replace("/p/", "/cut/") + "c.jpg");
			shadowOf(getMainLooper()).idle();
			assertTrue(new File(download, "a#%.jpg").exists());
			assertFalse(new File(download, "c.jpg").exists());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void loadErrorShowsTheBundledErrorPage() throws Exception {
		WebViewActivity activity = launch();

		client(activity).onReceivedError(webView(activity), WebViewClient.ERROR_HOST_LOOKUP, "",
				StaticData.WebUrl);
		assertEquals("file:///android_asset/myerrorpage.html", shadowOf(webView(activity)).getLastLoadedUrl());
		// Opening the asset proves the error page is packaged, since open throws IOException when
		// it is missing.
		activity.getAssets().open("myerrorpage.html").close();
	}

	@Test
	public void backGoesOnePageBackPromptsOnThirdAndFinishesWithoutHistory() throws Exception {
		WebViewActivity activity = launch();

		visit(activity, PAGE_1, PAGE_2);
		// With the history site, PAGE_1, PAGE_2, the first press steps back to PAGE_1 without any
		// dialog.
		activity.onBackPressed();
		assertEquals(PAGE_1, webView(activity).getUrl());
		assertNull(ShadowDialog.getLatestDialog());

		shadowOf(webView(activity)).pushEntryToHistory(PAGE_3);
		activity.onBackPressed();
		activity.onBackPressed();
		// The third press opens the RateDialog instead of going back or leaving; the fourth press
		// finishes the activity.
		assertTrue(ShadowDialog.getLatestDialog() instanceof RateDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rateDialogStoresRatingOnlyWhenRated() throws Exception {
		WebViewActivity activity = launch();
		threeBacks(activity);
		Dialog dialog = ShadowDialog.getLatestDialog();

		// Later and Cancel must each only dismiss; no intent is started by either.
		for (int id : new int[] { R.id.laterButton, R.id.cancelButton }) {
			dialog.show();
			dialog.findViewById(id).performClick();
			assertFalse(dialog.isShowing());
		}
		assertNull(started(activity));

		dialog.show();
		dialog.findViewById(R.id.rateButton).performClick();
		assertFalse(dialog.isShowing());
		// Rate dismisses the dialog and opens the market details page for the package.
		assertEquals(Uri.parse("market://details?id=sandy.shofelagneyrm"), started(activity).getData());

		// A new activity reads the stored rating from the same preferences, so its three backs
		// open no new dialog and the latest one is still the first.
		threeBacks(launch());
		assertSame(dialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void menuShowsFiveItemsThatOpenTheirTargets() throws Exception {
		WebViewActivity activity = launch();
		// A PopupMenu supplies a plain Menu to inflate into and count; clickMenuItem builds its
		// item from the id alone, so the clicks below do not need this menu.
		Menu menu = new PopupMenu(activity, webView(activity)).getMenu();
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals(5, menu.size());

		shadowOf(activity).clickMenuItem(R.id.action_our_programs);
		assertEquals(StaticData.moreApps, started(activity).getDataString());

		shadowOf(activity).clickMenuItem(R.id.action_rate_app);
		Intent rate = started(activity);
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=sandy.shofelagneyrm", rate.getDataString());

		shadowOf(activity).clickMenuItem(R.id.action_share);
		Intent share = started(activity);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals(STORE_PAGE, share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(activity).clickMenuItem(R.id.action_suggestions);
		// The mail intent is expected inside a chooser, which carries it in EXTRA_INTENT.
		Intent mail = started(activity).getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "feedback@mail.example" },
				mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void linksFallBackWhenNoAppOpensThem() throws Exception {
		WebViewActivity activity = launch();
		Intent storePage = new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_PAGE));
		// Only the web store page resolves; checkActivities makes startActivity throw
		// ActivityNotFoundException for any other intent, so every market link fails and the
		// activity must fall back.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(storePage, new ResolveInfo());
		shadowOf(app).checkActivities(true);

		shadowOf(activity).clickMenuItem(R.id.action_our_programs);
		assertEquals(STORE_PAGE, started(activity).getDataString());
		shadowOf(activity).clickMenuItem(R.id.action_rate_app);
		assertEquals(STORE_PAGE, started(activity).getDataString());
		activity.findViewById(R.id.refreshImageButton).performClick();
		// The refresh button opens more apps, so its fallback is the store page too.
		assertEquals(STORE_PAGE, started(activity).getDataString());
		assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), "market://details?id=x"));
		assertTrue(ShadowToast.showedToast("There is no app to open this link."));

		threeBacks(activity);
		ShadowDialog.getLatestDialog().findViewById(R.id.rateButton).performClick();
		assertEquals(STORE_PAGE, started(activity).getDataString());
		// The rating flag is stored even though the market intent failed and the fallback was
		// used.
		assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean(WebViewActivity.IS_RATED, false));

		shadowOf(activity).clickMenuItem(R.id.action_suggestions);
		// No mail app resolves, so the activity is expected to show a toast rather than crash.
		assertTrue(ShadowToast.showedToast("There are no email clients installed."));
	}

	@Test
	public void privacyItemShowsThePolicyInPrivacyActivity() throws Exception {
		WebViewActivity activity = launch();

		shadowOf(activity).clickMenuItem(R.id.action_privacy);
		Intent privacy = started(activity);
		assertEquals(PrivacyActivity.class.getName(), privacy.getComponent().getClassName());
		Activity shown = Robolectric.buildActivity(PrivacyActivity.class, privacy).setup().get();
		// PrivacyActivity sets its WebView as the content view, so the WebView is the only child
		// of android.R.id.content.
		WebView page = (WebView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(WebViewActivity.PRIVACY, shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void toolbarRatesGoesHomeOneStepAndOpensMoreApps() throws Exception {
		WebViewActivity activity = launch();

		activity.findViewById(R.id.rateImageButton).performClick();
		// The rate button opens the web details page directly, not a market link.
		assertEquals(StaticData.rate_url + "sandy.shofelagneyrm", started(activity).getDataString());
		activity.findViewById(R.id.refreshImageButton).performClick();
		assertEquals(StaticData.moreApps, started(activity).getDataString());

		activity.findViewById(R.id.homeImageButton).performClick();
		// With only the site loaded, home must not call goBack; after one visit, it goes back one
		// step to the site.
		assertEquals(0, shadowOf(webView(activity)).getGoBackInvocations());
		visit(activity, PAGE_1);
		activity.findViewById(R.id.homeImageButton).performClick();
		assertEquals(StaticData.WebUrl, webView(activity).getUrl());
	}

	@Test
	public void displayInterstitialShowsTheLoadedInterstitial() throws Exception {
		WebViewActivity activity = launch();

		activity.displayInterstitial();
		// The toast text is the one the AdMob interstitial stub shows, so displayInterstitial is
		// expected to show that ad.
		assertTrue(ShadowToast.showedToast("AdMob interstitial ad"));
	}
}
