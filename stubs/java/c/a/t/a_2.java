// Plain stand-in for the 3-D engine's surface options, not the real library.
package c.a.t;

public class a_2 {
	public enum a_3 { MULTISAMPLING }
}
