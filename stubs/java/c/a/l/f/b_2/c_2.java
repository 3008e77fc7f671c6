// Plain stand-in for the 3-D engine's shader globals, not the real library.
package c.a.l.f.b_2;

public enum c_2 { G_COLOR, G_POSITION, G_TEXTURE_COORD, U_TIME }
