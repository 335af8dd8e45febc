/*
 * Holds the URLs the app opens, as public static strings that are not final, so any class can
 * reassign them.
 */
package com.mivozo.webview;

public class StaticData {

	// The site the app shows.
	public static String WebUrl = "https://www.example.com/";

	// The publisher's page of apps in the store.
	public static String moreApps = "market://search?q=pub:Mivozo";

	// The package name is appended to this.
	public static String rate_url = "https://play.google.com/store/apps/details?id=";
}
