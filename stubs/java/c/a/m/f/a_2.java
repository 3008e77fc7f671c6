// Plain stand-in for the 3-D engine's vector, not the real library.
package c.a.m.f;

public class a_2 {
	public enum b_2 { X, Z }

	public double a_5, b, c_4;

	public a_2() { }
	public a_2(double x, double y, double z) { a(x, y, z); }

	public void a(double x, double y, double z) { a_5 = x; b = y; c_4 = z; }

	/** Turns the vector about the X axis by the angle in radians. */
	public void c(double angle) {
		double cos = Math.cos(angle), sin = Math.sin(angle), y = b;
		b = y * cos - c_4 * sin;
		c_4 = y * sin + c_4 * cos;
	}

	/** Turns the vector about the Y axis by the angle in radians. */
	public void d(double angle) {
		double cos = Math.cos(angle), sin = Math.sin(angle), x = a_5;
		a_5 = x * cos + c_4 * sin;
		c_4 = -x * sin + c_4 * cos;
	}
}
