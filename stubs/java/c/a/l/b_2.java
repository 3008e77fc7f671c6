// Plain stand-in for the 3-D engine's material, not the real library.
package c.a.l;

public class b_2 {
	public enum b_3 { IGNORE, PRE_LIGHTING }

	public void a(c.a.l.e.b_2 plugin) { }
	public void b(c.a.l.e.b_2 plugin) { }
	public void a(c.a.l.g.h texture) throws c.a.l.g.d.b_2 { }
	public void b(c.a.l.g.h texture) { }
	public void a(c.a.l.d.b_2 diffuseMethod) { }
	public void a(boolean lighting) { }
	public void b(boolean useTime) { }
	public void a(float colorInfluence) { }
	public void b(float time) { }
}
