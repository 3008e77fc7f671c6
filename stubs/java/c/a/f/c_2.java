// Plain stand-in for the 3-D engine's colour animation, not the real library.
package c.a.f;

public class c_2 extends b_2 {
	public c_2(int fromColor, int toColor) { }
}
