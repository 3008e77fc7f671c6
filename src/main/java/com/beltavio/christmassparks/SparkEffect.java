/*
 * Supplies a shader material, built with the VERTEX_SHADER_FRAGMENT type, whose code animates each
 * color channel between a start color and an end color from texture coordinates and time. It adds
 * an intensity term and an optional filter that changes over time. The effect returns the material
 * from a() and null from b(). The motion comes from the built-in U_TIME, while applyFilter is
 * driven by the custom uTime2 uniform that setTime feeds through f(). The constructor arguments
 * and the renderer's sunRaysLength are read when g() generates the shader code, not on each frame.
 */
package com.beltavio.christmassparks;

import android.opengl.GLES20;

public class SparkEffect implements c.a.l.e.b_2
{
    /**
     * Kept only so that g() can read sunRaysLength while building the shader code.
     */
    private SceneRenderer config;
    private SparkMaterial material;

    private float startRed;
    private float startGreen;
    private float startBlue;

    private float endRed;
    private float endGreen;
    private float endBlue;

    /**
     * Halved in g(), so an intensity of 1.5 enters the shader as 0.75.
     */
    private float intensity;

    /**
     * Each holds 1 minus the component divided by 255, so 255 gives 0 and 51 gives 0.8.
     */
    private float invRed;
    private float invGreen;
    private float invBlue;
    private float filterStrength;

    public SparkEffect(SceneRenderer config, c.a.m.f.a_2 startColor, c.a.m.f.a_2 endColor,
                       float intensity, c.a.m.f.a_2 invertColor, final float strength)
    {
        super();
        this.config = config;
        this.startRed = (float) startColor.a_5;
        this.startGreen = (float) startColor.b;
        this.startBlue = (float) startColor.c_4;

        this.endRed = (float) endColor.a_5;
        this.endGreen = (float) endColor.b;
        this.endBlue = (float) endColor.c_4;

        this.intensity = intensity;

        this.invRed = 1.0f - ((float) invertColor.a_5 / 255.0f);
        this.invGreen = 1.0f - ((float) invertColor.b / 255.0f);
        this.invBlue = 1.0f - ((float) invertColor.c_4 / 255.0f);
        this.filterStrength = strength;

        material = new SparkMaterial();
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

    /**
     * Stores the value for the material's next f() upload; it drives only the filter, not the main
     * motion.
     */
    public void setTime(final float time)
    {
        material.setTime(time);
    }

    private class SparkMaterial extends c.a.l.f.a_2 implements c.a.l.f.d
    {
        private float time;
        private c.a.l.f.b_2.k timeUniform;
        private int timeLocation;

        public SparkMaterial()
        {
            super(c.a.l.f.a_2.c_2.VERTEX_SHADER_FRAGMENT);
            time = 0;

            // o() must run here so that timeUniform is set before g() or applyFilter reads it.
            o();
        }

        // Mixes the filter color into the output when a filter strength is set.
        private void applyFilter(final c.a.l.f.b_2.t outColor)
        {
            final c.a.l.f.b_2.u filterFactor = new c.a.l.f.b_2.k("filterFactor");
            final c.a.l.f.b_2.t filterColor = new c.a.l.f.b_2.t("filterColor");

            // A strength that is zero, negative or NaN skips the filter entirely.
            if (filterStrength > 0.0f)
            {
                // Unlike ColorFilterEffect, this factor uses uTime2 from setTime rather than
                // U_TIME.
                filterFactor.b(j(timeUniform.g(new c.a.l.f.b_2.k(filterStrength))).a(1.0f));
                filterFactor.b(filterFactor.f(2.0f));

                filterColor.b(outColor);
                filterColor.p().b(new c.a.l.f.b_2.k(1.0f).h(new c.a.l.f.b_2.k(invRed).g(filterFactor)));
                filterColor.o().b(new c.a.l.f.b_2.k(1.0f).h(new c.a.l.f.b_2.k(invGreen).g(filterFactor)));
                filterColor.n().b(new c.a.l.f.b_2.k(1.0f).h(new c.a.l.f.b_2.k(invBlue).g(filterFactor)));

                outColor.q().d(filterColor.q());
            }
        }

        @Override
        public void a(int program)
        {
            // The name must match the one declared in o(); timeLocation stays 0 until this runs.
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
            final c.a.l.f.b_2.k uTime = (c.a.l.f.b_2.k) e(c.a.l.f.b_2.c_2.U_TIME);

            c.a.l.f.b_2.u x = new c.a.l.f.b_2.k("x");
            x.b(texCoord.i());
            c.a.l.f.b_2.u y = new c.a.l.f.b_2.k("y");
            y.b(texCoord.j());

            c.a.l.f.b_2.u val = new c.a.l.f.b_2.k("color");

            final c.a.l.f.b_2.u scaledTime = new c.a.l.f.b_2.k("scaledTime");
            scaledTime.b(uTime.g(2.0f));

            final c.a.l.f.b_2.u waveX = new c.a.l.f.b_2.k("waveX");
            waveX.b(x);
            final c.a.l.f.b_2.u waveY = new c.a.l.f.b_2.k("waveY");
            waveY.b(y);

            final c.a.l.f.b_2.u explodeSpeed = new c.a.l.f.b_2.k("explodeSpd");
            // sunRaysLength is divided by 36 in Java and passed in as a constant, so 72 gives 2.0;
            // a later change reaches only a shader generated afterwards.
            explodeSpeed.b(new c.a.l.f.b_2.k(config.sunRaysLength / 36f));

            final c.a.l.f.b_2.u innerExpr = waveY.g(18.84f).g(explodeSpeed)
                    .a(scaledTime.f(2f).g(-5f))
                    .a(new c.a.l.f.b_2.k(12f).g(j(waveX.g(37.68f).a(0f).a(j(scaledTime.g(0.3f)).g(2f)))));
            val.b(j(innerExpr));

            final c.a.l.f.b_2.u innerExpr2 = waveY.g(12.56f).g(explodeSpeed)
                    .a(scaledTime.f(2f).g(-6f))
                    .a(new c.a.l.f.b_2.k(8f).g(j(waveX.g(31.400002f).a(3.14f).h(j(scaledTime.g(0.2f)).g(3f)))));
            val.c(j(innerExpr2));
            val.b(val.f(4f).a(0.5f));

            final c.a.l.f.b_2.u rgbl = new c.a.l.f.b_2.k("rgbl");
            // This uses the raw y, not waveY, with the same 3.14 factor.
            rgbl.b(d(y.g(3.14f)));

            rgbl.c(1f);
            rgbl.d(intensity / 2f);

            // Each channel goes from the start color towards the end color by the animated value.
            outColor.p().b(val.g(endRed - startRed).f(255.0f).a(new c.a.l.f.b_2.k(startRed).f(255f)));
            // The channel differences are Java constants; for example, a start green of 40 and an
            // end of 240 give 200.
            outColor.o().b(val.g(endGreen - startGreen).f(255.0f).a(new c.a.l.f.b_2.k(startGreen).f(255f)));
            outColor.n().b(val.g(endBlue - startBlue).f(255.0f).a(new c.a.l.f.b_2.k(startBlue).f(255f)));

            outColor.q().d(rgbl);

            outColor.t().b(0.0f);

            // applyFilter comes last because it copies outColor as built so far, including rgbl
            // and t(), into filterColor.
            applyFilter(outColor);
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

            // Declares uTime2 as a FLOAT uniform after super.o() and keeps its handle for g() and
            // applyFilter.
            timeUniform = (c.a.l.f.b_2.k) d("uTime2", c.a.l.f.b_2.b_3.FLOAT);
        }
    }
}
