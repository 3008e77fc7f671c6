// Plain stand-in for the 3-D engine's Object3D, not the real library.
package c.a;

public class d {
	private c.a.l.b_2 material;
	private boolean visible = true;

	/**
	 * Unlike the engine's object, every empty method here drops its arguments; only the material
	 * and the visibility flag are stored and read back.
	 */
	public void a(float[] vertices, float[] normals, float[] texCoords, float[] colors, int[] indices, boolean dynamic) { }
	public void a(d child) { }
	public void c(d child) { }
	public void a(c.a.l.b_2 material) { this.material = material; }
	public c.a.l.b_2 j() { return material; }
	public void h(boolean visible) { this.visible = visible; }
	public boolean m() { return visible; }
	public void b(double x, double y, double z) { }
	public void c(c.a.m.f.a_2 p) { }
	public void a(double x, double y, double z) { }
	public void b(c.a.m.f.a_2 lookAt) { }
	public void e(c.a.m.f.a_2 upAxis) { }
	public void a(c.a.m.f.a_2.b_2 axis, double degrees) { }
	public void g(boolean transparent) { }
	public void b(int color) { }
	public void e(boolean doubleSided) { }
	public void c(boolean backSided) { }
	public void d(boolean blending) { }
	public void a(int sourceFactor, int destinationFactor) { }
	/** Reloads the GL data after a context loss. */
	public void o() { }
}
