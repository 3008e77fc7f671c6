/*
 * Checks the wallpaper's behaviour rules against a live or preview WallpaperHost. Each test writes
 * preferences first, then builds a host that reads them, then drives time, gestures and tilt, and
 * inspects the renderer's private fields by reflection. The helpers work together: onlyShapes
 * picks the enabled shapes, live gives a shown 480 by 800 wallpaper, and shown reads the vertex
 * positions the scene currently draws. Preferences are written before a host is built because the
 * renderer reads them when its scene is created.
 */
package com.beltavio.christmassparks;

import static com.beltavio.christmassparks.WallpaperServiceTest.key;
import static com.beltavio.christmassparks.WallpaperServiceTest.param;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.nio.FloatBuffer;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules the wallpaper rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.beltavio.christmassparks")
public class WallpaperRulesTest {
	/**
	 * Every shape preference key. onlyShapes turns all of these off before turning on the
	 * requested ones, so no shape enabled by default slips in.
	 */
	private static final int[] SHAPES = {R.string.shapeMerryChristmas, R.string.shapeCalendar,
			R.string.shapeSnowFlake1, R.string.shapeConeTree, R.string.shapeBall, R.string.shapeSnowFlake2,
			R.string.shapeFinialDrop, R.string.shapeSpiralTree, R.string.shapeSnowFlake3, R.string.shapeBells,
			R.string.shapeAngel, R.string.shape4Stars, R.string.shapeCountdown, R.string.shapeSpiralBall,
			R.string.shapeMerryChristmasScript, R.string.shapeGingerBread, R.string.shapeStar5,
			R.string.shapeTorusTree, R.string.shapeSantaClaus};

	/**
	 * Returns the open editor without committing, so callers can chain more settings and commit
	 * them all at once.
	 */
	private static SharedPreferences.Editor onlyShapes(int... on) {
		SharedPreferences.Editor edit = WallpaperHost.prefs().edit();
		for (int id : SHAPES) edit.putBoolean(key(id), false);
		for (int id : on) edit.putBoolean(key(id), true);
		return edit;
	}

	private static WallpaperHost live() {
		// After 100 ms of idling, the first frames have already been drawn.
		return new WallpaperHost(false).surface(480, 800).show().idle(100);
	}

	private static float[] shown(SceneRenderer renderer, int vertices) {
		// Each vertex takes 12 floats in digitPositions, and its x, y and z are the first three.
		// For example, i = 4 (vertex 1's y) reads index 1 * 12 + 1 = 13.
		FloatBuffer positions = ((ShapeScene) getField(renderer, "scene")).digitPositions;
		float[] out = new float[vertices * 3];
		for (int i = 0; i < out.length; i++) out[i] = positions.get(i / 3 * 12 + i % 3);
		return out;
	}

	@Test
	public void enabledShapesCycleInShuffledOrderAtTheSetTimes() {
		// With a 1 s fade-in, a 2 s duration, a 1 s fade-out and 1 s between shapes, each shape
		// takes 5 s.
		onlyShapes(R.string.shapeSnowFlake1, R.string.shapeConeTree).putInt(key(R.string.shapeFadeIn), 1)
				.putInt(key(R.string.shapeDuration), 2).putInt(key(R.string.shapeFadeOut), 1)
				.putInt(key(R.string.shapeTimeBetween), 1).commit();
		// A further second after live() lets the first shape start.
		WallpaperHost host = live().idle(1000);
		int[] types = (int[]) getField(host.renderer, "shapeTypes");
		assertEquals(5, types[0] + types[1]); // flake (2) and cone tree (3), in either order
		float start = param(host.renderer, "timeOffsetValue");
		// Visiting types[0] a second time checks that the cycle wraps back to the first shuffled
		// shape after the last one.
		for (int type : new int[] {types[0], types[1], types[0]}) {
			double[][] shape = (double[][]) getField(host.renderer, type == 2 ? "flake4Shape" : "coneTreeShape");
			// Each shape is checked through its first vertex, scaled by the factor the test
			// expects for that shape.
			assertEquals(shape[0][0] * (type == 2 ? 2.5 : 0.85), shown(host.renderer, 1)[0], 1e-4);
			host.idle(4800); // 1 + 2 + 1 + 1 seconds a shape
			// At 4.8 s into the shape, the offset has not moved yet. By 5 s it has moved on by
			// exactly one cycle of 5.
			assertEquals(start, param(host.renderer, "timeOffsetValue"), 0);
			host.idle(200);
			assertEquals(start + 5, param(host.renderer, "timeOffsetValue"), 0.1);
			start = param(host.renderer, "timeOffsetValue");
		}
		SoundPool pool = (SoundPool) getField(host.renderer, "soundPool");
		assertEquals(3, shadowOf(pool).getResourcePlaybacks(R.raw.accent2).size()); // one fade-out accent a shape
	}

	@Test
	public void calendarShowsTodayAndIsRedrawnEverySecondOfItsDuration() {
		onlyShapes(R.string.shapeCalendar).putInt(key(R.string.shapeDuration), 3).commit();
		WallpaperHost host = live().idle(1000);
		// The month's field name comes from the current month in English, lowercased. For example,
		// January gives "januaryShape".
		String month = new DateFormatSymbols(Locale.ENGLISH).getMonths()[Calendar.getInstance().get(Calendar.MONTH)];
		double[][] shape = (double[][]) getField(host.renderer, month.toLowerCase(Locale.ENGLISH) + "Shape");
		assertEquals(shape[0][1] + 12, shown(host.renderer, 1)[1], 1e-4); // the month heads the display
		float start = param(host.renderer, "timeOffsetValue");
		// With a 3 s duration, the offset moves by one each second, which shows the calendar is
		// rebuilt every second.
		for (int i = 1; i <= 3; i++) assertEquals(start + i, param(host.idle(1000).renderer, "timeOffsetValue"), 0.1);
	}

	@Test
	public void countdownShowsDaysAndTimeToChristmasOrJulianChristmas() {
		TimeZone zone = TimeZone.getDefault();
		// UTC fixes the day arithmetic whatever zone the test machine uses. The previous zone is
		// restored at the end.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		onlyShapes(R.string.shapeCountdown).commit();
		SceneRenderer r = live().renderer;
		Calendar date = Calendar.getInstance();
		// {year, month, day, julian, day digits...}; every case is 13:29:45 before midnight
		for (int[] c : new int[][] {{2024, 11, 20, 0, 4}, {2024, 11, 20, 1, 1, 7}, {2024, 2, 1, 0, 2, 9, 8}, {2024, 8, 10, 0, 1, 0, 5}}) {
			WallpaperHost.prefs().edit().putInt(key(R.string.calendarStyle),
					c[3] == 1 ? R.id.julianCalendar : R.id.gregorianCalendar).commit();
			date.clear();
			// 10:30:15 is what leaves 13:29:45 until midnight, so the eight clock glyphs are
			// always 1, 3, separator, 2, 9, separator, 4, 5.
			date.set(c[0], c[1], c[2], 10, 30, 15);
			r.timeScale = 2; // the scene's simulated clock
			r.elapsedAccum = date.getTimeInMillis();
			((ShapeScene) getField(r, "scene")).buildTimeDisplay(0, 0, 1, 1, 0, 0, 0);
			r.timeScale = 1;

			List<double[]> expected = new ArrayList<>();
			// After the four fixed fields, the rest of the row is the day digits, one element per
			// digit.
			int days = c.length - 4;
			// Three-digit counts use the compact digits at a smaller scale, centred on x = 0 with
			// ±4.16 offsets. Two digits sit at ±2.6 and a single digit sits at 0.
			double[] x = days == 3 ? new double[] {-5.2 * 0.8, 0, 5.2 * 0.8} : days == 2 ? new double[] {-2.6, 2.6} : new double[] {0};
			for (int i = 0; i < days; i++) {
				place(expected, getField(r, (days == 3 ? "compactDayDigit" : "dayDigit") + c[4 + i] + "Shape"), x[i], 2.5, days == 3 ? 3.2 : 4);
			}
			// The expected order is the day digits, then the days label, then the "to Christmas"
			// label, then the clock row at y -6. The drawn buffer must follow the same order.
			place(expected, getField(r, "daysShape"), 0, 0, 1.2);
			place(expected, getField(r, "toChristmasShape"), 0, -3, 0.8);
			String[] clock = {"digit1Shape", "digit3Shape", "hourMinuteSeparatorShape", "digit2Shape", "digit9Shape", "minuteSecondSeparatorShape", "digit4Shape", "digit5Shape"};
			double[] clockX = {-4.1, -2.7, -1.7, -0.7, 0.7, 1.7, 2.7, 4.1};
			for (int i = 0; i < clock.length; i++) place(expected, getField(r, clock[i]), clockX[i], -6, 1);
			float[] flat = new float[expected.size() * 3];
			for (int i = 0; i < flat.length; i++) flat[i] = (float) expected.get(i / 3)[i % 3];
			// Only the first expected.size() vertices are compared, so anything drawn after the
			// clock row does not count.
			assertArrayEquals(flat, shown(r, expected.size()), 1e-4f);
		}
		TimeZone.setDefault(zone);
	}

	@Test
	public void everySparkQuadGetsItsOwnTextureCorners() {
		// A one-element array lets the anonymous subclass hand out the coordinates it receives.
		final float[][] texture = new float[1][];
		// The test relies on ShapeScene's constructor passing its texture coordinates through the
		// overridden a, which only records them here.
		new ShapeScene(live().renderer) {
			@Override
			public void a(float[] vertices, float[] normals, float[] texCoords, float[] colors, int[] indices, boolean dynamic) {
				texture[0] = texCoords;
			}
		};
		// Each quad has four (u, v) corners, eight floats in total, and every quad must repeat
		// this same set.
		float[] corners = {0.25f, 0, 0, 0, 0, 0.25f, 0.25f, 0.25f};
		// The first, second and last quads are checked. length / 8 - 1 is the last quad's index.
		for (int quad : new int[] {0, 1, texture[0].length / 8 - 1}) {
			assertArrayEquals(corners, java.util.Arrays.copyOfRange(texture[0], quad * 8, quad * 8 + 8), 0);
		}
	}

	private static void place(List<double[]> out, Object shape, double x, double y, double scale) {
		// Offsets are doubled while the shape's own points are multiplied by scale. For example, a
		// point (1, 0, 0) placed at x = 2.6 with scale 4 ends up at x = 9.2.
		for (double[] p : (double[][]) shape) out.add(new double[] {x * 2 + p[0] * scale, y * 2 + p[1] * scale, p[2] * scale});
	}

	@Test
	public void downwardFlingTogglesFreezeAndTheSparkClockResumesWhereItStopped() {
		WallpaperHost host = live();
		// A 500 px downward swipe in 100 ms counts as the freezing fling.
		host.swipe(240, 100, 240, 600, 100);
		float stopped = param(host.renderer, "time");
		host.idle(10_000);
		assertEquals(stopped, param(host.renderer, "time"), 0);
		host.swipe(240, 100, 240, 600, 100).idle(500);
		assertFalse((boolean) getField(host.renderer, "frozen"));
		// The clock resumes from where it stopped. It has since moved by about 0.6 s, the 100 ms
		// of the swipe plus the 500 ms idle.
		assertEquals(stopped + 0.6, param(host.renderer, "time"), 0.1);

		WallpaperHost.prefs().edit().putBoolean(key(R.string.freezeOn), false).commit();
		// With freezeOn turned off, the same fling leaves the scene running.
		host = live().swipe(240, 100, 240, 600, 100);
		assertFalse((boolean) getField(host.renderer, "frozen"));
	}

	@Test
	public void quickAccessOpensSettingsOnlyOutsidePreviewAndByTheChosenGesture() {
		// A preview host ignores the quick-access gesture. The 700 ms idle lets any gesture
		// timeout fire before the check.
		new WallpaperHost(true).surface(480, 800).show().doubleTap(240, 400).idle(700);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		WallpaperHost.prefs().edit().putInt(key(R.string.qAccessType), R.id.swipeUp).commit();
		// Once swipe-up is the chosen gesture, a double tap no longer opens Settings.
		WallpaperHost host = live().doubleTap(240, 400).idle(700);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// An upward swipe of 500 px in 100 ms is the chosen gesture.
		host.swipe(240, 600, 240, 100, 100).idle(700);
		assertEquals(Settings.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tiltIsTheAverageOfTheLastFiveReadings() {
		WallpaperHost host = live();
		host.tilt(0, 4.9f, 8.487f); // 30 degrees, 10 at the default range of 30
		// The angle is averaged over five slots. One reading of 10 with the other slots at zero
		// gives 10 / 5 = 2, and five equal readings give 10.
		assertEquals(2, (float) getField(host.renderer, "tiltX"), 0);
		for (int i = 0; i < 4; i++) host.tilt(0, 4.9f, 8.487f);
		assertEquals(10, (float) getField(host.renderer, "tiltX"), 0);
		host.tilt(0, 0, -9.8f); // face down: ignored
		assertEquals(10, (float) getField(host.renderer, "tiltX"), 0);
	}

	@Test
	public void volumesFollowTheLoudnessCurve() {
		WallpaperHost.prefs().edit().putInt(key(R.string.musicVolume), 95).commit();
		// The leftward swipe turns the scene, which plays the accent_down sound at its accent
		// volume.
		WallpaperHost host = live().swipe(400, 400, 100, 400, 200);
		// A music setting of 95 is expected to give a volume of 1 / 1.43.
		assertEquals(1 / 1.43f, shadowOf((MediaPlayer) getField(host.renderer, "mediaPlayer")).getLeftVolume(), 1e-3);
		SoundPool pool = (SoundPool) getField(host.renderer, "soundPool");
		assertEquals(Math.pow(1.43, -10), shadowOf(pool).getResourcePlaybacks(R.raw.accent_down).get(0).leftVolume, 1e-4);

		WallpaperHost.prefs().edit().putInt(key(R.string.musicVolume), 0).commit();
		host = live();
		// At volume zero no player is created, yet the music and accent sounds are still loaded.
		assertNull(getField(host.renderer, "mediaPlayer"));
		assertTrue(SceneRenderer.musicLoaded);
		assertFalse(((int[]) getField(host.renderer, "accentSoundIds"))[0] == 0);
	}

	@Test
	public void changedSettingsResetTheLiveAndThePreviewRendererOnceEach() {
		// The live host is hidden before Settings opens, so the change is picked up on its next
		// show.
		WallpaperHost live = live().hide();
		WallpaperHost preview = new WallpaperHost(true).surface(480, 800);
		Object scene = getField(live.renderer, "scene"), previewScene = getField(preview.renderer, "scene");
		Robolectric.buildActivity(Settings.class).setup(); // its onResume marks the settings changed
		live.show().idle(100);
		assertNotSame(scene, getField(live.renderer, "scene"));
		preview.show().idle(100);
		assertNotSame(previewScene, getField(preview.renderer, "scene"));
		scene = getField(live.renderer, "scene");
		live.hide().show().idle(100);
		// A second show after the rebuild keeps the same scene, so a single settings change causes
		// only one reset per renderer.
		assertSame(scene, getField(live.renderer, "scene"));
	}
}
