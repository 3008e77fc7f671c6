// Plain stand-in for the 3-D engine's shader value, not the real library. It records nothing.
package c.a.l.f.b_2;

/** Every operation gives the one placeholder n, which is a subtype of each value type. */
public class u {
	public u(Object nameOrValue) { }

	public n a(Object... args) { return n.ANY; }
	public n b(Object... args) { return n.ANY; }
	public n c(Object... args) { return n.ANY; }
	public n d(Object... args) { return n.ANY; }
	public n e(Object... args) { return n.ANY; }
	public n f(Object... args) { return n.ANY; }
	public n g(Object... args) { return n.ANY; }
	public n h(Object... args) { return n.ANY; }
	public n i(Object... args) { return n.ANY; }
	public n j(Object... args) { return n.ANY; }
	public n k(Object... args) { return n.ANY; }
	public n m(Object... args) { return n.ANY; }
	public n n(Object... args) { return n.ANY; }
	public n o(Object... args) { return n.ANY; }
	public n p(Object... args) { return n.ANY; }
	public n q(Object... args) { return n.ANY; }
	public n r(Object... args) { return n.ANY; }
	public n s(Object... args) { return n.ANY; }
	public n t(Object... args) { return n.ANY; }
}
