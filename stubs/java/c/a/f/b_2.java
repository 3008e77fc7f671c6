// Plain stand-in for the 3-D engine's animation, not the real library.
package c.a.f;

public class b_2 {
	public void a(c.a.d target) { }
	public void b(long duration) { }
	public void a(long delay) { }
	public void a(c.a.f.a_2.b_2 repeatMode) { }
	public void d() { }
}
