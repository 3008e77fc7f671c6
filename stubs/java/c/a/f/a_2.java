// Plain stand-in for the 3-D engine's animation options, not the real library.
package c.a.f;

public abstract class a_2 {
	public enum b_2 { REVERSE_INFINITE }
}
