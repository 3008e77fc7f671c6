// Plain stand-in for the 3-D engine's geometry buffer types, not the real library.
package c.a;

public class c_2 {
	public enum a_2 { FLOAT_BUFFER }
}
