/*
 * Supplies a shader material, built with the VERTEX_SHADER_FRAGMENT type, whose code animates each
 * output color channel between a start color and an end color using texture coordinates and time.
 * The effect returns the material from a() and null from b(). Two time inputs drive it: the
 * built-in U_TIME, and a custom float uniform uTime2. The material declares uTime2 in o(), locates
 * it in a(int) and uploads it in f(), using the value last passed to setTime. The colors are kept
 * as raw component values and are combined with the animated value inside the generated code.
 */
package com.beltavio.christmassparks;

import android.opengl.GLES20;

public class ColorShiftEffect implements c.a.l.e.b_2
{
    private ColorShiftMaterial material;

    /**
     * These are raw component values, cast to float with no scaling at this point.
     */
    private float startRed;
    private float startGreen;
    private float startBlue;

    private float endRed;
    private float endGreen;
    private float endBlue;

    public ColorShiftEffect(c.a.m.f.a_2 startColor, c.a.m.f.a_2 endColor)
    {
        super();
        startRed = (float) startColor.a_5;
        startGreen = (float) startColor.b;
        startBlue = (float) startColor.c_4;

        endRed = (float) endColor.a_5;
        endGreen = (float) endColor.b;
        endBlue = (float) endColor.c_4;

        material = new ColorShiftMaterial();
    }

    @Override
    public void a(int programHandle)
    {
        // Do nothing.
    }

    @Override
    public void d()
    {
        // Do nothing.
    }

    @Override
    public c.a.l.f.d a()
    {
        return material;
    }

    @Override
    public c.a.l.f.d b()
    {
        return null;
    }

    @Override
    public c.a.l.b_2.b_3 c()
    {
        return c.a.l.b_2.b_3.PRE_LIGHTING;
    }

    /**
     * Only stores the value; it reaches the GPU on the material's next f() call.
     */
    public void setTime(final float time)
    {
        material.setTime(time);
    }

    private class ColorShiftMaterial extends c.a.l.f.a_2 implements c.a.l.f.d
    {
        /**
         * Starts at 0, so f() uploads 0 until setTime is called.
         */
        private float time;
        /**
         * Set by a(int); until that runs, it holds Java's default value of 0.
         */
        private int timeLocation;
        private c.a.l.f.b_2.k timeUniform;

        public ColorShiftMaterial()
        {
            super(c.a.l.f.a_2.c_2.VERTEX_SHADER_FRAGMENT);
            time = 0;

            // o() runs inside the constructor so that timeUniform exists before g() builds the
            // shader code that reads it.
            o();
        }

        @Override
        public void a(int program)
        {
            // Looks the uniform up by the same name, uTime2, that o() declares; the two strings
            // must match.
            timeLocation = b(program, "uTime2");
        }

        @Override
        public c.a.l.b_2.b_3 c()
        {
            return c.a.l.b_2.b_3.IGNORE;
        }

        public void setTime(final float time)
        {
            this.time = time;
        }

        @Override
        public void f()
        {
            super.f();
            GLES20.glUniform1f(timeLocation, time);
        }

        @Override
        public void g()
        {
            final c.a.l.f.b_2.r texCoord = (c.a.l.f.b_2.r) e(c.a.l.f.b_2.c_2.G_TEXTURE_COORD);
            final c.a.l.f.b_2.t outColor = (c.a.l.f.b_2.t) e(c.a.l.f.b_2.c_2.G_COLOR);
            final c.a.l.f.b_2.u uTime = e(c.a.l.f.b_2.c_2.U_TIME);

            final c.a.l.f.b_2.u x = new c.a.l.f.b_2.k("x");
            x.b(texCoord.i());
            final c.a.l.f.b_2.u y = new c.a.l.f.b_2.k("y");
            y.b(texCoord.j());
            final c.a.l.f.b_2.u v1 = new c.a.l.f.b_2.k("v1");
            v1.b(k(y.g(y).a(x).g(x)));

            final c.a.l.f.b_2.u val = new c.a.l.f.b_2.k("color");

            final c.a.l.f.b_2.u scaledTime = new c.a.l.f.b_2.k("scaledTime");
            // Two time sources are used. scaledTime comes from the built-in U_TIME, and scaledTime2
            // from uTime2, which is fed by setTime. Both are scaled by 5.
            scaledTime.b(uTime.g(5.0f));
            final c.a.l.f.b_2.u scaledTime2 = new c.a.l.f.b_2.k("scaledTime2");
            scaledTime2.b(timeUniform.g(5.0f));

            final c.a.l.f.b_2.u scaledX = new c.a.l.f.b_2.k("scaledX");
            scaledX.b(x.g(10.0f));
            final c.a.l.f.b_2.u scaledY = new c.a.l.f.b_2.k("scaledY");
            scaledY.b(y.g(5.0f));

            final c.a.l.f.b_2.u innerExpr = scaledX.g(j(scaledTime2.f(2.0f))).a(scaledY.g(d(scaledTime2.f(3.0f)))).g(5.0f).a(scaledTime);

            val.b(j(innerExpr));

            final c.a.l.f.b_2.u cx = new c.a.l.f.b_2.k("cx");
            cx.b(j(scaledTime.f(5.0f)).g(0.5f));
            // cx feeds into its own next expression, so the two cx steps must stay in this order,
            // and so must the cy steps below.
            cx.b(scaledX.a(cx).h(1.0f));

            final c.a.l.f.b_2.u cy = new c.a.l.f.b_2.k("cy");
            cy.b(d(scaledTime2.f(3.0f)).g(0.5f));
            cy.b(scaledY.a(cy).h(1.0f));

            cx.b(cx.g(cx));
            cy.b(cy.g(cy));

            final c.a.l.f.b_2.u v = new c.a.l.f.b_2.k("v");
            v.b(cx);
            v.c(cy);
            v.b(v.g(20.0f).a(new c.a.l.f.b_2.k(1f / 2f)));

            val.c(j(k(v).a(scaledTime)));
            val.b(val.f(6.0f).a(new c.a.l.f.b_2.k(1f / 2f)));

            // Each channel goes from the start color towards the end color by the animated value.
            outColor.p().b(val.g(endRed - startRed).f(255.0f).a(new c.a.l.f.b_2.k(startRed).f(255f)));
            // The channel differences, such as endGreen - startGreen, are worked out in Java and
            // enter the shader as constants; for example, a start of 200 and an end of 50 give
            // -150.
            outColor.o().b(val.g(endGreen - startGreen).f(255.0f).a(new c.a.l.f.b_2.k(startGreen).f(255f)));
            outColor.n().b(val.g(endBlue - startBlue).f(255.0f).a(new c.a.l.f.b_2.k(startBlue).f(255f)));
        }

        @Override
        public String i()
        {
            return "CUSTOM_MATERIAL_FRAGMENT";
        }

        @Override
        public void o()
        {
            super.o();

            // Declares uTime2 as a FLOAT uniform after super.o() and keeps its handle for g().
            timeUniform = (c.a.l.f.b_2.k) d("uTime2", c.a.l.f.b_2.b_3.FLOAT);
        }
    }
}
