/*
 * Drives the settings activity and checks that each toggle stores its preference and that
 * LockService then behaves to match. It runs the real LockService from the very intents that the
 * settings screen starts. runLockService builds the service from an intent after checking that the
 * intent names LockService. screenOff sends the screen-off broadcast and reports which service, if
 * any, it started. Robolectric only records stopService, so tests call destroy() on the controller
 * themselves, which unregisters the receiver and cancels the notification before the next instance
 * starts.
 */
package us.mivitix.lockwitheye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.mivitix.lockwitheye.MainMenuTest.started;
import static us.mivitix.lockwitheye.MainMenuTest.tap;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);

	@Before
	public void noOverlay() {
		LockScreenService.active = false;
	}

	private Settings open() {
		return Robolectric.buildActivity(Settings.class).setup().get();
	}

	private static TextView label(Settings settings, int id) {
		return (TextView) settings.findViewById(id);
	}

	/** Runs LockService from the intent that the app started it with. */
	private ServiceController<LockService> runLockService(Intent intent) {
		// Fails at once if the app started some other component, so the service built below is
		// known to come from that intent.
		assertEquals(LockService.class.getName(), started(intent));
		return Robolectric.buildService(LockService.class, intent).create().startCommand(0, 1);
	}

	private ServiceController<LockService> runLockService() {
		return runLockService(new Intent(app, LockService.class));
	}

	/** Turns the screen off and returns the service that this started, if any. */
	private Intent screenOff() {
		// Clearing first means the peek below can only see a service that this broadcast started.
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Idling delivers the broadcast to registered receivers before the check.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).peekNextStartedService();
	}

	@Test
	public void lockScreenToggleStopsAndRestartsLockService() {
		// A backup is needed so that, once the lock screen is turned back on, screen off really
		// starts the overlay.
		prefs.edit().putString("backup", "1234").commit();
		ServiceController<LockService> service = runLockService();
		Settings settings = open();
		TextView lock = label(settings, R.id.lock);
		assertEquals("LOCKSCREEN ON", lock.getText().toString());

		tap(lock);
		assertEquals("LOCKSCREEN OFF", lock.getText().toString());
		assertEquals(Color.parseColor("#686868"), lock.getCurrentTextColor());
		// running is the preference that LockService checks first on every start.
		assertFalse(prefs.getBoolean("running", true));
		assertEquals(LockService.class.getName(), started(shadowOf(app).getNextStoppedService()));
		// destroy() runs onDestroy, which unregisters the screen-off receiver; with the backup
		// stored and no overlay active, the old receiver would otherwise still start the overlay.
		service.destroy();
		assertNull(screenOff());
		// A later start, as the main menu makes on launch, stops at once.
		assertTrue(shadowOf(runLockService().get()).isStoppedBySelf());
		// That instance returned before registering any receiver, so screen off still starts
		// nothing.
		assertNull(screenOff());

		tap(lock);
		assertEquals("LOCKSCREEN ON", lock.getText().toString());
		assertEquals(Color.WHITE, lock.getCurrentTextColor());
		// The second tap starts LockService again; running it from that intent registers the
		// receiver anew.
		runLockService(shadowOf(app).getNextStartedService());
		assertEquals(LockScreenService.class.getName(), started(screenOff()));
	}

	@Test
	public void notificationsToggleRestartsLockServiceWithOrWithoutNotification() {
		NotificationManager notifications = (NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE);
		ServiceController<LockService> service = runLockService();
		// notifications defaults to true in LockService, so a fresh start posts exactly one
		// notification.
		assertEquals(1, shadowOf(notifications).size());
		// The content intent, read back through the PendingIntent's shadow, must open MainMenu.
		assertEquals(MainMenu.class.getName(), started(shadowOf(shadowOf(notifications)
				.getAllNotifications().get(0).contentIntent).getSavedIntent()));
		TextView noti = label(open(), R.id.noti);
		assertEquals("NOTIFICATIONS ON", noti.getText().toString());

		tap(noti);
		assertEquals("NOTIFICATIONS OFF", noti.getText().toString());
		assertFalse(prefs.getBoolean("notifications", true));
		assertEquals(LockService.class.getName(), started(shadowOf(app).getNextStoppedService()));
		// Destroying the old instance cancels its notification, and the instance started from the
		// toggle's intent cancels rather than posts, so the count drops to 0.
		service.destroy();
		service = runLockService(shadowOf(app).getNextStartedService());
		assertEquals(0, shadowOf(notifications).size());

		tap(noti);
		assertEquals("NOTIFICATIONS ON", noti.getText().toString());
		// Turning notifications back on also restarts LockService, and the new instance posts the
		// notification again.
		service.destroy();
		runLockService(shadowOf(app).getNextStartedService());
		assertEquals(1, shadowOf(notifications).size());
	}

	@Test
	public void wallpaperCyclesAndOverlayShowsIt() {
		// No wallpaper preference is stored yet, and the label shows Bridge.
		TextView wallpaper = label(open(), R.id.wallpaper);
		assertEquals("WALLPAPER: Bridge", wallpaper.getText().toString());
		tap(wallpaper);
		tap(wallpaper);
		tap(wallpaper);
		// Five taps in all pass through Pink and Gray and end on Butterfly.
		assertEquals("WALLPAPER: Pink", wallpaper.getText().toString());
		tap(wallpaper);
		assertEquals("WALLPAPER: Gray", wallpaper.getText().toString());
		tap(wallpaper);
		assertEquals("WALLPAPER: Butterfly", wallpaper.getText().toString());
		// The getInt default of 3 matters only if nothing was stored, so reading 1 shows the taps
		// wrote it.
		assertEquals(1, prefs.getInt("wallpaper", 3));
		// The overlay started afterwards reads the same preference and uses the rss drawable as
		// its root background.
		LockScreenService overlay = LockScreenServiceTest.start(new Intent(app,
				LockScreenService.class));
		assertEquals(R.drawable.rss, shadowOf(overlay.mRootLayout.getBackground())
				.getCreatedFromResId());
	}

	@Test
	public void backClosesSettings() {
		Settings settings = open();
		tap(settings.findViewById(R.id.q));
		assertTrue(settings.isFinishing());
	}

	@Test
	public void rateRequestOnLaterOpeningUntilAnswered() {
		// Settings follows the same rate-request rule as the main menu, checked through the shared
		// helper.
		MainMenuTest.assertRateRequest(app, this::open);
	}

	@Test
	public void screenOffLocksOnlyWithBackupPasswordAndNoOverlayShowing() {
		runLockService();
		// LockService is running but no backup is stored, so screen off starts nothing.
		assertNull(screenOff());
		prefs.edit().putString("backup", "1234").commit();
		// The backup, stored after the receiver was registered, still counts because the receiver
		// reads the preference on each broadcast.
		assertEquals(LockScreenService.class.getName(), started(screenOff()));
		LockScreenService.active = true;
		// With an overlay marked active, screen off starts no second one.
		assertNull(screenOff());
	}
}
