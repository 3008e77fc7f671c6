// Plain stand-in for the 3-D engine's plane, not the real library.
package c.a.o;

public class b_2 extends c.a.d {
	public b_2(float width, float height, int segmentsW, int segmentsH) { }
	public b_2(float width, float height, int segmentsW, int segmentsH, c.a.m.f.a_2.b_2 upAxis, boolean texCoords, boolean colors) { }
}
