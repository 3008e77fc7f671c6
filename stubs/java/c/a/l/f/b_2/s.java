// Plain stand-in for the 3-D engine's shader vec3 value, not the real library.
package c.a.l.f.b_2;

public class s extends t {
	public s(Object nameOrValue) { super(nameOrValue); }
}
