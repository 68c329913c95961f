// Stand-in for the StartApp ad SDK, which no registry serves: it lets the app's code run and
// shows no ad. Only the members that the app calls are here.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppSDK {

	/**
	 * appId and returnAds are ignored here. The real SDK uses the id to identify the app.
	 */
	public static void init(Context context, String appId, boolean returnAds) {
	}
}
