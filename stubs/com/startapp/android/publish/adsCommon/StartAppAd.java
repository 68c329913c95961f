// Stand-in for the StartApp ad SDK, which no registry serves: it lets the app's code run and
// shows no ad, splash or interstitial. Only the members that the app calls are here.
package com.startapp.android.publish.adsCommon;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.startapp.android.publish.ads.splash.SplashConfig;

public class StartAppAd {

	public static void showAd(Context context) {
	}

	public static void onBackPressed(Context context) {
	}

	public static void showSplash(Activity activity, Bundle savedInstanceState,
			SplashConfig config) {
	}
}
