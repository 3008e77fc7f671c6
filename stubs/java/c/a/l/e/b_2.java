// Plain stand-in for the 3-D engine's material plugin, not the real library.
package c.a.l.e;

public interface b_2 {
	void a(int program);
	void d();
	c.a.l.f.d a();
	c.a.l.f.d b();
	c.a.l.b_2.b_3 c();
}
