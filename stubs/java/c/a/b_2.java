// Plain stand-in for the 3-D engine's buffer info, not the real library.
package c.a;

public class b_2 {
	public int a;
	public c.a.c_2.a_2 type;
	public java.nio.Buffer buffer;
	public int target;
}
