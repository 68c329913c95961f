/*
 * Drives the lock overlay service under Robolectric and checks what it shows and how each way of
 * closing it behaves. Each test starts the service through start(), which idles the main looper,
 * then reads the overlay through its root layout and through the list of views the shadow window
 * manager has recorded. The static LockScreenService.active flag is reset before each test.
 * assertClosed gathers the checks that every closing path shares, taking the next started service
 * and activity off their queues in order. SettingsTest reuses start().
 */
package us.mivitix.lockwitheye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.mivitix.lockwitheye.MainMenuTest.started;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class LockScreenServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Same preferences file that LockService opens, so values written here are what the overlay
	 * and LockService read.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);

	@Before
	public void noOverlay() {
		// active is static, so a value left by an earlier test would otherwise carry into the next
		// and change what the overlay and LockService's screen-off receiver decide.
		LockScreenService.active = false;
	}

	/** Starts the overlay by its intent, as the app does. */
	static LockScreenService start(Intent intent) {
		// create() then startCommand(0, 1) runs the same lifecycle as a plain start, with flags 0
		// and start id 1.
		LockScreenService service = Robolectric.buildService(LockScreenService.class, intent)
				.create().startCommand(0, 1).get();
		// Runs whatever the service posted to the main thread, so views and flags are settled
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	private LockScreenService start() {
		return start(new Intent(app, LockScreenService.class));
	}

	private List<View> windows() {
		// Membership of the root layout in this list tells whether the overlay is currently
		// showing.
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(
				Context.WINDOW_SERVICE))).getViews();
	}

	private static void tap(LockScreenService service, int... ids) {
		// Clicks in the order given, so a run of ids acts like typing; an id missing from the
		// overlay makes findViewById return null and the click throw.
		for (int id : ids)
			service.mRootLayout.findViewById(id).performClick();
	}

	private static String text(LockScreenService service, int id) {
		return ((TextView) service.mRootLayout.findViewById(id)).getText().toString();
	}

	/**
	 * getNextStartedService and getNextStartedActivity remove what they return, so nothing may
	 * consume those intents before this call, and later calls in the same test see only later
	 * starts.
	 */
	private void assertClosed(LockScreenService service) {
		assertFalse(windows().contains(service.mRootLayout));
		assertFalse(LockScreenService.active);
		// Closing must start LockService again.
		assertEquals(LockService.class.getName(), started(shadowOf(app).getNextStartedService()));
		assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void overlayShowsTimeDateLightAndWallpaper() {
		// A fixed clock makes the date text predictable; the time is checked only by its shape
		// because the hour shown depends on the default time zone.
		SystemClock.setCurrentTimeMillis(1797076800000L); // 12 Dec 2026, 12:00 UTC
		LockScreenService service = start();
		assertTrue(windows().contains(service.mRootLayout));
		assertTrue(LockScreenService.active);
		assertTrue(text(service, R.id.w).matches("\\d\\d:\\d\\d"));
		assertEquals("12, Dec 2026", text(service, R.id.v));
		ImageView light = (ImageView) service.mRootLayout.findViewById(R.id.light);
		// getCreatedFromResId reports which resource a drawable was inflated from, so these checks
		// compare chosen resources rather than pixels; with no wallpaper stored the back view gets
		// ghree.
		assertEquals(R.drawable.green, shadowOf(light.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.ghree, shadowOf(service.mRootLayout.findViewById(R.id.back)
				.getBackground()).getCreatedFromResId());
	}

	@Test
	public void wallpaperZeroKeepsLayoutGray() {
		// commit() writes synchronously, so the value is stored before the service reads it.
		prefs.edit().putInt("wallpaper", 0).commit();
		LockScreenService service = start();
		// With wallpaper 0 the background must be a plain ColorDrawable of this color; the cast
		// itself fails if an image is set instead.
		assertEquals(0xFF606060, ((ColorDrawable) service.mRootLayout.findViewById(R.id.back)
				.getBackground()).getColor());
	}

	@Test
	public void keypadWithBackupPasswordClosesOverlay() {
		prefs.edit().putString("backup", "1234").commit();
		LockScreenService service = start();
		View keypad = service.mRootLayout.findViewById(R.id.aaa);
		// Visibility is asserted after each tap: hidden at start, shown after the first tap,
		// hidden again after the second.
		assertEquals(View.INVISIBLE, keypad.getVisibility());
		tap(service, R.id.q);
		assertEquals(View.VISIBLE, keypad.getVisibility());
		tap(service, R.id.q);
		assertEquals(View.INVISIBLE, keypad.getVisibility());

		tap(service, R.id.t9, R.id.fr);
		// After t9 and fr the entry must read empty, so the four digits that follow make exactly
		// 1234.
		assertEquals("", text(service, R.id.pass));
		tap(service, R.id.t1, R.id.t2, R.id.t3, R.id.t4);
		assertEquals("1234", text(service, R.id.pass));
		tap(service, R.id.de);
		// The entry matches the stored backup, so the overlay shows this toast and then takes
		// every closing step.
		assertEquals("Correct password!", ShadowToast.getTextOfLatestToast());
		assertClosed(service);
	}

	@Test
	public void wrongEntryIsRefusedAndEmptied() {
		prefs.edit().putString("backup", "1234").commit();
		LockScreenService service = start();
		tap(service, R.id.t5, R.id.de);
		assertEquals("Wrong password!", ShadowToast.getTextOfLatestToast());
		// A wrong entry must be emptied; if it were kept, the next four digits would read 51234
		// and be refused again.
		assertEquals("", text(service, R.id.pass));
		tap(service, R.id.t1, R.id.t2, R.id.t3, R.id.t4, R.id.de);
		assertEquals("Correct password!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutBackupNoEntryOpens() {
		// No backup is stored, so even an empty entry is refused and the overlay stays up;
		// LockService likewise starts the overlay on screen off only when a backup exists.
		LockScreenService service = start();
		tap(service, R.id.de);
		assertEquals("Wrong password!", ShadowToast.getTextOfLatestToast());
		assertTrue(LockScreenService.active);
		assertTrue(windows().contains(service.mRootLayout));
	}

	@Test
	public void incomingCallCloses() {
		LockScreenService service = start();
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// Idling lets any reaction the call state change posted run before assertClosed checks it.
		shadowOf(Looper.getMainLooper()).idle();
		assertClosed(service);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
	}

	@Test
	public void tapOnLightClosesAndGivesBackKeyguardAndCalls() {
		KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
		LockScreenService service = start();
		tap(service, R.id.light);
		assertClosed(service);
		// The checks below depend on the teardown in onDestroy having run.
		service.onDestroy(); // what the system does after stopSelf
		assertTrue(shadowOf(keyguard.newKeyguardLock("test")).isEnabled());
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing call after teardown must start no activity; assertClosed already took the home
		// intent, so anything found here would be a new start.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
	}

	/** A window manager that refuses the overlay, as one without overlay permission does. */
	@Implements(className = "android.view.WindowManagerImpl", isInAndroidSdk = false)
	public static class RefusingWindowManager extends ShadowWindowManagerImpl {
		@Implementation
		@Override
		public void addView(View view, ViewGroup.LayoutParams params) {
			throw new WindowManager.BadTokenException("permission denied");
		}
	}

	@Test
	@Config(shadows = RefusingWindowManager.class)
	public void refusedOverlayStopsTheService() {
		LockScreenService service = start();
		// The flag must stay false after the failed add, otherwise LockService's screen-off
		// receiver would never start an overlay again.
		assertFalse(LockScreenService.active);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void startDisablesKeyguardAndKillReenablesIt() {
		KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
		start();
		assertFalse(shadowOf(keyguard.newKeyguardLock("test")).isEnabled());
		// A second start carrying the kill extra must reverse the keyguard disable made by the
		// first.
		start(new Intent(app, LockScreenService.class).putExtra("kill", 1));
		assertTrue(shadowOf(keyguard.newKeyguardLock("test")).isEnabled());
	}

	@Test
	public void monthNames() {
		String[] months = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep",
				"Oct", "Nov", "Dec" };
		// Months are indexed from 0, so 0 gives Jan and 11 gives Dec; indexes outside 0..11, here
		// 12 and -1, give an empty string rather than throwing.
		for (int month = 0; month < 12; month++)
			assertEquals(months[month], LockScreenService.getMonthName(month));
		assertEquals("", LockScreenService.getMonthName(12));
		assertEquals("", LockScreenService.getMonthName(-1));
	}
}
