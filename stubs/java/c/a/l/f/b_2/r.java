// Plain stand-in for the 3-D engine's shader vec2 value, not the real library.
package c.a.l.f.b_2;

public class r extends s {
	public r(Object nameOrValue) { super(nameOrValue); }
}
