/*
 * Runs the settings screen of a preference activity and, alongside it, a background thread that
 * fetches a remote key=value config and schedules interstitial ads. On creation it fills the
 * preferences from XML; if the last server access was over 15 minutes ago it also shows a wait
 * spinner and sets fetchPending. The thread polls every 100 ms, runs the fetch, and hands control
 * back to the UI thread through onConfigLoaded. That method decides whether to show a rate-app or
 * cross-promotion splash dialog. Static fields carry the fetched titles, icons, packages and ad
 * timing across activity instances, and the volatile paused/running flags link the lifecycle
 * callbacks to the thread.
 */
package com.beltavio.christmassparks;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;
import java.util.StringTokenizer;

@SuppressWarnings("deprecation")
public class Settings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{

	/**
	 * The chance that a screen change triggers an ad is valAdFreq out of baseAdFreq, tested as
	 * randomInt(baseAdFreq) < valAdFreq; with the defaults 2 and 1 that is one in two.
	 */
	private static int baseAdFreq = 2;
	private static int valAdFreq = 1;
	/**
	 * Threshold for the stored dialog counter: a dialog is shown only once the incremented count
	 * exceeds this value (default 4).
	 */
	private static int splashFreq = 4;
	/**
	 * Index into profilePreferenceKeys of the profile to apply when the interstitial closes; -1
	 * means none.
	 */
	public static int pendingProfileIndex = -1;

	/**
	 * -1 means not yet chosen; otherwise 0 or 1, picked at random in checkRateDialog. 0 prefers
	 * the splash dialog, and every dialog button resets the value to -1 so the next check picks
	 * again.
	 */
	public static int rateDialogState = -1;
	/**
	 * Static, so it survives recreation of the activity; trackScreen only logs when the screen
	 * name differs from this.
	 */
	private static String currentScreen = "";

	/**
	 * These three arrays are filled in order by the remote config and are allocated with iconCount
	 * slots only when still null, so they are shared by every instance.
	 */
	public static Bitmap[] iconBitmaps;
	public static String[] titles;
	public static String[] packageNames;

	private static String splashTitle;
	private static String splashDescription;
	private static String splashPackage;
	private static Bitmap splashImage;

	/**
	 * Ad timing in milliseconds: adDelay is the wait measured from lastAdTime, set to shortDelay
	 * after a deferred ad and back to longDelay once the interstitial is used.
	 */
	private static int shortDelay = 1000;
	private static int longDelay = 60 * 1000;
	private static int adDelay = longDelay;

	/**
	 * Order matters: pendingProfileIndex addresses entries of this array, and
	 * clearProfilePreferences and updateProfileState walk it by index.
	 */
	static int profilePreferenceKeys[] = {
			R.string.SilverShapesOnRed,
			R.string.GoldenOrnamentOnGreen,
			R.string.WhiteShadows,
			R.string.PurpleSnow,
			R.string.SunnyChristmas,
			R.string.PencilDrafts,
			R.string.DraftsWithTheSun,
			R.string.SilverOrnamentOnBlue,
			R.string.GoldenDiamonds,
			R.string.SilverDiamonds,
			R.string.PolarAurora,
			R.string.GoldenShapesOnRed,
			R.string.SunnyOrnament,
			R.string.SilverShapesOnBlue,
			R.string.CalendarMode,
			R.string.GoldenShapesOnGreen,
			R.string.CandyCalendar,
			R.string.OrnamentOnRed,
			R.string.CrystalSilentNight,
			R.string.XRayStars,
			R.string.ChristmasMorningGreen,
			R.string.ChristmasMorningWhite,
			R.string.InverseCrystalNight,
			R.string.OuterSpace,
			R.string.ChristmasTwilight,
			R.string.ChristmasCountdown,
			R.string.MerryChristmas,
			R.string.SantaClausWarm,
			R.string.MerryChristmasOrange,
			R.string.SantaClausNightly,
			R.string.Violet,
			R.string.SantaClausCold };

	/**
	 * Five load keys followed by five save keys; each one is looked up as a
	 * PontiUserProfilePreference when cleaning up.
	 */
	private static int userProfileKeys[] = {
			R.string.LoadUserProfile1,
			R.string.LoadUserProfile2,
			R.string.LoadUserProfile3,
			R.string.LoadUserProfile4,
			R.string.LoadUserProfile5,
			R.string.SaveUserProfile1,
			R.string.SaveUserProfile2,
			R.string.SaveUserProfile3,
			R.string.SaveUserProfile4,
			R.string.SaveUserProfile5 };

	public com.google.android.gms.analytics.Tracker analyticsTracker;

	private long lastAdTime;

	public AdLoader adManager;

	private Settings activity;

	private Random random;

	/**
	 * Written on the UI thread and read by serverThread, hence volatile; paused makes the thread
	 * spin in 50 ms sleeps and running ends its loop.
	 */
	private volatile boolean paused;
	private volatile boolean running;

	public volatile Thread serverThread;

	private View rateRequestView;
	private View splashView;

	ProgressDialog waitDialog;
	private AlertDialog mainDialog;
	public AlertDialog extraDialog;

	public ConsentManager euConsent;

	public boolean hasSensor = false;

	/**
	 * Only sizes the static arrays when they are first created; changing it later has no effect on
	 * arrays that already exist.
	 */
	public int iconCount = 3;

	/**
	 * Handshake with serverThread: onCreate sets it and the thread clears it before calling
	 * fetchRemoteConfig, so each request causes exactly one fetch.
	 */
	private volatile boolean fetchPending = false;

	private String splashTrackName = "ChristmasSparks Splash";
	private String adTrackName = "ChristmasSparks Settings Ads";


	public boolean adsLoaded = false;

	public int shapeResIds[] = new int[] {
			R.string.shapeMerryChristmas,
			R.string.shapeCalendar,
			R.string.shapeSnowFlake1,
			R.string.shapeConeTree,
			R.string.shapeBall,
			R.string.shapeSnowFlake2,
			R.string.shapeFinialDrop,
			R.string.shapeSpiralTree,
			R.string.shapeSnowFlake3,
			R.string.shapeBells,
			R.string.shape4Stars,
			R.string.shapeAngel,
			R.string.shapeCountdown,
			R.string.shapeSpiralBall,
			R.string.shapeMerryChristmasScript,
			R.string.shapeGingerBread,
			R.string.shapeStar5,
			R.string.shapeTorusTree,
			R.string.shapeSantaClaus };

	private boolean adsEnabled = false;

	@Override
	public void onBackPressed()
	{
		// paused must also be cleared, or the thread would stay in its inner wait loop and never
		// see running turn false.
		paused = false;
		running = false;
		super.onBackPressed();
	}

	/**
	 * Downloads an image and copies it into currentBitmap when that bitmap is still usable and has
	 * the same size, otherwise into a new ARGB_8888 bitmap. Returns null on a decode failure or
	 * IOException, and callers store that null over their previous bitmap.
	 */
	private Bitmap downloadBitmap(String url, Bitmap currentBitmap)
	{
		Bitmap bm = null;
		try
		{
			// A random query suffix from 0 to 255 makes each request URL differ from the previous
			// one.
			URL requestUrl = new URL(url + "?r=" + (randomInt(256)));
			URLConnection con = requestUrl.openConnection();
			con.setConnectTimeout(5000);
			con.connect();
			InputStream is = con.getInputStream();
			BufferedInputStream bufferedStream = new BufferedInputStream(is);
			Bitmap tempBitmap = BitmapFactory.decodeStream(bufferedStream);
			bufferedStream.close();
			if (tempBitmap == null)
				return null;
			Canvas canvas = new Canvas();
			Paint paint = new Paint();
			if (currentBitmap == null || currentBitmap != null && currentBitmap.isRecycled()
					|| currentBitmap.getWidth() != tempBitmap.getWidth() || currentBitmap.getHeight() != tempBitmap.getHeight())
				currentBitmap = Bitmap.createBitmap(tempBitmap.getWidth(), tempBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			canvas.setBitmap(currentBitmap);
			// The reused bitmap is cleared first so transparent pixels of the new image do not
			// show the old one.
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			canvas.drawBitmap(tempBitmap, 0.0f, 0.0f, paint);
			// The decoded copy is recycled because only the copy drawn into the target bitmap is
			// kept.
			tempBitmap.recycle();
			bm = currentBitmap;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return bm;
	}

	private boolean isPackageInstalled(String packagename, PackageManager pm)
	{
		try
		{
			// Any lookup success counts as installed; NameNotFoundException is the only failure
			// caught and means not installed.
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	private void trackClick(String name)
	{
		// The event is tagged with splashTrackName and the text "'<name>' clicked"; nothing is
		// sent when the name is null.
		if (splashTrackName != null && name != null)
		{
			com.google.android.gms.analytics.e eb = new com.google.android.gms.analytics.e();
			eb.b(splashTrackName);
			eb.a("'" + name + "' clicked");
			analyticsTracker.a(eb.a());
		}
	}

	private int randomInt(int max)
	{
		// maps an unsigned 32-bit random value onto 0 .. max-1
		return (int)((random.nextInt() & 0xFFFFFFFFL) * max >> 32);
	}

	/**
	 * Releases resources held by every profile and user-profile preference that findPreference
	 * still returns; missing ones are skipped. Called from onDestroy.
	 */
	private void clearProfilePreferences()
	{
		for (int i = 0; i < profilePreferenceKeys.length; i++)
		{
			PontiProfilePreference prefP = (PontiProfilePreference)findPreference(getString(profilePreferenceKeys[i]));
			if (prefP != null)
			{
				prefP.cleanup();
			}
		}
		for (int i = 0; i < userProfileKeys.length; i++)
		{
			PontiUserProfilePreference prefU = (PontiUserProfilePreference)findPreference(getString(userProfileKeys[i]));
			if (prefU != null)
			{
				prefU.clearBackground();
			}
		}
	}

	/**
	 * Runs on serverThread. Reads lines of the form key=value, skipping blank lines, lines
	 * starting with '#' and lines without a second '=' token. Only the text up to the next '=' is
	 * used as the value. The title, icon and package entries fill their arrays in order of
	 * appearance, and entries beyond the array length are ignored. A number that fails to parse
	 * leaves the previous value in place.
	 */
	private void fetchRemoteConfig()
	{
		BufferedReader bufferedReader = null;
		try
		{
			URL requestUrl = new URL("http://config.example/_android_sets/feat_config_christmas_sparks.pcfg?r=" + (randomInt(256)));
			URLConnection con = requestUrl.openConnection();
			con.setConnectTimeout(5000);
			con.connect();
			InputStream is = con.getInputStream();
			BufferedInputStream bufferedStream = new BufferedInputStream(is);
			bufferedReader = new BufferedReader(new InputStreamReader(bufferedStream));
			String line;
			String prop;
			String value;
			int currTitle = 0;
			int currIcon = 0;
			int currPackage = 0;
			StringTokenizer tokenizer;
			while ((line = bufferedReader.readLine()) != null)
			{
				if (line.length() == 0 || line.charAt(0) == '#')
					continue;
				tokenizer = new StringTokenizer(line, "=");
				if (tokenizer.countTokens() < 2)
					continue;
				prop = tokenizer.nextToken().trim();
				if (prop.equalsIgnoreCase("title"))
				{
					if (currTitle < titles.length)
					{
						titles[currTitle] = tokenizer.nextToken().trim();
						currTitle++;
					}
				}
				else if (prop.equalsIgnoreCase("icon"))
				{
					if (currIcon < iconBitmaps.length)
					{
						value = tokenizer.nextToken();
						// Unlike the other values the icon URL is not trimmed, and the existing
						// bitmap is passed in so it can be reused.
						iconBitmaps[currIcon] = downloadBitmap(value, iconBitmaps[currIcon]);
						currIcon++;
					}
				}
				else if (prop.equalsIgnoreCase("package"))
				{
					if (currPackage < packageNames.length)
					{
						packageNames[currPackage] = tokenizer.nextToken().trim();
						currPackage++;
					}
				}
				else if (prop.equalsIgnoreCase("splashtitle"))
				{
					splashTitle = tokenizer.nextToken().trim();
				}
				else if (prop.equalsIgnoreCase("splashdescription"))
				{
					splashDescription = tokenizer.nextToken().trim();
				}
				else if (prop.equalsIgnoreCase("splashimage"))
				{
					value = tokenizer.nextToken().trim();
					splashImage = downloadBitmap(value, splashImage);
				}
				else if (prop.equalsIgnoreCase("splashpackage"))
				{
					splashPackage = tokenizer.nextToken().trim();
				}
				else if (prop.equalsIgnoreCase("baseAdFreq"))
				{
					try
					{
						value = tokenizer.nextToken();
						baseAdFreq = Integer.parseInt(value.trim());
					}
					catch (NumberFormatException e)
					{
						e.printStackTrace();
					}
				}
				else if (prop.equalsIgnoreCase("valAdFreq"))
				{
					try
					{
						value = tokenizer.nextToken();
						valAdFreq = Integer.parseInt(value.trim());
					}
					catch (NumberFormatException e)
					{
						e.printStackTrace();
					}
				}
				else if (prop.equalsIgnoreCase("shortTime"))
				{
					try
					{
						value = tokenizer.nextToken();
						shortDelay = Integer.parseInt(value.trim());
					}
					catch (NumberFormatException e)
					{
						e.printStackTrace();
					}
				}
				else if (prop.equalsIgnoreCase("longTime"))
				{
					try
					{
						value = tokenizer.nextToken();
						longDelay = Integer.parseInt(value.trim());
						// A new long delay also resets the current wait, so it takes effect for
						// the next ad check.
						adDelay = longDelay;
					}
					catch (NumberFormatException e)
					{
						e.printStackTrace();
					}
				}
				else if (prop.equalsIgnoreCase("splashFreq"))
				{
					try
					{
						value = tokenizer.nextToken();
						splashFreq = Integer.parseInt(value.trim());
					}
					catch (NumberFormatException e)
					{
						e.printStackTrace();
					}
				}
			}
			// The access time is saved only after the whole file was read, so a failed fetch is
			// retried on the next onCreate.
			saveLastServerAccess();
		}
		catch (IOException e)
		{
			// A network failure restores the default timing values, but titles, icons, packages
			// and splash fields keep whatever they already held.
			resetDefaultConfig();
			e.printStackTrace();
		}
		finally
		{
			if (bufferedReader != null)
			{
				try
				{
					bufferedReader.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	private long getLastServerAccess()
	{
		// Returns 0 when no fetch has been recorded, so the first launch always counts as older
		// than the 15-minute limit.
		return getSharedPreferences(getResources().getString(R.string.sh_prefs), Settings.MODE_PRIVATE).getLong(getString(R.string.lastServerAccess), 0);
	}

	/**
	 * Must run on the UI thread because it inflates views and may show dialogs. The splash view is
	 * built only when all four splash values are present and the promoted package is not
	 * installed. The splash values are static, so values from an earlier fetch in the same process
	 * also count.
	 */
	private void onConfigLoaded()
	{
		rateRequestView = View.inflate(activity, R.layout.rate_request_dlg, null);
		if (splashDescription != null && splashTitle != null && splashImage != null && splashPackage != null)
		{
			final PackageManager pm = getPackageManager();
			if (!isPackageInstalled(splashPackage, pm))
				prepareSplashView();
		}
		checkRateDialog();
	}

	private void checkSensors()
	{
		SensorManager sensorManager = (SensorManager)getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
		// hasSensor only ever goes from false to true here; a missing accelerometer leaves the
		// default.
		if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null)
			hasSensor = true;
	}

	private void prepareSplashView()
	{
		splashView = View.inflate(activity, R.layout.splash_dlg, null);
		TextView descriptionView = splashView.findViewById(R.id.splashText);
		descriptionView.setText(splashDescription);
		ImageView image = splashView.findViewById(R.id.splashImage);
		@SuppressWarnings("deprecation")
		BitmapDrawable drawable = new BitmapDrawable(splashImage);
		// setBackground exists from Jelly Bean on; older releases use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			image.setBackground(drawable);
		else
			image.setBackgroundDrawable(drawable);
	}

	/**
	 * Reads the stored show counter and, if allowIncMod is set, increments it. Example with
	 * splashFreq 4: a stored 4 becomes 5, which exceeds 4, so a dialog is shown; a stored 2
	 * becomes 3 and is saved instead.
	 */
	private void checkRateDialog()
	{
		final SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.sh_prefs), Settings.MODE_PRIVATE);
		int dlgShowCnt = settings.getInt(getString(R.string.dlgShowCnt), 0);
		if (rateDialogState == -1)
			rateDialogState = randomInt(2);
		boolean rated = settings.getBoolean(getString(R.string.appRated), false);
		boolean allowMod = settings.getBoolean(getString(R.string.allowIncMod), true);
		if (allowMod)
		{
			dlgShowCnt++;
			// Any dialog already showing is dismissed first so only one mainDialog exists at a
			// time.
			if (dlgShowCnt > splashFreq)
			{
				if (mainDialog != null)
				{
					if (mainDialog.isShowing())
						mainDialog.dismiss();
					mainDialog = null;
				}
				// The splash dialog wins when it exists and either the random state is 0 or the
				// app is already rated; a rated app never gets the rate dialog.
				if (splashView != null && (rateDialogState == 0 || rated))
				{
					showSplashDialog();
				}
				else if (!rated)
				{
					showRateDialog();
				}
			}
			else
				saveDialogShowCount(dlgShowCnt);
		}
	}

	/**
	 * All three outcomes reset the counter to 0 and clear rateDialogState; only the positive
	 * button also records the app as rated.
	 */
	private void showRateDialog()
	{
		mainDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.dlgRateTitle)
				.setView(rateRequestView)
				.setPositiveButton(R.string.dlgRatePositive, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						PontiCustomPreference prefC = (PontiCustomPreference)findPreference(getString(R.string.rateApp));
						prefC.trackAndOpenOwnStore(splashTrackName, "'Rate App' clicked");
						saveDialogShowCount(0);
						markAppRated();
						rateDialogState = -1;
					}

				})
				.setNegativeButton(R.string.dlgRateNegative, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						trackClick("Rate App Cancel");
						saveDialogShowCount(0);
						rateDialogState = -1;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						trackClick("Rate App BACK");
						saveDialogShowCount(0);
						rateDialogState = -1;
					}
				})
				.show();

	}

	private void saveLastServerAccess()
	{
		final SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.sh_prefs), Settings.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(getString(R.string.lastServerAccess), System.currentTimeMillis());
		// commit writes synchronously, so the timestamp is on disk before this method returns.
		editor.commit();
	}

	/**
	 * Keep these values identical to the field initialisers above, since both describe the
	 * defaults.
	 */
	private void resetDefaultConfig()
	{
		shortDelay = 1000;
		longDelay = 60 * 1000;
		baseAdFreq = 2;
		valAdFreq = 1;
		adDelay = longDelay;
		splashFreq = 4;
	}

	/**
	 * Same counter and state handling as showRateDialog, but the positive button opens the store
	 * for splashPackage and does not mark the app as rated.
	 */
	private void showSplashDialog()
	{
		mainDialog = new AlertDialog.Builder(activity)
				.setTitle(splashTitle)
				.setView(splashView)
				.setPositiveButton(R.string.splashPositive, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						PontiCustomPreference prefC = (PontiCustomPreference)findPreference(getString(R.string.rateApp));
						prefC.trackAndOpenStore(splashTrackName, "'Install' clicked", splashPackage);
						saveDialogShowCount(0);
						rateDialogState = -1;
					}
				})
				.setNegativeButton(R.string.splashNegative, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						trackClick(splashTitle + " Cancel");
						saveDialogShowCount(0);
						rateDialogState = -1;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						trackClick(splashTitle + " BACK");
						saveDialogShowCount(0);
						rateDialogState = -1;
					}
				})
				.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		activity = this;

		// The consent helper is created here, before addPreferencesFromResource, because its EEA
		// check picks which preferences XML to load.
		adManager = new AdLoader(this, getResources().getString(R.string.interstitial_ad_settings_unit_id));
		if (adManager != null)
			euConsent = new ConsentManager(this);
		checkSensors();

		analyticsTracker = AnalyticsTrackers.getInstance(this).getTracker(AnalyticsTrackers.AnalyticsTarget.APP);
		analyticsTracker.a(true);

		// Relaxes the thread policy on the UI thread so disk or network calls made there are not
		// flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		random = new Random();

		lastAdTime = System.currentTimeMillis();
		paused = false;
		running = true;
		trackScreen("Main", false);
		// The arrays must exist before serverThread starts, because fetchRemoteConfig writes into
		// them.
		if (titles == null)
			titles = new String[iconCount];
		if (iconBitmaps == null)
			iconBitmaps = new Bitmap[iconCount];
		if (packageNames == null)
			packageNames = new String[iconCount];
		// Loops until running is false: it waits while paused, runs any pending fetch, sleeps 100
		// ms, then checks whether adDelay has passed since lastAdTime.
		serverThread = new Thread()
		{
			public void run()
			{
				try
				{
					while (running)
					{
						while (paused)
						{
							try
							{
								Thread.sleep(50);
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
						}

						if (fetchPending)
						{
							fetchPending = false;
							fetchRemoteConfig();
							ProgressDialog dialog = waitDialog;
							if (dialog != null)
							{
								if (dialog.isShowing())
									dialog.dismiss();
								waitDialog = null;
								// onConfigLoaded is posted only when a wait dialog was pending,
								// which is exactly the case where onCreate skipped calling it
								// directly.
								activity.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										onConfigLoaded();
									}
								});
							}
						}

						synchronized (this)
						{
							Thread.sleep(100);
						}
						// While the delay stays exceeded, a new runnable is posted on every pass
						// of the loop; each one returns early while paused.
						if (System.currentTimeMillis() - lastAdTime > adDelay)
						{
							activity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									if (paused)
										return;
									if (adManager != null && adManager.interstitial.b())
									{
										// Once the interstitial is used, the delay goes back to
										// longDelay, undoing a shortDelay set by trackScreen.
										adDelay = longDelay;
										adManager.interstitial.c();
									}
								}
							});
						}
					}
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		};
		serverThread.start();
		// The preference file name must be set before addPreferencesFromResource so the
		// preferences bind to the same sh_prefs file read elsewhere in this class.
		getPreferenceManager().setSharedPreferencesName(getString(R.string.sh_prefs));
		addPreferencesFromResource(euConsent != null && euConsent.isInEeaOrUnknown() ?
				R.xml.settings_eu : R.xml.settings);

		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		final SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.sh_prefs), Settings.MODE_PRIVATE);
		boolean allowMod = settings.getBoolean(getString(R.string.allowIncMod), true);
		// 1000 * 60 * 15 = 900000 ms, so a fetch happens at most once per 15 minutes and only
		// while allowIncMod is still true.
		if (allowMod && System.currentTimeMillis() - getLastServerAccess() > 1000 * 60 * 15)
		{
			waitDialog = new ProgressDialog(this);
			waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			waitDialog.setMessage(getString(R.string.tPleaseWait));
			waitDialog.setCanceledOnTouchOutside(false);
			waitDialog.setCancelable(false);
			// The dialog cannot be cancelled, so the screen stays blocked until serverThread
			// finishes the fetch.
			waitDialog.show();
			fetchPending = true;
		}
		else
			onConfigLoaded();
	}

	/**
	 * Stops the server thread through its flags, releases the ad and consent helpers, dismisses
	 * every dialog, and drops image references so the bitmaps they show can be collected.
	 */
	@Override
	protected void onDestroy()
	{
		paused = false;
		running = false;
		if (adManager != null)
		{
			adManager.destroyAdView();
			adManager = null;
		}
		if (euConsent != null)
		{
			euConsent.release();
			euConsent = null;
		}
		if (waitDialog != null)
		{
			if (waitDialog.isShowing())
				waitDialog.dismiss();
			waitDialog = null;
		}
		if (mainDialog != null)
		{
			if (mainDialog.isShowing())
				mainDialog.dismiss();
			mainDialog = null;
		}
		if (extraDialog != null)
		{
			if (extraDialog.isShowing())
				extraDialog.dismiss();
			extraDialog = null;
		}
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		if (rateRequestView != null)
		{
			ImageView image = rateRequestView.findViewById(R.id.rateRequestImage);
			if (image != null)
				image.setImageResource(0);
			rateRequestView = null;
		}
		if (splashView != null)
		{
			ImageView image = splashView.findViewById(R.id.splashImage);
			if (image != null)
				image.setImageBitmap(null);
			splashView = null;
		}
		clearProfilePreferences();
		System.gc();
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (adManager != null && adManager.adView != null)
			adManager.adView.b();
		// Set after the ad view call, so serverThread stops its work and pending ad runnables
		// return early while the activity is in the background.
		paused = true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Both flags are written as true on every resume, whether or not any preference changed.
		SceneRenderer.musicLoaded = false;
		if (adManager != null && adManager.adView != null)
			adManager.adView.c();
		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("settingsModified", true);
		editor.putBoolean("settingsModifiedPrv", true);
		editor.commit();
		// Restarts the ad timer so an ad is not shown the moment the screen returns.
		lastAdTime = System.currentTimeMillis();
		paused = false;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
	}

	/**
	 * Maps slots 1 to 5 to the user1 to user5 keys; any other index, and any empty slot, yields an
	 * empty string.
	 */
	public String getUserProfile(int index)
	{
		final SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.sh_prefs), Settings.MODE_PRIVATE);
		int res;
		switch (index)
		{
			case 1:
				res = R.string.user1;
				break;
			case 2:
				res = R.string.user2;
				break;
			case 3:
				res = R.string.user3;
				break;
			case 4:
				res = R.string.user4;
				break;
			case 5:
				res = R.string.user5;
				break;
			default:
				return "";
		}
		return settings.getString(getString(res), "");
	}

	public void markAppRated()
	{
		SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.sh_prefs), Settings.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(getString(R.string.appRated), true);
		editor.commit();
	}

	/**
	 * Indices outside 1 to 5 return without writing anything.
	 */
	public void setUserProfile(int index, String data)
	{
		SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.sh_prefs), Settings.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		int res;
		switch (index)
		{
			case 1:
				res = R.string.user1;
				break;
			case 2:
				res = R.string.user2;
				break;
			case 3:
				res = R.string.user3;
				break;
			case 4:
				res = R.string.user4;
				break;
			case 5:
				res = R.string.user5;
				break;
			default:
				return;
		}
		editor.putString(getString(res), data);
		editor.commit();
	}

	/**
	 * Frees resources for every profile preference except profileId, and only when its layout
	 * exists but is not on screen, so a visible row keeps its resources.
	 */
	public void updateProfileState(String profileId)
	{
		for (int i = 0; i < profilePreferenceKeys.length; i++)
		{
			// for performance reasons each pref. check if it is needed and unused if yes
			if (!getString(profilePreferenceKeys[i]).equalsIgnoreCase(profileId))
			{
				PontiProfilePreference prefP = (PontiProfilePreference)findPreference(getString(profilePreferenceKeys[i]));
				if (prefP != null)
				{
					if (prefP.layout != null && !prefP.layout.isShown())
						prefP.freeUnusedResources();
				}
			}
		}
	}

	/**
	 * Logs a screen view only when the name changes. If acceptAd is set and the random test
	 * passes, the ad is used at once half the time. Otherwise lastAdTime is reset with adDelay at
	 * shortDelay, so serverThread retries after about one second by default.
	 */
	public void trackScreen(String screen, boolean acceptAd)
	{
		if (!currentScreen.equals(screen))
		{
			analyticsTracker.a(screen + " screen");
			analyticsTracker.a(new com.google.android.gms.analytics.h().a());
			if (acceptAd && randomInt(baseAdFreq) < valAdFreq)
			{
				if (adManager != null && adManager.interstitial.b())
				{
					// Clears the pending profile so the ad closing does not apply a profile left
					// over from an earlier request.
					pendingProfileIndex = -1;
					if (randomInt(2) == 0)
						adManager.interstitial.c();
					else
					{
						lastAdTime = System.currentTimeMillis();
						adDelay = shortDelay;
					}
				}
				else
				{
					lastAdTime = System.currentTimeMillis();
					adDelay = shortDelay;
				}
			}
			currentScreen = screen;
		}
	}

	/**
	 * adManager must be non-null here; the flag is kept so onAdClosed can reload with the same
	 * setting.
	 */
	public void setAdsEnabled(boolean enable)
	{
		adsEnabled = enable;
		adManager.loadInterstitial(enable);
		adManager.loadBanner(findViewById(R.id.adViewBannerSettings), enable);

		adManager.interstitial.a(new com.google.android.gms.ads.AdListener()
		{
			@Override
			public void onAdClicked()
			{
				com.google.android.gms.analytics.e eb = new com.google.android.gms.analytics.e();
				eb.b(adTrackName);
				eb.a("AdClicked");
				analyticsTracker.a(eb.a());
			}

			@Override
			public void onAdClosed()
			{
				com.google.android.gms.analytics.e eb = new com.google.android.gms.analytics.e();
				eb.b(adTrackName);
				eb.a("AdClosed");
				analyticsTracker.a(eb.a());

				// After the ad closes, the profile whose index was stored is applied; adsLoaded
				// chooses between applyLoadedProfile and applyProfile.
				if (pendingProfileIndex > -1)
				{
					PontiProfilePreference profPref = (PontiProfilePreference)findPreference(getString(profilePreferenceKeys[pendingProfileIndex]));
					if (activity.adsLoaded)
						profPref.applyLoadedProfile();
					else
						profPref.applyProfile();
					pendingProfileIndex = -1;
				}

				// A new interstitial is requested after each close so one is ready for the next
				// screen change.
				if (adManager != null)
					adManager.loadInterstitial(activity.adsEnabled);
			}

			@Override
			public void onAdFailedToLoad(int errorCode)
			{
				String error = "";
				switch (errorCode)
				{
					case 0:
						error = "ERROR_CODE_INTERNAL_ERROR";
						break;
					case 1:
						error = "ERROR_CODE_INVALID_REQUEST";
						break;
					case 2:
						error = "ERROR_CODE_NETWORK_ERROR";
						break;
					case 3:
						error = "ERROR_CODE_NO_FILL";
						break;
					default:
						// Error codes outside 0 to 3 are logged as OTHER.
						error = "OTHER";
				}
				com.google.android.gms.analytics.e eb = new com.google.android.gms.analytics.e();
				eb.b(adTrackName);
				eb.a("ERROR: " + error);
				analyticsTracker.a(eb.a());
			}

			@Override
			public void onAdImpression()
			{
				com.google.android.gms.analytics.e eb = new com.google.android.gms.analytics.e();
				eb.b(adTrackName);
				eb.a("AdImpression");
				analyticsTracker.a(eb.a());
			}

			@Override
			public void onAdLoaded()
			{
				com.google.android.gms.analytics.e eb = new com.google.android.gms.analytics.e();
				eb.b(adTrackName);
				eb.a("AdLoaded");
				analyticsTracker.a(eb.a());
			}

			@Override
			public void onAdOpened()
			{
				com.google.android.gms.analytics.e eb = new com.google.android.gms.analytics.e();
				eb.b(adTrackName);
				eb.a("AdOpened");
				analyticsTracker.a(eb.a());
				// Pauses serverThread while the ad is open; onResume clears the flag when the
				// activity returns.
				paused = true;
			}
		});
	}

	/**
	 * Besides storing the counter, this also writes allowIncMod as false, so later checkRateDialog
	 * calls skip the counter block and onCreate skips the remote fetch while that flag stays
	 * false.
	 */
	public void saveDialogShowCount(int showCnt)
	{
		SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.sh_prefs), Settings.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(getString(R.string.dlgShowCnt), showCnt);
		editor.putBoolean(getString(R.string.allowIncMod), false);
		editor.commit();
	}
}
