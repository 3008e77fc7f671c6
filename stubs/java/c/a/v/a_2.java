// Plain stand-in for the 3-D engine's wallpaper service, not the real library.
package c.a.v;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public abstract class a_2 extends WallpaperService {

	/** Hands the system's engine callbacks on to the renderer and draws its frames while visible. */
	public class a_3 extends WallpaperService.Engine {
		private final c.a.p.d renderer;
		private final Handler handler = new Handler(Looper.getMainLooper());
		private boolean surfaceReady, shown;
		private final Runnable frame = new Runnable() {
			@Override
			public void run() {
				if (!surfaceReady || !shown) return;
				// Frames run on the main looper with a null GL10 and no GL context, so nothing is
				// drawn to the surface.
				renderer.onDrawFrame(null);
				handler.postDelayed(this, (long) (1000 / renderer.getFrameRate()));
			}
		};

		public a_3(Context context, c.a.p.d renderer, c.a.t.a_2.a_3 antiAliasing) {
			// The context and the anti-aliasing option are ignored.
			this.renderer = renderer;
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			Rect size = holder.getSurfaceFrame();
			renderer.a(null, null, size.width(), size.height());
			renderer.k();
			surfaceReady = true;
			draw();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			shown = visible;
			if (visible) {
				renderer.onResume();
				draw();
			} else {
				handler.removeCallbacks(frame);
				renderer.onPause();
			}
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			renderer.a(event);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels) {
			renderer.a(xOffset, yOffset, xStep, yStep, xPixels, yPixels);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			surfaceReady = false;
			handler.removeCallbacks(frame);
			renderer.a((SurfaceTexture) null);
			super.onSurfaceDestroyed(holder);
		}

		private void draw() {
			handler.removeCallbacks(frame);
			handler.post(frame);
		}
	}
}
