/*
 * Builds the vertex stage of a GPU program that draws camera-facing planes. The planes fall and
 * swirl like snow and, on a timed schedule, gather into target positions, hold there with pulsing
 * and flashing, and scatter back. The outer renderer hands its two shader builders to the
 * framework through a() and b(). It forwards buffer handles, phase lengths, time and camera
 * position to the vertex builder, which keeps them in fields. In the vertex builder, o() declares
 * the shader inputs, g() emits the per-vertex code from them, a(int) looks up their locations, and
 * f() binds the buffers and uploads the uniforms for each draw. The setters only change fields, so
 * their values reach the shader at the next f().
 */
package com.beltavio.christmassparks;

import android.opengl.GLES20;

/**
 * Plugs into the framework as a shader pair: a() supplies the vertex builder, b() the fragment
 * builder and c() the tag PRE_LIGHTING, while a(int) and d() add nothing. Both builders are
 * created in the constructor and live as long as the renderer.
 */
public class PlanesGaloreRenderer implements c.a.l.e.b_2 {

    /**
     * Holds every per-draw setting; the public setters of the renderer only forward to it.
     */
    private PlanesGaloreVertexShader vertexShader;
    private PlanesGaloreFragmentShader fragmentShader;
    /**
     * Read by the vertex builder when it emits code in g() and when setTime wraps time, so it must
     * not be null by then.
     */
    private ShapeScene config;

    /**
     * config is stored before the builders are made, and each builder's constructor calls o() at
     * once to declare its inputs.
     */
    public PlanesGaloreRenderer(ShapeScene config) {
        this.config = config;
        vertexShader = new PlanesGaloreVertexShader();
        fragmentShader = new PlanesGaloreFragmentShader();
    }

    /**
     * Overridden method, see base class
     */
    @Override
    public c.a.l.f.d a() {
        // The framework gets the vertex stage here; it is the same builder that the setters below
        // feed.
        return vertexShader;
    }

    /**
     * Forwards the scene time; the wrapped snow and swirl times are derived from it at once but
     * only uploaded at the next draw.
     */
    public void setTime(float time) {
        vertexShader.setTime(time);
    }

    /**
     * Overridden method, see base class
     */
    @Override
    public void a(int program) {

    }

    /**
     * Feeds the target-position buffer, the three phase lengths and the offset that f() subtracts
     * from time to get uTime2. Example: fadeIn 1, duration 3 and fadeOut 2 make a vertex gather
     * for 1, hold for 3 and scatter for 2 time units once time passes timeOffset.
     */
    public void setDigitPositionBuffer(int shapePositionBuffer, float fadeIn, float duration, float fadeOut, float timeOffset) {
        vertexShader.setPlaneParams(shapePositionBuffer, fadeIn, duration, fadeOut, timeOffset);
    }

    /**
     * Only the three coordinates are copied into a float array, so later changes to cameraPosition
     * are not seen until this is called again.
     */
    public void applyCamera(c.a.m.f.a_2 cameraPosition) {
        vertexShader.setCameraPosition(cameraPosition);
    }

    /**
     * Overridden method, see base class
     */
    @Override
    public c.a.l.f.d b() {
        // The framework gets the fragment stage here.
        return fragmentShader;
    }

    /**
     * Feeds the buffer bound to aOldPosition, the points of the previous shape that planes leave
     * at the start of a cycle.
     */
    public void setHiddenPositionBuffer(int oldPositionBuffer) {
        vertexShader.setOldPositionBuffer(oldPositionBuffer);
    }

    /**
     * Overridden method, see base class
     */
    @Override
    public c.a.l.b_2.b_3 c() {
        return c.a.l.b_2.b_3.PRE_LIGHTING;
    }

    /**
     * Feeds aPlaneIdx; in g(), vertices whose index is at least config.visiblePlaneCount are
     * shrunk to one percent.
     */
    public void setIndexBuffer(int planeIdxBuffer) {
        vertexShader.setPlaneIdxBuffer(planeIdxBuffer);
    }

    /**
     * Overridden method, see base class
     */
    @Override
    public void d() {

    }

    /**
     * Feeds aPlanePosition, the base point each plane snows around.
     */
    public void setSparkPositionBuffer(int planePositionBuffer) {
        vertexShader.setPlanePositionBuffer(planePositionBuffer);
    }

    /**
     * Feeds aRotationSpeed, a per-vertex value added into the swirl, pulse and flash phases so
     * that planes do not move in step.
     */
    public void setFlashBuffer(int rotationSpeedBuffer) {
        vertexShader.setRotationSpeedBuffer(rotationSpeedBuffer);
    }

    /**
     * Fragment stage built on the same base; it declares nothing beyond what super.o() sets up.
     */
    private class PlanesGaloreFragmentShader extends c.a.l.f.a_2 implements c.a.l.f.d {

        public PlanesGaloreFragmentShader() {
            super(c.a.l.f.a_2.c_2.FRAGMENT_SHADER_FRAGMENT);
            o();
        }

        @Override
        public c.a.l.b_2.b_3 c() {
            return c.a.l.b_2.b_3.IGNORE;
        }

        @Override
        public void g() {
            c.a.l.f.b_2.t color = (c.a.l.f.b_2.t) e(c.a.l.f.b_2.c_2.G_COLOR);
        }

        @Override
        public String i() {
            return "PLANES_GALORE_VERTEX";
        }

        @Override
        public void o() {
            super.o();
        }
    }

    /**
     * Vertex stage. Its fields hold three kinds of value: GL locations ending in Loc, filled by
     * a(int); host-side values that f() uploads; and builder variables for shader inputs, made in
     * o() and used while g() emits code.
     */
    private class PlanesGaloreVertexShader extends c.a.l.f.a_2 implements c.a.l.f.d {

        /**
         * Every location starts at 0 and stays so until a(int) runs, and f() uses them as they
         * are.
         */
        private int cameraPosLoc;
        private int planePositionLoc;
        private int shapePositionLoc;
        private int rotationSpeedLoc;
        private int oldPositionLoc;
        private int planeIdxLoc;
        private int fadeInLoc;
        private int durationLoc;
        private int fadeOutLoc;
        private int tStartLoc;
        private int time2Loc;
        private int timeSnowModLoc;
        private int time2PiModLoc;
        /**
         * Reused for each upload; setCameraPosition overwrites its three entries.
         */
        private float[] cameraPosArray = {0.0F, 0.0F, 0.0F};
        private c.a.l.f.b_2.s cameraPos;
        private c.a.l.f.b_2.t planePosition;
        private c.a.l.f.b_2.k rotationSpeed;
        private c.a.l.f.b_2.t oldPosition;
        private c.a.l.f.b_2.k planeIdx;
        private c.a.l.f.b_2.k fadeIn;
        private c.a.l.f.b_2.k duration;
        private c.a.l.f.b_2.k fadeOut;
        private c.a.l.f.b_2.k tStart;
        private c.a.l.f.b_2.k timeTwo;
        private c.a.l.f.b_2.k timeSnowMod;
        private c.a.l.f.b_2.k timePiMod;
        /**
         * -1 marks a value not set yet; f() uploads it as is until setPlaneParams runs.
         */
        private float fadeInValue = -1.0F;
        private float durationValue = -1.0F;
        private float fadeOutValue = -1.0F;
        private float timeOffsetValue = -1.0F;
        /**
         * Raw time from setTime; f() uploads time minus timeOffsetValue as uTime2.
         */
        private float time = 0.0F;
        /**
         * Wrapped copies of time made in setTime and uploaded as uTimeSnowMod and uTime2PIMod.
         */
        private float timeSnowModFloat = 0.0F;
        private float time2PiModFloat = 0.0F;
        private int shapePositionBuffer;
        /**
         * Constants taken from config when g() runs, so later config changes reach the emitted
         * code only if g() runs again.
         */
        private c.a.l.f.b_2.k snowSpeed;
        private c.a.l.f.b_2.k swirlRadius;
        private c.a.l.f.b_2.k swirlSpeed;
        /**
         * Compared with aPlaneIdx; taken from config.visiblePlaneCount in g().
         */
        private c.a.l.f.b_2.k planeIdxThreshold;
        private c.a.l.f.b_2.t shapePosition;
        private int planePositionBuffer;
        private int oldPositionBuffer;
        private int rotationSpeedBuffer;
        private int planeIdxBuffer;

        /**
         * Declares the inputs through o() right away, so the fields set there are ready before g()
         * is called.
         */
        public PlanesGaloreVertexShader() {
            super(c.a.l.f.a_2.c_2.VERTEX_SHADER_FRAGMENT);
            o();
        }

        /**
         * Rotates the position so that the plane faces the camera.
         */
        private c.a.l.f.b_2.t rotatePosition(c.a.l.f.b_2.t position) {
            // Vector from the vertex to the camera, built one component at a time.
            c.a.l.f.b_2.s objCamVec = new c.a.l.f.b_2.s("objCamVec");
            objCamVec.a(0.0F, 0.0F, 0.0F);
            objCamVec.k().b(cameraPos.k().h(position.k()));
            objCamVec.m().b(cameraPos.m().h(position.m()));
            objCamVec.s().b(cameraPos.s().h(position.s()));
            // Turn about the vertical axis, found from the x and z parts of that vector and
            // negated.
            c.a.l.f.b_2.u yAngle = new c.a.l.f.b_2.k("yAngle");
            yAngle.b(a(objCamVec.k(), objCamVec.s()).h());
            c.a.l.f.b_2.u xSquared = new c.a.l.f.b_2.k("xSquared");
            xSquared.b(objCamVec.k().g(objCamVec.k()));
            c.a.l.f.b_2.u zSquared = new c.a.l.f.b_2.k("zSquared");
            zSquared.b(objCamVec.s().g(objCamVec.s()));
            // z is replaced by the root of x*x + z*z, the horizontal distance, so the second angle
            // is the tilt above the ground plane.
            objCamVec.s().b(k(xSquared.a(zSquared)));
            c.a.l.f.b_2.u xAngle = new c.a.l.f.b_2.k("xAngle");
            xAngle.b(a(objCamVec.m(), objCamVec.s()));
            // mx starts as the identity and turns in the y-z plane by xAngle; my below turns in
            // the x-z plane by yAngle.
            c.a.l.f.b_2.u mx = new c.a.l.f.b_2.n("mx");
            mx.b(a(1.0F));
            mx.a(1).a(1).b(d(xAngle));
            mx.a(1).a(2).b(j(xAngle));
            mx.a(2).a(1).b(j(xAngle).h());
            mx.a(2).a(2).b(d(xAngle));
            c.a.l.f.b_2.u my = new c.a.l.f.b_2.n("my");
            my.b(a(1.0F));
            my.a(0).a(0).b(d(yAngle));
            my.a(0).a(2).b(j(yAngle).h());
            my.a(2).a(0).b(j(yAngle));
            my.a(2).a(2).b(d(yAngle));
            c.a.l.f.b_2.t rotPos = new c.a.l.f.b_2.t("rotPos");
            // The vertex is multiplied by mx and then by my, so the tilt is applied before the
            // turn about y.
            rotPos.b(position.g(mx).g(my));
            return rotPos;
        }

        /**
         * Lets the position fall like snow and swirls it around its base position.
         */
        private c.a.l.f.b_2.t applySnowMotion(c.a.l.f.b_2.t position, c.a.l.f.b_2.t basePosition) {
            // Adds the base position, then takes base.y back off y and adds groundHalfSize, so y
            // ends as local y plus groundHalfSize plus the fall offset added at the end.
            position.c(basePosition);

            // Y position
            position.m().e(basePosition.m());
            position.m().c(config.renderer.groundHalfSize);
            c.a.l.f.b_2.u yPos = new c.a.l.f.b_2.k("yPos");
            // Fall offset: the wrapped time times snowSpeed, negated, then moved by base.y minus
            // groundHalfSize. Example: timeSnowMod 2, snowSpeed 4, base.y 5 and groundHalfSize 10
            // give -8 + 5 - 10 = -13.
            yPos.b(timeSnowMod.g(snowSpeed.h()));
            yPos.c(basePosition.m().a(new c.a.l.f.b_2.k(-config.renderer.groundHalfSize)));
            // Wraps the offset by -worldSize so a plane that falls past the bottom starts again at
            // the top; -13 with worldSize 20 stays -13.
            yPos.b(e(yPos, new c.a.l.f.b_2.k(-config.renderer.worldSize)));

            // Both conditions must hold: config.clampSnow must equal 1 and yPos must be below
            // -0.85 times renderer.worldSize. Example: with worldSize 20 the limit is -17. clampSnow is a
            // config constant, so that half of the test is the same for every vertex.
            a(
                    new c.a.l.f.a_2.a_3(
                            c.a.l.f.a_2.b_2.AND,
                            new c.a.l.f.b_2.k(config.clampSnow),
                            c.a.l.f.a_2.b_2.EQUALS,
                            new c.a.l.f.b_2.k(1.0F)),
                    new c.a.l.f.a_2.a_3(
                            c.a.l.f.a_2.b_2.AND,
                            yPos,
                            c.a.l.f.a_2.b_2.LESS_THAN,
                            new c.a.l.f.b_2.k(-config.renderer.worldSize * 0.85F))
            );
            {
                // Holds the plane at the limit instead of letting it pass below.
                yPos.b(new c.a.l.f.b_2.k(config.renderer.worldSize * -0.85F));
            }
            n();

            // The swirl runs only when config.swirlRadius and config.swirlSpeed, held in the
            // fields swirlRadius and swirlSpeed, are both above 0. Those fields are set in g()
            // before this method is called.
            a(
                    new c.a.l.f.a_2.a_3(
                            c.a.l.f.a_2.b_2.AND,
                            swirlRadius,
                            c.a.l.f.a_2.b_2.GREATER_THAN,
                            new c.a.l.f.b_2.k(0.0F)),
                    new c.a.l.f.a_2.a_3(
                            c.a.l.f.a_2.b_2.AND,
                            swirlSpeed,
                            c.a.l.f.a_2.b_2.GREATER_THAN,
                            new c.a.l.f.b_2.k(0.0F))
            );
            {
                // Circles x and z around the base point with radius swirlRadius. The angle grows
                // with the wrapped time at a rate of swirlSpeed plus rotationSpeed times pi, so
                // planes with different rotationSpeed turn at different speeds.
                position.k().c(j(rotationSpeed.g((float) Math.PI).a(swirlSpeed).g(timePiMod)).g(swirlRadius));
                position.s().c(d(rotationSpeed.g((float) Math.PI).a(swirlSpeed).g(timePiMod)).g(swirlRadius));
            }
            l();
            l();
            // The fall offset is added last, after both branches have run.
            position.m().c(yPos);
            return position;
        }

        /**
         * Moves position toward shapePosition along their difference, eased by a quarter sine over
         * fadeIn; position itself is changed and returned. applyScaleDouble uses it to go from the
         * old shape to the new one.
         */
        private c.a.l.f.b_2.t morphPosition(c.a.l.f.b_2.t position, c.a.l.f.b_2.t shapePosition, c.a.l.f.b_2.k time2) {
            c.a.l.f.b_2.u di = new c.a.l.f.b_2.t("di");
            di.b(shapePosition.h(position));
            c.a.l.f.b_2.u dt = new c.a.l.f.b_2.k("dt");
            // Time since tStart, clamped to 0..fadeIn by the two branches below.
            dt.b(time2.h(tStart));
            b(new c.a.l.f.a_2.a_3(dt, c.a.l.f.a_2.b_2.LESS_THAN, new c.a.l.f.b_2.k(0.0F)));
            dt.b(new c.a.l.f.b_2.k(0.0F));
            a(new c.a.l.f.a_2.a_3(dt, c.a.l.f.a_2.b_2.GREATER_THAN, fadeIn));
            dt.b(fadeIn);
            l();

            // Maps dt onto 0..pi/2 and takes its sine, so the move starts fast and slows to a
            // stop. Example: fadeIn 2 and dt 1 give sin(pi/4), about 0.71 of the way.
            c.a.l.f.b_2.u dtSin = new c.a.l.f.b_2.k("dtSin");
            dtSin.b(dt);
            dtSin.d(new c.a.l.f.b_2.k(1.5707963267948966));
            dtSin.b(dtSin.f(fadeIn));
            dt.b(j(dtSin));
            position.b(position.a(di.g(dt)));
            return position;
        }

        /**
         * Picks one of 16 cells of a 4x4 texture grid from a progress value; cells are read along
         * a row, then row by row.
         */
        private void selectTexture(c.a.l.f.b_2.k time2Value) {
            c.a.l.f.b_2.u texId = new c.a.l.f.b_2.k("texId");
            c.a.l.f.b_2.k xCoord = new c.a.l.f.b_2.k("xCoord");
            c.a.l.f.b_2.k yCoord = new c.a.l.f.b_2.k("yCoord");

            // Example: progress 0.63 gives texId 6, so xCoord = (6 mod 4)/4 = 0.5 and yCoord =
            // floor(6/4)/4 = 0.25.
            texId.b(f(time2Value.g(10.0F)));

            // Cell of a 4x4 texture grid
            xCoord.b(e(texId, new c.a.l.f.b_2.k(4.0F)).f(4.0F));
            yCoord.b(f(texId.f(4.0F)).f(4.0F));
            setTextureCoord(
                    xCoord,
                    yCoord
            );
        }

        /**
         * Adds the offsets to the texture coordinate global rather than replacing it; each path
         * through g() reaches only one call of this or selectTexture.
         */
        private void setTextureCoord(c.a.l.f.b_2.k xCoordValue, c.a.l.f.b_2.k yCoordValue) {
            c.a.l.f.b_2.r textureCoord = (c.a.l.f.b_2.r) e(c.a.l.f.b_2.c_2.G_TEXTURE_COORD);
            textureCoord.i().c(xCoordValue);
            textureCoord.j().c(yCoordValue);
        }

        /**
         * Same eased move as morphPosition, after which the eased progress also picks the texture
         * cell.
         */
        private c.a.l.f.b_2.t morphToShape(c.a.l.f.b_2.t position, c.a.l.f.b_2.t shapePosition, c.a.l.f.b_2.k time2) {
            c.a.l.f.b_2.u di = new c.a.l.f.b_2.t("di");
            di.b(shapePosition.h(position));
            c.a.l.f.b_2.k dt = new c.a.l.f.b_2.k("dt");
            dt.b(time2.h(tStart));
            b(new c.a.l.f.a_2.a_3(dt, c.a.l.f.a_2.b_2.LESS_THAN, new c.a.l.f.b_2.k(0.0F)));
            dt.b(new c.a.l.f.b_2.k(0.0F));
            a(new c.a.l.f.a_2.a_3(dt, c.a.l.f.a_2.b_2.GREATER_THAN, fadeIn));
            dt.b(fadeIn);
            l();

            c.a.l.f.b_2.u dtSin = new c.a.l.f.b_2.k("dtSin");
            dtSin.b(dt);
            dtSin.d(new c.a.l.f.b_2.k(1.5707963267948966));
            dtSin.b(dtSin.f(fadeIn));
            dt.b(j(dtSin));
            position.b(position.a(di.g(dt)));
            // Scales progress to 0..0.9, so texId runs from 0 to 9 and never reaches 10.
            dt.d(0.9F);
            selectTexture(dt);
            return position;
        }

        /**
         * Reverse of morphToShape: shapePosition, which holds the old shape point here, moves
         * toward position over fadeIn, and the texture cells run backward. shapePosition is
         * changed and returned.
         */
        private c.a.l.f.b_2.t morphFromOldShape(c.a.l.f.b_2.t position, c.a.l.f.b_2.t shapePosition, c.a.l.f.b_2.k time2) {
            c.a.l.f.b_2.u di = new c.a.l.f.b_2.t("di");
            di.b(position.h(shapePosition));
            c.a.l.f.b_2.u dt = new c.a.l.f.b_2.k("dt");
            dt.b(time2.h(tStart));
            b(new c.a.l.f.a_2.a_3(dt, c.a.l.f.a_2.b_2.LESS_THAN, new c.a.l.f.b_2.k(0.0F)));
            dt.b(new c.a.l.f.b_2.k(0.0F));
            a(new c.a.l.f.a_2.a_3(dt, c.a.l.f.a_2.b_2.GREATER_THAN, fadeIn));
            dt.b(fadeIn);
            l();

            c.a.l.f.b_2.u dtSin = new c.a.l.f.b_2.k("dtSin");
            dtSin.b(dt);
            dtSin.d(new c.a.l.f.b_2.k(1.5707963267948966));
            dtSin.b(dtSin.f(fadeIn));
            dt.b(j(dtSin));
            shapePosition.b(shapePosition.a(di.g(dt)));

            c.a.l.f.b_2.k antiDt = new c.a.l.f.b_2.k("antiDt");
            dt.d(new c.a.l.f.b_2.k(0.9F));
            // antiDt falls from 0.9 to 0 as the move goes on, so texId counts down from 9 to 0.
            antiDt.b(new c.a.l.f.b_2.k(0.9F).h(dt));
            selectTexture(antiDt);
            return shapePosition;
        }

        /**
         * Moves shapePosition back toward position during the fade-out phase, which starts after
         * fadeIn plus duration.
         */
        private c.a.l.f.b_2.t morphBackToPlane(c.a.l.f.b_2.t position, c.a.l.f.b_2.t shapePosition, c.a.l.f.b_2.k time2) {
            c.a.l.f.b_2.u di = new c.a.l.f.b_2.t("di");
            di.b(position.h(shapePosition));
            c.a.l.f.b_2.u dt = new c.a.l.f.b_2.k("dt");
            // Example: fadeIn 1, duration 3, fadeOut 2 and time2 5 give dt 1, clamped to 0..2, so
            // the eased share is sin(pi/4), about 0.71.
            dt.b(time2.h(tStart).h(duration).h(fadeIn));
            b(new c.a.l.f.a_2.a_3(dt, c.a.l.f.a_2.b_2.LESS_THAN, new c.a.l.f.b_2.k(0.0F)));
            dt.b(new c.a.l.f.b_2.k(0.0F));
            a(new c.a.l.f.a_2.a_3(dt, c.a.l.f.a_2.b_2.GREATER_THAN, fadeOut));
            dt.b(fadeOut);
            l();

            c.a.l.f.b_2.u dtSin = new c.a.l.f.b_2.k("dtSin");
            dtSin.b(dt);
            dtSin.d(new c.a.l.f.b_2.k(1.5707963267948966));
            dtSin.b(dtSin.f(fadeOut));
            dt.b(j(dtSin));
            shapePosition.b(shapePosition.a(di.g(dt)));

            c.a.l.f.b_2.k antiDt = new c.a.l.f.b_2.k("antiDt");
            dt.d(new c.a.l.f.b_2.k(0.9F));
            antiDt.b(new c.a.l.f.b_2.k(0.9F).h(dt));
            selectTexture(antiDt);
            return shapePosition;
        }

        /**
         * Hold-phase scaling. Inside a short flash window the vertex is scaled by the sine of a
         * wrapped angle times scale times config.flashScale and uses texture cell (0.5, 0.5).
         * Otherwise it pulses through applyPulseScale and uses (0.25, 0.5). The helper variables
         * are declared and zeroed in g() and passed in, so both scale methods share them.
         */
        c.a.l.f.b_2.t applyScaleSingle(c.a.l.f.b_2.k RPi, c.a.l.f.b_2.k curAngle, c.a.l.f.b_2.k startTime,
                                       c.a.l.f.b_2.k endTime, c.a.l.f.b_2.k tWindow, c.a.l.f.b_2.k t0x,
                                       c.a.l.f.b_2.k time0, c.a.l.f.b_2.k mvScale,
                                       c.a.l.f.b_2.k RscaleFactor, c.a.l.f.b_2.k RcurAngleMod, c.a.l.f.b_2.k RflashSize,
                                       c.a.l.f.b_2.t mvShape, c.a.l.f.b_2.k time, float scale,
                                       float pulseSpeed, String mvScaleStr) {
            // scale and pulseSpeed come from config.shapeScale and
            // config.shapePulseSpeed at the call site in g().
            RscaleFactor.b(scale);
            RflashSize.b(config.flashScale);
            RPi.b((float) Math.PI);
            tWindow.b(new c.a.l.f.b_2.k(2.0F));
            t0x.b(new c.a.l.f.b_2.k(160.0F));
            // time0 is time plus a per-vertex offset, wrapped into a 160-unit cycle.
            time0.b(e(rotationSpeed.g(t0x).a(time), t0x));
            // curAngle grows with time at a per-vertex rate, and RcurAngleMod wraps it into 0..pi.
            curAngle.b(rotationSpeed.g(RPi).a(RPi).g(time));
            RcurAngleMod.b(e(curAngle, RPi));
            // startTime = RcurAngleMod/pi and endTime = 1 - startTime, so the test below holds
            // when startTime < time0 < 1 + startTime and flashScale is above 0. That gives one
            // unit of flash per 160-unit cycle. Example: RcurAngleMod pi/4 gives startTime 0.25
            // and a window of 0.25..1.25.
            startTime.b(RcurAngleMod.f(RPi));
            endTime.b(RPi.h(RcurAngleMod));
            endTime.b(endTime.f(RPi));
            a(
                    new c.a.l.f.a_2.a_3(
                            c.a.l.f.a_2.b_2.AND,
                            time0.h(startTime),
                            c.a.l.f.a_2.b_2.GREATER_THAN,
                            new c.a.l.f.b_2.k(0.0F)),
                    new c.a.l.f.a_2.a_3(
                            c.a.l.f.a_2.b_2.AND,
                            time0.a(endTime),
                            c.a.l.f.a_2.b_2.LESS_THAN,
                            tWindow),
                    new c.a.l.f.a_2.a_3(
                            c.a.l.f.a_2.b_2.AND,
                            RflashSize,
                            c.a.l.f.a_2.b_2.GREATER_THAN,
                            new c.a.l.f.b_2.k(0.0F))
            );
            {
                RscaleFactor.b(new c.a.l.f.b_2.k(scale).g(RflashSize));
                setTextureCoord(new c.a.l.f.b_2.k(0.5F), new c.a.l.f.b_2.k(0.5F));
                // The flash size follows the sine of the wrapped angle, rising from 0 to 1 and
                // back.
                mvScale.b(j(RcurAngleMod));
                b(
                        new c.a.l.f.a_2.a_3(
                                mvScale,
                                c.a.l.f.a_2.b_2.EQUALS,
                                new c.a.l.f.b_2.k(0.0F))
                );
                // A sine of exactly 0 is replaced by 0.01, so the plane keeps a tiny size instead
                // of vanishing.
                mvScale.b(new c.a.l.f.b_2.k(0.01F));
                l();
                mvShape.r().b(mvShape.r().g(mvScale).g(RscaleFactor));
            }
            n();
            setTextureCoord(new c.a.l.f.b_2.k(0.25F), new c.a.l.f.b_2.k(0.5F));
            applyPulseScale(
                    mvShape,
                    time,
                    scale,
                    pulseSpeed,
                    mvScaleStr + "2"
            );
            mvShape.b(mvShape);
            l();
            return mvShape;
        }

        /**
         * Gather phase when an old shape exists. mvCur and mvShape both get the flash or pulse
         * scale. mvShape is then moved onto shapePosition and mvCur onto oldPosition, and
         * morphPosition eases mvCur from the old point to the new one. mvCur is returned; g()
         * passes mv as mvCur.
         */
        c.a.l.f.b_2.t applyScaleDouble(c.a.l.f.b_2.k RPi, c.a.l.f.b_2.k curAngle, c.a.l.f.b_2.k startTime,
                                       c.a.l.f.b_2.k endTime, c.a.l.f.b_2.k tWindow, c.a.l.f.b_2.k t0x,
                                       c.a.l.f.b_2.k time0, c.a.l.f.b_2.k mvScale,
                                       c.a.l.f.b_2.k RscaleFactor, c.a.l.f.b_2.k RcurAngleMod, c.a.l.f.b_2.k RflashSize,
                                       c.a.l.f.b_2.t mvCur, c.a.l.f.b_2.t mvShape, c.a.l.f.b_2.k time,
                                       c.a.l.f.b_2.k time2, float scale, float pulseSpeed) {
            // scale and pulseSpeed come from config.shapeScale and
            // config.shapePulseSpeed at the call site in g().
            RscaleFactor.b(scale);
            RflashSize.b(config.flashScale);
            RPi.b((float) Math.PI);
            tWindow.b(new c.a.l.f.b_2.k(2.0F));
            t0x.b(new c.a.l.f.b_2.k(160.0F));
            time0.b(e(rotationSpeed.g(t0x).a(time), t0x));
            curAngle.b(rotationSpeed.g(RPi).a(RPi).g(time));
            RcurAngleMod.b(e(curAngle, RPi));
            startTime.b(RcurAngleMod.f(RPi));
            endTime.b(RPi.h(RcurAngleMod));
            endTime.b(endTime.f(RPi));
            a(
                    new c.a.l.f.a_2.a_3(
                            c.a.l.f.a_2.b_2.AND,
                            time0.h(startTime),
                            c.a.l.f.a_2.b_2.GREATER_THAN,
                            new c.a.l.f.b_2.k(0.0F)),
                    new c.a.l.f.a_2.a_3(
                            c.a.l.f.a_2.b_2.AND,
                            time0.a(endTime),
                            c.a.l.f.a_2.b_2.LESS_THAN,
                            tWindow),
                    new c.a.l.f.a_2.a_3(
                            c.a.l.f.a_2.b_2.AND,
                            RflashSize,
                            c.a.l.f.a_2.b_2.GREATER_THAN,
                            new c.a.l.f.b_2.k(0.0F))
            );
            {
                RscaleFactor.b(new c.a.l.f.b_2.k(scale).g(RflashSize));
                setTextureCoord(new c.a.l.f.b_2.k(0.5F), new c.a.l.f.b_2.k(0.5F));
                mvScale.b(j(RcurAngleMod));
                b(
                        new c.a.l.f.a_2.a_3(
                                mvScale,
                                c.a.l.f.a_2.b_2.EQUALS,
                                new c.a.l.f.b_2.k(0.0F))
                );
                mvScale.b(new c.a.l.f.b_2.k(0.01F));
                l();
                mvCur.r().b(mvCur.r().g(mvScale).g(RscaleFactor));
                mvShape.r().b(mvShape.r().g(mvScale).g(RscaleFactor));
            }
            n();
            setTextureCoord(new c.a.l.f.b_2.k(0.25F), new c.a.l.f.b_2.k(0.5F));
            applyPulseScale(
                    mvCur,
                    time,
                    scale,
                    pulseSpeed,
                    "mvScale3"
            );
            // Outside the flash, mvShape copies the pulsed mvCur, so both carry the same scale.
            mvShape.b(mvCur);
            l();

            // The offsets are added after scaling, so the scale acts around each shape point.
            mvShape.c(shapePosition);
            mvCur.c(oldPosition);
            morphPosition(
                    mvCur,
                    mvShape,
                    time2
            );
            mvCur.b(mvCur);
            return mvCur;
        }

        /**
         * Scales the position by a pulsing factor.
         */
        c.a.l.f.b_2.t applyPulseScale(c.a.l.f.b_2.t position, c.a.l.f.b_2.k time, float scale, float pulseSpeed,
                                      String name) {
            // pulse is the sine of ((rotationSpeed*pi + 3) * time * pulseSpeed) wrapped by pi,
            // which stays between 0 and 1, so the size swings between zero and scale. Example:
            // rotationSpeed 0, pulseSpeed 1 and time 1 give sin(3), about 0.14.
            c.a.l.f.b_2.u pulse = new c.a.l.f.b_2.k(name);
            pulse.b(j(e(rotationSpeed.g((float) Math.PI).a(new c.a.l.f.b_2.k(3.0F)).g(time)
                            .g(new c.a.l.f.b_2.k(pulseSpeed)),
                    new c.a.l.f.b_2.k(Math.PI))));
            // Only the xyz part is scaled; w is left as is.
            position.r().b(position.r().g(pulse).g(scale));
            return position;
        }

        /**
         * Overridden method, see base class
         */
        @Override
        public void a(int program) {
            // Looks up each input by the names declared in o(), with uniforms through b and
            // attributes through a. f() relies on these locations, so this must run before the
            // first draw.
            cameraPosLoc = b(program, "uCameraPos");
            planePositionLoc = a(program, "aPlanePosition");
            shapePositionLoc = a(program, "aShapePosition");
            oldPositionLoc = a(program, "aOldPosition");
            rotationSpeedLoc = a(program, "aRotationSpeed");
            planeIdxLoc = a(program, "aPlaneIdx");
            fadeInLoc = b(program, "uFadeIn");
            durationLoc = b(program, "uDuration");
            fadeOutLoc = b(program, "uFadeOut");
            tStartLoc = b(program, "uTStart");
            time2Loc = b(program, "uTime2");
            timeSnowModLoc = b(program, "uTimeSnowMod");
            time2PiModLoc = b(program, "uTime2PIMod");
        }

        /**
         * Stores the values only; f() uploads them at the next draw.
         */
        public void setPlaneParams(int shapePositionBuffer, float fadeInValue, float durationValue,
                                   float fadeOutValue, float timeOffsetValue) {
            this.shapePositionBuffer = shapePositionBuffer;
            this.fadeInValue = fadeInValue;
            this.durationValue = durationValue;
            this.fadeOutValue = fadeOutValue;
            this.timeOffsetValue = timeOffsetValue;
        }

        /**
         * Narrows the three coordinates to float into the reused array.
         */
        public void setCameraPosition(c.a.m.f.a_2 cameraPosition) {
            cameraPosArray[0] = (float) cameraPosition.a_5;
            cameraPosArray[1] = (float) cameraPosition.b;
            cameraPosArray[2] = (float) cameraPosition.c_4;
        }

        public void setOldPositionBuffer(int oldPositionBuffer) {
            this.oldPositionBuffer = oldPositionBuffer;
        }

        /**
         * Overridden method, see base class
         */
        @Override
        public c.a.l.b_2.b_3 c() {
            return c.a.l.b_2.b_3.IGNORE;
        }

        /**
         * Values computed here reach the shader only at the next f(). config is read on every
         * call, so changes to renderer.worldSize, snowSpeed or swirlSpeed take effect from the
         * next call.
         */
        public void setTime(float time) {
            this.time = time;
            // Wraps time into one fall period so the uniform stays small however long the scene
            // runs. Example: worldSize 20 and snowSpeed 4 give a period of 5, so time 12 uploads
            // 2. With a positive worldSize, a snowSpeed of 0 makes the period infinite and passes
            // time through unchanged.
            timeSnowModFloat =
                    this.time % (config.renderer.worldSize / config.snowSpeed);
            // Swirl time wrapped into one turn of 2*pi/swirlSpeed. Example: swirlSpeed 2 gives a
            // period of pi, so time 10 uploads about 0.58. A swirlSpeed of 0 gives an infinite
            // period and passes time through.
            time2PiModFloat =
                    this.time % (6.2831855F / config.swirlSpeed);
        }

        public void setPlaneIdxBuffer(int planeIdxBuffer) {
            this.planeIdxBuffer = planeIdxBuffer;
        }

        public void setPlanePositionBuffer(int planePositionBuffer) {
            this.planePositionBuffer = planePositionBuffer;
        }

        public void setRotationSpeedBuffer(int rotationSpeedBuffer) {
            this.rotationSpeedBuffer = rotationSpeedBuffer;
        }

        /**
         * Runs for each draw. Each attribute reads tightly packed floats from offset 0 of its
         * buffer: three for each position and one for rotation speed and index. Each buffer
         * therefore needs one entry per vertex. The positions are declared as vec4, so GL fills w
         * with 1.
         */
        @Override
        public void f() {
            super.f();

            // Plane positions
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, planePositionBuffer);
            GLES20.glEnableVertexAttribArray(planePositionLoc);
            GLES20.glVertexAttribPointer(planePositionLoc, 3, GLES20.GL_FLOAT, false, 0, 0);

            // Shape positions
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, shapePositionBuffer);
            GLES20.glEnableVertexAttribArray(shapePositionLoc);
            GLES20.glVertexAttribPointer(shapePositionLoc, 3, GLES20.GL_FLOAT, false, 0, 0);

            // Old shape positions
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, oldPositionBuffer);
            GLES20.glEnableVertexAttribArray(oldPositionLoc);
            GLES20.glVertexAttribPointer(oldPositionLoc, 3, GLES20.GL_FLOAT, false, 0, 0);

            // Rotation speeds
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, rotationSpeedBuffer);
            GLES20.glEnableVertexAttribArray(rotationSpeedLoc);
            GLES20.glVertexAttribPointer(rotationSpeedLoc, 1, GLES20.GL_FLOAT, false, 0, 0);

            // Plane indices
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, planeIdxBuffer);
            GLES20.glEnableVertexAttribArray(planeIdxLoc);
            GLES20.glVertexAttribPointer(planeIdxLoc, 1, GLES20.GL_FLOAT, false, 0, 0);

            // uTStart is always 0, so the phase tests in g() measure from uTime2 alone. uTime2 is
            // time minus timeOffsetValue; while it is negative, the gather test holds and dt
            // clamps to 0, so the vertex has made no progress.
            GLES20.glUniform3fv(cameraPosLoc, 1, cameraPosArray, 0);
            GLES20.glUniform1f(fadeInLoc, fadeInValue);
            GLES20.glUniform1f(durationLoc, durationValue);
            GLES20.glUniform1f(fadeOutLoc, fadeOutValue);
            GLES20.glUniform1f(tStartLoc, 0.0F);
            GLES20.glUniform1f(time2Loc, (time - timeOffsetValue));
            GLES20.glUniform1f(timeSnowModLoc, timeSnowModFloat);
            GLES20.glUniform1f(time2PiModLoc, time2PiModFloat);
        }

        /**
         * Emits the per-vertex code. After billboarding, each vertex takes one path by time since
         * tStart. If the shape x is not 1E06, it gathers up to fadeIn (from the old shape if one
         * is set, else from snow), holds at the shape up to fadeIn+duration, scatters back to snow
         * up to fadeIn+duration+fadeOut, and then only snows. If the shape is unset, it leaves the
         * old shape during fadeIn when one exists, and otherwise snows.
         */
        @Override
        public void g() {
            c.a.l.f.b_2.k RPi;

            RPi = new c.a.l.f.b_2.k("R_PI");

            c.a.l.f.b_2.k curAngle;

            curAngle = new c.a.l.f.b_2.k("curAngle");

            c.a.l.f.b_2.k startTime;

            startTime = new c.a.l.f.b_2.k("startTime");

            c.a.l.f.b_2.k endTime;

            endTime = new c.a.l.f.b_2.k("endTime");

            c.a.l.f.b_2.k tWindow;

            tWindow = new c.a.l.f.b_2.k("tWindow");

            c.a.l.f.b_2.k t0x;

            t0x = new c.a.l.f.b_2.k("t0x");

            c.a.l.f.b_2.k time0;

            time0 = new c.a.l.f.b_2.k("time0");

            c.a.l.f.b_2.k mvScale;

            mvScale = new c.a.l.f.b_2.k("mvScale");

            c.a.l.f.b_2.k RscaleFactor;

            RscaleFactor = new c.a.l.f.b_2.k("RscaleFactor");

            c.a.l.f.b_2.k RcurAngleMod;

            RcurAngleMod = new c.a.l.f.b_2.k("RcurAngleMod");

            c.a.l.f.b_2.k RflashSize;

            RflashSize = new c.a.l.f.b_2.k("RflashSize");

            // Each helper gets a starting value of 0 before either scale method assigns it.
            RPi.b(new c.a.l.f.b_2.k(0.0F));
            curAngle.b(new c.a.l.f.b_2.k(0.0F));
            startTime.b(new c.a.l.f.b_2.k(0.0F));
            endTime.b(new c.a.l.f.b_2.k(0.0F));
            tWindow.b(new c.a.l.f.b_2.k(0.0F));
            t0x.b(new c.a.l.f.b_2.k(0.0F));
            time0.b(new c.a.l.f.b_2.k(0.0F));
            mvScale.b(new c.a.l.f.b_2.k(0.0F));
            RscaleFactor.b(new c.a.l.f.b_2.k(0.0F));
            RcurAngleMod.b(new c.a.l.f.b_2.k(0.0F));
            RflashSize.b(new c.a.l.f.b_2.k(0.0F));

            c.a.l.f.b_2.k time;

            // Shader time global, used by the pulse and flash math; time2 below is the offset
            // scene time used for the phase tests.
            time = (c.a.l.f.b_2.k) e(c.a.l.f.b_2.c_2.U_TIME);

            c.a.l.f.b_2.k time2;
            time2 = new c.a.l.f.b_2.k("time2");
            time2.b(timeTwo);

            // These read config now, so they become constants in the emitted code.
            snowSpeed = new c.a.l.f.b_2.k(config.snowSpeed);
            swirlRadius = new c.a.l.f.b_2.k(config.swirlRadius);
            swirlSpeed = new c.a.l.f.b_2.k(config.swirlSpeed);
            planeIdxThreshold = new c.a.l.f.b_2.k(config.visiblePlaneCount);

            c.a.l.f.b_2.t position = (c.a.l.f.b_2.t) e(c.a.l.f.b_2.c_2.G_POSITION);

            c.a.l.f.b_2.t mv = new c.a.l.f.b_2.t("mv");
            // mvCur and mv name the same variable, so writes through either are seen by both.
            c.a.l.f.b_2.t mvCur = mv;

            // Billboarding runs first, so every later scale and offset acts on the camera-facing
            // vertex.
            position.b(rotatePosition(position));

            // mvCur starts as the rotated local vertex; base or shape points are added later in
            // each path.
            mvCur.b(position);

            // A coordinate of 1E06 marks a position that is not set
            b(new c.a.l.f.a_2.a_3(shapePosition.k(), c.a.l.f.a_2.b_2.NOT_EQUALS, 1E06F));
            {
                // Phase 1, gathering, while time2 - tStart is at most fadeIn.
                b(
                        new c.a.l.f.a_2.a_3(
                                time2.h(tStart), c.a.l.f.a_2.b_2.LESS_THAN_EQUALS, fadeIn));
                {
                    c.a.l.f.b_2.t mvShape = new c.a.l.f.b_2.t("mvShape");
                    mvShape.b(position);

                    // With an old shape, planes travel straight from the old shape to the new one
                    // without snowing.
                    b(new c.a.l.f.a_2.a_3(oldPosition.k(), c.a.l.f.a_2.b_2.NOT_EQUALS, 1E06F));
                    {
                        applyScaleDouble(RPi,
                                curAngle,
                                startTime,
                                endTime,
                                tWindow,
                                t0x,
                                time0,
                                mvScale,
                                RscaleFactor,
                                RcurAngleMod,
                                RflashSize,
                                mv,
                                mvShape,
                                time,
                                time2,
                                config.shapeScale,
                                config.shapePulseSpeed
                        );
                        mvCur.b(mvCur);
                    }
                    n();
                    {
                        // Without an old shape, planes whose index is at least visiblePlaneCount
                        // pulse at scale 0.01, and the others pulse at planeScale.
                        b(
                                new c.a.l.f.a_2.a_3(
                                        planeIdx,
                                        c.a.l.f.a_2.b_2.GREATER_THAN_EQUALS,
                                        planeIdxThreshold
                                )
                        );
                        {
                            applyPulseScale(
                                    mvCur,
                                    time,
                                    0.01F,
                                    config.planePulseSpeed,
                                    "mvScale"
                            );
                            mvCur.b(mvCur);
                        }
                        n();
                        applyPulseScale(
                                mvCur,
                                time,
                                config.planeScale,
                                config.planePulseSpeed,
                                "mvScale"
                        );
                        mvCur.b(mvCur);
                        l();
                        // The target copy pulses with the shape settings and is moved onto the
                        // shape point. Meanwhile mvCur snows, and then morphToShape eases it
                        // toward mvShape.
                        applyPulseScale(
                                mvShape,
                                time,
                                config.shapeScale,
                                config.shapePulseSpeed,
                                "mvShapeScale"
                        );
                        mvShape.b(mvShape);
                        mvShape.c(shapePosition);
                        applySnowMotion(mvCur, planePosition);
                        mvCur.b(mvCur);
                        morphToShape(
                                mvCur,
                                mvShape,
                                time2
                        );
                        mvCur.b(mvCur);
                    }
                    l();
                }

                // Phase 2, holding at the shape, until fadeIn + duration.
                a(
                        new c.a.l.f.a_2.a_3(
                                time2.h(tStart),
                                c.a.l.f.a_2.b_2.LESS_THAN_EQUALS,
                                duration.a(fadeIn)
                        )
                );
                {
                    applyScaleSingle(RPi,
                            curAngle,
                            startTime,
                            endTime,
                            tWindow,
                            t0x,
                            time0,
                            mvScale,
                            RscaleFactor,
                            RcurAngleMod,
                            RflashSize,
                            mv,
                            time,
                            config.shapeScale,
                            config.shapePulseSpeed,
                            "mvShapeScale"
                    );
                    mvCur.b(mvCur);
                    // mvCur is placed on the shape point after its flash or pulse scale.
                    mvCur.c(shapePosition);
                }

                // Phase 3, scattering, until fadeIn + duration + fadeOut.
                a(
                        new c.a.l.f.a_2.a_3(
                                time2.h(tStart),
                                c.a.l.f.a_2.b_2.LESS_THAN_EQUALS,
                                fadeOut.a(duration).a(fadeIn))
                );
                {
                    c.a.l.f.b_2.t mvShape = new c.a.l.f.b_2.t("mvShape");
                    mvShape.b(position);
                    applyPulseScale(
                            mvShape,
                            time,
                            config.shapeScale,
                            config.shapePulseSpeed,
                            "mvShapeScale"
                    );
                    mvShape.b(mvShape);
                    b(
                            new c.a.l.f.a_2.a_3(
                                    planeIdx,
                                    c.a.l.f.a_2.b_2.GREATER_THAN_EQUALS,
                                    planeIdxThreshold
                            )
                    );
                    {
                        applyPulseScale(
                                mvCur,
                                time,
                                0.01F,
                                config.planePulseSpeed,
                                "mvScale"
                        );
                        mvCur.b(mvCur);
                    }
                    n();
                    applyPulseScale(
                            mvCur,
                            time,
                            config.planeScale,
                            config.planePulseSpeed,
                            "mvScale"
                    );
                    mvCur.b(mvCur);
                    l();
                    // mvShape is placed on the shape point and mvCur at its snow point;
                    // morphBackToPlane moves mvShape toward mvCur, and mvShape becomes the result.
                    mvShape.c(shapePosition);
                    applySnowMotion(mvCur, planePosition);
                    mvCur.b(mvCur);
                    morphBackToPlane(
                            mvCur,
                            mvShape,
                            time2
                    );
                    mvCur.b(mvShape);
                }
                n();
                {
                    // Phase 4, after all timed phases: the plane only snows.
                    b(
                            new c.a.l.f.a_2.a_3(
                                    planeIdx,
                                    c.a.l.f.a_2.b_2.GREATER_THAN_EQUALS,
                                    planeIdxThreshold
                            )
                    );
                    {
                        // Planes whose index is at least visiblePlaneCount shrink to one percent
                        // without a pulse; the others pulse at planeScale.
                        position.r().d(0.01F);
                        mvCur.r().d(0.01F);
                    }
                    n();
                    applyPulseScale(
                            mvCur,
                            time,
                            config.planeScale,
                            config.planePulseSpeed,
                            "mvScale"
                    );
                    mvCur.b(mvCur);
                    l();
                    applySnowMotion(mvCur, planePosition);
                    mvCur.b(mvCur);
                }
                l();
            }
            n();
            {
                // No shape set: during fadeIn, a vertex that has an old shape leaves it.
                a(
                        new c.a.l.f.a_2.a_3(
                                c.a.l.f.a_2.b_2.AND,
                                time2.h(tStart),
                                c.a.l.f.a_2.b_2.LESS_THAN_EQUALS,
                                fadeIn
                        ),
                        new c.a.l.f.a_2.a_3(
                                c.a.l.f.a_2.b_2.AND,
                                oldPosition.k(),
                                c.a.l.f.a_2.b_2.NOT_EQUALS,
                                1E06F
                        )
                );
                {
                    c.a.l.f.b_2.t mvShape = new c.a.l.f.b_2.t("mvShape");
                    mvShape.b(position);
                    applyPulseScale(
                            mvShape,
                            time,
                            config.shapeScale,
                            config.shapePulseSpeed,
                            "mvShapeScale"
                    );
                    mvShape.b(mvShape);
                    b(
                            new c.a.l.f.a_2.a_3(
                                    planeIdx,
                                    c.a.l.f.a_2.b_2.GREATER_THAN_EQUALS,
                                    planeIdxThreshold
                            )
                    );
                    {
                        applyPulseScale(
                                mvCur,
                                time,
                                0.01F,
                                config.planePulseSpeed,
                                "mvScale"
                        );
                        mvCur.b(mvCur);
                    }
                    n();
                    applyPulseScale(
                            mvCur,
                            time,
                            config.planeScale,
                            config.planePulseSpeed,
                            "mvScale"
                    );
                    mvCur.b(mvCur);
                    l();
                    // mvShape sits on the old shape point, and morphFromOldShape moves it toward
                    // the snowing mvCur.
                    mvShape.c(oldPosition);
                    applySnowMotion(mvCur, planePosition);
                    mvCur.b(mvCur);
                    morphFromOldShape(
                            mvCur,
                            mvShape,
                            time2
                    );
                    mvCur.b(mvShape);
                }
                n();
                {
                    // Otherwise the plane only snows, with the same one-percent shrink for planes
                    // at or past visiblePlaneCount.
                    b(
                            new c.a.l.f.a_2.a_3(
                                    planeIdx,
                                    c.a.l.f.a_2.b_2.GREATER_THAN_EQUALS,
                                    planeIdxThreshold
                            )
                    );
                    {
                        position.r().d(0.01F);
                        mvCur.r().d(0.01F);
                    }
                    n();
                    applyPulseScale(
                            mvCur,
                            time,
                            config.planeScale,
                            config.planePulseSpeed,
                            "mvScale"
                    );
                    mvCur.b(mvCur);
                    l();
                    applySnowMotion(mvCur, planePosition);
                    mvCur.b(mvCur);
                }
                l();
            }
            l();

            // Subtracting position and adding the difference back leaves position equal to mvCur.
            mvCur.e(position);

            position.c(mvCur);

            c.a.l.f.b_2.k planeDist;
            planeDist = new c.a.l.f.b_2.k("planeDist");
            planeDist.b(b(cameraPos, position.r()));
        }

        /**
         * Overridden method, see base class
         */
        @Override
        public String i() {
            return "PLANES_GALORE_VERTEX";
        }

        /**
         * Declares the shader inputs, with uniforms through d and attributes through b; the names
         * must match the lookups in a(int). The constructor calls this before anything else uses
         * these fields.
         */
        @Override
        public void o() {
            super.o();

            cameraPos = (c.a.l.f.b_2.s) d(
                    "uCameraPos",
                    c.a.l.f.b_2.b_3.VEC3
            );
            rotationSpeed = (c.a.l.f.b_2.k) b(
                    "aRotationSpeed",
                    c.a.l.f.b_2.b_3.FLOAT
            );
            planePosition = (c.a.l.f.b_2.t) b(
                    "aPlanePosition",
                    c.a.l.f.b_2.b_3.VEC4
            );
            shapePosition = (c.a.l.f.b_2.t) b(
                    "aShapePosition",
                    c.a.l.f.b_2.b_3.VEC4
            );
            oldPosition = (c.a.l.f.b_2.t) b(
                    "aOldPosition",
                    c.a.l.f.b_2.b_3.VEC4
            );
            planeIdx = (c.a.l.f.b_2.k) b(
                    "aPlaneIdx",
                    c.a.l.f.b_2.b_3.FLOAT
            );
            fadeIn = (c.a.l.f.b_2.k) d(
                    "uFadeIn",
                    c.a.l.f.b_2.b_3.FLOAT
            );
            duration = (c.a.l.f.b_2.k) d(
                    "uDuration",
                    c.a.l.f.b_2.b_3.FLOAT
            );
            fadeOut = (c.a.l.f.b_2.k) d(
                    "uFadeOut",
                    c.a.l.f.b_2.b_3.FLOAT
            );
            tStart = (c.a.l.f.b_2.k) d(
                    "uTStart",
                    c.a.l.f.b_2.b_3.FLOAT
            );
            // uTime2 carries time minus timeOffsetValue, and g() copies it into time2 for the
            // phase tests.
            timeTwo = (c.a.l.f.b_2.k) d(
                    "uTime2",
                    c.a.l.f.b_2.b_3.FLOAT
            );
            timeSnowMod = (c.a.l.f.b_2.k) d(
                    "uTimeSnowMod",
                    c.a.l.f.b_2.b_3.FLOAT
            );
            timePiMod = (c.a.l.f.b_2.k) d(
                    "uTime2PIMod",
                    c.a.l.f.b_2.b_3.FLOAT
            );
        }
    }
}
