// Plain stand-in for the 3-D engine's texture, not the real library.
package c.a.l.g;

import android.graphics.Bitmap;

public class h {
	private float influence = 1;

	public h(String name) { }
	public h(String name, int resourceId) { }
	public h(String name, Bitmap bitmap) throws c.a.l.g.d.b_2 { }

	public void a(float influence) { this.influence = influence; }
	public float h() { return influence; }
	public void a(float repeatU, float repeatV) { }
}
