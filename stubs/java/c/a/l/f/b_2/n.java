// Plain stand-in for the 3-D engine's shader mat4 value, not the real library.
package c.a.l.f.b_2;

public class n extends r {
	public static final n ANY = new n("");

	public n(Object nameOrValue) { super(nameOrValue); }
}
