/*
 * Drives the wallpaper the way the system would, through a WallpaperHost, and checks the results
 * in the renderer's private fields. key and param are shared with WallpaperRulesTest. key turns a
 * string resource into its preference key. param reads a float from the spark emitter's vertex
 * shader, where the current shape's timing values live. The tests check scene construction and
 * shape timing, gestures and tilt, and music playback across hide, show and the end of a track.
 */
package com.beltavio.christmassparks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.util.DataSource;

/** The wallpaper as the system drives it through Service and its engine. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.beltavio.christmassparks") // the app's clock follows the looper's
public class WallpaperServiceTest {
	static String key(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static float param(SceneRenderer renderer, String name) {
		// The value is reached through the chain renderer, then sparkEmitter, then vertexShader,
		// then the named float field. A missing link or a field that is not a float fails the
		// cast.
		return (float) getField(getField(getField(renderer, "sparkEmitter"), "vertexShader"), name);
	}

	@Test
	public void sceneBuildsFromSettingsAndHandsShapesOn() {
		WallpaperHost.prefs().edit().putBoolean(key(R.string.ground), true).commit();
		WallpaperHost host = new WallpaperHost(false).surface(480, 800).show();
		List<c.a.d> children = host.renderer.e().children;
		assertTrue(children.stream().anyMatch(o -> o instanceof c.a.o.c_2)); // sky
		assertTrue(children.stream().anyMatch(o -> o instanceof ShapeScene));
		assertEquals(2, children.stream().filter(o -> o instanceof c.a.o.b_2).count()); // ground, message
		assertTrue(children.stream().anyMatch(o -> o instanceof SunSprite));
		// With no shape preferences written, the renderer starts with the 17 shapes that are on by
		// default.
		assertEquals(17, ((int[]) getField(host.renderer, "shapeTypes")).length); // the shapes on by default

		// The checks below expect the default timing of a 2 s fade-in, 15 s duration and 3 s
		// fade-out, with the first shape starting at offset 1 s. shapeCursor has already moved
		// past the first shape.
		host.idle(1100); // the first shape starts about a second after the scene
		assertEquals(2, param(host.renderer, "fadeInValue"), 0);
		assertEquals(15, param(host.renderer, "durationValue"), 0);
		assertEquals(3, param(host.renderer, "fadeOutValue"), 0);
		assertEquals(1, param(host.renderer, "timeOffsetValue"), 0.1);
		assertEquals(1, (int) getField(host.renderer, "shapeCursor"));
	}

	@Test
	public void flingFreezesScrollTurnsAndDoubleTapOpensSettings() {
		WallpaperHost host = new WallpaperHost(false).surface(480, 800).show().idle(100);
		// A downward fling freezes the sparks, but scrolling and gestures keep working, as the
		// steps below show.
		host.swipe(240, 100, 240, 600, 100);
		assertTrue((boolean) getField(host.renderer, "frozen"));

		double angle = ((double[]) getField(host.renderer, "rotationAngles"))[1];
		// A leftward swipe of 300 px in 200 ms must change the Y rotation by more than one unit.
		host.swipe(400, 400, 100, 400, 200).idle(500);
		assertNotEquals(angle, ((double[]) getField(host.renderer, "rotationAngles"))[1], 1);
		SoundPool pool = (SoundPool) getField(host.renderer, "soundPool");
		assertFalse(shadowOf(pool).getResourcePlaybacks(R.raw.accent_down).isEmpty());

		host.doubleTap(240, 400).idle(700);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Settings.class.getName(), started.getComponent().getClassName());

		float before = (float) getField(host.renderer, "tiltX");
		host.tilt(0, 4.9f, 8.5f); // 30 degrees
		assertNotEquals(before, (float) getField(host.renderer, "tiltX"), 0);
	}

	static DataSource track(int id) {
		// Builds the android.resource URI for a raw resource id. This is the form in which the
		// shadow player records the track it was given.
		return DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + id);
	}

	@Test
	public void musicAndAccentsFollowSettingsAndVisibility() {
		// At the full music setting of 100, the player's volume is 1.
		WallpaperHost.prefs().edit().putInt(key(R.string.musicVolume), 100).commit();
		WallpaperHost host = new WallpaperHost(false).surface(480, 800).show().idle(100);
		MediaPlayer player = (MediaPlayer) getField(host.renderer, "mediaPlayer");
		assertTrue(player.isPlaying());
		assertEquals(1f, shadowOf(player).getLeftVolume(), 0);
		double[][] order = (double[][]) getField(host.renderer, "trackOrder");
		int[] tracks = (int[]) getField(host.renderer, "trackIds");
		// The first track played is the one at trackIds[order[0][0]], the first entry of the
		// shuffled order.
		assertEquals(track(tracks[(int) order[0][0]]), shadowOf(player).getDataSource());
		for (int id : (int[]) getField(host.renderer, "accentSoundIds")) assertNotEquals(0, id);

		host.idle(2000).hide();
		// Hiding the wallpaper releases the player and clears the field.
		assertNull(getField(host.renderer, "mediaPlayer"));
		host.show().idle(100);
		player = (MediaPlayer) getField(host.renderer, "mediaPlayer");
		assertTrue(player.isPlaying());
		assertTrue(player.getCurrentPosition() >= 2000); // resumes where it stopped

		// With every track lasting TRACK_MS, idling that long ends the track, and the renderer
		// moves on to order[1][0].
		host.idle(WallpaperHost.TRACK_MS); // the track ends: the next in the shuffled order plays
		player = (MediaPlayer) getField(host.renderer, "mediaPlayer");
		assertNotNull(player);
		assertEquals(track(tracks[(int) order[1][0]]), shadowOf(player).getDataSource());
	}
}
