package com.nordanix.android;

/**
 * Build switches for the outside SDKs. Both are on: the ad and offer SDKs have stand-ins, so the
 * project's ad and Tapjoy code runs.
 */
public class BuildConfig {
	public static boolean adsEnabled = true;
	public static boolean tapjoyEnabled = true;
}
