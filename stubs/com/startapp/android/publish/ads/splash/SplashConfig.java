// Stand-in for the StartApp ad SDK's splash settings, which no registry serves: the stand-in
// shows no splash, so the theme is only taken. Only the members that the app calls are here.
package com.startapp.android.publish.ads.splash;

public class SplashConfig {

	public enum Theme {
		BLAZE
	}

	public SplashConfig setTheme(Theme theme) {
		return this;
	}
}
