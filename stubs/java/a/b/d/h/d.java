// Plain stand-in for the support library's gesture detector, not the real library.
package a.b.d.h;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class d {
	private final GestureDetector detector;

	public d(Context context, GestureDetector.OnGestureListener listener) {
		detector = new GestureDetector(context, listener);
	}

	public boolean a(MotionEvent event) {
		return detector.onTouchEvent(event);
	}
}
