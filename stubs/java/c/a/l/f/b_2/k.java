// Plain stand-in for the 3-D engine's shader float value, not the real library.
package c.a.l.f.b_2;

public class k extends u {
	public k(Object nameOrValue) { super(nameOrValue); }
}
