// Plain stand-in for the 3-D engine's texture exception, not the real library.
package c.a.l.g.d;

public class b_2 extends Exception {
}
