// Plain stand-in for the 3-D engine's buffer info, not the real library.
package c.a;

public class b_2 {
	/** The GL buffer handle. */
	public int a;
}
