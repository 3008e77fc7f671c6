/*
 * Renders an animated 3D scene of spark shapes over a sky dome, with an optional ground plane and
 * sun, and plays shuffled background music and accent sounds. k() builds the scene through
 * restartScene, and the per-frame a(long, double) moves time, camera, sun, sky and the timed shape
 * cycle forward. Gesture and accelerometer callbacks only write fields such as frozen,
 * scrollOffset, tiltX and settingsPending, and the frame loop acts on them on its next pass.
 * onResume and onPause start and stop music, sensors and sound effects, and every tunable value is
 * read from SharedPreferences under keys taken from string resources. The shape vertex arrays and
 * bitmaps are static and are loaded or reused only while null or recycled, so they outlive
 * restartScene and renderer instances.
 */
package com.beltavio.christmassparks;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SceneRenderer extends c.a.p.d {
	private Service service;
	private SharedPreferences prefs;
	/**
	 * Public flag; when it is true the next frame calls restartScene, which clears it again, and
	 * skips the rest of that frame's updates.
	 */
	public boolean needsReset = false;
	private MediaPlayer mediaPlayer;
	private SoundPool soundPool;
	/**
	 * Twelve music resources; trackOrder holds a shuffled permutation of their indexes and
	 * trackIndex walks that permutation, not this array directly.
	 */
	private int[] trackIds = {R.raw.a_child_is_born, R.raw.choir_christmas,
			R.raw.christmas_wish, R.raw.early_morning, R.raw.gentle_moments,
			R.raw.innocence, R.raw.jolly_old_st_nicholas,
			R.raw.mysterious_son, R.raw.nightofchrismas,
			R.raw.shoot_the_moon, R.raw.the_holly_and_the_ivy,
			R.raw.xmaspresent
	};
	private int trackIndex;
	/**
	 * Playback position in milliseconds that releaseMediaPlayer saves so a newly created player
	 * can seek back to it; reset to 0 for each new track and each new shuffle.
	 */
	private int trackPosition = 0;
	private float musicVolume = 0;
	private float transformVolume = 0;
	private float flingVolume = 0;
	private int[] accentResIds = {R.raw.accent_down, R.raw.accent_up,
			R.raw.accent1, R.raw.accent2};
	/**
	 * SoundPool ids loaded for accentResIds in the same order; the four index fields below select
	 * from it, so fling sounds use the first two resources and the transform start and end sounds
	 * use the last two.
	 */
	private int[] accentSoundIds = {0, 0, 0, 0};
	private int flingSoundLeft = 0;
	private int flingSoundRight = 1;
	private int transformSoundStart = 2;
	private int transformSoundEnd = 3;
	/**
	 * Start of the current shape cycle, on the same scaled clock as currentTime minus pauseOffset;
	 * restartScene backdates it by cycleLength seconds.
	 */
	private long cycleStart = System.currentTimeMillis();
	/**
	 * Total milliseconds spent frozen, subtracted from every animation time so sparks and shapes
	 * continue from where they stopped.
	 */
	private long pauseOffset = 0;
	private long currentTime = 0;
	private long lastFrameTime = 0;
	/**
	 * Remaining once-per-second redraws for the held shape types 1 and 12; 0 means no hold is
	 * running.
	 */
	private long holdRemaining = 0;
	/**
	 * Guards the transform end sound so it plays at most once per cycle.
	 */
	private boolean shapeFaded = true;
	/**
	 * Number of selectable shape types; it matches cases 0 to 18 in drawShape and sizes the
	 * ordering table in selectShapes.
	 */
	private int shapeCount = 19;
	private int enabledShapeCount = 0;
	private int fadeInTime = 2;
	private int shapeDuration = 15;
	private int fadeOutTime = 3;
	private int timeBetween = 5;
	/**
	 * Seconds between shape starts, compared against whole elapsed seconds; restartScene and the
	 * frame loop later set it one second shorter than this sum, and a held shape sets it to 0.
	 */
	private int cycleLength = fadeInTime + shapeDuration + fadeOutTime + timeBetween;
	/**
	 * Index into shapeTypes of the next shape to draw, wrapped modulo its length after each
	 * trigger.
	 */
	private int shapeCursor = -1;
	private long frameRate = 60;
	/**
	 * Divisor for wall-clock milliseconds in every animation time and multiplier for cycle and
	 * animation durations; at 1 nothing is scaled.
	 */
	protected long timeScale = 1;
	protected long elapsedAccum = 0;
	/**
	 * Speed preferences store an index 0 to 7 into this table; index 3, the usual default, gives
	 * 0.5.
	 */
	public float[] speeds = {0, 0.125f, 0.25f, 0.5f, 1, 2, 4, 8};
	/**
	 * The same indexes in reverse order act as period factors, so faster settings get shorter sky
	 * animations; index 3 gives 2, that is 24000 ms, and index 0 gives 0, which turns the
	 * animation off.
	 */
	public float[] reverseSpeeds = {0, 8, 4, 2, 1, 0.5f, 0.25f, 0.125f}; //*12000
	 private int worldColorSpeedIdx = 3, sunRaysSpeedIdx = 4;
	protected float worldSize = 30;
	/**
	 * Both sizes are recomputed from parallaxMax in computeWorldSize before the ground is built.
	 */
	protected float groundHalfSize = worldSize/2;
	private SensorManager sensorManager;
	private SensorEventListener sensorListener;
	private int snowColor1 = 0xffff80, snowColor2 = 0xff6000,
			shapeColor1 = 0xffffff, shapeColor2 = 0x606162;
	private c.a.l.g.h sparkTexture;
	private c.a.o.b_2 groundPlane, messagePlane;
	private c.a.o.c_2 skyDome;
	private ShapeScene scene;
	private c.a.l.b_2 sparkMaterial, skyMaterial;
	private c.a.l.b_2 messageMaterial, groundMaterial, sunMaterial;
	private c.a.m.f.a_2 sunPosition = new c.a.m.f.a_2(0, 0, -29),
			sunUpAxis = new c.a.m.f.a_2(0, 1, 0);
	public int sunRaysLength = 36;
	private boolean sunLock = false;
	private float sunRotation, skyPhase;
	private int sunRangeX = 25, sunRangeY = 25;
	/**
	 * Sun angles are in degrees and their speeds in degrees per unfrozen frame.
	 */
	private double[] sunAngles = {0, 0}, sunAngleSpeeds = {0, 0};
	private float[] sunDiscSizes = {0.25f, 0.5f, 1f, 2f, 4f};
	private c.a.l.g.h skySphereTexture = new c.a.l.g.h("skySphere"),
			groundTexture = new c.a.l.g.h("txGround"),
			messageTexture;
	/**
	 * Camera distance swings between parallaxMin and parallaxMax along a sine of parallaxAngle,
	 * which moves by parallaxSpeed degrees each unfrozen frame.
	 */
	public double parallaxMax = 11;
	private double parallaxCurrent = parallaxMax,
			parallaxMin = 7, parallaxSpeed = .5, parallaxAngle = 0;
	/**
	 * Degrees for the two camera sweep axes; rotationSpeeds are added each unfrozen frame, and
	 * scrolling also moves the second angle.
	 */
	private double[] rotationAngles = {0, 0}, rotationSpeeds = {0, 0};
	/**
	 * Scratch vectors that are set back to fixed starting values every frame before rotation, so
	 * rotations never pile up from one frame to the next.
	 */
	private c.a.m.f.a_2 cameraOffset = new c.a.m.f.a_2(0, 0, parallaxCurrent),
			cameraUpAxis = new c.a.m.f.a_2(0, 1, 0),
			cameraBack = new c.a.m.f.a_2(0 , 0, -parallaxCurrent),
			xAxis = new c.a.m.f.a_2(1, 0, 0);
	private int rotRangeX = 25, rotRangeY = 25;
	/**
	 * -1000 means no smoothed value exists yet, which makes smoothValue jump straight to the first
	 * tilt reading; sensorScale is replaced by setSensorsEnabled.
	 */
	private float tiltX = 0, tiltY = 0, smoothTiltX = -1000, smoothTiltY = -1000,
			sensorScale = 30;
	/**
	 * Five-slot ring buffer of scaled tilt readings averaged by onTilt; slots not yet written
	 * count as 0.
	 */
	private int[][] tiltHistory = {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
	private int tiltHistoryIdx = 0;
	/**
	 * Toggled by a downward fling; while set, parallax, rotation, sun motion, shape timing and the
	 * emitter clock all stand still.
	 */
	private boolean frozen = false;
	/**
	 * Accumulated horizontal scroll in pixels, turned into spin and decayed by the frame loop.
	 */
	private float scrollOffset = 0;
	private float messageDuration = 0.5f;
	/**
	 * Start of the current message fade window in milliseconds; -1 tells the next frame to clear
	 * the touch state after a rebuild.
	 */
	private long messageStart = 0;
	private c.a.m.f.a_2 messagePosition = new c.a.m.f.a_2(0, 0, parallaxCurrent - 3);
	/**
	 * touchActive decides whether the message fades in or out, and settingsPending makes the frame
	 * loop open settings once the fade window ends.
	 */
	private boolean touchActive = false, settingsPending = false;
	private a.b.d.h.d gestureDetector;
	private Display display;
	/**
	 * Type codes of the enabled shapes in random order, built by selectShapes and read by
	 * drawShape through shapeCursor.
	 */
	private int[] shapeTypes;
	private com.google.android.gms.analytics.k analyticsTracker;
	/**
	 * Rows of [track index, random key], sorted by the key in shuffleTracks.
	 */
	private double[][] trackOrder;
	/**
	 * Set once music is prepared, or once effects are loaded without music; the constructor clears
	 * it so the first onResume reads volumes.
	 */
	public static boolean musicLoaded;
	private PlanesGaloreRenderer sparkEmitter;
	private Random random;
	private long startTime;
	/**
	 * Static vertex arrays that outlive any renderer instance; each one is loaded only while it is
	 * still null.
	 */
	public static double[][]
			januaryShape, februaryShape, marchShape, aprilShape, mayShape,
			juneShape, julyShape, augustShape, septemberShape, octoberShape,
			novemberShape, decemberShape,
	 		digit0Shape, digit1Shape, digit2Shape, digit3Shape, digit4Shape,
			digit5Shape, digit6Shape, digit7Shape, digit8Shape, digit9Shape,
			mondayShape, tuesdayShape, wednesdayShape, thursdayShape,
			fridayShape, saturdayShape, sundayShape, daysShape,
			toChristmasShape, dayShape, hourMinuteSeparatorShape, minuteSecondSeparatorShape,
			dayDigit0Shape, dayDigit1Shape, dayDigit2Shape, dayDigit3Shape, dayDigit4Shape,
			dayDigit5Shape, dayDigit6Shape, dayDigit7Shape, dayDigit8Shape, dayDigit9Shape,
			compactDayDigit0Shape, compactDayDigit1Shape, compactDayDigit2Shape, compactDayDigit3Shape,
			compactDayDigit4Shape, compactDayDigit5Shape, compactDayDigit6Shape, compactDayDigit7Shape,
			compactDayDigit8Shape, compactDayDigit9Shape;
	private static double[][]
			flake10Shape, flake4Shape, flake6Shape, coneTreeShape,
			torusTreeShape, spiralTreeShape, ballShape, finialShape,
			spiralBallShape, bellsShape, stars4Shape, merryChristmasShape,
			merryScriptShape, angelShape, gingerBreadShape, star5Shape, santaShape;
	private SparkEffect sunRays;
	/**
	 * Static bitmaps that are reused across rebuilds; each is created again only when it is null
	 * or recycled.
	 */
	private static Bitmap flashBitmap, gradientBitmap, sunBitmap, groundBitmap;
	private ColorShiftEffect skyGradient;
	private c.a.f.b_2 skyAnimation;
	private SunSprite sun;

	/**
	 * Reads preferences from the file named by R.string.sh_prefs and resets musicLoaded, so that
	 * the first onResume goes through updateVolumes.
	 */
	public SceneRenderer(Service service) {
		super(service);
		this.service = service;
		musicLoaded = false;
		prefs = c().getSharedPreferences(c().getResources().getString(R.string.sh_prefs), Context.MODE_PRIVATE);
		gestureDetector = new a.b.d.h.d(c(), new GestureListener());
		display = ((WindowManager) service.getSystemService(Service.WINDOW_SERVICE)).getDefaultDisplay();
		analyticsTracker = AnalyticsTrackers.getInstance(service).getTracker(AnalyticsTrackers.AnalyticsTarget.APP);
		analyticsTracker.a(true);
	}

	/**
	 * Turns gestures into field changes that the frame loop acts on later; every handler returns
	 * true.
	 */
	class GestureListener extends GestureDetector.SimpleOnGestureListener {
		private long lastTapTime = System.currentTimeMillis();

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			// Drag vector from the start to the end of the fling in pixels; screen y grows
			// downward, so a positive dy is a downward swipe.
			float dx = e2.getX() - e1.getX(),
					dy = e2.getY() - e1.getY();
			if (getBooleanSetting(R.string.freezeOn, true)) {
				// A mostly vertical downward swipe, longer than a quarter of i() and drifting less
				// than a quarter of j() sideways, toggles the freeze and drops any pending scroll
				// spin.
				if (dy > i()/4 && Math.abs(dx) < j()/4) {
					scrollOffset = 0;
					frozen = !frozen;
				}
			}
			// A swipe of the same size upward requests settings only when the access type
			// preference is swipeUp, and never in preview; setTouchState queues the request for
			// the frame loop.
			if (getBooleanSetting(R.string.settingsOn, true)
					&& getIntSetting(R.string.qAccessType, R.id.doubleTap)
						== R.id.swipeUp) {
				if (dy < -i()/4 && Math.abs(dx) < j()/4) {
					if (!Service.previewActive) setTouchState(true, true);
				}
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// Scroll distances are summed here and the frame loop converts the sum into spin.
			if (getBooleanSetting(R.string.flingOn, true)) {
				scrollOffset += distanceX;

				// Sound plays only for mostly horizontal drags; a positive distanceX, where the
				// finger moved left, selects the left sound.
				if (Math.abs(distanceX) > Math.abs(distanceY)) {
					playFlingSound(distanceX > 0 ? flingSoundLeft : flingSoundRight);
				}
			}
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// With the double-tap access type, a detected double tap queues the settings request
			// unless preview is active.
			if (getBooleanSetting(R.string.settingsOn, true)
					&& getIntSetting(R.string.qAccessType, R.id.doubleTap)
						== R.id.doubleTap) {
				if (!Service.previewActive) setTouchState(true, true);
			}
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (getBooleanSetting(R.string.settingsOn, true)
					&& getIntSetting(R.string.qAccessType, R.id.doubleTap)
						== R.id.doubleTap) {
				// Two confirmed single taps less than 1000 ms apart also count, which accepts taps
				// spaced further apart than the detector's own double-tap window.
				if (!Service.previewActive
						&& System.currentTimeMillis() - lastTapTime < 1000) {
					setTouchState(true, true);
				}
			}
			// Updated on every confirmed tap, whether or not settings were requested.
			lastTapTime = System.currentTimeMillis();
			return true;
		}
	}

	/**
	 * A range above 180 turns the angle into a continuous sweep; otherwise the angle drives a sine
	 * swing of range degrees. Example: sunAngles[1] = 80 with sunRangeY = 15 gives sin(80°)·15 ≈
	 * 14.8 degrees, passed to c in radians.
	 */
	private void applySunAngles(c.a.m.f.a_2 v) {
		v.d(sunRangeX > 180 ?
				Math.toRadians(sunAngles[0])
				: Math.toRadians(Math.sin(Math.toRadians(sunAngles[0])) * sunRangeX));
		v.c(sunRangeY > 180 ?
				Math.toRadians(sunAngles[1])
				: Math.toRadians(Math.sin(Math.toRadians(sunAngles[1])) * sunRangeY));
	}

	/**
	 * Resets the base vectors on each call so the angles are applied fresh; with sunLock the
	 * camera rotation is added as well, so the sun turns along with the camera.
	 */
	private void updateSunPosition() {
		sunPosition.a(0,0,-29);
		sunUpAxis.a(0,1,0);
		if (sunLock) {
			applySunAngles(sunPosition);
			applySunAngles(sunUpAxis);
			applyCameraRotation(sunPosition);
			applyCameraRotation(sunUpAxis);
		} else {
			applySunAngles(sunPosition);
			applySunAngles(sunUpAxis);
		}
		// sun gets the rotated position and up axis, while sun.sprites gets cameraOffset and
		// cameraUpAxis, so updateCamera has to run before this each frame.
		sun.c(sunPosition);
		sun.a(0.0, 0.0, 0.0);
		sun.e(sunUpAxis);
		sun.sprites.c(sunPosition);
		sun.sprites.b(cameraOffset);
		sun.sprites.e(cameraUpAxis);
	}

	/**
	 * Zeroes the averaged tilt and restores the -1000 sentinel so the next smoothing step takes a
	 * new reading directly.
	 */
	private void resetTilt() {
		tiltX = 0;
		tiltY = 0;
		smoothTiltX = -1000;
		smoothTiltY = -1000;
	}

	/**
	 * Only builds the listener; registration happens in setSensorsEnabled, and the return value is
	 * always true.
	 */
	private boolean createSensorListener() {
		sensorListener = new SensorEventListener() {
			@Override
			public void onSensorChanged(SensorEvent event) {
				if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
					float[] values = event.values.clone();
					// Dividing by the magnitude gives a unit vector, so each component lies in
					// [-1, 1] and can be passed to asin in onTilt.
					double norm_Of_g =
							Math.sqrt(values[0] * values[0]
									+ values[1] * values[1]
									+ values[2] * values[2]);
					values[0] /= norm_Of_g;
					values[1] /= norm_Of_g;
					values[2] /= norm_Of_g;
					// Readings whose third component is negative are ignored.
					if (values[2] >= 0) {
						if (display != null) {
							// Components are swapped and negated for each display rotation so the
							// tilt follows the current screen orientation; with no display the
							// ROTATION_0 mapping is used.
							switch (display.getRotation()) {
								case Surface.ROTATION_90:
									onTilt(values[0], -values[1]);
									break;
								case Surface.ROTATION_270:
									onTilt(-values[0], values[1]);
									break;
								case Surface.ROTATION_180:
									onTilt(-values[1], -values[0]);
									break;
								default:
									onTilt(values[1], values[0]);
									break;
							}
						} else {
							onTilt(values[1], values[0]);
						}
					}
				}
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};

		return true;
	}

	/**
	 * Turns each component into degrees with asin, rounds, scales by sensorScale, truncates to int
	 * and stores the pair in the ring buffer, then sets tiltX and tiltY to the buffer average.
	 * Example: x = 0.5 gives 30 degrees, and a sensorScale of 30/90 stores 10.
	 */
	private void onTilt(double x, double y) {
		tiltHistory[tiltHistoryIdx][0] =
				(int) (Math.round(Math.toDegrees(Math.asin(x))) * sensorScale);
		tiltHistory[tiltHistoryIdx][1] =
				(int) (Math.round(Math.toDegrees(Math.asin(y))) * sensorScale);
		tiltHistoryIdx++;
		tiltHistoryIdx %= tiltHistory.length;

		int sumX = 0;
		int sumY = 0;
		for (int i = 0; i < tiltHistory.length; i++) {
			sumX += tiltHistory[i][0];
			sumY += tiltHistory[i][1];
		}
		// Integer division truncates toward zero before the float assignment, so a sum of 47 gives
		// 9.
		tiltX = sumX / tiltHistory.length;
		tiltY = sumY / tiltHistory.length;
	}

	@Override
	protected void a(long elapsedTime, double interval) {
		super.a(elapsedTime, interval);

		if (timeScale > 1) {
			// Counts nominal frame milliseconds only when timeScale exceeds 1; 1000 / 60 is 16 by
			// integer division.
			elapsedAccum += (1000 / frameRate);
		}

		// A queued settings request waits until the message window of messageDuration seconds has
		// passed, then opens settings and skips the rest of this frame.
		if (settingsPending
				&& (System.currentTimeMillis() - messageStart)/1000f
					> messageDuration) {
			settingsPending = false;
			openSettings();
			return;
		}
		if (needsReset) {
			restartScene();
			// Setting -1 makes the next frame call setTouchState(false, false), which clears the
			// touch and settings flags after a rebuild.
			messageStart = -1;
			return;
		}
		if (messageStart == -1) setTouchState(false, false);
		// When messageTexture.h() returns 1, messagePlane.m() is true, nothing is touched and the
		// last window is over, a new window starts. Inside a window the fade direction follows
		// touchActive, and after it an untouched plane is passed h(false).
		if (messageTexture.h() == 1 && messagePlane.m() && !touchActive
				&& (System.currentTimeMillis() - messageStart)/1000f
					> messageDuration){
			messageStart = System.currentTimeMillis();
		} else if ((System.currentTimeMillis() - messageStart)/1000f
				< messageDuration) {
			if (touchActive) fadeInMessage(); else fadeOutMessage();
		} else {
			//animation end: hide message plane
			if (!touchActive && messagePlane.m()) messagePlane.h(false);
		}

		// updateCamera runs first because a locked sun and the sun sprites read the freshly
		// rotated camera vectors.
		updateCamera();
		if (sun != null && sun.sprites != null) updateSunPosition();

		xAxis.a(1, 0, 0);
		a(xAxis);

		// skyPhase grows by speeds[worldColorSpeedIdx]·0.007 per frame, 0.0035 at index 3, and is
		// wrapped before it is handed on so the values stay bounded.
		skyPhase += speeds[worldColorSpeedIdx] * 0.007f;
		skyMaterial.b(skyPhase % (float) (Math.PI * 2));
		if (skyGradient != null)
			skyGradient.setTime(skyPhase % 7.539823f);

		if (!frozen) {
			// parallaxCurrent runs from parallaxMin to parallaxMax: with 7 and 11, angle 90 gives
			// 11 and angle 270 gives 7. At speed 0.5 one full swing takes 720 frames.
			parallaxCurrent = parallaxMin
					+ (Math.sin(Math.toRadians(parallaxAngle)) + 1) * (parallaxMax - parallaxMin) / 2;
			parallaxAngle = (parallaxAngle + parallaxSpeed) % 360;

			for (int i = 0; i < rotationAngles.length; i++) {
				rotationAngles[i] = (rotationAngles[i] + rotationSpeeds[i]) % 360;
			}

			for (int i = 0; i < sunAngles.length; i++) {
				sunAngles[i] = (sunAngles[i] + sunAngleSpeeds[i]) % 360;
			}

			// While frozen only lastFrameTime advances, so on the first unfrozen frame
			// lastFrameTime − currentTime equals the frozen span and is added to pauseOffset; in
			// ordinary frames the two are equal and nothing is added.
			pauseOffset += lastFrameTime - currentTime;
			currentTime = System.currentTimeMillis() / timeScale;
			lastFrameTime = currentTime;
			// The spark material uses fresh wall-clock time and the emitter uses currentTime, both
			// measured from startTime and net of pauseOffset; the material value wraps at
			// 50.265484.
			sparkMaterial.b((System.currentTimeMillis() / timeScale - startTime - pauseOffset)/1000f % 50.265484f);
			sparkEmitter.setTime((currentTime - startTime - pauseOffset)/1000f);
			sparkEmitter.applyCamera(d().b());

			// The shape cycle is skipped when nothing is enabled, which also keeps shapeTypes from
			// being read before selectShapes has filled it.
			if (enabledShapeCount > 0) {
				// Whole seconds since cycleStart must exceed cycleLength. With defaults 2+15+3+5−1
				// = 24, the next shape starts once 25 whole seconds have passed.
				if ((currentTime - pauseOffset - cycleStart)/1000 > cycleLength) {
					// Types 1 and 12 are held. The first trigger draws, sets holdRemaining to
					// shapeDuration and cycleLength to 0, so each following whole second redraws
					// and counts down. With shapeDuration 15 that is one draw plus 15 redraws
					// before the cursor moves on.
					if (shapeTypes[shapeCursor] == 1 || shapeTypes[shapeCursor] == 12) {
						if (holdRemaining == 0) {
							playStartSound();
							drawShape(shapeCursor);
							holdRemaining = shapeDuration;
							cycleLength = 0;
						} else {
							drawShape(shapeCursor);
							holdRemaining--;
							if (holdRemaining == 0) shapeCursor++;
						}
					} else {
						playStartSound();
						drawShape(shapeCursor);
						// Other shapes restore the full cycle length minus one second and move the
						// cursor on at once.
						cycleLength = fadeInTime + shapeDuration + fadeOutTime + timeBetween - 1;
						shapeCursor++;
					}
					// The wrap keeps shapeCursor valid after either branch; cycleStart restarts
					// the timing and shapeFaded re-arms the end sound.
					shapeCursor %= shapeTypes.length;
					cycleStart = currentTime - pauseOffset;
					shapeFaded = false;
				}
				// Once more than fadeInTime + shapeDuration − 1 whole seconds have passed (16 with
				// defaults, so from the 17th second on), the end sound plays once if a fade-out is
				// configured.
				if ((currentTime - pauseOffset - cycleStart)/1000 > fadeInTime + shapeDuration - 1 && !shapeFaded) {
					if (fadeOutTime > 0) playTransformSound(transformSoundEnd);
					shapeFaded = true;
				}
			}
		} else {
			// Frozen frames still feed the material and emitter, but currentTime stays put, so the
			// emitter time stands still; lastFrameTime records the latest frozen moment for the
			// pause accounting above.
			sparkMaterial.b((System.currentTimeMillis() / timeScale - startTime - pauseOffset)/1000f % 50.265484f);
			sparkEmitter.setTime((currentTime - startTime - pauseOffset)/1000f);
			sparkEmitter.applyCamera(d().b());
			lastFrameTime = System.currentTimeMillis() / timeScale;
		}

		// Spin scales with the pending scroll and reaches 5 degrees per frame once it is half of
		// j(); the pending amount loses a twentieth each frame, frozen or not. Example: 200 with
		// j() = 1080 gives about 1.85 degrees and leaves 190.
		float delta = Math.abs(scrollOffset)/(j() / 2);
		if (delta > 1) delta = 1;
		if (scrollOffset > 0) {
			rotationAngles[1] = (rotationAngles[1] - 5 * delta) % 360;
			scrollOffset -= scrollOffset / 20;
		} else if (scrollOffset < 0) {
			rotationAngles[1] = (rotationAngles[1] + 5 * delta) % 360;
			scrollOffset += -scrollOffset / 20;
		}

		// Sun effects run only while a sun exists; sunRotation grows by
		// speeds[sunRaysSpeedIdx]·0.007 per frame, 0.014 at the default index 5, and each consumer
		// gets its own wrapped value.
		if (sunMaterial != null && sun != null) {
			sunRotation += speeds[sunRaysSpeedIdx] * 0.007f;
			sunMaterial.b(sunRotation % 31.415928f);
			sunRays.setTime(sunRotation % 50.265484f);
			sun.setAlpha(sunRotation % 50.265484f);
		}

	}

	/**
	 * Applies in order the smoothed tilt, a sine swing of rotationAngles[0] scaled by rotRangeX,
	 * and for the second angle either the raw angle when rotRangeY exceeds 180 or a sine swing
	 * scaled by rotRangeY. Example: angle 90 with range 25 gives −25 degrees, passed in radians.
	 */
	private void applyCameraRotation(c.a.m.f.a_2 cam) {
		cam.c(Math.toRadians(smoothTiltX));
		cam.d(Math.toRadians(-smoothTiltY));
		cam.c(Math.toRadians(-Math.sin(Math.toRadians(rotationAngles[0])) * rotRangeX));
		if (rotRangeY > 180) {
			cam.d(Math.toRadians(-rotationAngles[1]));
		} else {
			cam.d(Math.toRadians(-Math.sin(Math.toRadians(rotationAngles[1])) * rotRangeY));
		}
	}

	/**
	 * Smooths the tilt first, then resets every vector to its unrotated value at the current
	 * parallax distance before rotating, so rotations are never compounded; the message position
	 * lies 3 units less along the same axis.
	 */
	private void updateCamera() {
		smoothTiltX = smoothValue(tiltX, smoothTiltX);
		smoothTiltY = smoothValue(tiltY, smoothTiltY);

		cameraOffset.a(0, 0, parallaxCurrent);
		cameraUpAxis.a(0,1,0);
		cameraBack.a(0, 0, -parallaxCurrent);
		messagePosition.a(0, 0, parallaxCurrent - 3);
		applyCameraRotation(cameraOffset);
		applyCameraRotation(cameraUpAxis);
		applyCameraRotation(messagePosition);

		// d() and skyDome receive the same offset, origin and up axis, so both follow the camera
		// motion of this frame.
		d().c(cameraOffset);
		d().a(0.0, 0.0, 0.0);
		d().e(cameraUpAxis);
		skyDome.c(cameraOffset);
		skyDome.a(0.0, 0.0, 0.0);
		skyDome.e(cameraUpAxis);

		// messagePlane can still be null before setupMessagePlane has run in the first
		// restartScene.
		if (messagePlane != null) {
			messagePlane.c(messagePosition);
			messagePlane.b(cameraOffset);
			messagePlane.e(cameraUpAxis);
		}

		// cameraBack is rotated last and is not passed on here.
		applyCameraRotation(cameraBack);
	}

	/**
	 * Both play helpers do nothing until reloadSounds has created the pool; they play the accent
	 * at their category volume on both channels, with priority 0, no loop and normal rate.
	 */
	private void playTransformSound(int index) {
		if (soundPool != null) {
			float volume = transformVolume;
			soundPool.play(accentSoundIds[index], volume, volume, 0, 0, 1.0f);
		}
	}

	private void playFlingSound(int index) {
		if (soundPool != null) {
			float volume = flingVolume;
			soundPool.play(accentSoundIds[index], volume, volume, 0, 0, 1.0f);
		}
	}

	/**
	 * Moves a tenth of the remaining gap per call, so 0 toward 10 gives 1, then 1.9, then 2.71; an
	 * old value of −1000 returns the target at once.
	 */
	private float smoothValue(float val, float old) {
		if (old == -1000) return val;
		float dist = Math.abs(val - old);
		float interp = dist/10; //ten cycles to interpolate

		if (old < val) {
			return old + interp;
		} else if (old >= val) {
			return old - interp;
		} else {
			return old;
		}
	}

	/**
	 * Each case passes one shape's vertices, a scale factor and the fade timings to scene, with a
	 * start time in seconds since startTime net of pauseOffset. Types 1 and 12 build the date and
	 * time displays instead, starting 0.1 s later; out-of-range slots and unknown types draw
	 * nothing.
	 */
	private void drawShape(int slot) {
		if (slot >= shapeTypes.length) return;
		switch (shapeTypes[slot]) {
			case 0:
				scene.showShape(merryChristmasShape, 0, 0, 1,
								fadeInTime, shapeDuration, fadeOutTime,
								(currentTime - startTime - pauseOffset)/1000f);
				break;
			case 1:
				scene.buildDateDisplay(0, 0, 1, 1, 0, 0,
						(currentTime - startTime - pauseOffset)/1000f + 0.1f);
				break;
			case 2:
				scene.showShape(flake4Shape, 0, 0, 2.5f,
								fadeInTime, shapeDuration, fadeOutTime,
								(currentTime - startTime - pauseOffset)/1000f);
				break;
			case 3:
				scene.showShape(coneTreeShape, 0, 0, 0.85f,
								fadeInTime, shapeDuration, fadeOutTime,
								(currentTime - startTime - pauseOffset)/1000f);
				break;
			case 4:
				scene.showShape(ballShape, 0, 0, 1.4f,
								fadeInTime, shapeDuration, fadeOutTime,
								(currentTime - startTime - pauseOffset)/1000f);
				break;
			case 5:
				scene.showShape(flake6Shape, 0, 0, 2.5f,
								fadeInTime, shapeDuration, fadeOutTime,
								(currentTime - startTime - pauseOffset)/1000f);
				break;
			case 6:
				scene.showShape(finialShape, 0, 0, 1,
								fadeInTime, shapeDuration, fadeOutTime,
								(currentTime - startTime - pauseOffset)/1000f);
				break;
			case 7:
				scene.showShape(spiralTreeShape, 0, 0, 2,
								fadeInTime, shapeDuration, fadeOutTime,
								(currentTime - startTime - pauseOffset)/1000f);
				break;
			case 8:
				scene.showShape(flake10Shape, 0, 0, 2.5f,
								fadeInTime, shapeDuration, fadeOutTime,
								(currentTime - startTime - pauseOffset)/1000f);
				break;
			case 9:
				scene.showShape(bellsShape, 0, 0, 1,
								fadeInTime, shapeDuration, fadeOutTime,
								(currentTime - startTime - pauseOffset)/1000f);
				break;
			case 10:
				scene.showShape(stars4Shape, 0, 0, 1,
								fadeInTime, shapeDuration, fadeOutTime,
								(currentTime - startTime - pauseOffset)/1000f);
				break;
			case 11:
				scene.showShape(angelShape, 0, 0, 3,
								fadeInTime, shapeDuration, fadeOutTime,
								(currentTime - startTime - pauseOffset)/1000f);
				break;
			case 12:
				scene.buildTimeDisplay(0, 0, 1, 1,
						0, 0,
						(currentTime - startTime - pauseOffset)/1000f + 0.1f);
				break;
			case 13:
				scene.showShape(spiralBallShape, 0, 0, 1.4f,
								fadeInTime, shapeDuration, fadeOutTime,
								(currentTime - startTime - pauseOffset)/1000f);
				break;
			case 14:
				scene.showShape(merryScriptShape, 0, 0, 1,
								fadeInTime, shapeDuration, fadeOutTime,
								(currentTime - startTime - pauseOffset)/1000f);
				break;
			case 15:
				scene.showShape(gingerBreadShape, 0, 0, 1.4f,
								fadeInTime, shapeDuration, fadeOutTime,
								(currentTime - startTime - pauseOffset)/1000f);
				break;
			case 16:
				scene.showShape(star5Shape, 0, 0, 1.6f,
								fadeInTime, shapeDuration, fadeOutTime,
								(currentTime - startTime - pauseOffset)/1000f);
				break;
			case 17:
				scene.showShape(torusTreeShape, 0, 0, 0.85f,
						fadeInTime, shapeDuration, fadeOutTime,
						(currentTime - startTime - pauseOffset)/1000f);
				break;
			case 18:
				scene.showShape(santaShape, 0, 0, 1.4f,
						fadeInTime, shapeDuration, fadeOutTime,
						(currentTime - startTime - pauseOffset)/1000f);
				break;
		}
	}

	/**
	 * Plays the start sound unless all three hold: isHidden() is false, fadeOutTime is 0 and
	 * exactly one shape is enabled.
	 */
	private void playStartSound() {
		if (scene.isHidden()
				|| fadeOutTime != 0
				|| enabledShapeCount != 1) {
			playTransformSound(transformSoundStart);
		}
	}

	/**
	 * Builds divisions·segments points, one ring position per division, each repeated segments
	 * times with random jitter; with 400 and 4 that is 1600 points.
	 */
	private double[][] makeHelixShape(
			c.a.m.f.a_2 center,
			int divisions, int segments, int roughness) {
		c.a.i.b_2 spiral = new c.a.i.b_2(0.07, 1,
				center, new c.a.m.f.a_2(0, 1, 0),
				true);
		double[][] points = new double[divisions * segments][3];
		int idx = 0;
		double radius = 16;
		// With radius 16 and 400 divisions the step is π·16/400 ≈ 0.126 rad, so the angle goes
		// from 16π down to one step.
		double angleStep = Math.PI * radius / divisions;
		c.a.m.f.a_2 currentPos = new c.a.m.f.a_2();
		for (int i = 0; i < divisions; i++) {
			// currentPos is filled from spiral.a for that angle, then its b component is replaced
			// by a linear height from −4.5 up to 4.4775 at i = 399.
			spiral.a(currentPos, (divisions - i) * angleStep);
			currentPos.b = (float) i / divisions * 9 - 4.5f;
			for (int j = 0; j < segments; j++) {
				// randomInt(roughness)/30 adds 0 to (roughness−1)/30 per component, 0 to 0.2 for
				// roughness 7.
				points[idx][0] = currentPos.a_5 + randomInt(roughness)/30f;
				points[idx][1] = currentPos.b + randomInt(roughness)/30f;
				points[idx][2] = currentPos.c_4 + randomInt(roughness)/30f;
				idx ++;
			}
		}
		return points;
	}

	/**
	 * Builds shapeTypes from the shape preferences and loads the vertex data each enabled shape
	 * needs, but only while the static field is still null, so rebuilds reuse earlier loads.
	 */
	private void selectShapes() {
		// One row per shape type, all starting with key 1 and type 0; only rows 0 to
		// enabledShapeCount − 1 are overwritten.
		double[][] shapeOrder = new double[shapeCount][2];

		for (int i = 0; i < shapeCount; i++) {
			shapeOrder[i][0] = 1;
			shapeOrder[i][1] = 0;
		}
		enabledShapeCount = 0;

		if (getBooleanSetting(R.string.shapeMerryChristmas, true)) {
			// Enabled shapes get a random key below 1 and every unused row keeps key 1. After the
			// sort, the first enabledShapeCount rows are exactly the enabled shapes in random order.
			shapeOrder[enabledShapeCount][0] = Math.random();
			shapeOrder[enabledShapeCount][1] = 0;
			enabledShapeCount++;
			if (merryChristmasShape == null) {
				merryChristmasShape = scene.loadObjVertices(R.raw.merry_christmas2, 1, 1);
			}
		}

		// The calendar is off by default and needs all digit, month and weekday shapes.
		if (getBooleanSetting(R.string.shapeCalendar, false)) {
			shapeOrder[enabledShapeCount][0] = Math.random();
			shapeOrder[enabledShapeCount][1] = 1;
			enabledShapeCount++;
			loadDigitShapes();
			loadMonthShapes();
			loadWeekdayShapes();
		}

		if (getBooleanSetting(R.string.shapeSnowFlake1, true)) {
			shapeOrder[enabledShapeCount][0] = Math.random();
			shapeOrder[enabledShapeCount][1] = 2;
			enabledShapeCount++;
			if (flake4Shape == null) {
				flake4Shape = scene.loadObjVertices(R.raw.flake4, 5, 5);
			}
		}

		if (getBooleanSetting(R.string.shapeConeTree, true)) {
			shapeOrder[enabledShapeCount][0] = Math.random();
			shapeOrder[enabledShapeCount][1] = 3;
			enabledShapeCount++;
			if (coneTreeShape == null) {
				coneTreeShape = scene.loadObjVertices(R.raw.cone_tree, 2, 20);
			}
		}

		if (getBooleanSetting(R.string.shapeBall, true)) {
			shapeOrder[enabledShapeCount][0] = Math.random();
			shapeOrder[enabledShapeCount][1] = 4;
			enabledShapeCount++;
			if (ballShape == null) {
				ballShape = scene.loadObjVertices(R.raw.ornament_sphere, 2, 10);
			}
		}

		if (getBooleanSetting(R.string.shapeSnowFlake2, true)) {
			shapeOrder[enabledShapeCount][0] = Math.random();
			shapeOrder[enabledShapeCount][1] = 5;
			enabledShapeCount++;
			if (flake6Shape == null) {
				flake6Shape = scene.loadObjVertices(R.raw.flake6, 5, 5);
			}
		}

		if (getBooleanSetting(R.string.shapeFinialDrop, true)) {
			shapeOrder[enabledShapeCount][0] = Math.random();
			shapeOrder[enabledShapeCount][1] = 6;
			enabledShapeCount++;
			if (finialShape == null) {
				finialShape = scene.loadObjVertices(R.raw.ornament_oval, 2, 10);
			}
		}

		if (getBooleanSetting(R.string.shapeSpiralTree, true)) {
			shapeOrder[enabledShapeCount][0] = Math.random();
			shapeOrder[enabledShapeCount][1] = 7;
			enabledShapeCount++;
			if (spiralTreeShape == null) {
				// The spiral tree is generated rather than loaded, and it uses randomInt, so
				// random has to exist before this runs.
				spiralTreeShape = makeHelixShape(
						new c.a.m.f.a_2(1/10f,0,0),
						400, 4, 7);
			}
		}

		if (getBooleanSetting(R.string.shapeSnowFlake3, true)) {
			shapeOrder[enabledShapeCount][0] = Math.random();
			shapeOrder[enabledShapeCount][1] = 8;
			enabledShapeCount++;
			if (flake10Shape == null) {
				flake10Shape = scene.loadObjVertices(R.raw.flake10, 5, 7);
			}
		}

		if (getBooleanSetting(R.string.shapeBells, true)) {
			shapeOrder[enabledShapeCount][0] = Math.random();
			shapeOrder[enabledShapeCount][1] = 9;
			enabledShapeCount++;
			if (bellsShape == null) {
				bellsShape = scene.loadObjVertices(R.raw.ribbon_bells, 2, 10);
			}
		}

		if (getBooleanSetting(R.string.shape4Stars, true)) {
			shapeOrder[enabledShapeCount][0] = Math.random();
			shapeOrder[enabledShapeCount][1] = 10;
			enabledShapeCount++;
			if (stars4Shape == null) {
				stars4Shape = scene.loadObjVertices(R.raw.stars4, 3, 15);
			}
		}

		if (getBooleanSetting(R.string.shapeAngel, true)) {
			shapeOrder[enabledShapeCount][0] = Math.random();
			shapeOrder[enabledShapeCount][1] = 11;
			enabledShapeCount++;
			if (angelShape == null) {
				angelShape = scene.loadObjVertices(R.raw.angel, 3, 3);
			}
		}

		// The countdown is off by default and needs the digit shapes plus the days, to-christmas
		// and day labels.
		if (getBooleanSetting(R.string.shapeCountdown, false)) {
			shapeOrder[enabledShapeCount][0] = Math.random();
			shapeOrder[enabledShapeCount][1] = 12;
			enabledShapeCount++;
			loadDigitShapes();
			if (daysShape == null) {
				daysShape = scene.loadObjVertices(R.raw.days, 1, 1);
			}
			if (toChristmasShape == null) {
				toChristmasShape = scene.loadObjVertices(R.raw.to_christmas, 1, 1);
			}
			if (dayShape == null) {
				dayShape = scene.loadObjVertices(R.raw.day, 1, 1);
			}
		}

		if (getBooleanSetting(R.string.shapeSpiralBall, true)) {
			shapeOrder[enabledShapeCount][0] = Math.random();
			shapeOrder[enabledShapeCount][1] = 13;
			enabledShapeCount++;
			if (spiralBallShape == null) {
				spiralBallShape = scene.loadObjVertices(R.raw.spiral_sphere6, 3, 10);
			}
		}

		if (getBooleanSetting(R.string.shapeMerryChristmasScript, true)) {
			shapeOrder[enabledShapeCount][0] = Math.random();
			shapeOrder[enabledShapeCount][1] = 14;
			enabledShapeCount++;
			if (merryScriptShape == null) {
				merryScriptShape = scene.loadObjVertices(R.raw.merry_christmas_script, 1, 1);
			}
		}

		if (getBooleanSetting(R.string.shapeGingerBread, true)) {
			shapeOrder[enabledShapeCount][0] = Math.random();
			shapeOrder[enabledShapeCount][1] = 15;
			enabledShapeCount++;
			if (gingerBreadShape == null) {
				gingerBreadShape = scene.loadObjVertices(R.raw.ginger_bread4, 4, 7);
			}
		}

		if (getBooleanSetting(R.string.shapeStar5, true)) {
			shapeOrder[enabledShapeCount][0] = Math.random();
			shapeOrder[enabledShapeCount][1] = 16;
			enabledShapeCount++;
			if (star5Shape == null) {
				star5Shape = scene.loadObjVertices(R.raw.star5, 5, 7);
			}
		}

		if (getBooleanSetting(R.string.shapeTorusTree, true)) {
			shapeOrder[enabledShapeCount][0] = Math.random();
			shapeOrder[enabledShapeCount][1] = 17;
			enabledShapeCount++;
			if (torusTreeShape == null) {
				torusTreeShape = scene.loadObjVertices(R.raw.torus_tree, 3, 15);
			}
		}

		if (getBooleanSetting(R.string.shapeSantaClaus, true)) {
			shapeOrder[enabledShapeCount][0] = Math.random();
			shapeOrder[enabledShapeCount][1] = 18;
			enabledShapeCount++;
			if (santaShape == null) {
				santaShape = scene.loadObjVertices(R.raw.santa_claus, 2, 5);
			}
		}

		// Sorts rows by their key column; Arrays.sort on objects is stable, so the rows with key 1
		// stay behind the random keys below 1.
		Arrays.sort(shapeOrder, new Comparator<double[]>() {
			@Override
			public int compare(double[] lhs, double[] rhs) {
				double result = lhs[0] - rhs[0];

				if (result < 0) {
					return -1;
				} else if (result > 0) {
					return 1;
				} else {
					return 0;
				}
			}
		});
		// With nothing enabled, shapeTypes keeps its previous array or null; the frame loop never
		// reads it then because enabledShapeCount is 0.
		if (enabledShapeCount > 0) {
			shapeTypes = new int[enabledShapeCount];
		}

		for (int i = 0; i < enabledShapeCount; i++) {
			shapeTypes[i] = (int) shapeOrder[i][1];
		}
	}

	/**
	 * Releases the current player, then pairs each track index with a random key and sorts by key,
	 * giving a random order read from trackIndex 0.
	 */
	private void shuffleTracks() {
		releaseMediaPlayer();
		trackPosition = 0;
		trackIndex = 0;
		trackOrder = new double[trackIds.length][2];
		for (int i = 0; i < trackIds.length; i++) {
			trackOrder[i][0] = i; //permanent index
			trackOrder[i][1] = Math.random(); //randomized for sort comparison
		}

		Arrays.sort(trackOrder, new Comparator<double[]>() {

			@Override
			public int compare(double[] lhs, double[] rhs) {
				double result = lhs[1] - rhs[1];

				if (result < 0) {
					return -1;
				} else if (result > 0) {
					return 1;
				} else {
					return 0;
				}
			}
		});
	}

	@Override
	public void onResume() {
		// If music has never loaded, volumes are read and playback or effects start from
		// updateVolumes; otherwise playback resumes.
		super.onResume();
		if (!musicLoaded) {
			updateVolumes();
		} else {
			// Music restarts only when no rebuild is pending and music volume is above 0; a
			// missing trackOrder is reported as an analytics event and replaced by a new shuffle
			// before startMusic indexes into it.
			if (!needsReset && musicVolume > 0) {
				if (trackOrder == null) {
					com.google.android.gms.analytics.e eventBuilder =
							new com.google.android.gms.analytics.e();
					eventBuilder.b("WallpaperRenderer onResume");
					eventBuilder.a("tbPlayList = null");
					analyticsTracker.a(eventBuilder.a());
					shuffleTracks();
				}
				startMusic(false);
			}
		}
		analyticsTracker.a("WP Christmas Sparks visible");
		analyticsTracker.a(new com.google.android.gms.analytics.h().a());
		// The accelerometer is registered only when the sensor preference is on (default on);
		// autoResume resumes the sound effects that onPause paused.
		if (prefs.getBoolean(
				c().getResources().getString(R.string.sensorsOn),
				true)) {
			setSensorsEnabled(true);
		}
		if (soundPool != null) soundPool.autoResume();
	}

	/**
	 * Does nothing before createSensorListener has run; registers the accelerometer at
	 * SENSOR_DELAY_UI when the device has one, and unregisters it when disabling.
	 */
	private void setSensorsEnabled(boolean enable) {
		if (sensorListener == null) return;

		if (enable) {
			int sensorType = -1;
			Sensor accelerometer =
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (accelerometer != null) {
				sensorType = R.id.accelerometer;
			}
			if (sensorType == R.id.accelerometer) {
				sensorManager.registerListener(sensorListener,
						sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
						SensorManager.SENSOR_DELAY_UI);
			}

			// The range preference is divided by 90, so the default 30 gives a scale of about
			// 0.333.
			sensorScale =
					getIntSetting(R.string.sensorRange, 30) / 90f;
		} else {
			sensorManager.unregisterListener(sensorListener);
		}
	}

	/**
	 * Maps a 0–100 preference (default 50) onto a curve that divides the volume by 1.43 for every
	 * 5 points below 100: 100 gives 1, 50 gives about 0.028, and 0 stays 0, which silences that
	 * category.
	 */
	private float loadVolume(int idPreference) {
		double volume = getIntSetting(idPreference, 50);
		if (volume > 0) {
			volume = 1 / Math.pow(1.43f, (100 - volume) / 5);
		}
		return (float) volume;
	}

	@Override
	public void onPause() {
		// The message state is reset and touch is cleared, then the player is released so its
		// position is saved for onResume, all before the superclass pause; afterwards effects are
		// paused and the accelerometer is unregistered.
		if (messageTexture != null) {
			messagePlane.h(true);
			messageTexture.a(1f);
		}
		setTouchState(false, false);
		releaseMediaPlayer();
		super.onPause();

		if (soundPool != null) soundPool.autoPause();
		analyticsTracker.a("WP Christmas Sparks invisible");
		analyticsTracker.a(
				new com.google.android.gms.analytics.h().a());
		setSensorsEnabled(false);
	}

	/**
	 * Runs after a track completes, when trackIndex has already been advanced. trackPosition is
	 * reset after the release because the release stores the finished player's position; with 12
	 * tracks, index 12 wraps to 0.
	 */
	private void playNextTrack() {
		releaseMediaPlayer();
		trackPosition = 0;
		if (trackIndex >= trackIds.length) {
			trackIndex = 0;
		}
		startMusic(false);
	}

	/**
	 * Resumes an existing player if it is not playing, otherwise creates one for the current
	 * shuffled track. The prepared callback seeks and starts only the player still held in
	 * mediaPlayer, while reloadSounds runs whenever updateAssets is set.
	 */
	private void startMusic(boolean updateAssets) {
		if (mediaPlayer != null) {
			if (!mediaPlayer.isPlaying()) {
				mediaPlayer.start();
			}
		} else {
			mediaPlayer = MediaPlayer.create(service, trackIds[(int) trackOrder[trackIndex][0]]);
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer player) {
					if (player == mediaPlayer) {
						musicLoaded = true;
						player.seekTo(trackPosition);
						player.setVolume(musicVolume, musicVolume);
						player.start();
					}
					if (updateAssets) reloadSounds();
				}
			});
			mediaPlayer.setOnCompletionListener(
					new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mediaPlayer) {
							// Advancing before playNextTrack makes it pick the next entry of the
							// shuffled order.
							trackIndex++;
							playNextTrack();
						}
					});
		}
	}

	/**
	 * Reads all three volumes. With music on, it reshuffles and starts playback, leaving the
	 * effects to the prepared callback when an effect volume is on; with only effects on, it loads
	 * them at once and sets musicLoaded so onResume stops calling this.
	 */
	protected void updateVolumes() {
		musicVolume = loadVolume(R.string.musicVolume);
		transformVolume = loadVolume(R.string.soundTransformVolume);
		flingVolume = loadVolume(R.string.soundFlingVolume);

		if (musicVolume > 0) {
			shuffleTracks();
			if (transformVolume > 0 || flingVolume > 0) {
				startMusic(true);
			} else {
				startMusic(false);
			}
		} else if (transformVolume > 0 || flingVolume > 0) {
			reloadSounds();
			musicLoaded = true;
		}
	}

	@Override
	public void a(MotionEvent event) {
		// Every touch event is forwarded to the gesture detector, whose callbacks are the
		// GestureListener handlers above.
		gestureDetector.a(event);
	}

	/**
	 * Alpha falls linearly over the window: 0.2 s into a 0.5 s window gives 0.6, and once it
	 * reaches 0 the plane is passed h(false).
	 */
	private void fadeOutMessage() {
		float elapsed = ((System.currentTimeMillis() - messageStart)/1000f);
		float alpha = (messageDuration - elapsed)/messageDuration;
		if (alpha <= 0) {
			messageTexture.a(0f);
			messagePlane.h(false);
		} else {
			if (!messagePlane.m()) {
				messagePlane.h(true);
			}
			messageTexture.a(alpha);
		}
	}

	/**
	 * Alpha rises from 0 and is clamped to 1; a plane that is not yet marked by m() is passed
	 * h(true) with alpha 0 first.
	 */
	private void fadeInMessage() {
		float elapsed = ((System.currentTimeMillis() - messageStart)/1000f);
		float alpha = elapsed/messageDuration;
		if (!messagePlane.m()) {
			messagePlane.h(true);
			messageTexture.a(0f);
		}
		if (alpha > 1) {
			messageTexture.a(1f);
		} else {
			messageTexture.a(alpha);
		}
	}

	/**
	 * Both flags are read by the frame loop; restarting messageStart begins a new fade window,
	 * which fades in or out according to active.
	 */
	private void setTouchState(boolean active, boolean settingsRequested) {
		touchActive = active;
		settingsPending = settingsRequested;
		if ((System.currentTimeMillis() - messageStart) > messageDuration) {
			messageStart = System.currentTimeMillis();
		}
	}

	/**
	 * The static groundBitmap is reused when still usable by clearing it and redrawing the decoded
	 * resource into it; otherwise the decoded resource is copied into a new mutable ARGB_8888
	 * bitmap.
	 */
	private void setupGround() {
		groundMaterial = new c.a.l.b_2();
		Bitmap sourceBitmap = BitmapFactory.decodeResource(
				c().getResources(),
				R.drawable.sun_center);
		if (groundBitmap == null || (groundBitmap != null && groundBitmap.isRecycled())) {
			groundBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
		} else {
			groundBitmap.eraseColor(Color.TRANSPARENT);
			Canvas canvas = new Canvas(groundBitmap);
			canvas.drawBitmap(sourceBitmap, 0, 0, null);
			canvas.setBitmap(null);
		}

		if (groundBitmap != null) {
			try {
				groundTexture = new c.a.l.g.h("txGround", groundBitmap);
				// The transparency preference (default 50) is divided by 100 before it is handed
				// to the texture.
				groundTexture.a(
						getIntSetting(R.string.groundTransparency, 50) / 100f);
				groundMaterial.a(groundTexture);
			} catch (c.a.l.g.d.b_2 e) {
				e.printStackTrace();
			}
		}
		// The plane is sized from groundHalfSize and offset by −groundHalfSize·0.35, which is
		// −5.25 with the default half size 15.
		groundPlane = new c.a.o.b_2(groundHalfSize, groundHalfSize, 1, 1);
		groundPlane.g(true);
		groundPlane.b(getIntSetting(R.string.groundColor, 0x810000));
		groundPlane.a(groundMaterial);
		groundPlane.e(true);
		groundPlane.a(c.a.m.f.a_2.b_2.X, 90.0);
		groundPlane.b(0.0, -groundHalfSize * 0.35f, 0.0);
		e().a(groundPlane);
	}

	@Override
	public void a(float offsetX, float offsetY, float xStep, float yStep, int xPixels, int yPixels) {
	}

	/**
	 * Takes down any previous plane, material and texture before building new ones, so repeated
	 * restarts do not stack planes; the new plane starts with h(false) at the message distance.
	 */
	private void setupMessagePlane() {
		if (messagePlane != null) {
			e().b(messagePlane);
			messageMaterial = messagePlane.j();
			if (messageMaterial != null) {
				if (messageTexture != null) {
					messageMaterial.b(messageTexture);
					h().b(messageTexture);
				}
				messageMaterial = null;
			}
			messagePlane = null;
		}
		messageTexture = new c.a.l.g.h("txPlane", R.drawable.msg_box);
		messageTexture.a(-1f, 1f);
		messagePlane = new c.a.o.b_2(2f, 1f, 1, 1);
		messageMaterial = new c.a.l.b_2();
		try {
			messageMaterial.a(messageTexture);
			messageTexture.a(1f);
		} catch (c.a.l.g.d.b_2 e) {
			e.printStackTrace();
		}
		messagePlane.a(messageMaterial);
		messagePlane.g(true);
		messagePlane.h(false);
		messageMaterial.a(0f);
		messagePlane.b(0);
		messagePlane.b(0.0, 0.0, parallaxCurrent - 3);
		e().a(messagePlane);
	}

	@Override
	public void k() {
		sensorManager =
				(SensorManager) c().getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
		createSensorListener();
		d().d(90.0);
		restartScene();
	}

	@Override
	public void a(EGLConfig config, GL10 gl, int width, int height) {
		super.a(config, gl, width, height);
		// Reference time for the spark, emitter and shape clocks, on the same timeScale-divided
		// clock.
		startTime = System.currentTimeMillis() / timeScale;
	}

	/**
	 * Rebuilds the whole scene from preferences; the order of steps matters because later steps
	 * read fields set by earlier ones.
	 */
	private void restartScene() {
		// Passes frameRate / timeScale, 60 by default.
		a(frameRate / timeScale);
		// random must exist before initScene, because selectShapes may build the spiral tree
		// through randomInt.
		random = new Random();

		// applyParallaxSettings runs before setupWorld because computeWorldSize there reads the
		// newly loaded parallaxMax.
		applyParallaxSettings();
		setupWorld();

		scrollOffset = 0;
		resetTilt();

		// The sun rays are detached from the sun material before both references are dropped, and
		// the sun is handed to e().b.
		if (sun != null) {
			sun.release(this);
			if (sunMaterial != null) {
				if (sunRays != null) {
					sunMaterial.b(sunRays);
					sunRays = null;
				}
				sunMaterial = null;
			}
			e().b(sun);
			sun = null;
			System.gc();
		}

		if (scene != null) releaseScene();

		// Timings and colors are read before initScene, since loadFlashBitmap tints with these
		// colors and drawShape uses the timings; the defaults give a cycle length of 24 seconds.
		fadeInTime = getIntSetting(R.string.shapeFadeIn, 2);
		shapeDuration = getIntSetting(R.string.shapeDuration, 15);
		fadeOutTime = getIntSetting(R.string.shapeFadeOut, 3);
		timeBetween = getIntSetting(R.string.shapeTimeBetween, 5);
		cycleLength = fadeInTime + shapeDuration + fadeOutTime + timeBetween - 1;
		cycleLength *= (int) timeScale;
		holdRemaining = 0;

		snowColor1 = getIntSetting(R.string.snowCol1, 0xffff80);
		snowColor2 = getIntSetting(R.string.snowCol2, 0xff6000);
		shapeColor1 = getIntSetting(R.string.shapeCol1, 0xffffff);
		shapeColor2 = getIntSetting(R.string.shapeCol2, 0x606162);
		initScene();
		if (getBooleanSetting(R.string.sunModule, true)
				&& getBooleanSetting(R.string.sunEnable, true))
			setupSun();
		setupMessagePlane();
		shapeCursor = 0;
		cycleStart = System.currentTimeMillis() / timeScale;
		cycleStart -= 1000 * cycleLength; //start next cycle immediately
		needsReset = false;
		frozen = false;
	}

	private void applyParallaxSettings() {
		// Rotation speeds are the preferences divided by 20, so the defaults −5 and 5 give −0.25
		// and 0.25 degrees per frame; the start angles default to 0 and 90.
		int[] rotationPrefs = {R.string.rotSpeedX, R.string.rotSpeedY};
		int[] rotDefaults = {-5, 5};
		d().c(1000d);

		parallaxMin = getIntSetting(R.string.parallaxMin, 7);
		parallaxMax = getIntSetting(R.string.parallaxMax, 11);
		// The stored index must lie in 0 to 7, since it indexes speeds directly.
		parallaxSpeed = speeds[getIntSetting(R.string.parallaxSpeed, 3)];
		parallaxAngle = 0;
		parallaxCurrent = parallaxMax;

		for (int i = 0; i < rotationSpeeds.length; i++) {
			rotationSpeeds[i] =
					getIntSetting(rotationPrefs[i], rotDefaults[i]) / 20f;
		}

		rotRangeX = getIntSetting(R.string.rotRangeX, 25);
		rotRangeY = getIntSetting(R.string.rotRangeY, 25);
		rotationAngles[0] = getIntSetting(R.string.initAngleX, 0);
		rotationAngles[1] = getIntSetting(R.string.initAngleY, 90);
	}

	/**
	 * Each weekday shape is loaded once and then kept in its static field.
	 */
	private void loadWeekdayShapes() {
		if (mondayShape == null) {
			mondayShape = scene.loadObjVertices(
					R.raw.monday, 1, 1);
		}
		if (tuesdayShape == null) {
			tuesdayShape = scene.loadObjVertices(
					R.raw.tuesday, 1, 1);
		}
		if (wednesdayShape == null) {
			wednesdayShape = scene.loadObjVertices(
					R.raw.wednesday, 1, 1);
		}
		if (thursdayShape == null) {
			thursdayShape = scene.loadObjVertices(
					R.raw.thursday, 1, 1);
		}
		if (fridayShape == null) {
			fridayShape = scene.loadObjVertices(
					R.raw.friday, 1, 1);
		}
		if (saturdayShape == null) {
			saturdayShape = scene.loadObjVertices(
					R.raw.saturday, 1, 1);
		}
		if (sundayShape == null) {
			sundayShape = scene.loadObjVertices(
					R.raw.sunday, 1, 1);
		}
	}

	/**
	 * Each month shape is loaded once and then kept in its static field.
	 */
	private void loadMonthShapes() {
		if (januaryShape == null) {
			januaryShape = scene.loadObjVertices(
					R.raw.january, 1, 1);
		}
		if (februaryShape == null) {
			februaryShape = scene.loadObjVertices(
					R.raw.february, 1, 1);
		}
		if (marchShape == null) {
			marchShape = scene.loadObjVertices(
					R.raw.march, 1, 1);
		}
		if (aprilShape == null) {
			aprilShape = scene.loadObjVertices(
					R.raw.april, 1, 1);
		}
		if (mayShape == null) {
			mayShape = scene.loadObjVertices(
					R.raw.may, 1, 1);
		}
		if (juneShape == null) {
			juneShape = scene.loadObjVertices(
					R.raw.june, 1, 1);
		}
		if (julyShape == null) {
			julyShape = scene.loadObjVertices(
					R.raw.july, 1, 1);
		}
		if (augustShape == null) {
			augustShape = scene.loadObjVertices(
					R.raw.august, 1, 1);
		}
		if (septemberShape == null) {
			septemberShape = scene.loadObjVertices(
					R.raw.september, 1, 1);
		}
		if (octoberShape == null) {
			octoberShape = scene.loadObjVertices(
					R.raw.october, 1, 1);
		}
		if (novemberShape == null) {
			novemberShape = scene.loadObjVertices(
					R.raw.november, 1, 1);
		}
		if (decemberShape == null) {
			decemberShape = scene.loadObjVertices(
					R.raw.december, 1, 1);
		}
	}

	/**
	 * Loads three digit sets: bd files with arguments 3 and 5, the same files again with 2 and 5
	 * for the compact set, and d_2 files with 1 and 1, plus two separators.
	 */
	private void loadDigitShapes() {
		if (dayDigit0Shape == null) {
			dayDigit0Shape = scene.loadObjVertices(
					R.raw.bd0, 3, 5);
		}
		if (dayDigit1Shape == null) {
			dayDigit1Shape = scene.loadObjVertices(
					R.raw.bd1, 3, 5);
		}
		if (dayDigit2Shape == null) {
			dayDigit2Shape = scene.loadObjVertices(
					R.raw.bd2, 3, 5);
		}
		if (dayDigit3Shape == null) {
			dayDigit3Shape = scene.loadObjVertices(
					R.raw.bd3, 3, 5);
		}
		if (dayDigit4Shape == null) {
			dayDigit4Shape = scene.loadObjVertices(
					R.raw.bd4, 3, 5);
		}
		if (dayDigit5Shape == null) {
			dayDigit5Shape = scene.loadObjVertices(
					R.raw.bd5, 3, 5);
		}
		if (dayDigit6Shape == null) {
			dayDigit6Shape = scene.loadObjVertices(
					R.raw.bd6, 3, 5);
		}
		if (dayDigit7Shape == null) {
			dayDigit7Shape = scene.loadObjVertices(
					R.raw.bd7, 3, 5);
		}
		if (dayDigit8Shape == null) {
			dayDigit8Shape = scene.loadObjVertices(
					R.raw.bd8, 3, 5);
		}
		if (dayDigit9Shape == null) {
			dayDigit9Shape = scene.loadObjVertices(
					R.raw.bd9, 3, 5);
		}

		if (compactDayDigit0Shape == null) {
			compactDayDigit0Shape = scene.loadObjVertices(
					R.raw.bd0, 2, 5);
		}
		if (compactDayDigit1Shape == null) {
			compactDayDigit1Shape = scene.loadObjVertices(
					R.raw.bd1, 2, 5);
		}
		if (compactDayDigit2Shape == null) {
			compactDayDigit2Shape = scene.loadObjVertices(
					R.raw.bd2, 2, 5);
		}
		if (compactDayDigit3Shape == null) {
			compactDayDigit3Shape = scene.loadObjVertices(
					R.raw.bd3, 2, 5);
		}
		if (compactDayDigit4Shape == null) {
			compactDayDigit4Shape = scene.loadObjVertices(
					R.raw.bd4, 2, 5);
		}
		if (compactDayDigit5Shape == null) {
			compactDayDigit5Shape = scene.loadObjVertices(
					R.raw.bd5, 2, 5);
		}
		if (compactDayDigit6Shape == null) {
			compactDayDigit6Shape = scene.loadObjVertices(
					R.raw.bd6, 2, 5);
		}
		if (compactDayDigit7Shape == null) {
			compactDayDigit7Shape = scene.loadObjVertices(
					R.raw.bd7, 2, 5);
		}
		if (compactDayDigit8Shape == null) {
			compactDayDigit8Shape = scene.loadObjVertices(
					R.raw.bd8, 2, 5);
		}
		if (compactDayDigit9Shape == null) {
			compactDayDigit9Shape = scene.loadObjVertices(
					R.raw.bd9, 2, 5);
		}

		if (digit0Shape == null) {
			digit0Shape = scene.loadObjVertices(
					R.raw.d0_2, 1, 1);
		}
		if (digit1Shape == null) {
			digit1Shape = scene.loadObjVertices(
					R.raw.d1_2, 1, 1);
		}
		if (digit2Shape == null) {
			digit2Shape = scene.loadObjVertices(
					R.raw.d2_2, 1, 1);
		}
		if (digit3Shape == null) {
			digit3Shape = scene.loadObjVertices(
					R.raw.d3_2, 1, 1);
		}
		if (digit4Shape == null) {
			digit4Shape = scene.loadObjVertices(
					R.raw.d4_2, 1, 1);
		}
		if (digit5Shape == null) {
			digit5Shape = scene.loadObjVertices(
					R.raw.d5_2, 1, 1);
		}
		if (digit6Shape == null) {
			digit6Shape = scene.loadObjVertices(
					R.raw.d6_2, 1, 1);
		}
		if (digit7Shape == null) {
			digit7Shape = scene.loadObjVertices(
					R.raw.d7_2, 1, 1);
		}
		if (digit8Shape == null) {
			digit8Shape = scene.loadObjVertices(
					R.raw.d8_2, 1, 1);
		}
		if (digit9Shape == null) {
			digit9Shape = scene.loadObjVertices(
					R.raw.d9_2, 1, 1);
		}
		if (hourMinuteSeparatorShape == null) {
			hourMinuteSeparatorShape = scene.loadObjVertices(
					R.raw.doo_2, 1, 1);
		}
		if (minuteSecondSeparatorShape == null) {
			minuteSecondSeparatorShape = scene.loadObjVertices(
					R.raw.do_2, 1, 1);
		}
	}

	/**
	 * Nulling the field turns both play helpers into no-ops until reloadSounds runs again.
	 */
	private void releaseSoundPool() {
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
	}

	@Override
	public void a(SurfaceTexture surfaceTexture) {
		if (sparkTexture != null) h().b(sparkTexture);
		if (skySphereTexture != null) h().b(skySphereTexture);
		if (messageTexture != null) h().b(messageTexture);
		if (sun != null && sun.centerTexture != null) h().b(sun.centerTexture);
		if (groundTexture != null) h().b(groundTexture);
		super.a(surfaceTexture);
		releaseSoundPool();
		System.gc();
	}

	/**
	 * Preference keys are the strings behind the resource ids, so the same ids work here and in
	 * any code that writes the preferences.
	 */
	public boolean getBooleanSetting(int idPreference,
									 boolean fallbackValue){
		return prefs.getBoolean(c().getResources().getString(idPreference),
				fallbackValue);
	}

	public int getIntSetting(int idPreference, int fallbackValue){
		return prefs.getInt(c().getResources().getString(idPreference),
				fallbackValue);
	}

	/**
	 * Releases the sound pool, then starts Settings with FLAG_ACTIVITY_NEW_TASK so it can start
	 * outside an existing task.
	 */
	private void openSettings() {
		releaseSoundPool();
		Intent i = new Intent(c().getApplicationContext(), Settings.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		c().startActivity(i);
	}

	/**
	 * Saves the position before stopping, calls stop only while playing, then resets and releases
	 * the player and clears the field so startMusic creates a new one.
	 */
	private void releaseMediaPlayer() {
		if (mediaPlayer != null) {
			trackPosition = mediaPlayer.getCurrentPosition();

			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Legacy SoundPool constructor with up to 10 streams on the music stream and quality 0.
	 */
	private void createSoundPool() {
		soundPool =
				new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
	}

	/**
	 * SoundPool.load is asynchronous, so accents played before loading finishes can be silent.
	 */
	private void loadSoundEffects() {
		for (int i = 0; i < accentResIds.length; i++) {
			accentSoundIds[i] = soundPool.load(c(), accentResIds[i], 1);
		}
	}

	/**
	 * Releases any existing pool, creates a new one through SoundPoolManager from Lollipop on and
	 * the legacy constructor before it, then loads the accents if creation succeeded.
	 */
	private void reloadSounds() {
		releaseSoundPool();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			soundPool = new SoundPoolManager().createSoundPool();
		} else {
			createSoundPool();
		}

		if (soundPool != null) {
			loadSoundEffects();
		}
	}

	/**
	 * Rebuilds the sky and optional ground. The sky animation period is reverseSpeeds[index]·12000
	 * ms, 24000 at the default index 3; when that is 0 or both colors match, a static gradient
	 * texture is used instead.
	 */
	private void setupWorld() {
		int color1 = getIntSetting(R.string.worldColor1, 0x210000);
		int color2 = getIntSetting(R.string.worldColor2, 0x810000);
		worldColorSpeedIdx = getIntSetting(R.string.worldColorSpd, 3);
		int skySphereDuration = (int) (reverseSpeeds[worldColorSpeedIdx] * 12000f);
		computeWorldSize();
		releaseWorld();
		skyPhase = 0;
		skyMaterial = new c.a.l.b_2();
		skyMaterial.b(true);

		// The color shift effect is added only when the speed index is above 0; otherwise
		// skyGradient stays null and the frame loop skips it.
		if (worldColorSpeedIdx > 0) {
			skyGradient = new ColorShiftEffect(colorToVector(color1), colorToVector(color2));
			skyMaterial.a(skyGradient);
		}

		if (skySphereDuration > 0
				&& color1 != color2) {
			setupSkyDome(skyMaterial);
			skyAnimation = createSkyAnimation(skyDome, color1, color2, skySphereDuration, 0);
			e().a(skyAnimation);
			skyAnimation.d();
		} else {
			gradientBitmap = createSkyGradient(color1, color2);
			if (gradientBitmap != null) {
				try {
					skySphereTexture = new c.a.l.g.h("skySphere", gradientBitmap);
					skyMaterial.a(skySphereTexture);
					skyMaterial.a(1f);
				} catch (c.a.l.g.d.b_2 e) {
					e.printStackTrace();
				}
			}
			setupSkyDome(skyMaterial);
		}

		// The ground is off by default.
		if (getBooleanSetting(R.string.ground, false)) {
			setupGround();
		}
	}

	/**
	 * Detaches the sky texture and gradient effect from skyMaterial before releaseWorld drops the
	 * material.
	 */
	private void releaseSky() {
		if (skySphereTexture != null) {
			skyMaterial.b(skySphereTexture);
			h().b(skySphereTexture);
		}
		if (skyGradient != null) {
			skyMaterial.b(skyGradient);
			skyGradient = null;
		}
	}

	/**
	 * Each part is handed back only if it exists, so this is also safe to call on the first build,
	 * when everything is still null.
	 */
	private void releaseWorld() {
		if (skyMaterial != null) {
			releaseSky();
			skyMaterial = null;
		}
		if (skyDome != null) {
			if (skyAnimation != null) {
				e().b(skyAnimation);
				skyAnimation = null;
			}
			e().b(skyDome);
			skyDome = null;
		}
		if (groundMaterial != null) {
			if (groundTexture != null) {
				groundMaterial.b(groundTexture);
				h().b(groundTexture);
			}
		}
		if (groundPlane != null) {
			e().b(groundPlane);
			groundPlane = null;
		}
		System.gc();
	}

	/**
	 * Builds a new dome with the given material for each rebuild and hands it to e().a.
	 */
	private void setupSkyDome(c.a.l.b_2 material) {
		skyDome = new c.a.o.c_2(200f, 64, 64);
		skyDome.g(false);
		skyDome.b(0);
		skyDome.a(material);
		skyDome.e(false);
		skyDome.c(true);
		e().a(skyDome);
	}

	/**
	 * Scales the world only beyond the default distance: a parallaxMax of 22 gives a worldSize of
	 * 60 and a half size of 30.
	 */
	private void computeWorldSize() {
		worldSize = 30;
		groundHalfSize = worldSize/2;
		if (parallaxMax > 11) {
			worldSize *= (parallaxMax/11);
			groundHalfSize = worldSize/2;
		}
	}

	/**
	 * Fills a 512×512 bitmap with one line per row, interpolating each channel in integers.
	 * Example: reds 0x21 (33) and 0x81 (129) give 33 + 96·256/512 = 81 on row 256.
	 */
	private Bitmap createSkyGradient(int color1, int color2) {
		int[] color1comp = {0,0,0};
		int[] color2comp = {0,0,0};
		int[] offset = {16, 8, 0};
		int[] pixelDelta = new int[3];
		for (int c = 0; c < 3; c++) {
			color1comp[c] = (color1 >> offset[c]) & 0xff;
			color2comp[c] = (color2 >> offset[c]) & 0xff;
			pixelDelta[c] = color2comp[c] - color1comp[c];
		}
		if (gradientBitmap == null || (gradientBitmap != null && gradientBitmap.isRecycled())) {
			gradientBitmap = Bitmap.createBitmap(
					512, 512, Bitmap.Config.ARGB_8888);
		}
		Canvas gradientCanvas = new Canvas(gradientBitmap);
		Paint linePaint = new Paint();
		linePaint.setColor((color1comp[0] << 16) + 0xff000000 + (color1comp[1] << 8) + color1comp[2]);
		for (int y = 0; y < 512; y++) {
			int currentColor = 0xff000000;
			for (int c = 0; c < 3; c++) {
				currentColor += (color1comp[c] + (pixelDelta[c] * y)/512) << offset[c];
			}
			linePaint.setColor(currentColor);
			gradientCanvas.drawLine(0, y, 512, y, linePaint);
		}
		return gradientBitmap;
	}

	/**
	 * Multiplies the unsigned 32-bit random value by limit and keeps the high 32 bits, giving 0 to
	 * limit − 1; for limit 7, the value 0x80000000 yields 3.
	 */
	public int randomInt(int limit) {
		return (int) ((random.nextInt() & 0xffffffffL)*limit >> 32);
	}

	/**
	 * Detaches the spark texture and emitter from the material, then hands the scene to e().b and
	 * drops it.
	 */
	private void releaseScene() {
		if (sparkMaterial != null) {
			if (sparkTexture != null) {
				sparkMaterial.b(sparkTexture);
				h().b(sparkTexture);
			}
			if (sparkEmitter != null) {
				sparkMaterial.b(sparkEmitter);
				sparkEmitter = null;
			}
			sparkMaterial = null;
		}
		e().b(scene);
		scene = null;
		System.gc();
	}

	/**
	 * Resets the pause accounting so a new scene starts with fresh clocks, then builds the scene,
	 * its spark material and texture, and finally selects shapes.
	 */
	private void initScene() {
		pauseOffset = 0;
		lastFrameTime = 0;
		currentTime = 0;
		scene = new ShapeScene(this);
		scene.h(false);
		sparkMaterial = scene.j();
		sparkMaterial.a(new c.a.l.d.b_2());
		sparkMaterial.a(false);
		scene.g(true);
		scene.d(true);
		// Passes GL_ONE with GL_ONE_MINUS_SRC_ALPHA, or with GL_DST_ALPHA when booster mode is on.
		scene.a(GL10.GL_ONE,
				getBooleanSetting(R.string.boosterMode, false)?
					GL10.GL_DST_ALPHA
					: GL10.GL_ONE_MINUS_SRC_ALPHA);
		sparkMaterial.a(0f);
		try {
			loadFlashBitmap(R.drawable.glare3c16x);
			sparkTexture = new c.a.l.g.h("spark", flashBitmap);
			sparkTexture.a(1f);
			sparkMaterial.a(sparkTexture);
		} catch (c.a.l.g.d.b_2 e) {
			e.printStackTrace();
		}
		sparkEmitter = scene.getSparkEmitter();
		scene.e(false);
		scene.c(true);
		e().a(scene);
		// selectShapes runs after scene exists, since it loads vertices through scene; the
		// surrounding h(false) and h(true) calls bracket the setup.
		selectShapes();
		scene.h(true);
	}

	/**
	 * Copies the glare resource into the reusable static flashBitmap, then recolors a 4×4 atlas:
	 * cells 0 to 9 blend from snow colors to shape colors and cell 10 uses the flash colors.
	 */
	private Bitmap loadFlashBitmap(int resourceId) {
		Bitmap flashBackdropBitmap = BitmapFactory.decodeResource(
				c().getResources(), resourceId);
		if (flashBitmap == null || (flashBitmap != null && flashBitmap.isRecycled())) {
			flashBitmap = flashBackdropBitmap.copy(Bitmap.Config.ARGB_8888, true);
		} else {
			flashBitmap.eraseColor(Color.TRANSPARENT);
			Canvas canvas= new Canvas(flashBitmap);
			canvas.drawBitmap(flashBackdropBitmap, 0, 0, null);
			canvas.setBitmap(null);
		}

		c.a.m.f.a_2 minColor = colorToVector(snowColor1),
				maxColor = colorToVector(snowColor2),
				minShape = colorToVector(shapeColor1),
				maxShape = colorToVector(shapeColor2);
		int width = flashBitmap.getWidth(),
				height = flashBitmap.getHeight();
		int[] pixels = new int[width * height];
		flashBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < 10; i++ ) {
			// Cell 0 uses snow colors only and cell 9 shape colors only; cell 3 mixes 6/9 snow
			// with 3/9 shape.
			double snowWeight = (9 - i)/9f;
			double shapeWeight = i/9f;

			c.a.m.f.a_2 currentMinColor = new c.a.m.f.a_2(
					minColor.a_5 * snowWeight + minShape.a_5 * shapeWeight,
					minColor.b * snowWeight + minShape.b * shapeWeight,
					minColor.c_4 * snowWeight + minShape.c_4 * shapeWeight
					),
					currentMaxColor = new c.a.m.f.a_2(
							maxColor.a_5 * snowWeight + maxShape.a_5 * shapeWeight,
							maxColor.b * snowWeight + maxShape.b * shapeWeight,
							maxColor.c_4 * snowWeight + maxShape.c_4 * shapeWeight
					);
			blendTexels(pixels, i,
					currentMinColor, currentMaxColor,
					width, height, 4, 4);
		}
		blendTexels(pixels, 10,
				colorToVector(getIntSetting(R.string.flashCol1, 0x7fffff)),
				colorToVector(getIntSetting(R.string.flashCol2, 0x63ff)),
				width, height, 4, 4);
		flashBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		// The decoded source is recycled once its pixels have been copied into flashBitmap.
		flashBackdropBitmap.recycle();
		return flashBitmap;
	}

	/**
	 * Drops alpha and splits the color into 0–255 channels: 0xffc000 gives (255, 192, 0).
	 */
	private c.a.m.f.a_2 colorToVector(int color) {
		color &= 0xffffff;
		return new c.a.m.f.a_2(
				color >> 16 & 0xff,
				color >> 8 & 0xff,
				color & 0xff);
	}

	// tints one cell of a texture atlas laid out four cells per row
	private void blendTexels(int[] pixels, int cell,
			c.a.m.f.a_2 primaryColor, c.a.m.f.a_2 secondaryColor, int textureWidth,
			int textureHeight, int columns, int rows) {
		// Cell 6 in a 4-column atlas starts at column 2, row 1. The same offsets work for the sun
		// bitmap, where cell 0 with one column covers the whole image.
		int cellWidth = textureWidth / columns,
				cellHeight = textureHeight / rows,
				columnStart = cell % 4 * cellWidth,
				rowStart = cell / 4 * cellHeight;
		for (int y = 0; y < cellHeight; y++) {
			for (int x = 0; x < cellWidth; x++) {
				int pixelX = columnStart + x,
						pixelY = rowStart + y,
						i = pixelX + pixelY * textureWidth;
				// Each pixel keeps its alpha and mixes colors by it: alpha 255 gives the primary
				// color, 0 the secondary, and 128 about half of each.
				double alpha = (pixels[i] >> 24) & 0xff;
				double primaryMix = alpha/255d;
				double secondaryMix = (255d-alpha)/255d;
				pixels[i] =
						((int) alpha << 24)
								|((int) (primaryColor.a_5 * primaryMix + secondaryColor.a_5 * secondaryMix)) << 16
								|((int) (primaryColor.b * primaryMix  + secondaryColor.b * secondaryMix)) << 8
								|(int) (primaryColor.c_4 * primaryMix  + secondaryColor.c_4 * secondaryMix);
			}
		}
	}

	/**
	 * Duration and offset are multiplied by timeScale, and the repeat mode is REVERSE_INFINITE.
	 */
	private c.a.f.b_2 createSkyAnimation(c.a.d target, int color1, int color2, int duration, int offset) {
		c.a.f.c_2 animation = new c.a.f.c_2(color1, color2);
		animation.a(target);
		animation.b(duration * timeScale);
		animation.a(offset * timeScale);
		animation.a(c.a.f.a_2.b_2.REVERSE_INFINITE);
		return animation;
	}

	/**
	 * Builds the sun from preferences: a tinted center bitmap, a ray effect in its own material,
	 * and motion ranges and speeds; updateSunPosition runs before the sun and sprites are handed
	 * to e().a.
	 */
	private void setupSun() {
		c.a.m.f.a_2 sunFilterColor =
				colorToVector(
						getIntSetting(R.string.sunFilterColor, 0xffc000));
		float sunFilterSpeed = speeds[getIntSetting(R.string.sunFilterSpeed, 2)];
		// The disc size index must lie in 0 to 4; the default 2 gives 1.
		float discSize =
				sunDiscSizes[getIntSetting(R.string.sunDiscSize, 2)];
		int[] sunAngleSpeedIDs = {R.string.sunSpeedX, R.string.sunSpeedY};
		int[] sunAngleSpeedDefaults = {-3, -6};
		float[] sunAngleSpeedMultipliers = {1, 1};
		sunLock = getBooleanSetting(R.string.sunLock, false);
		sunRaysSpeedIdx = getIntSetting(R.string.sunRaysSpd, 5);
		sunRaysLength = getIntSetting(R.string.sunRaysLength, 60);
		sunRotation = 0;

		Bitmap innerUncoloredCenter = BitmapFactory.decodeResource(
				c().getResources(), R.drawable.sun_center);
		if (sunBitmap == null || (sunBitmap != null && sunBitmap.isRecycled())) {
			sunBitmap = innerUncoloredCenter.copy(Bitmap.Config.ARGB_8888, true);
		} else {
			sunBitmap.eraseColor(Color.TRANSPARENT);
			Canvas canvas= new Canvas(sunBitmap);
			canvas.drawBitmap(innerUncoloredCenter, 0, 0, null);
			canvas.setBitmap(null);
		}

		int width = sunBitmap.getWidth(),
				height = sunBitmap.getHeight();
		int[] pixels = new int[width * height];
		sunBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		blendTexels(pixels, 0,
				colorToVector(getIntSetting(R.string.sunInnerColor, 0xffffff)),
				colorToVector(getIntSetting(R.string.sunOuterColor, 0x000000)),
				width, height, 1, 1);
		sunBitmap.setPixels(pixels, 0, width, 0, 0, width, height);

		// The second ray length is half of sunRaysLength in integer math: 60 gives 30 and 35 gives
		// 17.
		sun = new SunSprite(
				discSize,
				sunRaysLength, sunRaysLength * 18/36,
				128, 256,
				true, true, true,
				sunBitmap,
				sunFilterColor, sunFilterSpeed);
		sunMaterial = new c.a.l.b_2();
		sunMaterial.b(true);
		sunRays = new SparkEffect(this,
				colorToVector(0x000000),
				colorToVector(getIntSetting(R.string.sunRaysColor, 0xc20000)),
				getIntSetting(R.string.sunRaysIntensity, 35)/100f,
				sunFilterColor, sunFilterSpeed);
		sunMaterial.a(sunRays);
		sun.g(true);
		sun.d(true);

		sun.a(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		sunMaterial.a(new c.a.l.d.b_2());
		sunMaterial.a(false);
		sun.a(sunMaterial);
		sun.e(false);
		sun.c(true);

		// These defaults, 35 and 15, replace the field values of 25 once a sun is built.
		sunRangeX = getIntSetting(R.string.sunRangeX, 35);
		sunRangeY = getIntSetting(R.string.sunRangeY, 15);

		// Speeds are the preferences divided by 20, so the defaults −3 and −6 give −0.15 and −0.3
		// degrees per frame.
		for (int i = 0; i < sunAngleSpeeds.length; i++) {
			sunAngleSpeeds[i] =
					sunAngleSpeedMultipliers[i]
							* getIntSetting(sunAngleSpeedIDs[i], sunAngleSpeedDefaults[i])
							/ 20f;
		}
		sunAngles[0] = getIntSetting(R.string.sunAzimuth, 0);
		sunAngles[1] = getIntSetting(R.string.sunAngle, 80);

		updateSunPosition();
		e().a(sun);
		e().a(sun.sprites);
		// The decoded center is recycled once it has been copied into the static sunBitmap.
		innerUncoloredCenter.recycle();
	}
}
