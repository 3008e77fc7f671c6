// Plain stand-in for the 3-D engine's material, not the real library.
package c.a.l;

import java.util.ArrayList;
import java.util.List;

public class b_2 {
	public enum b_3 { IGNORE, PRE_LIGHTING }

	public final List<c.a.l.e.b_2> plugins = new ArrayList<>();
	public final List<c.a.l.g.h> textures = new ArrayList<>();

	public void a(c.a.l.e.b_2 plugin) { plugins.add(plugin); }
	public void b(c.a.l.e.b_2 plugin) { plugins.remove(plugin); }
	public void a(c.a.l.g.h texture) throws c.a.l.g.d.b_2 { textures.add(texture); }
	public void b(c.a.l.g.h texture) { textures.remove(texture); }
	public void a(c.a.l.d.b_2 diffuseMethod) { }
	public void a(boolean lighting) { }
	public void b(boolean useTime) { }
	public void a(float colorInfluence) { }
	public void b(float time) { }
}
