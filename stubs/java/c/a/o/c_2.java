// Plain stand-in for the 3-D engine's sphere, not the real library.
package c.a.o;

public class c_2 extends c.a.d {
	public c_2(float radius, int segmentsW, int segmentsH) { }
}
