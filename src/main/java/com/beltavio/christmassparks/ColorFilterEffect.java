/*
 * Supplies a shader material, built with the FRAGMENT_SHADER_FRAGMENT type, that can tint the
 * rendered color with a filter that changes over time. The effect hands out its material only from
 * b(), returns null from a() and reports PRE_LIGHTING, while the material itself reports IGNORE.
 * The constructor turns the invert color and the strength into floats, and g() reads them while it
 * generates the shader code.
 */
package com.beltavio.christmassparks;

public class ColorFilterEffect implements c.a.l.e.b_2
{
    private ColorFilterMaterial filter;
    /**
     * Each inv field holds 1 minus the component divided by 255, so a component of 255 gives 0, 51
     * gives 0.8 and 0 gives 1.
     */
    private float invRed;
    private float invGreen;
    private float invBlue;
    private float filterStrength;

    private class ColorFilterMaterial extends c.a.l.f.a_2 implements c.a.l.f.d
    {
        public ColorFilterMaterial()
        {
            super(c.a.l.f.a_2.c_2.FRAGMENT_SHADER_FRAGMENT);
        }

        // Mixes the filter color into the output when a filter strength is set.
        private void applyFilter(final c.a.l.f.b_2.t outColor, final c.a.l.f.b_2.k uTime)
        {
            final c.a.l.f.b_2.u filterFactor = new c.a.l.f.b_2.k("filterFactor");
            final c.a.l.f.b_2.t filterColor = new c.a.l.f.b_2.t("filterColor");

            // A strength that is zero, negative or NaN emits no filter code, so the color stays as
            // g() left it.
            if (filterStrength > 0.0f)
            {
                // The strength and inv values enter the shader as plain floats at build time, so
                // only a shader generated after a field changes sees the new value.
                filterFactor.b(j(uTime.g(new c.a.l.f.b_2.k(filterStrength))).a(1.0f));
                filterFactor.b(filterFactor.f(2.0f));

                filterColor.b(outColor);
                filterColor.p().b(new c.a.l.f.b_2.k(1.0f).h(new c.a.l.f.b_2.k(invRed).g(filterFactor)));
                filterColor.o().b(new c.a.l.f.b_2.k(1.0f).h(new c.a.l.f.b_2.k(invGreen).g(filterFactor)));
                filterColor.n().b(new c.a.l.f.b_2.k(1.0f).h(new c.a.l.f.b_2.k(invBlue).g(filterFactor)));

                outColor.q().d(filterColor.q());
            }
        }

        @Override
        public c.a.l.b_2.b_3 c()
        {
            return c.a.l.b_2.b_3.IGNORE;
        }

        @Override
        public void g()
        {
            final c.a.l.f.b_2.t outColor = (c.a.l.f.b_2.t) e(c.a.l.f.b_2.c_2.G_COLOR);
            final c.a.l.f.b_2.k uTime = (c.a.l.f.b_2.k) e(c.a.l.f.b_2.c_2.U_TIME);

            outColor.t().d(0.0f);

            applyFilter(outColor, uTime);
        }

        @Override
        public String i()
        {
            return "CUSTOM_MATERIAL_FRAGMENT";
        }
    }

    public ColorFilterEffect(final c.a.m.f.a_2 invertColor, final float strength)
    {
        super();

        this.invRed = 1.0f - ((float) invertColor.a_5 / 255.0f);
        this.invGreen = 1.0f - ((float) invertColor.b / 255.0f);
        this.invBlue = 1.0f - ((float) invertColor.c_4 / 255.0f);
        this.filterStrength = strength;

        filter = new ColorFilterMaterial();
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
        return null;
    }

    @Override
    public c.a.l.f.d b()
    {
        return filter;
    }

    @Override
    public c.a.l.b_2.b_3 c()
    {
        return c.a.l.b_2.b_3.PRE_LIGHTING;
    }
}
