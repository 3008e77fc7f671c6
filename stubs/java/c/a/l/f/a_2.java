// Plain stand-in for the 3-D engine's shader builder, not the real library. It builds no shader.
package c.a.l.f;

import c.a.l.f.b_2.n;

public abstract class a_2 {
	public enum b_2 { AND, EQUALS, NOT_EQUALS, GREATER_THAN, GREATER_THAN_EQUALS, LESS_THAN, LESS_THAN_EQUALS }
	public enum c_2 { VERTEX_SHADER_FRAGMENT, FRAGMENT_SHADER_FRAGMENT }

	/** A condition of an if block. */
	public static class a_3 {
		public a_3(Object... parts) { }
	}

	public a_2(c_2 type) { }

	public void a(int program) { }
	public int a(int program, String attribute) { return 0; }
	public int b(int program, String uniform) { return 0; }
	public c.a.l.b_2.b_3 c() { return c.a.l.b_2.b_3.IGNORE; }
	public void f() { }
	public void g() { }
	public String i() { return ""; }
	public void o() { }
	public void l() { }
	public void n() { }

	// Shader expressions and statements: each records nothing.
	public n a(Object... args) { return n.ANY; }
	public n b(Object... args) { return n.ANY; }
	public n d(Object... args) { return n.ANY; }
	public n e(Object... args) { return n.ANY; }
	public n f(Object... args) { return n.ANY; }
	public n j(Object... args) { return n.ANY; }
	public n k(Object... args) { return n.ANY; }
}
