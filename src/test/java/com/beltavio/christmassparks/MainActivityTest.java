/*
 * Robolectric tests of the main screen that start MainActivity with a fresh ConfigServer for each
 * test, so the vendor config, images and privacy URL come from stubs/server or from a test's
 * override. start builds the activity. startLoaded also waits for the config load to finish,
 * records what had been requested by then and runs the main looper. Helpers read view texts, shown
 * dialogs, started intents and analytics hits. stopAll tears the activity down, waits for its ad
 * thread, and only then stops the server and restores the proxy properties.
 */
package com.beltavio.christmassparks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.Tracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The main screen through MainActivity started as the launcher (vendor config served locally), then the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Lists every clickable control of the main layout; the first test checks that each one has a
     * click listener right after setup.
     */
    static final int[] BUTTONS = {R.id.appButton1, R.id.appButton2, R.id.appButton3, R.id.appButton4, R.id.setWallpaper,
            R.id.privacyPolicy, R.id.fbButton, R.id.ttButton, R.id.gplusButton, R.id.ytButton, R.id.instaButton};
    ConfigServer server;
    ActivityController<MainActivity> controller;
    /**
     * Holds the server requests as they stood before the main looper first ran after loading.
     */
    List<String> requestedBeforeUi;

    @Before
    public void startServer() throws Exception {
        server = ConfigServer.start();
        // Tracker.HITS is static and outlives a test, so it is emptied here to keep hit() from
        // seeing earlier tests' hits.
        Tracker.HITS.clear();
    }

    @After
    public void stopAll() throws Exception {
        if (controller != null) {
            // The thread is taken before teardown. Joining for up to 10 seconds and then asserting
            // it ended makes an ad thread that outlives destroy fail the test.
            Thread thread = controller.get().adThread;
            controller.pause().stop().destroy();
            if (thread != null) {
                thread.join(10000);
                assertFalse("adThread ended", thread.isAlive());
            }
        }
        // Stopped last, so the ad thread's requests still reach the stubs until it ends.
        server.stop();
    }

    MainActivity start(Intent intent) {
        // A null intent gives Robolectric's default start intent, as for a launcher start.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    /** Starts the launcher and waits until the config thread has loaded the config and the UI has applied it. */
    MainActivity startLoaded() throws InterruptedException {
        MainActivity activity = start(null);
        long end = System.currentTimeMillis() + 15000;
        // Polls every 20 ms for up to 15 seconds without running the main looper, so the requests
        // copied below are only those made before queued UI work ran; idle then runs that work.
        while (ReflectionHelpers.getField(activity, "progressDialog") != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNull("config loaded", ReflectionHelpers.getField(activity, "progressDialog"));
        requestedBeforeUi = new ArrayList<>(server.requests);
        idle();
        return activity;
    }

    static void idle() {
        // Runs everything queued for now on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static List<AlertDialog> alertDialogs() {
        List<AlertDialog> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // ProgressDialog is itself an AlertDialog, so the wait dialog is excluded explicitly;
            // closed dialogs are left out too.
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) {
                shown.add((AlertDialog) d);
            }
        }
        return shown;
    }

    static void resolve(String action) {
        // Makes the package manager resolve the action, so code that looks for a handler before
        // starting the intent finds one; tests that skip this have no handler.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.picker";
        info.activityInfo.name = "com.example.picker.Picker";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
    }

    static Intent next(MainActivity activity) {
        // Removes and returns the oldest intent the activity started, or null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    static boolean hit(String part) {
        // Locks HITS while iterating. A hit matches when it contains part anywhere, so
        // action=Wallpaper not supported matches the full hit line.
        synchronized (Tracker.HITS) {
            for (String h : Tracker.HITS) {
                if (h.contains(part)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void mainScreenShowsButtonsAndWaitDialogUntilConfigLoaded() throws Exception {
        MainActivity activity = start(null);
        ProgressDialog wait = null;
        // The last ProgressDialog shown is taken as the wait dialog.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog) {
                wait = (ProgressDialog) d;
            }
        }
        assertNotNull(wait);
        assertEquals(activity.getString(R.string.tPleaseWait), shadowOf(wait).getMessage().toString());
        assertNotNull(activity.findViewById(R.id.activityMainId).getBackground());
        for (int id : BUTTONS) {
            assertTrue(activity.findViewById(id).hasOnClickListeners());
        }
        assertEquals(activity.getString(R.string.tSetWallpaper), text(activity, R.id.setWallpaper));
        assertEquals(activity.getString(R.string.tFacebook), text(activity, R.id.fbButton));

        long end = System.currentTimeMillis() + 15000;
        // Unlike startLoaded, this loop idles the main looper on each step so UI work can dismiss
        // the dialog; the banner view is checked once the dialog has gone.
        while (wait.isShowing() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        assertFalse(wait.isShowing());
        assertNotNull(activity.findViewById(R.id.adViewBannerMain));
    }

    @Test
    public void setWallpaperStartsLiveWallpaperChangeForTheService() {
        resolve(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        MainActivity activity = start(null);
        activity.findViewById(R.id.setWallpaper).performClick();
        Intent started = next(activity);
        // The change action names the wallpaper Service as the component to show.
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, started.getAction());
        assertEquals(new ComponentName(activity, Service.class),
                started.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        // A RESULT_OK result from the picker finishes the activity.
        shadowOf(activity).receiveResult(started, android.app.Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void buttonsOpenStorePagesAndUrls() throws Exception {
        MainActivity activity = startLoaded();
        activity.findViewById(R.id.appButton1).performClick();
        // The market URL uses the first promo package from the loaded config.
        assertEquals("market://details?id=com.example.promo.snowglobe", next(activity).getDataString());
        activity.findViewById(R.id.fbButton).performClick();
        assertEquals("https://www.facebook.com/examplepage", next(activity).getDataString());
        activity.findViewById(R.id.privacyPolicy).performClick();
        assertEquals("http://vendor.example/privacy-policy/", next(activity).getDataString());

        // Without a market app the store page opens on the web.
        shadowOf(activity.getApplication()).checkActivities(true);
        // With checkActivities on, starting an intent that nothing resolves throws, so the market
        // intent fails and the button falls back to the web URL registered here.
        ResolveInfo web = new ResolveInfo();
        web.activityInfo = new ActivityInfo();
        web.activityInfo.packageName = "com.example.browser";
        web.activityInfo.name = "com.example.browser.Main";
        Intent http = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(
                "http://play.google.com/store/apps/details?id=com.example.promo.winterlights"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(http, web);
        activity.findViewById(R.id.appButton2).performClick();
        assertEquals(http.getDataString(), next(activity).getDataString());
    }

    @Test
    public void remoteConfigReplacesPromosAndShowsSplashForUninstalledApp() throws Exception {
        MainActivity activity = startLoaded();
        // the config thread fetched the splash image before the UI thread ran
        assertTrue(requestedBeforeUi.toString().contains("splash.png"));
        assertEquals("Snow Globe", text(activity, R.id.textButton1));
        assertEquals("Golden Bells", text(activity, R.id.textButton4));
        assertTrue(activity.findViewById(R.id.appButton4).getBackground() instanceof BitmapDrawable);
        // 3 and 45000 come from the stub config and differ from the 2 and 30000 kept when the
        // numbers don't parse, as the later config test shows.
        assertEquals(3, (int) ReflectionHelpers.getField(activity, "baseAdFreq"));
        assertEquals(45000, (int) ReflectionHelpers.getField(activity, "currentAdIntervalMs"));

        // The stub config names an uninstalled app for the splash, so exactly one alert is
        // showing, and its positive button opens that app's store page.
        List<AlertDialog> splash = alertDialogs();
        assertEquals(1, splash.size());
        assertEquals("New: Frost Garden", shadowOf(splash.get(0)).getTitle().toString());
        splash.get(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.example.promo.frostgarden", next(activity).getDataString());
    }

    @Test
    public void openedFromNotificationOpensLinkOrStorePageAndFinishes() {
        // A link extra opens that URL and finishes the activity at once.
        MainActivity activity = start(new Intent().putExtra("link", "https://example.org/"));
        assertEquals("https://example.org/", next(activity).getDataString());
        assertTrue(activity.isFinishing());
        // Destroyed here because controller is replaced below, and stopAll tears down only the
        // last one.
        controller.destroy();

        activity = start(new Intent().putExtra("app", "com.example.promo.starfield"));
        assertEquals("market://details?id=com.example.promo.starfield", next(activity).getDataString());
        assertTrue(activity.isFinishing());
        // An app extra also finishes the activity at once, and no ad thread is started.
        assertNull(activity.adThread);
    }

    @Test
    public void consentFormRunsAndNonPersonalizedAdsAreRequested() throws Exception {
        startLoaded();
        boolean npaInterstitial = false, npaBanner = false;
        // The Ads log lines must show both the interstitial and the banner requested with npa=1 in
        // the AdMob extras, and the tracker must hold a no-fill error hit.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads")) {
            npaInterstitial |= item.msg.startsWith("interstitial") && item.msg.contains("AdMobAdapter{npa=1}");
            npaBanner |= item.msg.startsWith("banner load") && item.msg.contains("AdMobAdapter{npa=1}");
        }
        assertTrue(npaInterstitial);
        assertTrue(npaBanner);
        assertTrue(hit("action=ERROR: ERROR_CODE_NO_FILL"));
    }

    @Test
    public void screenAndClicksAreTracked() throws Exception {
        MainActivity activity = start(null);
        // The screen view hit is recorded during setup, with the tracking id and screen name
        // shown.
        assertTrue(hit("UA-00000000-1 {type=screenview, screen=ChristmasSparks Main Buttons screen}"));
        activity.findViewById(R.id.ytButton).performClick();
        // Clicking the YouTube button records an event hit in the main buttons category.
        assertTrue(hit("category=ChristmasSparks Main Buttons, action='YouTube' clicked"));
    }

    @Test
    public void config_skipsCommentsAndBlankLinesAndKeepsDefaultsForBadNumbers() throws Exception {
        // Lines starting with # and blank or whitespace-only lines are skipped, so #title=Hidden
        // has no effect, and exactly one title, icon and package replace promo button 1 only.
        server.serve("/_android_sets/main_config_christmas_sparks.pcfg", "# comment\n\n#title=Hidden\n   \n"
                + "title=Only One\nicon=http://vendor.example/_android_sets/img/promo2.png\npackage=com.example.one\n"
                + "baseAdFreq=three\nlongTime=9s\nvalAdFreq=2\n");
        MainActivity activity = startLoaded();
        assertEquals("Only One", text(activity, R.id.textButton1));
        // Button 2 keeps its built-in text because the config gives only one entry.
        assertEquals(activity.getString(R.string.tAppBtn2), text(activity, R.id.textButton2));
        // three and 9s don't parse, so the asserted 2 and 30000 are the values kept, while
        // valAdFreq=2 parses.
        assertEquals(2, (int) ReflectionHelpers.getField(activity, "baseAdFreq"));
        assertEquals(30000, (int) ReflectionHelpers.getField(activity, "currentAdIntervalMs"));
        assertEquals(2, (int) ReflectionHelpers.getField(activity, "valAdFreq"));
        activity.findViewById(R.id.appButton1).performClick();
        assertEquals("market://details?id=com.example.one", next(activity).getDataString());
    }

    @Test
    public void config_countsThatDisagreeLeaveButtonsAlone() throws Exception {
        // Two titles, one icon and two packages: the counts differ, so no promo is replaced.
        server.serve("/_android_sets/main_config_christmas_sparks.pcfg", "title=A\ntitle=B\n"
                + "icon=http://vendor.example/_android_sets/img/promo1.png\npackage=com.example.a\npackage=com.example.b\n");
        MainActivity activity = startLoaded();
        assertEquals(activity.getString(R.string.tAppBtn1), text(activity, R.id.textButton1));
        activity.findViewById(R.id.appButton1).performClick();
        // Button 1 still opens its built-in package.
        assertEquals("market://details?id=com.beltavio.interactivediamondsii", next(activity).getDataString());
    }

    @Test
    public void splash_notShownWhenItsPackageIsInstalled() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.promo.frostgarden";
        // Installing the splash's package before start means the splash dialog is skipped.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        startLoaded();
        assertTrue(alertDialogs().isEmpty());
    }

    @Test
    public void wallpaper_fallsBackToChooserWithToast() {
        // Only the chooser resolves, so the click falls back to it; the toast text below is the
        // instruction shown with it.
        resolve(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
        MainActivity activity = start(null);
        activity.findViewById(R.id.setWallpaper).performClick();
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, next(activity).getAction());
        assertEquals("Choose \"Christmas Sparks\" from the list to set the wallpaper", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wallpaper_withoutPickerOrChooserSaysNotSupported() {
        // Nothing is registered, so neither wallpaper action resolves: no intent starts, and an
        // alert shows tNotSupported in its custom view.
        MainActivity activity = start(null);
        activity.findViewById(R.id.setWallpaper).performClick();
        assertNull(next(activity));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.tNotSupported), ((TextView) shadowOf(dialog).getView()).getText().toString());
        // Pressing the dialog's positive button records the not-supported event.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(hit("action=Wallpaper not supported"));
    }

    @Test
    public void ads_npaExtraOnlyWithoutOptIn() {
        final List<AdRequest> requests = new ArrayList<>();
        // The overridden loadAd records each request instead of loading it, so the test can
        // inspect the extras.
        AdView banner = new AdView(RuntimeEnvironment.getApplication(), null) {
            @Override
            public void loadAd(AdRequest request) {
                requests.add(request);
            }
        };
        AdLoader loader = new AdLoader(RuntimeEnvironment.getApplication(), "unit");
        // With false, the request carries npa set to 1 in the AdMobAdapter extras; with true, it
        // has no AdMobAdapter extras at all.
        loader.loadBanner(banner, false);
        loader.loadBanner(banner, true);
        assertEquals("1", requests.get(0).getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        assertNull(requests.get(1).getNetworkExtrasBundle(AdMobAdapter.class));
    }
}
