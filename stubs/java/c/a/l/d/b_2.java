// Plain stand-in for the 3-D engine's diffuse lighting method, not the real library.
package c.a.l.d;

public class b_2 {
}
