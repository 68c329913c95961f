package us.mivitix.lockwitheye;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;

/**
 * Background service of the lock screen. While "running" is on, the screen going off starts
 * LockScreenService, so the overlay shows when the phone is next turned on. With "notifications"
 * on, it keeps a status-bar notification that opens the main menu.
 */
@SuppressWarnings("deprecation")
public class LockService extends Service {
	private static final int NOTIFICATION_ID = 1;
	private SharedPreferences prefs;
	private BroadcastReceiver screenOff;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Prefs are reread on every start, so a restart picks up toggles made in Settings. The
		// receiver below reads this same field.
		prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		// "running" defaults to true, so a fresh install runs. START_NOT_STICKY keeps the system
		// from restarting a service that has been turned off.
		if (!prefs.getBoolean("running", true)) {
			stopSelf();
			return START_NOT_STICKY;
		}
		// onStartCommand runs on every startService, so this guard keeps just one screen-off
		// receiver registered.
		if (screenOff == null) {
			screenOff = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Without a backup password the keypad could not close the overlay.
					if (!prefs.getString("backup", "").equals("")
							&& !LockScreenService.active)
						startService(new Intent(context, LockScreenService.class));
				}
			};
			registerReceiver(screenOff, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		}
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// When the toggle is off, cancel also clears a notification left by an earlier start.
		if (prefs.getBoolean("notifications", true)) {
			PendingIntent menu = PendingIntent.getActivity(this, 0, new Intent(this,
					MainMenu.class), 0);
			manager.notify(NOTIFICATION_ID, new Notification.Builder(this)
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle("Lock screen is on")
					.setContentIntent(menu).setOngoing(true).build());
		} else
			manager.cancel(NOTIFICATION_ID);
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// screenOff is still null if every start stopped early because "running" was off.
		if (screenOff != null)
			unregisterReceiver(screenOff);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
