// Plain stand-in for the 3-D engine's spiral curve, not the real library.
package c.a.i;

public class b_2 {
	private final double spread, rise;
	private final c.a.m.f.a_2 center;

	public b_2(double spread, double rise, c.a.m.f.a_2 center, c.a.m.f.a_2 upAxis, boolean clockwise) {
		this.spread = spread;
		this.rise = rise;
		// upAxis and clockwise are ignored, so points always rise along y.
		this.center = center;
	}

	/** Puts the point at angle t (radians) in result: the radius grows with t. */
	public void a(c.a.m.f.a_2 result, double t) {
		result.a(center.a_5 + spread * t * Math.cos(t), center.b + rise * t, center.c_4 + spread * t * Math.sin(t));
	}
}
