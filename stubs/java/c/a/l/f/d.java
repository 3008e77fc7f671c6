// Plain stand-in for the 3-D engine's shader fragment type, not the real library.
package c.a.l.f;

public interface d {
}
