/*
 * Shows a full-screen fake lock screen as an overlay window and turns off the system keyguard
 * while it is up. onCreate makes the KeyguardLock, and onStartCommand then sizes the window to the
 * display, wires the keypad, clock, date and wallpaper, and adds the view. The overlay goes away
 * through closeIt when the green light is tapped, when the typed digits match the "backup"
 * preference, or when a call starts ringing. closeIt stops the service, and onDestroy gives back
 * the keyguard and the call listener.
 */
package us.mivitix.lockwitheye;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

@SuppressWarnings("deprecation")
public class LockScreenService extends Service {
	private WindowManager windowManager;
	/**
	 * Static, so other code can read it without a service instance; it is true from view setup
	 * until closeIt runs or addView fails.
	 */
	static boolean active = false;

	private WindowManager.LayoutParams layoutParams;

	Handler handler;
	LinearLayout mRootLayout;
	private TextView passText, time, date;
	/**
	 * Holds the digits typed so far on the overlay keypad; each key appends one character and
	 * there is no length limit.
	 */
	private String passCurrent = "";
	private ImageView backupButton, light, speakButton;
	private SharedPreferences prefs;
	private Context context = this;
	/**
	 * Nothing in this class changes it, so the light is always given the green drawable.
	 */
	private boolean workingLight = true;
	LinearLayout backuppass;
	boolean visibleBackup = false;

	int measuredWidth = 0;
	int measuredHeight = 0;
	Random r = new Random();
	/**
	 * Created in onCreate, which runs before onStartCommand, so disableKeyguard and enableKeyguard
	 * always have a lock to call.
	 */
	private KeyguardManager.KeyguardLock keyguardLock;
	private StateListener phoneStateListener = new StateListener();

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Wrapped in try because closeIt may already have removed the view, and removing it
			// again throws.
			windowManager.removeView(mRootLayout);
		} catch (Exception e) {
		}
		// Gives back the keyguard and the call listener that onStartCommand took.
		enableKeyguard();
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(
				phoneStateListener, PhoneStateListener.LISTEN_NONE);

	}

	@SuppressLint("NewApi")
	public int onStartCommand(Intent intent, int flags, int startId) {

		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

		{
			// getSize needs API 13; older releases fall back to the Display width and height
			// getters. Either way the window is exactly the display size.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				final Point p = new Point();
				windowManager.getDefaultDisplay().getSize(p);
				measuredWidth = p.x;
				measuredHeight = p.y;
			} else {
				Display display = windowManager.getDefaultDisplay();
				measuredWidth = display.getWidth();
				measuredHeight = display.getHeight();
			}
			// From Android M the overlay uses TYPE_PHONE and stays focusable. The older branch
			// uses TYPE_PHONE too and adds FLAG_NOT_FOCUSABLE.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				layoutParams = new WindowManager.LayoutParams(measuredWidth,
						measuredHeight, WindowManager.LayoutParams.TYPE_PHONE,
						WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
								| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
								| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
								| WindowManager.LayoutParams.FLAG_DIM_BEHIND,
						PixelFormat.TRANSPARENT);
			} else {
				layoutParams = new WindowManager.LayoutParams(measuredWidth,
						measuredHeight, WindowManager.LayoutParams.TYPE_PHONE,
						WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
								| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
								| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
								| WindowManager.LayoutParams.FLAG_DIM_BEHIND,
						PixelFormat.TRANSPARENT);
				
			}
			
		}

		screen = new ImageView(this);
		screen.setImageResource(R.drawable.ic_launcher);

		LayoutInflater layoutInflater = LayoutInflater.from(this);
			mRootLayout = (LinearLayout) layoutInflater.inflate(
					R.layout.eyescreen, null);

		// Marks the overlay as showing. closeIt, or a failed addView below, resets this flag.
		active = true;

		light = (ImageView) mRootLayout.findViewById(R.id.light);
		if (!workingLight) {
			light.setImageResource(R.drawable.red);
		} else {
			light.setImageResource(R.drawable.green);
		}
		// Tapping the light closes the overlay with no password; this is the unlock the menu's
		// help text describes.
		light.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeIt();
			}
		});

		backuppass = (LinearLayout) mRootLayout.findViewById(R.id.aaa);
		// INVISIBLE rather than GONE keeps the keypad's space in the layout, so showing it does
		// not shift the other views.
		backuppass.setVisibility(View.INVISIBLE);

		backupButton = (ImageView) mRootLayout.findViewById(R.id.q);
		backupButton.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("unused")
			public void onClick(View v) {
				visibleBackup = !visibleBackup;
				if (visibleBackup) {
					backuppass.setVisibility(View.VISIBLE);
				} else {
					backuppass.setVisibility(View.INVISIBLE);
				}

			}
		});

		// Cleared on every start command, so digits typed before a restart do not carry into a new
		// attempt.
		passCurrent = "";

		final TextView ok = (TextView) mRootLayout.findViewById(R.id.de);
		passText = (TextView) mRootLayout.findViewById(R.id.pass);
		TextView zero = (TextView) mRootLayout.findViewById(R.id.t0);
		// Each of the ten digit keys appends its digit to passCurrent and shows the whole string.
		// For example, pressing 4 then 2 gives "42".
		zero.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				passCurrent = passCurrent + "0";
				passText.setText(passCurrent);
			}
		});

		TextView first = (TextView) mRootLayout.findViewById(R.id.t1);
		first.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				passCurrent = passCurrent + "1";
				passText.setText(passCurrent);
			}
		});

		TextView second = (TextView) mRootLayout.findViewById(R.id.t2);
		second.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				passCurrent = passCurrent + "2";
				passText.setText(passCurrent);
			}
		});

		TextView three = (TextView) mRootLayout.findViewById(R.id.t3);
		three.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				passCurrent = passCurrent + "3";
				passText.setText(passCurrent);
			}
		});

		TextView four = (TextView) mRootLayout.findViewById(R.id.t4);
		four.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				passCurrent = passCurrent + "4";
				passText.setText(passCurrent);
			}
		});

		TextView five = (TextView) mRootLayout.findViewById(R.id.t5);
		five.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				passCurrent = passCurrent + "5";
				passText.setText(passCurrent);
			}
		});

		TextView six = (TextView) mRootLayout.findViewById(R.id.t6);
		six.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				passCurrent = passCurrent + "6";
				passText.setText(passCurrent);
			}
		});

		TextView seven = (TextView) mRootLayout.findViewById(R.id.t7);
		seven.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				passCurrent = passCurrent + "7";
				passText.setText(passCurrent);
			}
		});

		TextView eight = (TextView) mRootLayout.findViewById(R.id.t8);
		eight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				passCurrent = passCurrent + "8";
				passText.setText(passCurrent);
			}
		});

		TextView nine = (TextView) mRootLayout.findViewById(R.id.t9);
		nine.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				passCurrent = passCurrent + "9";
				passText.setText(passCurrent);
			}
		});

		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// prefs is assigned further down in onStartCommand, before any click can arrive,
				// so it is set here. If no "backup" key is stored, the typed digits are compared
				// with a fixed default string instead.
				if (passCurrent.equals(prefs.getString("backup", "xxXXxx"))) {
					Toast.makeText(context, "Correct password!",
							Toast.LENGTH_SHORT).show();
					closeIt();
				} else {
					Toast.makeText(context, "Wrong password!",
							Toast.LENGTH_SHORT).show();
					passText.setText("");
				}
				// Runs after both branches, so a wrong guess and a correct one both start the next
				// entry from empty.
				passCurrent = "";
			}
		});

		final TextView clear = (TextView) mRootLayout.findViewById(R.id.fr);
		clear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				passCurrent = "";
				passText.setText("");
			}
		});

		 // A start intent with "kill"=1 re-enables the keyguard and skips the call listener, but
		 // the overlay is still built and added below. A null intent, which START_STICKY restarts
		 // can deliver, takes the disabling branch.
		 if (intent != null && intent.hasExtra("kill") && intent.getExtras().getInt("kill") == 1) {
			 enableKeyguard();
		 } else {
		 try {
		 disableKeyguard();
		
		 TelephonyManager telephonyManager = (TelephonyManager)
		 this.getSystemService(Context.TELEPHONY_SERVICE);
		 telephonyManager.listen(phoneStateListener,
		 PhoneStateListener.LISTEN_CALL_STATE);
		 } catch (Exception e) {
		 }

		 }
		 // This is the package-named preference file that MainMenu writes "backup" into.
		 prefs = context.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

		 time = (TextView) mRootLayout.findViewById(R.id.w);
		 date = (TextView) mRootLayout.findViewById(R.id.v);
		 date.setText(getDate());
		 try {
		 Calendar currentDate = Calendar.getInstance();
		 // The HH:mm pattern gives 24-hour time, such as "09:05". Time and date are set once per
		 // start command.
		 SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		 String dateNow = formatter.format(currentDate.getTime());
		 time.setText(dateNow);
		 } catch (Exception e) {
		 }

		 LinearLayout back = (LinearLayout) mRootLayout
		 .findViewById(R.id.back);
		 // The default of 3 picks the third background. Values outside 1 to 6 leave the background
		 // that the layout inflated with.
		 int wallpaper = prefs.getInt("wallpaper", 3);
		 if (wallpaper == 1)
		 back.setBackgroundResource(R.drawable.rss);
		 else if (wallpaper == 2)
		 back.setBackgroundResource(R.drawable.rg);
		 else if (wallpaper == 3)
		 back.setBackgroundResource(R.drawable.ghree);
		 else if (wallpaper == 4)
		 back.setBackgroundResource(R.drawable.faew);
		 else if (wallpaper == 5)
		 back.setBackgroundResource(R.drawable.vs);
		 else if (wallpaper == 6)
		 back.setBackgroundResource(R.drawable.gfbgfe);

		 try {
		 // If adding the window fails, for example without overlay permission, the service
		 // stops, and onDestroy gives back the keyguard and the call listener.
		 windowManager.addView(mRootLayout, layoutParams);
		 } catch (Exception e) {
		 active = false;
		 stopSelf();
		 }

		// START_STICKY asks the system to restart the service after it is killed; such a restart
		// can pass a null intent.
		return START_STICKY;
	}

	/**
	 * Builds day, month abbreviation and year. For example, monthDay 5 with month 2 gives "5, Mar
	 * " followed by the year. It also prints the raw zero-based month to standard output.
	 */
	public static String getDate() {
		Time now = new Time(Time.getCurrentTimezone());
		now.setToNow();
		System.out.println(now.month);
		return now.monthDay + ", " + getMonthName(now.month) + " " + now.year;
	} 

	public static String getMonthName(int month) {
		switch (month + 1) { // For some reason january =0 in Time class
		case 1:
			return "Jan";
		case 2:
			return "Feb";
		case 3:
			return "Mar";
		case 4:
			return "Apr";
		case 5:
			return "May";
		case 6:
			return "Jun";
		case 7:
			return "Jul";
		case 8:
			return "Aug";
		case 9:
			return "Sep";
		case 10:
			return "Oct";
		case 11:
			return "Nov";
		case 12:
			return "Dec";
		default:
			return "";
		}
	}

	ImageView screen;

	 /**
	  * Matches by fully qualified class name against every running service the ActivityManager
	  * reports, and returns false if none match.
	  */
	 private boolean isMyServiceRunning(Class<?> serviceClass) {
	 ActivityManager manager = (ActivityManager)
	 getSystemService(Context.ACTIVITY_SERVICE);
	 for (ActivityManager.RunningServiceInfo service :
	 manager.getRunningServices(Integer.MAX_VALUE)) {
	 if (serviceClass.getName().equals(service.service.getClassName())) {
	 return true;
	 }
	 }
	 return false;
	 }

	/**
	 * Both removal calls are in separate try blocks, so a failure in the first, or the view
	 * already being gone, does not stop the rest of the teardown.
	 */
	private void closeIt() {
		try {
			windowManager.removeView(mRootLayout);
		} catch (Exception e) {
		}
		try {
			windowManager.removeViewImmediate(mRootLayout);
		} catch (Exception e) {
		}
		active = false;
		// LockService is started only when it is not already listed as running.
		if (!isMyServiceRunning(LockService.class))
		startService(new Intent(this, LockService.class));
		// Sending the user to the home screen means the app's own activity is not left showing
		// once the overlay is gone.
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(startMain);
		// Stopping the service triggers onDestroy, which re-enables the keyguard and unregisters
		// the call listener.
		stopSelf();

	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP
				|| event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN
				|| event.getKeyCode() == KeyEvent.KEYCODE_POWER) {
			return false;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
			return true;
		}
		return false;
	}

	/**
	 * Only CALL_STATE_RINGING acts; it closes the overlay so it does not cover the incoming call.
	 * Idle and off-hook are ignored.
	 */
	private class StateListener extends PhoneStateListener {
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				closeIt();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	private void disableKeyguard() {
		keyguardLock.disableKeyguard();
	}

	private void enableKeyguard() {
		keyguardLock.reenableKeyguard();
	}

	@Override
	public void onCreate() {
		handler = new Handler();
		// One KeyguardLock per service, so enableKeyguard re-enables through the lock that
		// disabled the keyguard.
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		keyguardLock = km.newKeyguardLock("IN");
		super.onCreate();
	}

	/**
	 * Scales by the ratio of new to old size on each axis. For example, 200x100 to 100x100 gives
	 * scales of 0.5 and 1.0.
	 */
	public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
				matrix, false);
		// The input bitmap is recycled, so callers must use only the returned bitmap afterwards.
		bm.recycle();
		return resizedBitmap;
	}
}
