/*
 * Tests profile handling on the Settings screen: saving and loading user slots, loading profile
 * strings in older formats, and applying presets. Saves and loads go through the row's confirm
 * dialog. The result is checked by the toast text and by the values in shared preferences. setUp
 * stamps lastServerAccess with the current time before building the activity. tearDown destroys
 * the activity and waits for its serverThread. set writes five preferences through their
 * preference objects, and assertState reads them back from storage.
 */
package com.beltavio.christmassparks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** User profiles and preset profiles through the Settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsProfileTest {
	ActivityController<Settings> controller;
	Settings activity;
	SharedPreferences prefs;

	@Before
	public void setUp() {
		Context app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences(app.getString(R.string.sh_prefs), Context.MODE_PRIVATE);
		// no feature config fetch
		prefs.edit().putLong(app.getString(R.string.lastServerAccess), System.currentTimeMillis()).commit();
		controller = Robolectric.buildActivity(Settings.class).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() throws InterruptedException {
		// The thread is taken before the activity is destroyed, then joined for at most five
		// seconds.
		Thread thread = activity.serverThread;
		controller.pause().stop().destroy();
		thread.join(5000);
	}

	Preference pref(int id) {
		return activity.findPreference(activity.getString(id));
	}

	/** A click on the row as the screen delivers it (the row registers its listener when its view is made). */
	void click(Preference preference) {
		preference.getView(null, activity.getListView());
		// The listener is called directly rather than through a list click; its return value is
		// ignored.
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
	}

	void clickAndConfirm(int id) {
		click(pref(id));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the positive button before the caller
		// checks toasts or preferences.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void set(int worldColor, boolean fling, int sunAngle, int discSize, int ground) {
		((PontiPickColorPreference) pref(R.string.worldColor1)).setColor(worldColor);
		((PontiSwitchPreference) pref(R.string.flingOn)).setChecked(fling);
		((PontiSeekBarPreference) pref(R.string.sunAngle)).setValue(sunAngle);
		((PontiSeekBarPreference) pref(R.string.sunDiscSize)).setValue(discSize);
		((PontiSeekBarPreference) pref(R.string.groundTransparency)).setValue(ground);
	}

	void assertState(int worldColor, boolean fling, int sunAngle, int discSize, int ground) {
		assertEquals(worldColor, prefs.getInt(activity.getString(R.string.worldColor1), -1));
		// The defaults cannot match the expected value. For example, a missing boolean reads as
		// !fling, and a missing int reads as -1, so an unstored key fails.
		assertEquals(fling, prefs.getBoolean(activity.getString(R.string.flingOn), !fling));
		assertEquals(sunAngle, prefs.getInt(activity.getString(R.string.sunAngle), -1));
		assertEquals(discSize, prefs.getInt(activity.getString(R.string.sunDiscSize), -1));
		assertEquals(ground, prefs.getInt(activity.getString(R.string.groundTransparency), -1));
	}

	/** Save to a slot, change, load back; an empty slot says so. */
	@Test
	public void userProfileRoundTrip() {
		set(0x123456, false, 40, 4, 80);
		clickAndConfirm(R.string.SaveUserProfile1);
		assertEquals("User profile 1 saved", ShadowToast.getTextOfLatestToast());
		set(0, true, 0, 0, 0);
		clickAndConfirm(R.string.LoadUserProfile1);
		assertEquals("User profile 1 loaded", ShadowToast.getTextOfLatestToast());
		assertState(0x123456, false, 40, 4, 80);
		// Slot 2 is never saved in this test, so loading it must report the slot as empty.
		clickAndConfirm(R.string.LoadUserProfile2);
		assertEquals("User profile 2 is empty", ShadowToast.getTextOfLatestToast());
	}

	/** Profiles of older versions lack the sun block (<= 65536), its extra fields (<= 65541) or the ground block (<= 65542). */
	@Test
	public void oldProfileVersions() {
		set(0x123456, false, 40, 4, 80);
		clickAndConfirm(R.string.SaveUserProfile1);
		String full = activity.getUserProfile(1);
		// The stored profile is 57 fields of 8 characters each. Field 0 is the version header that
		// each old string below replaces.
		assertEquals(57 * 8, full.length());
		// start is fields 1–20, sun is fields 21–37, and world is fields 42–56. Fields 38–41 are
		// left out of every old string.
		String start = full.substring(8, 21 * 8), sun = full.substring(21 * 8, 38 * 8), world = full.substring(42 * 8);
		// Keeps sun characters 0–32, 40–88 and 120–128, which are sun fields 0–3, 5–10 and 15.
		// That drops fields 4, 11–14 and 16.
		String sun65541 = sun.substring(0, 32) + sun.substring(40, 88) + sun.substring(120, 128);
		String[] old = {"00010000" + start + world, "00010005" + start + sun65541 + world, "00010006" + start + sun + world};
		// Each pair is the expected {sunAngle, sunDiscSize}. Ground is expected to be 0 for all
		// three, while worldColor and fling must come back from the start and world fields.
		int[][] expected = {{0, 0}, {40, 0}, {40, 4}};
		for (int i = 0; i < old.length; i++) {
			set(0, true, 0, 0, 0);
			// Writes the string into slot 3 directly, bypassing the save dialog, so the load sees
			// the old format.
			activity.setUserProfile(3, old[i]);
			clickAndConfirm(R.string.LoadUserProfile3);
			assertState(0x123456, false, expected[i][0], expected[i][1], 0);
		}
	}

	/** A preset applies exactly its data, at once or when the interstitial closes. */
	@Test
	public void presetsApplyTheirValues() {
		click(pref(R.string.CalendarMode));
		assertTrue(prefs.getBoolean(activity.getString(R.string.shapeCalendar), false));
		assertFalse(prefs.getBoolean(activity.getString(R.string.shapeMerryChristmas), true));

		String key = activity.getString(Settings.profilePreferenceKeys[0]);
		click(activity.findPreference(key));
		// Saving right after the preset must give exactly the preset's data string. That shows the
		// preset sets every field a profile stores.
		clickAndConfirm(R.string.SaveUserProfile5);
		// The preset's data is the string resource named "p_" plus its key, looked up by name.
		int data = activity.getResources().getIdentifier("p_" + key, "string", activity.getPackageName());
		assertEquals(key, activity.getString(data), activity.getUserProfile(5));

		final AdListener[] listener = new AdListener[1];
		final boolean[] shown = new boolean[1];
		// In the anonymous subclass, a keeps the listener and b returns true. c records that it
		// ran, checks that pendingProfileIndex is 30 while it runs, and then calls onAdClosed at
		// once.
		activity.adManager.interstitial = new InterstitialAd(activity) {
			@Override
			public void a(AdListener adListener) {
				listener[0] = adListener;
			}

			@Override
			public boolean b() {
				return true;
			}

			@Override
			public void c() {
				shown[0] = true;
				assertEquals(30, Settings.pendingProfileIndex);
				listener[0].onAdClosed();
			}
		};
		activity.setAdsEnabled(false);
		click(pref(R.string.Violet));
		assertTrue(shown[0]);
		// Once the close callback has run, the pending index is back to -1 and the preset's colour
		// is stored.
		assertEquals(-1, Settings.pendingProfileIndex);
		assertEquals(0x6a1ab0, prefs.getInt(activity.getString(R.string.worldColor2), -1));
	}
}
