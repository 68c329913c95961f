/*
 * Runs a full-screen settings page where the user switches the lock screen and notifications on or
 * off, cycles through seven wallpapers and may be asked to rate the app. Each choice is stored in
 * SharedPreferences under "running", "notifications" and "wallpaper". A toggle writes the flipped
 * flag, stops or restarts LockService, then redraws its label from the stored value. The
 * turnOn/turnOff helpers only restyle a label and show an ad. A "firstly" flag skips the rating
 * request on first launch, and "rated" ends it once the user taps Yes.
 */
package us.mivitix.lockwitheye;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

public class Settings extends Activity {

	/**
	 * Holds the activity so the anonymous listeners, where this means the listener, can hand it to
	 * Intent and AlertDialog.
	 */
	private Context context = this;
	private TextView lock, noti, wallpaper;
	private SharedPreferences prefs;

	private void ads() {
		StartAppAd.showAd(this);
	}

	@Override
	public void onBackPressed() {
		// Gives the ad SDK the back press before super finishes the activity.
		StartAppAd.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Paired with turnOffLock: white bold text marks on, grey normal text marks off, and every
	 * call also shows an ad.
	 */
	private void turnOnLock() {
		ads();
		lock.setTextColor(Color.WHITE);
		lock.setTypeface(null, Typeface.BOLD);
		lock.setText("LOCKSCREEN ON");
	}

	private void turnOffLock() {
		ads();
		lock.setTextColor(Color.parseColor("#686868"));
		lock.setTypeface(null, Typeface.NORMAL);
		lock.setText("LOCKSCREEN OFF");
	}

	private void turnOnNoti() {
		ads();
		noti.setTextColor(Color.WHITE);
		noti.setTypeface(null, Typeface.BOLD);
		noti.setText("NOTIFICATIONS ON");
	}

	private void turnOffNoti() {
		ads();
		noti.setTextColor(Color.parseColor("#686868"));
		noti.setTypeface(null, Typeface.NORMAL);
		noti.setText("NOTIFICATIONS OFF");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.settings);

		// Missing keys read as true for both toggles, so a fresh install shows lock and
		// notifications on.
		prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		lock = (TextView) findViewById(R.id.lock);
		noti = (TextView) findViewById(R.id.noti);
		wallpaper = (TextView) findViewById(R.id.wallpaper);

		if (prefs.getBoolean("running", true)) {
			turnOnLock();
		} else
			turnOffLock();

		lock.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Uses the same default as the initial check, so on a fresh install the first tap
				// reads true, stores false and only stops the service.
				boolean w = !prefs.getBoolean("running", true);
				prefs.edit().putBoolean("running", w).commit();
				if (w) {
					// Stopping before starting makes LockService restart and pick up the new settings
					// even when it is already running.
					stopService(new Intent(context, LockService.class));
					startService(new Intent(context, LockService.class));
				} else {
					stopService(new Intent(context, LockService.class));
				}
				// Reads back the value just committed rather than w; commit() writes
				// synchronously, so both agree.
				if (prefs.getBoolean("running", true)) {
					turnOnLock();
				} else
					turnOffLock();
				ads();
			}
		});

		if (prefs.getBoolean("notifications", true)) {
			turnOnNoti();
		} else
			turnOffNoti();

		noti.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				boolean w = !prefs.getBoolean("notifications", true);
				prefs.edit().putBoolean("notifications", w).commit();
				// LockService is restarted whether notifications went on or off, so it rereads the flag
				// either way.
				stopService(new Intent(context, LockService.class));
				startService(new Intent(context, LockService.class));
				if (prefs.getBoolean("notifications", true)) {
					turnOnNoti();
				} else
					turnOffNoti();
				ads();
			}
		});

		// RATE US
		if (prefs.getBoolean("firstly", true)) {
			// The first onCreate only clears this flag, so the request appears from the second
			// launch on, until "rated" is set.
			prefs.edit().putBoolean("firstly", false).commit();
		} else {
			if (!prefs.getBoolean("rated", false)) {
				new AlertDialog.Builder(context)
						.setTitle("Request")
						.setCancelable(false)
						.setMessage("Can you help us and rate our app?")
						.setNegativeButton(android.R.string.no,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										ads();
									}
								})
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// If no app handles the market: URI, startActivity throws
										// and the catch shows an ad instead.
										try {
											Intent intent = new Intent(
													Intent.ACTION_VIEW);
											intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											intent.setData(Uri
													.parse("market://details?id="
															+ context
																	.getPackageName()));
											context.startActivity(intent);

										} catch (Exception e) {
											ads();
										}
										// Set after the try, so Yes ends the requests even when
										// the store did not open; No leaves the flag unset and the
										// dialog returns next time.
										Editor e = prefs.edit();
										e.putBoolean("rated", true);
										e.commit();

									}
								}).show();
			}
		}

		final String[] wallpaperNames = new String[] { "Gray", "Butterfly",
				"City", "Bridge", "Galaxy", "Sea", "Pink" };

		// Index into wallpaperNames; default 3 shows "Bridge". A stored value of 7 or more would
		// throw here.
		int k = prefs.getInt("wallpaper", 3);
		wallpaper.setText("WALLPAPER: " + wallpaperNames[k]);
		wallpaper.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Advances and wraps: with seven names, stored 6 becomes 7 and wraps to 0
				// ("Gray"); with nothing stored, 3 becomes 4 ("Galaxy").
				int k = prefs.getInt("wallpaper", 3);
				k++;
				if (k >= wallpaperNames.length)
					k = 0;
				wallpaper.setText("WALLPAPER: " + wallpaperNames[k]);
				prefs.edit().putInt("wallpaper", k).commit();
			}
		});

		// The image with id q works as a back button; finish() skips the ad call made in
		// onBackPressed.
		ImageView back = (ImageView) findViewById(R.id.q);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

	}

}
