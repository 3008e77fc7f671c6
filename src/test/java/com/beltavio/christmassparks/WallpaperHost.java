/*
 * Stands in for the system's side of a live wallpaper so that tests can drive Service's engine
 * under Robolectric. The constructor registers an accelerometer, binds the service, creates the
 * engine, marks it as preview or live, and reads the engine's renderer. The constructor must run
 * before anything else. After it, callers chain surface, show, touch and tilt calls, each of which
 * returns the host. Time moves only when idle runs the main looper, so every frame, gesture
 * timeout and media event a test checks for needs an idle long enough to cover it.
 */
package com.beltavio.christmassparks;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * The system's side of the live wallpaper under Robolectric: binds Service, creates its engine,
 * attaches it (preview or live), gives it a surface, shows and hides it, touches and tilts it, and
 * lets the main looper (and so the frame loop) run.
 */
public class WallpaperHost {
	public final Service service;
	public final Service.WallpaperEngine engine;
	public final SceneRenderer renderer;
	/**
	 * Reused from the shadowed SensorManager when it already has a default accelerometer, so tilt
	 * and the renderer's listener refer to the same Sensor.
	 */
	public final Sensor accelerometer;
	/** The length of every track, for Robolectric's MediaPlayer. */
	public static final int TRACK_MS = 10_000;

	/**
	 * The steps run in this order because the media provider and sensor must exist before the
	 * service and engine are built. The preview flag must be set before anything reads it. The
	 * renderer is only fetched after attach, and any change to this order should keep that.
	 */
	public WallpaperHost(boolean preview) {
		// MediaPlayer.create needs to know the length of each track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
				? sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		service = Robolectric.setupService(Service.class);
		// The cast holds only because Service.onCreateEngine returns a WallpaperEngine, and the
		// later reflective read of "renderer" depends on that type.
		engine = (Service.WallpaperEngine) service.onCreateEngine();
		attach(engine, preview);
		renderer = ReflectionHelpers.getField(engine, "renderer");
	}

	/** The wallpaper's shared preferences, as Settings writes them. */
	public static SharedPreferences prefs() {
		Context app = RuntimeEnvironment.getApplication();
		return app.getSharedPreferences(app.getString(R.string.sh_prefs), Context.MODE_PRIVATE);
	}

	public WallpaperHost surface(int width, int height) {
		Rect frame = new Rect(0, 0, width, height);
		// Only getSurfaceFrame gets a real answer, the fixed width by height rectangle. Every
		// other SurfaceHolder method on this proxy answers null.
		SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {SurfaceHolder.class},
				(proxy, method, args) -> method.getName().equals("getSurfaceFrame") ? frame : null);
		engine.onSurfaceCreated(holder);
		return this;
	}

	public WallpaperHost show() {
		engine.onVisibilityChanged(true);
		// Idling for zero milliseconds runs whatever the visibility change posted for the current
		// instant, without moving the clock.
		return idle(0);
	}

	public WallpaperHost hide() {
		engine.onVisibilityChanged(false);
		return idle(0);
	}

	/** Lets the main looper run for ms (frames, gesture timeouts, media events). */
	public WallpaperHost idle(long ms) {
		// The shadowed main looper advances its clock by ms and runs every task due within that
		// span. Because the app's clock follows the looper, this is also what the renderer sees as
		// elapsed time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		return this;
	}

	/** A finger from (x1, y1) to (x2, y2) in ms, in ten moves. */
	public WallpaperHost swipe(float x1, float y1, float x2, float y2, long ms) {
		// Every event of one gesture shares this down time, as a real touch stream would.
		long down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, x1, y1);
		// For a 100 ms swipe from y 100 to 600, the finger moves every 10 ms and step 5 reports y
		// 350. Step 10 is the ACTION_UP at the end point. Because ms / 10 is integer division, a
		// 105 ms swipe still takes 100 ms.
		for (int i = 1; i <= 10; i++) {
			idle(ms / 10);
			touch(down, i < 10 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP,
					x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
		}
		return this;
	}

	public WallpaperHost tap(float x, float y) {
		long down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, x, y);
		idle(50);
		// The finger is held for 50 ms between down and up.
		return touch(down, MotionEvent.ACTION_UP, x, y);
	}

	public WallpaperHost doubleTap(float x, float y) {
		tap(x, y);
		// The second down comes 150 ms after the first, since the first tap takes 50 ms and the
		// gap adds 100.
		idle(100);
		return tap(x, y);
	}

	private WallpaperHost touch(long downTime, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		engine.onTouchEvent(event);
		// The event is recycled as soon as onTouchEvent returns, so the engine must read it during
		// the call and not keep it.
		event.recycle();
		return this;
	}

	/** One accelerometer reading to the listeners the renderer registered. */
	public WallpaperHost tilt(float x, float y, float z) {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The reading reaches only listeners that were already registered with the shadowed
		// SensorManager, and they receive it synchronously.
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {x, y, z}).build());
		return this;
	}

	public void destroy() {
		engine.onSurfaceDestroyed(null);
	}

	/** What the system does in attach(): the engine learns whether it runs as the chooser's preview. */
	private static void attach(WallpaperService.Engine engine, boolean preview) {
		try {
			// allocateInstance creates the wrapper without running its constructor, so no binder
			// or connection is needed. Only mIsPreview is filled in. The wrapper is then installed
			// as the engine's mIWallpaperEngine, which is where WallpaperService.Engine.isPreview
			// reads the flag.
			Class<?> wrapperClass = Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper",
					false, WallpaperService.class.getClassLoader());
			Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
			unsafeField.setAccessible(true);
			Object unsafe = unsafeField.get(null);
			Object wrapper = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, wrapperClass);
			ReflectionHelpers.setField(wrapperClass, wrapper, "mIsPreview", preview);
			ReflectionHelpers.setField(WallpaperService.Engine.class, engine, "mIWallpaperEngine", wrapper);
		} catch (ReflectiveOperationException e) {
			// Any reflective failure becomes an unchecked exception, so the constructor and the
			// tests need not declare it.
			throw new IllegalStateException(e);
		}
	}
}
