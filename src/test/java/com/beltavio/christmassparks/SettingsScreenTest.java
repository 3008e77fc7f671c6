/*
 * Starts the Settings activity under Robolectric with a local ConfigServer answering its requests.
 * The tests check the preference list, seek bar labels and couplings, the colour picker, radio
 * groups, links and their analytics hits, the timed feature-config fetch with its splash, and the
 * visit counter with its rate dialog. setUp resets the static caches on Settings and Tracker.HITS,
 * because statics outlive an activity and would carry over between tests. Each test calls start
 * itself, so it can seed preferences first. stop destroys the activity and requires its
 * serverThread to have ended. tearDown calls stop and then shuts the server.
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The Settings screen as Robolectric starts it, with the vendor server served locally. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
	ConfigServer server;
	ActivityController<Settings> controller;
	Settings activity;
	SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		// The server runs before any activity is built, so a fetch started in onCreate reaches it.
		server = ConfigServer.start();
		Tracker.HITS.clear();
		Settings.titles = null;
		Settings.iconBitmaps = null;
		Settings.packageNames = null;
		Settings.rateDialogState = -1;
		// splashTitle is a private static, so it is cleared through reflection.
		ReflectionHelpers.setStaticField(Settings.class, "splashTitle", null);
		Context app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences(app.getString(R.string.sh_prefs), Context.MODE_PRIVATE);
		// a recent fetch: no feature config unless a test asks for it
		prefs.edit().putLong(app.getString(R.string.lastServerAccess), System.currentTimeMillis()).commit();
	}

	@After
	public void tearDown() throws Exception {
		stop();
		server.stop();
	}

	Settings start() {
		controller = Robolectric.buildActivity(Settings.class).setup();
		activity = controller.get();
		return activity;
	}

	void stop() throws InterruptedException {
		// stop does nothing without a live controller, so a test that already stopped does not
		// make tearDown fail.
		if (controller == null) return;
		Thread thread = activity.serverThread;
		controller.pause().stop().destroy();
		thread.join(5000);
		// A server thread still running after five seconds fails the test.
		assertFalse(thread.isAlive());
		// Clearing the controller makes a later start build a fresh activity and makes a second
		// stop a no-op.
		controller = null;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	View row(String key) {
		// Passing a null convertView builds a fresh row, which also binds the preference's
		// listeners to its widgets.
		return activity.findPreference(key).getView(null, activity.getListView());
	}

	static String key(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	PontiSeekBarPreference seek(int id) {
		return (PontiSeekBarPreference) activity.findPreference(key(id));
	}

	static String label(View row) {
		// Reads the text label shown beside the bar.
		return ((TextView) row.findViewById(R.id.ponti_seekbar_value)).getText().toString();
	}

	/** Every preference is listed with the renderer's defaults; leaving marks the wallpaper for reset. */
	@Test
	public void screenListsPreferences() {
		start();
		// consent location unknown: the EU variant with its consent item
		assertNotNull(activity.findPreference(key(R.string.consentEU)));
		// More than ten rows must be listed.
		assertTrue(activity.getListView().getAdapter().getCount() > 10);
		assertEquals(3000, prefs.getInt(key(R.string.snowCount), -1));
		assertEquals(0x606162, prefs.getInt(key(R.string.shapeCol2), -1));
		assertFalse(prefs.getBoolean(key(R.string.shapeCalendar), true));
		// no accelerometer in the host
		assertFalse(activity.findPreference(key(R.string.sensorsOn)).isEnabled());
		assertTrue(new PontiSwitchPreference(activity).isEnabled()); // made in code, without a key
		assertEquals("Normal", label(row(key(R.string.shapeFlashingSpd))));
		// Both flags are already set once setup() has run the activity to resumed.
		assertTrue(prefs.getBoolean("settingsModified", false));
		assertTrue(prefs.getBoolean("settingsModifiedPrv", false));
	}

	/** Seek bars: labels, steps and the parallax / fade-out couplings. */
	@Test
	public void seekBarsLabelsAndCouplings() {
		start();
		View duration = row(key(R.string.shapeDuration));
		assertEquals("15s", label(duration));
		View snow = row(key(R.string.snowCount));
		SeekBar snowBar = snow.findViewById(R.id.ponti_seekbar);
		// The snow bar runs 0..20, and progress 0 is labelled Off.
		assertEquals(20, snowBar.getMax());
		snowBar.setProgress(0);
		assertEquals("Off", label(snow));
		View music = row(key(R.string.musicVolume));
		SeekBar musicBar = music.findViewById(R.id.ponti_seekbar);
		musicBar.setProgress(musicBar.getMax());
		assertEquals("Max", label(music));
		// Progress 7 shows 35% and stores 35, so each step is 5. The drag is ended before reading
		// storage because the value is checked as saved after onStopTrackingTouch.
		musicBar.setProgress(7);
		assertEquals("35%", label(music));
		seek(R.string.musicVolume).onStopTrackingTouch(musicBar);
		assertEquals(35, prefs.getInt(key(R.string.musicVolume), -1));

		// moving the maximum below the minimum pulls the minimum down, and the reverse
		row(key(R.string.parallaxMin));
		// The parallaxMin row was built just above, so the coupling has a view to move. Value is
		// progress + 1 here: max progress 3 gives 4 and pulls min to 4, and min progress 15 gives
		// 16 and pushes max to 16.
		SeekBar max = row(key(R.string.parallaxMax)).findViewById(R.id.ponti_seekbar);
		max.setProgress(3);
		assertEquals(4, seek(R.string.parallaxMin).getValue());
		SeekBar min = row(key(R.string.parallaxMin)).findViewById(R.id.ponti_seekbar);
		min.setProgress(15);
		assertEquals(16, seek(R.string.parallaxMax).getValue());
		assertEquals(16, prefs.getInt(key(R.string.parallaxMax), -1));

		// a bar that is not persistent gets its value back from the saved state, before its view exists
		Bundle saved = new Bundle();
		PontiSeekBarPreference[] bars = new PontiSeekBarPreference[2];
		for (int i = 0; i < 2; i++) {
			// A bar built in code with empty attributes and no persistence keeps its value only
			// through the saved-state bundle.
			bars[i] = new PontiSeekBarPreference(activity, Robolectric.buildAttributeSet().build());
			bars[i].setKey("unsaved");
			bars[i].setPersistent(false);
		}
		bars[0].setValue(40);
		bars[0].saveHierarchyState(saved);
		// Restoring by the shared key "unsaved" gives the second bar the first bar's 40.
		bars[1].restoreHierarchyState(saved);
		assertEquals(40, bars[1].getValue());

		// fade-out 0 forces time-between 0, which then snaps back with a toast
		View between = row(key(R.string.shapeTimeBetween));
		SeekBar fadeOut = row(key(R.string.shapeFadeOut)).findViewById(R.id.ponti_seekbar);
		fadeOut.setProgress(0);
		seek(R.string.shapeFadeOut).onStopTrackingTouch(fadeOut);
		assertEquals(0, seek(R.string.shapeTimeBetween).getValue());
		SeekBar betweenBar = between.findViewById(R.id.ponti_seekbar);
		// Starting a drag and moving to 4 snaps the bar back to 0 and shows the firstFadeOut
		// toast.
		seek(R.string.shapeTimeBetween).onStartTrackingTouch(betweenBar);
		betweenBar.setProgress(4);
		assertEquals(0, betweenBar.getProgress());
		assertEquals(activity.getString(R.string.firstFadeOut), ShadowToast.getTextOfLatestToast());
	}

	/** Colour picker: OK keeps the dialog's colour, Cancel does not; the switch sets only the flag bit. */
	@Test
	public void colourPickerDialogAndSwitch() {
		start();
		PontiPickColorPreference filter = (PontiPickColorPreference) activity.findPreference(key(R.string.sunFilterColor));
		View row = row(key(R.string.sunFilterColor));
		Switch onOff = row.findViewById(R.id.color_switch);
		assertFalse(onOff.isChecked());
		onOff.setChecked(true);
		// Only 0x01000000 changes: 0xffc000 becomes 0x01ffc000 when on and goes back to 0xffc000
		// when off.
		assertEquals(0x01ffc000, prefs.getInt(key(R.string.sunFilterColor), 0));
		onOff.setChecked(false);
		assertEquals(0xffc000, prefs.getInt(key(R.string.sunFilterColor), 0));

		// Cancel runs first and must leave 0xffc000. OK then sets R.id.b_seekbar to 0x40, so the
		// stored colour becomes 0xffc040.
		for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
			row.performClick();
			AlertDialog dialog = (AlertDialog) filter.getDialog();
			((SeekBar) dialog.findViewById(R.id.b_seekbar)).setProgress(0x40);
			dialog.getButton(button).performClick();
			idle();
		}
		assertEquals(0xffc040, filter.getColor());
		assertEquals(0xffc040, prefs.getInt(key(R.string.sunFilterColor), 0));
	}

	/** Radio groups store the checked view id; the XML default is an index into the layout's buttons. */
	@Test
	public void radioGroupsStoreViewIds() {
		start();
		// The stored values are R.id values of radio buttons, not indexes.
		assertEquals(R.id.gregorianCalendar, prefs.getInt(key(R.string.calendarStyle), 0));
		assertEquals(R.id.doubleTap, prefs.getInt(key(R.string.qAccessType), 0));
		RadioGroup group = row(key(R.string.qAccessType)).findViewById(R.id.radiogroup);
		assertEquals(R.id.doubleTap, group.getCheckedRadioButtonId());
		group.check(R.id.swipeUp);
		assertEquals(R.id.swipeUp, prefs.getInt(key(R.string.qAccessType), 0));
	}

	/** Each link starts its intent and is tracked, a social link too. */
	@Test
	public void linksStartIntents() {
		start();
		ListView list = activity.getListView();
		// Each row gives the key, the expected data URI and the text its hit must contain. A null
		// URI is not checked.
		String[][] expected = {
				{"rateApp", "market://details?id=com.beltavio.christmassparks", "'Rate App' clicked"},
				{"moreApps", "market://search?q=pub:BeltaVio", "'More Apps' clicked"},
				{"shareApp", null, "'Share With Friends' clicked"},
				{"featApp2", "market://details?id=com.beltavio.hoverhearts3d", "'Hover Hearts 3D LWP' clicked"},
				{"creditsFreeSFX", "https://www.freesfx.co.uk/", "'Credits FreeSFX' clicked"},
				{"privacyPolicy", "http://www.vendor.example/privacy-policy/", "'Privacy Policy' clicked"},
				{"consentEU", null, "'EU Users Consent' clicked"}};
		for (String[] link : expected) {
			Preference preference = activity.findPreference(link[0]);
			// The click goes through the list at the preference's adapter position, taking the
			// same path as a tap.
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				if (list.getAdapter().getItem(i) == preference) {
					list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				}
			}
			assertTrue(link[2], Tracker.HITS.toString().contains(link[2]));
			// consentEU is only checked for its hit; no started activity is read for it.
			if (!link[0].equals("consentEU")) {
				Intent intent = shadowOf(activity).getNextStartedActivity();
				assertEquals(link[0], link[1], intent.getDataString());
			}
		}
		// The rate link also marks the app as rated.
		assertTrue(prefs.getBoolean(key(R.string.appRated), false));

		View links = null;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The view of the last multi-links row found is kept.
			if (list.getAdapter().getItem(i) instanceof PontiMultiLinksPreference) links = list.getAdapter().getView(i, null, list);
		}
		links.findViewById(R.id.img_link5).performClick();
		assertEquals("https://www.instagram.com/example.page/", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(Tracker.HITS.toString().contains("Instagram clicked"));
	}

	/** After 15 minutes the feature config is fetched under the wait dialog; the promo splash follows. */
	@Test
	public void featureConfigAndPromoSplash() throws Exception {
		// The last access was 16 minutes ago, which is past the 15-minute limit, so a fetch runs
		// under the wait dialog.
		prefs.edit().putLong(key(R.string.lastServerAccess), System.currentTimeMillis() - 16 * 60 * 1000)
				.putInt(key(R.string.dlgShowCnt), 4).commit();
		Settings.rateDialogState = 0;
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device, data that is no image decodes to null
		server.serve("/_android_sets/img/promo2.png", "not an image"); // that icon is left out
		start();
		// The first dialog shown is the wait dialog for the fetch.
		assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
		// Polls for up to 15 seconds until the background fetch has cleared waitDialog, then idles
		// to run the work it posted.
		long end = System.currentTimeMillis() + 15000;
		while (activity.waitDialog != null && System.currentTimeMillis() < end) Thread.sleep(20);
		idle();
		assertTrue(server.requests.toString().contains("feat_config_christmas_sparks.pcfg"));
		AlertDialog splash = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("New: Frost Garden", shadowOf(splash).getTitle().toString());
		// The positive button opens the promo link and resets the visit counter to 0.
		splash.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("market://details?id=com.example.promo.frostgarden", shadowOf(activity).getNextStartedActivity().getDataString());
		assertEquals(0, prefs.getInt(key(R.string.dlgShowCnt), -1));

		// the next screen shows the config's featured apps; within 15 minutes no new fetch
		stop();
		// Cleared so the check after the next start sees only new requests.
		server.requests.clear();
		prefs.edit().putBoolean(key(R.string.allowIncMod), true).commit();
		start();
		// The fetch just made is recent, so this start shows no wait dialog and sends no request.
		assertNull(activity.waitDialog);
		assertTrue(server.requests.isEmpty());
		assertEquals("Snow Globe", activity.findPreference(key(R.string.featApp1)).getTitle());
		PontiCustomPreference featured = (PontiCustomPreference) activity.findPreference(key(R.string.featApp1));
		// The click handler is called directly, and it must open the featured app from the fetched
		// config.
		featured.onPreferenceClick(featured);
		assertEquals("market://details?id=com.example.promo.snowglobe", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	/** The visit counter: visits up to splashFreq are counted once per wallpaper show, the next one asks for a rating. */
	@Test
	public void visitCounterShowsRateDialog() throws Exception {
		// The counter is 3, so this start counts once to 4. It then clears allowIncMod, so the
		// restart below adds nothing and shows no dialog.
		prefs.edit().putInt(key(R.string.dlgShowCnt), 3).commit();
		start();
		assertEquals(4, prefs.getInt(key(R.string.dlgShowCnt), -1));
		assertFalse(prefs.getBoolean(key(R.string.allowIncMod), true));
		Dialog none = ShadowDialog.getLatestDialog();
		stop();
		start();
		// The latest dialog is unchanged, so the second start showed nothing.
		assertEquals(none, ShadowDialog.getLatestDialog());

		prefs.edit().putBoolean(key(R.string.allowIncMod), true).commit();
		stop();
		// With allowIncMod set again, this visit is past the limit and brings up the rate dialog.
		start();
		AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.dlgRateTitle), shadowOf(rate).getTitle().toString());
		rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(prefs.getBoolean(key(R.string.appRated), false));
		// Accepting the rating marks the app as rated and resets the counter to 0.
		assertEquals(0, prefs.getInt(key(R.string.dlgShowCnt), -1));
	}
}
