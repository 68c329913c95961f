/*
 * Serves as the app's main screen: it starts the ad SDK and splash, restarts LockService, and
 * wires four image buttons. The password button stores a digits-only "backup" value in the
 * package-named preferences that LockScreenService checks. The lock button starts the overlay
 * service only when that value is non-empty. The "firstly" flag skips a rating prompt on first
 * launch and asks on later launches until "rated" is set. The info button shows how the prank
 * works.
 */
package us.mivitix.lockwitheye;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.startapp.android.publish.ads.splash.SplashConfig;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

public class MainMenu extends Activity {
	private SharedPreferences prefs;
	/**
	 * Passed as the app id to the ad SDK init in onCreate.
	 */
	public static final String startapp = "YOUR_STARTAPP_APP_ID";
	private Context context = this;
	private ImageView placeholderImage, passwordButton, lockButton,
			settingsButton;

	/**
	 * Shown from most dialog buttons and from the failure path when the store cannot be opened.
	 */
	private void ads() {
		StartAppAd.showAd(MainMenu.this);
	}

	@Override
	public void onBackPressed() {
		StartAppAd.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StartAppSDK.init(this, startapp, true);
		StartAppAd.showSplash(MainMenu.this, savedInstanceState,
				new SplashConfig()
						.setTheme(SplashConfig.Theme.BLAZE));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.mainmenu);
		prefs = context.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

		// Stopping before starting makes LockService go through a fresh start each time this
		// activity is created.
		stopService(new Intent(context, LockService.class));
		startService(new Intent(context, LockService.class));

		passwordButton = (ImageView) findViewById(R.id.q);
		passwordButton.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("unused")
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				final EditText edittext = new EditText(context);
				// Number-class input keeps the saved password to digits, which are the only keys
				// the overlay keypad offers.
				edittext.setInputType(InputType.TYPE_CLASS_NUMBER
						| InputType.TYPE_NUMBER_VARIATION_PASSWORD);
				alert.setMessage("Please enter your backup password");
				alert.setTitle("Backup password");
				alert.setView(edittext);
				alert.setPositiveButton("Save",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								String password = edittext.getText()
										.toString();
								// An empty entry is not saved; the user just sees a warning
								// dialog, and any earlier password stays in place.
								if (password.length() == 0) {
									new AlertDialog.Builder(context)
											.setTitle("No password")
											.setMessage(
													"Please enter your password!")
											.setPositiveButton(
													android.R.string.yes,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															ads();
														}
													})
											.setIcon(
													android.R.drawable.ic_dialog_alert)
											.show();

								} else {
									startService(new Intent(context,
											LockService.class));
									// commit writes synchronously, so the value is stored before
									// the activity restarts itself below.
									prefs.edit()
											.putString("backup",
													password).commit();
									Toast.makeText(context, "Password saved!",
											Toast.LENGTH_LONG).show();
									// The activity relaunches itself and finishes this instance,
									// so onCreate runs again with the new password in place.
									startActivity(new Intent(
											getApplicationContext(),
											MainMenu.class));
									MainMenu.this.finish();
								}
							}
						});
				alert.setCancelable(false);
				alert.show();
				
			}

		});

		lockButton = (ImageView) findViewById(R.id.w);
		lockButton.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("unused")
			public void onClick(View v) {
				// A missing or empty "backup" value counts as unset, so the overlay cannot start
				// without a password to end it.
				if (!prefs.getString("backup", "").equals("")) {
					Intent mIntent = new Intent(getApplicationContext(),
							LockScreenService.class);
					mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startService(mIntent);
				} else {
					new AlertDialog.Builder(context)
							.setTitle("No backup password")
							.setMessage("Please set your backup password!")
							.setPositiveButton(android.R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											ads();
										}
									})
							.setIcon(android.R.drawable.ic_dialog_alert).show();
				}
			}
		});

		settingsButton = (ImageView) findViewById(R.id.e);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), Settings.class));
			}
		});
		// "firstly" defaults to true. The first launch only clears it, and each later launch shows
		// the rating request until "rated" is true.
		if (!prefs.getBoolean("firstly", true)) {
			if (!prefs.getBoolean("rated", false)) {
				new AlertDialog.Builder(context)
						.setTitle("Request")
						.setCancelable(false)
						.setMessage("Can you help us and rate our app?")
						.setNegativeButton(android.R.string.no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// Saying no does not set "rated", so the request comes
										// back on the next onCreate.
										ads();
									}
								})
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										SharedPreferences.Editor e;
										try {
											Intent intent = new Intent(
													Intent.ACTION_VIEW);
											intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											intent.setData(Uri
													.parse("market://details?id="
															+ context
																	.getPackageName()));
											context.startActivity(intent);
										} catch (Exception ex) {
											ads();
										}
										// "rated" is set even when opening the store fails, so the
										// request is not shown again either way.
										e = prefs.edit();
										e.putBoolean("rated", true);
										e.commit();
									}
								}).show();
			}
		} else {
			prefs.edit().putBoolean("firstly", false).commit();
		}
		ImageView info = (ImageView) findViewById(R.id.info);
		info.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(context)
						.setTitle("How it works")
						.setCancelable(false)
						.setMessage(
								"App is a prank. Tell your friend that it detects your eye and then unlocks phone. Give him the phone and see how he is trying to unlock the screen. Then click on green dot in hiding, so that your friend will not see this. Phone will unlock! Phone will unlock!\n\nPrivacy policy: https://justpaste.it/12b6o")
						.setNegativeButton(android.R.string.no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										ads();
									}
								})
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									// The positive button here does the same store launch and
									// "rated" update as the rating request above.
									public void onClick(DialogInterface dialog,
											int which) {
										SharedPreferences.Editor e;
										try {
											Intent intent = new Intent(
													Intent.ACTION_VIEW);
											intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											intent.setData(Uri
													.parse("market://details?id="
															+ context
																	.getPackageName()));
											context.startActivity(intent);
										} catch (Exception ex) {
											ads();
										}
										e = prefs.edit();
										e.putBoolean("rated", true);
										e.commit();
									}
								}).show();
				
			}
		});
	}

}
