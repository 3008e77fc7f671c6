// Plain stand-in for the 3-D engine's shader data types, not the real library.
package c.a.l.f.b_2;

public enum b_3 { FLOAT, VEC3, VEC4 }
