// Plain stand-in for the 3-D engine's shader vec4 value, not the real library.
package c.a.l.f.b_2;

public class t extends k {
	public t(Object nameOrValue) { super(nameOrValue); }
}
