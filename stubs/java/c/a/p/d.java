// Plain stand-in for the 3-D engine's renderer base, not the real library.
package c.a.p;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class d {
	private final Context context;
	private final Camera camera = new Camera();
	private final Scene scene = new Scene();
	private final Textures textures = new Textures();
	private int width, height;
	private double frameRate = 60;
	private long firstFrame = -1, lastFrame;

	public d(Context context) { this.context = context; }

	public Context c() { return context; }
	public Context getContext() { return context; }
	public Camera d() { return camera; }
	public Scene e() { return scene; }
	public Textures h() { return textures; }
	public int i() { return height; }
	public int j() { return width; }
	public void a(double framesPerSecond) { frameRate = framesPerSecond; }
	public double getFrameRate() { return frameRate; }
	public void a(c.a.m.f.a_2 sceneRotation) { }

	/** Scene init, run once the surface exists. */
	public void k() { }
	public void a(EGLConfig config, GL10 gl, int width, int height) { this.width = width; this.height = height; }
	public void a(SurfaceTexture surface) { }
	public void onResume() { }
	public void onPause() { }
	public void a(MotionEvent event) { }
	public void a(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels) { }

	/** Called once a frame with the ms since the first frame and the seconds since the last. */
	protected void a(long elapsedTime, double interval) { }

	/**
	 * Unlike a GL renderer, no scene is drawn; each call only times the frame: a first call at
	 * uptime 1000 gives a(0, 0.0), and the next at 1016 gives a(16, 0.016).
	 */
	public void onDrawFrame(GL10 gl) {
		long now = SystemClock.uptimeMillis();
		if (firstFrame < 0) firstFrame = lastFrame = now;
		a(now - firstFrame, (now - lastFrame) / 1000.0);
		lastFrame = now;
	}

	public static class Camera {
		private final c.a.m.f.a_2 position = new c.a.m.f.a_2();
		public c.a.m.f.a_2 b() { return position; }
		public void c(c.a.m.f.a_2 p) { position.a(p.a_5, p.b, p.c_4); }
		public void a(double x, double y, double z) { }
		public void e(c.a.m.f.a_2 upAxis) { }
		public void d(double fieldOfView) { }
		public void c(double farPlane) { }
	}

	public static class Scene {
		public final List<c.a.d> children = new ArrayList<>();
		public void a(c.a.d child) { children.add(child); }
		public void b(c.a.d child) { children.remove(child); }
		public void a(c.a.f.b_2 animation) { }
		public void b(c.a.f.b_2 animation) { }
	}

	public static class Textures {
		public void b(c.a.l.g.h texture) { }
	}
}
