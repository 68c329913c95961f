/*
 * Drives the main menu activity under Robolectric and checks what each button and dialog starts,
 * stores or shows. launch() builds the activity and then clears the started-service queue, because
 * every launch stops and restarts LockService; later checks therefore see only the starts caused
 * by the tap under test. tap() idles the main looper and returns the newest dialog, and
 * enterBackup and the rate checks build on it. started, tap and assertRateRequest are static so
 * that the other two test classes can reuse them.
 */
package us.mivitix.lockwitheye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);

	private MainMenu launch() {
		// setup() takes the activity through create, start and resume and makes it visible, so its
		// views can be tapped.
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		shadowOf(app).clearStartedServices();
		return menu;
	}

	/** Taps a view (or a dialog's button) and returns the newest dialog. */
	static AlertDialog tap(android.view.View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// If the tap opened no new dialog, this returns the one shown before, or null if there was
		// none; callers rely on that to see whether something new appeared.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private AlertDialog enterBackup(String digits) {
		AlertDialog dialog = tap(launch().findViewById(R.id.q));
		((EditText) shadowOf(dialog).getView()).setText(digits);
		// The positive button submits whatever was typed into the dialog's EditText.
		return tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
	}

	static String started(Intent intent) {
		// Needs an explicit intent: an intent with no component would make getComponent() return
		// null and this line throw.
		return intent.getComponent().getClassName();
	}

	static void assertStorePageOpened(Application app) {
		// Takes the next started activity off the queue, so it must run right after the tap that
		// opens the store page.
		assertEquals("market://details?id=us.mivitix.lockwitheye",
				shadowOf(app).getNextStartedActivity().getDataString());
		assertTrue(app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE)
				.getBoolean("rated", false));
	}

	@Test
	public void launchOpensFullScreenMenuAndRestartsLockService() {
		// Built directly instead of through launch(), because launch() would clear the service
		// starts this test checks.
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		assertTrue((menu.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		for (int id : new int[] { R.id.q, R.id.w, R.id.e, R.id.info })
			assertTrue(menu.findViewById(id).isShown());
		// Each launch must stop LockService and then start it again, so the service rereads its
		// preferences in onStartCommand.
		assertEquals(LockService.class.getName(), started(shadowOf(app).getNextStoppedService()));
		assertEquals(LockService.class.getName(), started(shadowOf(app).getNextStartedService()));
	}

	@Test
	public void savingDigitsStoresBackupAndReopensMenu() {
		enterBackup("1234");
		assertEquals("1234", prefs.getString("backup", ""));
		assertEquals("Password saved!", ShadowToast.getTextOfLatestToast());
		// Saving restarts LockService and reopens MainMenu; both are read from queues that
		// launch() left empty.
		assertEquals(LockService.class.getName(), started(shadowOf(app).getNextStartedService()));
		assertEquals(MainMenu.class.getName(), started(shadowOf(app).getNextStartedActivity()));
	}

	@Test
	public void savingNothingShowsNoPasswordAlert() {
		AlertDialog alert = enterBackup("");
		assertEquals("No password", shadowOf(alert).getTitle());
		// contains rather than an empty-string check: an empty entry must not be stored at all.
		assertFalse(prefs.contains("backup"));
	}

	@Test
	public void lockStartsOverlayOnlyWithBackupPassword() {
		MainMenu menu = launch();
		AlertDialog alert = tap(menu.findViewById(R.id.w));
		assertEquals("No backup password", shadowOf(alert).getTitle());
		// peek leaves the queue untouched, so null here means the alert appeared without any
		// service being started.
		assertNull(shadowOf(app).peekNextStartedService());

		// The backup is written while the same menu stays open, so the button must read the
		// preference on each tap, not once at launch.
		prefs.edit().putString("backup", "1234").commit();
		tap(menu.findViewById(R.id.w));
		assertEquals(LockScreenService.class.getName(),
				started(shadowOf(app).getNextStartedService()));
	}

	@Test
	public void settingsButtonOpensSettings() {
		tap(launch().findViewById(R.id.e));
		assertEquals(Settings.class.getName(), started(shadowOf(app).getNextStartedActivity()));
	}

	/** The rate request: none on the first opening, then on each until yes is answered. */
	static void assertRateRequest(Application app, Runnable open) {
		open.run();
		// The first opening must show no dialog; the second shows the request.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		open.run();
		AlertDialog request = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Can you help us and rate our app?", shadowOf(request).getMessage());
		// Yes must both open the store page and store rated.
		tap(request.getButton(AlertDialog.BUTTON_POSITIVE));
		assertStorePageOpened(app);
		open.run();
		// After yes, a third opening shows no new dialog, so the latest dialog is still the
		// request that was already answered.
		assertSame(request, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void rateRequestFromSecondLaunchUntilAnswered() {
		assertRateRequest(app, this::launch);
	}

	@Test
	public void howItWorksYesOpensStorePage() {
		AlertDialog info = tap(launch().findViewById(R.id.info));
		assertEquals("How it works", shadowOf(info).getTitle());
		// The info dialog's yes leads to the same store page and rated flag as the rate request.
		tap(info.getButton(AlertDialog.BUTTON_POSITIVE));
		assertStorePageOpened(app);
	}
}
