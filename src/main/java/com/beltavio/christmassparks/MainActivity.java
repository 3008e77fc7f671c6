/*
 * Runs the main screen of a live-wallpaper app: a row of app buttons, wallpaper and link buttons,
 * an optional install prompt, and interstitial ads shown on clicks or after idle time. onCreate
 * either forwards a "link" or "app" extra and finishes, or calls initializeApp, which wires the
 * buttons, shows a spinner and starts adThread. On its first pass adThread runs loadConfig, which
 * fills the static titles/icons/packages arrays and the splash arrays from a remote key=value
 * file, then updates the buttons and may show the splash dialog. Clicks record pendingButtonId,
 * and handlePendingAction performs it either at once or from the ad listener's onAdClosed. The
 * running and adPaused flags are shared with adThread and are what stop or hold its loop.
 */
package com.beltavio.christmassparks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;
import java.util.StringTokenizer;

public class MainActivity extends Activity implements View.OnClickListener {

    /**
     * Receives every analytics hit in this class; it is set in onCreate and used by trackEvent,
     * handleButtonClick and the ad listener.
     */
    private com.google.android.gms.analytics.k analyticsTracker;
    /**
     * Static, so these arrays outlive one activity instance; initializeApp allocates them only
     * while they are null, and loadConfig refills them from index 0 because the counters start at
     * zero in each new instance.
     */
    public static String[] titles;
    public static Bitmap[] icons;
    public static String[] packages;
    /**
     * Static splash state, written by showRandomSplash on the config thread and read on the UI
     * thread by buildSplashView, the dialog listeners and handlePendingAction.
     */
    private static String currentSplashTitle;
    private static String currentSplashDescription;
    private static String currentSplashPackage;
    private AlertDialog splashDialog;
    private View splashView;
    /**
     * Polls running and adPaused, so both flags are volatile to make writes from the UI thread
     * visible to it.
     */
    public volatile Thread adThread;
    public AdLoader adLoader;
    private ConsentManager adHelper;
    private ProgressDialog progressDialog;
    private MainActivity activityInstance;
    /**
     * Idle time in milliseconds that must pass since lastInteractionTime before adThread posts the
     * idle check; it starts at baseAdIntervalMs and the config key longTime can change both.
     */
    private int currentAdIntervalMs;
    private int baseAdIntervalMs;
    /**
     * Set only in onCreate and onResume, so the idle interval counts from the last time the
     * activity came to the front, not from the last click.
     */
    private long lastInteractionTime;
    /**
     * While true, adThread spins in 50 ms sleeps and the posted idle runnable does nothing;
     * onPause and the ad listener's onAdOpened set it, onResume clears it.
     */
    private volatile boolean adPaused;
    /**
     * Loop condition of adThread; clearing it in onDestroy, onBackPressed or before launching the
     * wallpaper picker ends the thread after its current pass.
     */
    private volatile boolean running;
    private String[] splashTitles;
    private String[] splashDescriptions;
    private String[] splashPackages;
    private String[] splashImages;
    /**
     * Package ids that the four app buttons open; applyAppButtons overwrites entries with
     * configured packages, and handlePendingAction reads them by position.
     */
    private String[] appPackages = {"com.beltavio.interactivediamondsii",
                                    "com.beltavio.pontistreetvideo",
                                    "com.beltavio.hoverhearts3d",
                                    "com.beltavio.nexus3d",};
    /**
     * Reused across calls as the target bitmap of downloadBitmap, so a same-sized new splash image
     * is drawn into the old buffer.
     */
    private static Bitmap currentSplashBitmap;
    private String[] buttonLabels;
    private int buttonCount = 4;
    private Random random;
    /**
     * Ad gate for clicks: randomIndex(baseAdFreq) < valAdFreq, so with 2 and 1 the draw is 0 or 1
     * and only 0 passes, about half the clicks; loadConfig may replace both.
     */
    private int baseAdFreq = 2;
    private int valAdFreq = 1;
    /**
     * Same gate for the splash dialog, applied in showRandomSplash.
     */
    private int baseSplashFreq = 2;
    private int valSplashFreq = 1;
    /**
     * Makes the "Wallpaper not supported" event fire once per activity instance, even if the
     * dialog is shown again.
     */
    private boolean wallpaperFallbackShown = false;
    public String mainScreenName = "ChristmasSparks Main Buttons";
    public String wallpaperScreenName = "ChristmasSparks initWallpaper";
    public String adScreenName = "ChristmasSparks Main Buttons Ads";
    /**
     * -3 matches no case in handlePendingAction, so it serves as the "nothing pending" value;
     * splash dialog buttons store their own negative ids here.
     */
    private int pendingButtonId = -3;
    private int[] introBackgrounds = {R.drawable.intro_bg1, R.drawable.intro_bg2, R.drawable.intro_bg3, R.drawable.intro_bg4};
    /**
     * Cleared before the first loadConfig, so the config is fetched only once per activity
     * instance even though adThread keeps looping.
     */
    private boolean needsConfig = true;
    private boolean adsEnabled = false;
    /**
     * Number of entries stored so far for each config key; they are never reset, and loadConfig
     * compares them to decide whether the buttons and splash get applied.
     */
    private int titleCount = 0, iconCount = 0, packageCount = 0;
    private int splashTitleCount = 0, splashDescriptionCount = 0, splashPackageCount = 0, splashImageCount = 0;
    /**
     * Capacity of the four splash arrays that loadConfig allocates; it equals buttonCount, 4.
     */
    private int maxEntries = buttonCount;

    /**
     * Tears down the activity: stops adThread, releases ad and dialog objects, drops bitmap and
     * background references, then stops Service.
     */
    @Override
    public void onDestroy() {
        // Both flags are cleared: with adPaused still true, adThread would stay in its inner sleep
        // loop and never see running become false.
        MainActivity.this.running = false;
        MainActivity.this.adPaused = false;
        if (MainActivity.this.adLoader != null) {
            MainActivity.this.adLoader.destroyAdView();
            MainActivity.this.adLoader = null;
        }
        if (MainActivity.this.adHelper != null) {
            MainActivity.this.adHelper.release();
            MainActivity.this.adHelper = null;
        }
        if (MainActivity.this.progressDialog != null) {
            if (MainActivity.this.progressDialog.isShowing()) {
                MainActivity.this.progressDialog.dismiss();
            }
            MainActivity.this.progressDialog = null;
        }
        if (splashDialog != null) {
            if (splashDialog.isShowing()) {
                splashDialog.dismiss();
            }
            splashDialog = null;
        }
        // Clearing the image drops the view's reference to the bitmap it shows before splashView
        // itself is released.
        if (splashView != null) {
            ImageView imageView = splashView.findViewById(R.id.splashImage);
            if (imageView != null)
                imageView.setImageBitmap(null);
            splashView = null;
        }
        findViewById(R.id.activityMainId).setBackgroundResource(0);// Clean up
        super.onDestroy();
        // Stops the Service component after the activity's own teardown has run.
        stopService(new Intent(MainActivity.this, Service.class));
        System.gc();
    }

    /**
     * Clears both flags like onDestroy so adThread leaves its loop as soon as the user backs out.
     */
    @Override
    public void onBackPressed() {
        MainActivity.this.adPaused = false;
        MainActivity.this.running = false;
        super.onBackPressed();
    }

    /**
     * Pauses the banner and holds adThread, so no idle interstitial is attempted while the
     * activity is in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (this.adLoader != null) {
            AdView bannerView = this.adLoader.adView;
            if (bannerView != null) {
                bannerView.pause();
            }
        }
        adPaused = true;
    }

    /**
     * Resuming restarts the idle countdown from now, so an interstitial needs a full
     * currentAdIntervalMs of foreground time before adThread posts the check again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (this.adLoader != null) {
            AdView bannerView = this.adLoader.adView;
            if (bannerView != null) {
                bannerView.resume();
            }
        }
        MainActivity.this.lastInteractionTime = System.currentTimeMillis();
        MainActivity.this.adPaused = false;
    }

    /**
     * pendingButtonId is stored first because handlePendingAction reads it later, either right
     * away or from onAdClosed after an interstitial; unknown ids return without tracking or
     * action.
     */
    public void onClick(View v) {
        pendingButtonId = v.getId();
        String clicked;
        switch (pendingButtonId) {
            // The four app buttons are tracked under their current labels, which applyAppButtons
            // may have replaced with configured titles.
            case R.id.appButton1:
                clicked = MainActivity.this.buttonLabels[0];
                break;
            case R.id.appButton2:
                clicked = MainActivity.this.buttonLabels[1];
                break;
            case R.id.appButton3:
                clicked = MainActivity.this.buttonLabels[2];
                break;
            case R.id.appButton4:
                clicked = MainActivity.this.buttonLabels[3];
                break;
            case R.id.setWallpaper:
                clicked = "setWallpaper";
                break;
            // The privacy policy click never goes through the ad gate, since mayShowAd is false.
            case R.id.privacyPolicy:
                handleButtonClick("Privacy Policy", false);
                return;
            case R.id.fbButton:
                clicked = "Facebook";
                break;
            case R.id.ttButton:
                clicked = "Twitter";
                break;
            case R.id.gplusButton:
                clicked = "Google+";
                break;
            case R.id.ytButton:
                clicked = "YouTube";
                break;
            case R.id.instaButton:
                clicked = "Instagram";
                break;
            default:
                return;
        }
        handleButtonClick(clicked, true);
    }

    /**
     * Either forwards an incoming "link" or "app" extra and closes at once, or builds the full
     * screen through initializeApp.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // random must exist before randomIndex is first called on the next line.
        random = new Random();
        findViewById(R.id.activityMainId).setBackgroundResource(this.introBackgrounds[randomIndex(this.introBackgrounds.length)]);
        // Sends a screen hit for the main screen through the tracker at startup.
        analyticsTracker = AnalyticsTrackers.getInstance(this).getTracker(AnalyticsTrackers.AnalyticsTarget.APP);
        analyticsTracker.a(true);
        analyticsTracker.a(this.mainScreenName + " screen");
        analyticsTracker.a(new com.google.android.gms.analytics.h().a());

        // Relaxes the UI thread's StrictMode policy so disk and network calls made there are not
        // reported.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        activityInstance = this;
        MainActivity.this.lastInteractionTime = System.currentTimeMillis();
        MainActivity.this.adPaused = false;
        MainActivity.this.baseAdIntervalMs = 30000;
        MainActivity.this.currentAdIntervalMs = MainActivity.this.baseAdIntervalMs;
        // adThread reads these values as soon as initializeApp starts it, so they are all set
        // before that call.
        MainActivity.this.running = true;

        // "link" is checked before "app"; with both extras present only the link is opened, and in
        // either case the activity finishes without showing its layout.
        if ( (getIntent().getExtras() != null) && (getIntent().getExtras().get("link") != null) ) {
            openUrl((String) getIntent().getExtras().get("link"));
        } else if ( (getIntent().getExtras() != null) && (getIntent().getExtras().get("app") != null) ) {
            openMarketPage((String) getIntent().getExtras().get("app"));
        } else {
            initializeApp();
            return;
        }
        finish();
        return;
    }

    /**
     * Returns the class name placed in the live-wallpaper component, falling back to the fixed
     * package-qualified "Service" name when the canonical name is null or different, and logging
     * which case occurred along with the runtime name.
     */
    private String getServiceClassName() {
        String name = Service.class.getCanonicalName();
        if (name == null) {
            trackEvent("1. getCanonicalName() == null");
            if (Service.class.getName() == null) {
                trackEvent("1. getName() == null");
            } else {
                trackEvent("1. getName() == " + Service.class.getName());
            }
            name = "com.beltavio.christmassparks.Service";
        } else if (!name.equals("com.beltavio.christmassparks.Service")) {
            trackEvent("2. getCanonicalName() == " + name);
            if (Service.class.getName() == null) {
                trackEvent("2. getName() == null");
            } else {
                trackEvent("2. getName() == " + Service.class.getName());
            }
            name = "com.beltavio.christmassparks.Service";
        }
        return name;
    }

    /**
     * Launches the given wallpaper intent if either resolve call finds a handler, tagging the
     * event with "1" or "2" plus the caller's code; returns false without side effects when
     * neither resolves.
     */
    private boolean launchWallpaperPicker(Intent intent, String code) {
        if (intent.resolveActivityInfo(MainActivity.this.getPackageManager(), 0) != null) {
            trackEvent("ACTION_CHANGE_LIVE_WALLPAPER 1" + code);
        } else if (intent.resolveActivity(MainActivity.this.getPackageManager()) != null) {
            trackEvent("ACTION_CHANGE_LIVE_WALLPAPER 2" + code);
        } else {
            return false;
        }
        // adThread is stopped before the picker opens, and request code 123 lets onActivityResult
        // finish this activity when the picker returns.
        MainActivity.this.adPaused = false;
        MainActivity.this.running = false;
        startActivityForResult(intent, 123);
        return true;
    }

    /**
     * Any result for request 123, whether applied or cancelled, closes this screen; other request
     * codes are ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 123 && !isFinishing()) {
            finish();
        }
    }

    /**
     * Builds an event under wallpaperScreenName with the given action text and sends it through
     * analyticsTracker; all wallpaper-path diagnostics go through here.
     */
    private void trackEvent(String action) {
        com.google.android.gms.analytics.e eventBuilder = new com.google.android.gms.analytics.e();
        eventBuilder.b(MainActivity.this.wallpaperScreenName);
        eventBuilder.a(action);
        analyticsTracker.a(eventBuilder.a());
    }

    /**
     * Sets up ads, buttons and the shared arrays, shows a non-cancelable spinner, then starts
     * adThread, which dismisses that spinner after its first loadConfig.
     */
    private void initializeApp() {
        this.adLoader = new AdLoader(MainActivity.this, getResources().getString(R.string.interstitial_ad_main_unit_id));
        if (this.adLoader != null) {
            // Executes on every call, since the adLoader just constructed is never null.
            this.adHelper = new ConsentManager(this);
        }
        setupButtons();
        if (MainActivity.titles == null) {
            MainActivity.titles = new String[buttonCount];
        }
        if (MainActivity.icons == null) {
            MainActivity.icons = new Bitmap[buttonCount];
        }
        if (MainActivity.packages == null) {
            MainActivity.packages = new String[buttonCount];
        }
        MainActivity.this.progressDialog = new ProgressDialog(MainActivity.this);
        MainActivity.this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        MainActivity.this.progressDialog.setMessage(getString(R.string.tPleaseWait));
        MainActivity.this.progressDialog.setCanceledOnTouchOutside(false);
        MainActivity.this.progressDialog.setCancelable(false);
        MainActivity.this.progressDialog.show();
        // Loop of adThread: wait while paused, sleep 100 ms, load the config once, then post an
        // idle check to the UI thread whenever the interval has run out.
        adThread = new Thread() {

            public void run() {
                try {
                    // Each pass takes at least 100 ms, so a stop request is seen within roughly
                    // that time after the current pass ends.
                    while (MainActivity.this.running) {
                        while (MainActivity.this.adPaused) {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException ie) {
                                ie.printStackTrace();
                            }
                        }
                        synchronized (this) {
                            Thread.sleep(100);
                        }
                        // loadConfig does its network reads here on this thread; the spinner stays
                        // up until it returns, successful or not.
                        if (MainActivity.this.needsConfig) {
                            MainActivity.this.needsConfig = false;
                            loadConfig();
                            ProgressDialog dialog = MainActivity.this.progressDialog;
                            if (dialog != null) {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                MainActivity.this.progressDialog = null;
                            }
                        }
                        long now = System.currentTimeMillis();
                        // Example: with the default 30000 ms, a check is posted on each pass from
                        // about 30 seconds after onCreate or onResume until the next onResume,
                        // because this loop never moves lastInteractionTime.
                        if (now - MainActivity.this.lastInteractionTime > currentAdIntervalMs) {
                            activityInstance.runOnUiThread(new Runnable() {

                                public void run() {
                                    // Re-checks adPaused on the UI thread, since the activity may
                                    // have paused between posting and running; the interval is
                                    // reset to baseAdIntervalMs before the interstitial call.
                                    if (!MainActivity.this.adPaused && MainActivity.this.adLoader != null && MainActivity.this.adLoader.interstitial.b()) {
                                        MainActivity.this.currentAdIntervalMs = MainActivity.this.baseAdIntervalMs;
                                        MainActivity.this.adLoader.interstitial.c();
                                    }
                                }
                            });
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        adThread.start();
    }

    /**
     * Last resort for setting the wallpaper: opens the generic live-wallpaper list with a toast
     * naming this wallpaper, or shows the unsupported dialog when no handler resolves.
     */
    private void openWallpaperChooser() {
        Intent intent = new Intent();
        intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
        if (intent.resolveActivityInfo(MainActivity.this.getPackageManager(), 0) != null) {
            Resources r = MainActivity.this.getResources();
            // The toast text is three resource strings concatenated: a prefix, the wallpaper name
            // and a suffix.
            Toast.makeText(MainActivity.this,
                    r.getString(R.string.picker_toast_prefix) + r.getString(R.string.lwp_name) + r.getString(R.string.picker_toast_suffix),
                    Toast.LENGTH_LONG).show();
            trackEvent("ACTION_LIVE_WALLPAPER_CHOOSER");
            MainActivity.this.adPaused = false;
            MainActivity.this.running = false;
            startActivityForResult(intent, 123);
        } else {
            showUnsupportedDialog();
        }
    }

    /**
     * On API 16 and above, tries the direct change-wallpaper screen with this app's Service, first
     * via getServiceClassName ("a"), then via the class object ("b"); if both fail, or on older
     * versions, it falls back to openWallpaperChooser.
     */
    private void setWallpaper() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(getPackageName(), getServiceClassName()));
 
            // Only logged; execution continues into launchWallpaperPicker either way.
            if (MainActivity.this.getPackageManager() == null) {
                trackEvent("getPackageManager() == null");
            }

            if (launchWallpaperPicker(intent, "a")) {
                return;
            }

            intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(MainActivity.this, Service.class));
            if (launchWallpaperPicker(intent, "b")) {
                return;
            }

            trackEvent("ACTION_CHANGE_LIVE_WALLPAPER 3");
        } else {
            trackEvent("ACTION_CHANGE_LIVE_WALLPAPER 4");
        }
        openWallpaperChooser();
    }

    private void onWallpaperUnsupported() {
        trackEvent("Wallpaper not supported");
    }

    /**
     * Shows a centered white message with padding scaled from a 1080x1920 reference; on a 720x1280
     * screen the padding is 720*10/1080 = 6 px wide and 1280*48/1920 = 32 px high.
     */
    private void showUnsupportedDialog() {
        Display screen = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        screen.getSize(size);
        int paddingWide = size.x * 10 / 1080;
        int paddingHigh = size.y * 48 / 1920;
        TextView text = new TextView(this);
        text.setText(R.string.tNotSupported);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);// 0 = Pixels, 1 = DP, 2 = SP
        text.setPadding(paddingWide, paddingHigh, paddingWide, paddingHigh);
        text.setTextColor(Color.WHITE);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.app_name))
                .setView(text)
                .setPositiveButton(R.string.tClose, new DialogInterface.OnClickListener() {
                    // Closing with the button and cancelling both log the unsupported event, but
                    // wallpaperFallbackShown limits it to one event per instance.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (!wallpaperFallbackShown) {
                            onWallpaperUnsupported();
                            wallpaperFallbackShown = true;
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (!wallpaperFallbackShown) {
                            onWallpaperUnsupported();
                            wallpaperFallbackShown = true;
                        }
                    }
                }).show();
    }

    /**
     * Opens the link in its own task that stays out of the history; no handler check is made here.
     */
    private void openUrl(String link) {
        int intentFlags = getIntentFlags();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.addFlags(intentFlags);
        startActivity(intent);
    }

    /**
     * Opens the store details page for a package, first with the market scheme, and on
     * ActivityNotFoundException with the store's web page using the same id parameter.
     */
    private void openMarketPage(String aPackage) {
        int intentFlags = getIntentFlags();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", "market://details", aPackage)));
            intent.addFlags(intentFlags);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", "http://play.google.com/store/apps/details", aPackage)));
            intent.addFlags(intentFlags);
            startActivity(intent);
        }
    }

    /**
     * Logs the click, then either defers the pending action to onAdClosed when the ad gate passes,
     * or runs it right away; null forTracker or mainScreenName skips both logging and action.
     */
    private void handleButtonClick(String forTracker, boolean mayShowAd) {
        if ((mainScreenName != null) && (forTracker != null)) {
            /* Log Tracker event for button press. */
            com.google.android.gms.analytics.e eventBuilder = new com.google.android.gms.analytics.e();
            eventBuilder.b(MainActivity.this.mainScreenName);
            eventBuilder.a("'" + forTracker + "' clicked");
            analyticsTracker.a(eventBuilder.a());
            if (mayShowAd) {
                // When this passes, pendingButtonId is left as it is; the listener set in
                // setAdsEnabled calls handlePendingAction from onAdClosed, so the action happens
                // once the interstitial is closed.
                if ((this.adLoader != null) && this.adLoader.interstitial.b() && randomIndex(this.baseAdFreq) < this.valAdFreq) {
                    this.adLoader.interstitial.c();
                    return;
                }
            }
            handlePendingAction();
        }
    }

    /**
     * NO_HISTORY keeps the opened activity out of the back stack; NEW_DOCUMENT with MULTIPLE_TASK
     * places it in a new task each time.
     */
    private int getIntentFlags() {
        return Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
    }

    /**
     * Performs the action stored in pendingButtonId and always resets it to -3, so a later
     * onAdClosed with nothing stored does nothing.
     */
    private void handlePendingAction() {
        switch (this.pendingButtonId) {
            case R.id.appButton1:
                openMarketPage(appPackages[0]);
                this.pendingButtonId = -3;
                return;
            case R.id.appButton2:
                openMarketPage(appPackages[1]);
                this.pendingButtonId = -3;
                return;
            case R.id.appButton3:
                openMarketPage(appPackages[2]);
                this.pendingButtonId = -3;
                return;
            case R.id.appButton4:
                openMarketPage(appPackages[3]);
                this.pendingButtonId = -3;
                return;
            // The wallpaper case breaks instead of returning; the shared reset after the switch
            // still clears pendingButtonId.
            case R.id.setWallpaper:
                setWallpaper();
                break;
            case R.id.fbButton:
                openUrl("https://www.facebook.com/examplepage");
                this.pendingButtonId = -3;
                return;
            case R.id.ttButton:
                openUrl("https://twitter.com/examplepage");
                this.pendingButtonId = -3;
                return;
            case R.id.gplusButton:
                openUrl("https://plus.google.com/000000000000000000000");
                this.pendingButtonId = -3;
                return;
            case R.id.ytButton:
                openUrl("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID");
                this.pendingButtonId = -3;
                return;
            case R.id.instaButton:
                openUrl("https://www.instagram.com/examplepage/");
                this.pendingButtonId = -3;
                return;
            // BUTTON_POSITIVE comes from the splash dialog's install button; its negative button
            // and cancel store -2, which matches no case and only resets.
            case DialogInterface.BUTTON_POSITIVE:
                openMarketPage(currentSplashPackage);
                this.pendingButtonId = -3;
                return;
            case R.id.privacyPolicy:
                openUrl("http://vendor.example/privacy-policy/");
                this.pendingButtonId = -3;
                return;
        }
        this.pendingButtonId = -3;
    }

    /**
     * Downloads and decodes an image, copying it into the caller's bitmap when that one has the
     * same size and is not recycled, otherwise into a new ARGB_8888 bitmap; returns null on decode
     * or IO failure.
     */
    private Bitmap downloadBitmap(String fileUrl, Bitmap bitmap) {
        try {
            // A query value from 0 to 255 is appended on each call, so repeated fetches of the
            // same file use varying addresses.
            URL url = new URL(fileUrl + "?r=" + randomIndex(256));
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.connect();
            BufferedInputStream is = new BufferedInputStream(connection.getInputStream());
            Bitmap decoded = BitmapFactory.decodeStream(is);
            is.close();
            if (decoded == null) {
                return null;
            }
            Canvas canvas = new Canvas();
            Paint paint = new Paint();
            // Example: a 128x128 target and 128x128 download reuse the target; a 256x256 download
            // allocates a new bitmap and the old one is no longer referenced here.
            if ((bitmap == null) || ((bitmap != null) && bitmap.isRecycled())
                    || bitmap.getWidth() != decoded.getWidth() || bitmap.getHeight() != decoded.getHeight()) {
                bitmap = Bitmap.createBitmap(decoded.getWidth(), decoded.getHeight(), Bitmap.Config.ARGB_8888);
            }
            canvas.setBitmap(bitmap);
            // Clearing first keeps transparent pixels of the new image from showing the previous
            // content of a reused bitmap.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            canvas.drawBitmap(decoded, 0, 0, paint);
            // The decoded copy is recycled once drawn; only the returned bitmap holds the pixels.
            decoded.recycle();
            return bitmap;
        } catch (IOException io) {
            io.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the remote config line by line and stores each known key, then hands the results to
     * the UI thread for the buttons and, if complete, picks a splash; any IO failure leaves
     * whatever was parsed so far.
     */
    private void loadConfig() {
        // Fresh splash arrays each call, sized to maxEntries, so at most four splash entries are
        // kept.
        splashTitles = new String[this.maxEntries];
        splashDescriptions = new String[this.maxEntries];
        splashPackages = new String[this.maxEntries];
        splashImages = new String[this.maxEntries];
        URL url;
        try {
            url = new URL("http://vendor.example/_android_sets/main_config_christmas_sparks.pcfg?r=" + randomIndex(256));
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(5000);
            connection.connect();
            BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
            String line;
            BufferedReader reader = new BufferedReader(new InputStreamReader(bis));
            try {
                while ((line = reader.readLine()) != null) {
                    // Empty lines and lines starting with '#' are skipped.
                    if (line.length() != 0 && line.charAt(0) != '#') {
                        // StringTokenizer drops empty tokens, so "title = Snow" gives key "title"
                        // and value "Snow", "=x" is skipped as one token, and "icon=a=b" keeps
                        // only "a" as the value.
                        StringTokenizer tokenizer = new StringTokenizer(line, "=");
                        if (tokenizer.countTokens() >= 2) {
                            String key = tokenizer.nextToken().trim();
                            String value = tokenizer.nextToken().trim();
                            if (key.equalsIgnoreCase("title")) {
                                // Keys are matched ignoring case; entries past the array length
                                // are ignored, so a fifth "title" line changes nothing.
                                if (this.titleCount < titles.length) {
                                    titles[this.titleCount] = value;
                                    this.titleCount++;
                                }
                            } else if (key.equalsIgnoreCase("icon")) {
                                if (this.iconCount < icons.length) {
                                    // Each icon is fetched right away on this thread, reusing the
                                    // bitmap at that slot; a failed download stores null but still
                                    // advances iconCount.
                                    icons[this.iconCount] = downloadBitmap(value, icons[this.iconCount]);
                                    this.iconCount++;
                                }
                            } else if (key.equalsIgnoreCase("package")) {
                                if (this.packageCount < packages.length) {
                                    packages[this.packageCount] = value;
                                    this.packageCount++;
                                }
                            } else if (key.equalsIgnoreCase("splashtitle")) {
                                if (this.splashTitleCount < this.splashTitles.length) {
                                    this.splashTitles[this.splashTitleCount] = value;
                                    this.splashTitleCount++;
                                }
                            } else if (key.equalsIgnoreCase("splashdescription")) {
                                if (this.splashDescriptionCount < this.splashDescriptions.length) {
                                    this.splashDescriptions[this.splashDescriptionCount] = value;
                                    this.splashDescriptionCount++;
                                }
                            } else if (key.equalsIgnoreCase("splashimage")) {
                                if (this.splashImageCount < this.splashImages.length) {
                                    this.splashImages[this.splashImageCount] = value;
                                    this.splashImageCount++;
                                }
                            } else if (key.equalsIgnoreCase("splashpackage")) {
                                if (this.splashPackageCount < this.splashPackages.length) {
                                    this.splashPackages[this.splashPackageCount] = value;
                                    this.splashPackageCount++;
                                }
                            } else if (key.equalsIgnoreCase("baseAdFreq")) {
                                // A value that is not an integer is logged and the previous
                                // setting is kept.
                                try {
                                    this.baseAdFreq = Integer.parseInt(value);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            } else if (key.equalsIgnoreCase("valAdFreq")) {
                                try {
                                    this.valAdFreq = Integer.parseInt(value);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            } else if (key.equalsIgnoreCase("longTime")) {
                                try {
                                    // longTime resets the current interval too, so the new value
                                    // applies from the next idle check.
                                    this.baseAdIntervalMs = Integer.parseInt(value);
                                    this.currentAdIntervalMs = this.baseAdIntervalMs;
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            } else if (key.equalsIgnoreCase("baseSplashFreq")) {
                                try {
                                    this.baseSplashFreq = Integer.parseInt(value);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            } else if (key.equalsIgnoreCase("valSplashFreq")) {
                                try {
                                    this.valSplashFreq = Integer.parseInt(value);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                activityInstance.runOnUiThread(new Runnable() {
                    public void run() {
                        // Buttons update only when 1 to 4 titles arrived and the icon and package
                        // counts match; example: 3 titles, 3 icons and 2 packages leave the
                        // default buttons.
                        if (MainActivity.this.titleCount > 0 && MainActivity.this.titleCount <= MainActivity.this.appPackages.length &&
                                MainActivity.this.titleCount == MainActivity.this.iconCount && MainActivity.this.titleCount == MainActivity.this.packageCount) {
                            applyAppButtons(MainActivity.this.titleCount);
                        }
                    }
                });
                // The splash image is downloaded here, on the config thread; showRandomSplash posts the dialog to the UI thread.
                if (MainActivity.this.splashTitleCount > 0 && MainActivity.this.splashTitleCount  == MainActivity.this.splashDescriptionCount &&
                        MainActivity.this.splashTitleCount == MainActivity.this.splashImageCount && MainActivity.this.splashTitleCount == MainActivity.this.splashPackageCount) {
                    showRandomSplash(MainActivity.this.splashTitleCount, MainActivity.this.splashTitles, MainActivity.this.splashDescriptions, MainActivity.this.splashImages, MainActivity.this.splashPackages);
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            } finally {
                try {
                    // The reader is closed whether parsing finished or a read failed.
                    reader.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks one entry at random, downloads its image, and shows the install prompt only when all
     * four values are present and the package is not installed; the ad-style gate then decides
     * whether the dialog actually appears.
     */
    private void showRandomSplash(int entries, String[] tTitles, String[] tDescriptions, String[] tImages, String[] tPackages) {
        int index = randomIndex(entries);
        currentSplashTitle = tTitles[index];
        currentSplashDescription = tDescriptions[index];
        currentSplashBitmap = downloadBitmap(tImages[index], currentSplashBitmap);
        currentSplashPackage = tPackages[index];
        if ((currentSplashDescription != null) && (currentSplashTitle != null) && (currentSplashBitmap != null) && (currentSplashPackage != null)) {
            PackageManager pm = getPackageManager();
            if (pm != null) {
                // Apps already on the device are never promoted.
                if (!isPackageInstalled(currentSplashPackage, pm)) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            buildSplashView();
                            // With baseSplashFreq 2 and valSplashFreq 1 the dialog is shown on
                            // about half the eligible runs; the view is still built even when it
                            // is not shown.
                            if ((splashView != null) && (randomIndex(MainActivity.this.baseSplashFreq) < MainActivity.this.valSplashFreq)) {
                                showSplashDialog();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Replaces any showing splash dialog and routes install, dismiss and back through
     * handleButtonClick, so each may be preceded by an interstitial.
     */
    private void showSplashDialog() {
        if ((splashDialog != null) && (splashDialog.isShowing())) {
            splashDialog.dismiss();
        }
        splashDialog = new AlertDialog.Builder(MainActivity.this)
                .setTitle(currentSplashTitle)
                .setView(splashView)
                .setPositiveButton(R.string.splashPositive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // whichButton is BUTTON_POSITIVE here, which handlePendingAction maps to
                        // opening the store for currentSplashPackage.
                        MainActivity.this.pendingButtonId = whichButton;
                        MainActivity.this.handleButtonClick(MainActivity.currentSplashTitle + " " + "Install", true);
                    }
                })
                .setNegativeButton(R.string.splashNegative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        MainActivity.this.pendingButtonId = whichButton;
                        MainActivity.this.handleButtonClick(MainActivity.currentSplashTitle + " " + "Cancel", true);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // -2 matches no action, so backing out only logs the event and may trigger
                        // the ad gate.
                        MainActivity.this.pendingButtonId = -2;
                        MainActivity.this.handleButtonClick(MainActivity.currentSplashTitle + " " + "BACK", true);
                    }
                }).create();
        splashDialog.show();
    }

    /**
     * Inflates a new splash layout and sets the description and the downloaded bitmap as the
     * image's background; it must run on the UI thread before showSplashDialog uses splashView.
     */
    private void buildSplashView() {
        splashView = View.inflate(this, R.layout.splash_dlg, null);
        ((TextView)splashView.findViewById(R.id.splashText)).setText(currentSplashDescription);
        ImageView imageView = splashView.findViewById(R.id.splashImage);
        BitmapDrawable background = new BitmapDrawable(getResources(), currentSplashBitmap);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            imageView.setBackground(background);// Level 16, Android 4.1, Jelly Bean
        } else {
            imageView.setBackgroundDrawable(background);
        }
    }

    /**
     * Applies the first count configured entries to the app buttons, skipping slots whose icon is
     * null; count must not exceed four, which loadConfig ensures.
     */
    private void applyAppButtons(int count) {
        int[] appButtonIds = {R.id.appButton1, R.id.appButton2, R.id.appButton3, R.id.appButton4};
        int[] appTextButtonIds = {R.id.textButton1, R.id.textButton2, R.id.textButton3, R.id.textButton4};
        for (int i = 0; i < count; i++) {
            if (MainActivity.icons[i] != null) {
                Button button = findViewById(appButtonIds[i]);
                BitmapDrawable background = new BitmapDrawable(getResources(), MainActivity.icons[i]);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    button.setBackground(background);// Level 16, Android 4.1, Jelly Bean
                } else {
                    button.setBackgroundDrawable(background);
                }
                TextView textView = findViewById(appTextButtonIds[i]);
                // Labels and packages are replaced together, so later clicks log the new title and
                // open the configured package.
                this.buttonLabels[i] = MainActivity.titles[i];
                textView.setText(this.buttonLabels[i]);
                this.appPackages[i] = MainActivity.packages[i];
            }
        }
    }

    /**
     * Sets the default resource labels and registers this activity as click listener on all eleven
     * buttons; it must run before any click, since onClick reads buttonLabels.
     */
    private void setupButtons() {
        int i = 0;
        int[] buttonIds = {R.id.appButton1, R.id.appButton2, R.id.appButton3, R.id.appButton4, R.id.setWallpaper, R.id.privacyPolicy,
                           R.id.fbButton, R.id.ttButton, R.id.gplusButton, R.id.ytButton, R.id.instaButton};
        if (this.buttonLabels == null) {
            this.buttonLabels = new String[this.buttonCount];
        }
        this.buttonLabels[0] = getString(R.string.tAppBtn1);
        this.buttonLabels[1] = getString(R.string.tAppBtn2);
        this.buttonLabels[2] = getString(R.string.tAppBtn3);
        this.buttonLabels[3] = getString(R.string.tAppBtn4);
        while (i < buttonIds.length) {
            findViewById(buttonIds[i]).setOnClickListener(this);
            i++;
        }
    }

    /**
     * Returns true when the package manager knows the package and false on NameNotFoundException.
     */
    private boolean isPackageInstalled(String targetPackage, PackageManager pm) {
        try {
            pm.getPackageInfo(targetPackage, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Requests an interstitial and the banner with the given flag and attaches the listener that
     * logs ad events; adLoader must be non-null when this is called.
     */
    public void setAdsEnabled(boolean state) {
        this.adsEnabled = state;
        this.adLoader.loadInterstitial(this.adsEnabled);
        this.adLoader.loadBanner(findViewById(R.id.adViewBannerMain), this.adsEnabled);
        adLoader.interstitial.a(new AdListener() {
            public void onAdLoaded() {// This method is called when an ad is received, parsed, and ready to be shown.
                com.google.android.gms.analytics.e eventBuilder = new com.google.android.gms.analytics.e();
                eventBuilder.b(MainActivity.this.adScreenName);
                eventBuilder.a("AdLoaded");
                MainActivity.this.analyticsTracker.a(eventBuilder.a());
            }

            // The numeric codes 0 to 3 are mapped to names for the event text; any other value is
            // logged as "OTHER".
            public void onAdFailedToLoad(int errorCode) {
                // This method is called when an ad has failed to load. Codes include:
                // ERROR_CODE_INTERNAL_ERROR, ERROR_CODE_INVALID_REQUEST, ERROR_CODE_NETWORK_ERROR or ERROR_CODE_NO_FILL
                String code;
                switch (errorCode) {
                    case 0:
                        code = "ERROR_CODE_INTERNAL_ERROR";
                        break;
                    case 1:
                        code = "ERROR_CODE_INVALID_REQUEST";
                        break;
                    case 2:
                        code = "ERROR_CODE_NETWORK_ERROR";
                        break;
                    case 3:
                        code = "ERROR_CODE_NO_FILL";
                        break;
                    default:
                        code = "OTHER";
                        break;
                }
                com.google.android.gms.analytics.e eventBuilder = new com.google.android.gms.analytics.e();
                eventBuilder.b(MainActivity.this.adScreenName);
                eventBuilder.a("ERROR: " + code);
                MainActivity.this.analyticsTracker.a(eventBuilder.a());
            }

            public void onAdOpened() {// This method is called when an Activity is created in front of the app (e.g. an interstitial is shown, or an ad is clicked and launches a new Activity)
                com.google.android.gms.analytics.e eventBuilder = new com.google.android.gms.analytics.e();
                eventBuilder.b(MainActivity.this.adScreenName);
                eventBuilder.a("AdOpened");
                MainActivity.this.analyticsTracker.a(eventBuilder.a());
                // Holds adThread and the idle check while the ad is in front; onResume clears the
                // flag again when the activity returns.
                MainActivity.this.adPaused = true;
            }

            public void onAdClosed() {// This method is invoked after app user has exited the context opened on touching the ad
                com.google.android.gms.analytics.e eventBuilder = new com.google.android.gms.analytics.e();
                eventBuilder.b(MainActivity.this.adScreenName);
                eventBuilder.a("AdClosed");
                MainActivity.this.analyticsTracker.a(eventBuilder.a());
                // Runs the click that was deferred in handleButtonClick, then requests the next
                // interstitial with the current adsEnabled value.
                handlePendingAction();
                if (MainActivity.this.adLoader != null) {
                    MainActivity.this.adLoader.loadInterstitial(MainActivity.this.activityInstance.adsEnabled);
                }
            }

            public void onAdImpression() {
                com.google.android.gms.analytics.e eventBuilder = new com.google.android.gms.analytics.e();
                eventBuilder.b(MainActivity.this.adScreenName);
                eventBuilder.a("AdImpression");
                MainActivity.this.analyticsTracker.a(eventBuilder.a());
            }

            public void onAdClicked() {
                com.google.android.gms.analytics.e eventBuilder = new com.google.android.gms.analytics.e();
                eventBuilder.b(MainActivity.this.adScreenName);
                eventBuilder.a("AdClicked");
                MainActivity.this.analyticsTracker.a(eventBuilder.a());
            }
        });
    }

    /**
     * Maps one 32-bit draw to 0..length-1 for positive length: -1 as unsigned is 4294967295, times
     * 4 is 17179869180, shifted right 32 gives 3; a draw of 0 gives 0, and length 1 always gives
     * 0.
     */
    private int randomIndex(int length) {
        return (int) (((random.nextInt() & 0xFFFFFFFFL) * length) >> 32);// Scales an unsigned 32-bit random value into 0..length-1
    }
}
