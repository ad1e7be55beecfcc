package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// Swagger, told as a 48-tick rite:
//   • a studded band forms in front of the caster, sparks flung off its rim (ticks 2–10)
//   • the band is thrown in an arc up and over onto the target, spinning as it flies (ticks 10–17)
//   • it lands around the target's upper body with a metal punch and a burst of sparks, then cinches in (tick 17)
//   • hoop staves swell out around the body while the band squeezes (ticks 17–28)
//   • a tilted rage ring spins over the target's head, strikes, and smoke rises off it (ticks 28–48)
final class SwaggerFx extends AbstractMoveFx {

    // palette
    private static final int HOT_RED = 0xFFE42A18;     // flight sparks / landing burst / stave middles
    private static final int DEEP_RED = 0xFF6E0F0B;    // band underside / lining / stave ends
    private static final int EMBER = 0xFFFF8C4E;       // warm sparks / band outer face
    private static final int PALE_GOLD = 0xFFFFD9A0;   // band top lip / studs
    private static final int SICK_YELLOW = 0xFFD8D24E; // rage ring / rage sparks
    private static final int BILE = 0xFF4C4A16;        // rage ring underside / smoke

    // beat schedule — 48 tick nominal, scaled to `duration`
    private static final int NOMINAL_TICKS = 48;
    private static final int FORM_N = 2, THROW_N = 10, LAND_N = 17, SWELL_END_N = 28,
            RAGE_STRIKE_N = 30, SETTLE_N = 40, END_N = 48;

    private static final int BAND_SIDES = 16;   // facets around a band's ring
    private static final int STUDS = 5;         // studs around the band's outer rim
    private static final int RIBS = 8;          // hoop-force staves bracing the waist
    private static final int RIB_SEGS = 5;      // arc segments per stave
    private static final Vec3 UP = new Vec3(0, 1, 0);

    // derived beat ticks
    private final int formTick, throwTick, landTick, swellEnd, rageTick, rageStrike, settleTick, endTick;
    private final float formLen, flightLen, cinchLen, swellLen, rageLen;

    // sim state
    private Vec3 launchFrom;
    private float landFlash, swell, rage;
    private boolean thrown, landed;

    SwaggerFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        formTick = Math.max(1, beat(FORM_N));
        // Each beat is clamped to sit a few ticks after the one before, so short durations never
        // collapse two beats onto one tick or run them backwards. With duration 12, beat(10) is 3
        // and beat(2) is 1, so the throw is pushed to tick 4.
        throwTick = Math.max(formTick + 3, beat(THROW_N));
        landTick = Math.max(throwTick + 4, beat(LAND_N));
        swellEnd = Math.max(landTick + 5, beat(SWELL_END_N));
        rageTick = swellEnd;
        rageStrike = Math.max(rageTick + 2, beat(RAGE_STRIKE_N));
        settleTick = Math.max(rageStrike + 6, beat(SETTLE_N));
        endTick = Math.max(settleTick + 4, beat(END_N));
        // All lengths are divisors in the progress ramps, so the 2-tick floor keeps them from
        // being zero.
        formLen = Math.max(2f, throwTick - formTick);
        flightLen = Math.max(2f, landTick - throwTick);
        // The cinch takes 55% of the swell window, never under 2 ticks. With landing at 17 and
        // swell end at 28 that is 6.05 ticks, after which the band holds its squeezed radius.
        cinchLen = Math.max(2f, (swellEnd - landTick) * 0.55f); // the band cinches tight over the first bit of the squeeze
        swellLen = Math.max(2f, swellEnd - landTick);
        rageLen = Math.max(4f, settleTick - rageTick);
    }

    /**
     * Scales a nominal tick to the real duration, never below 1. With duration 24, beat(17) =
     * round(8.5) = 9, since Math.round rounds half up.
     */
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS)); }
    /**
     * Height from the caster down to the target's feet, stretched by 1.4 and never under one
     * block. Forge offset, band size and arc height all scale off it.
     */
    private double casterSpan() { return Math.max(1.0, (source.y - targetBox.minY) * 1.4); }
    /**
     * The wider horizontal side of the target box, never under 0.6. This keeps thin targets from
     * getting a band too small to read.
     */
    private double girth() { return Math.max(0.6, Math.max(targetBox.getXsize(), targetBox.getZsize())); }

    /** A point near the top of the target's head. */
    private Vec3 headPoint() {
        return new Vec3(targetCenter.x, targetBox.maxY - targetBox.getYsize() * 0.16, targetCenter.z);
    }
    /** Where the band is formed — out in front of the caster, slightly raised, there to be hurled. */
    private Vec3 forgePoint() {
        return source.add(dir.scale(casterSpan() * 0.30)).add(0, casterSpan() * 0.04, 0);
    }
    /** Where the band settles on the target — around the upper body. */
    private Vec3 bandRest() {
        double y = targetBox.maxY - targetBox.getYsize() * 0.32;
        // The band rests about a third of the way down from the top of the box, but never lower
        // than a quarter block above the feet. That matters for very short targets.
        return new Vec3(targetCenter.x, Math.max(targetBox.minY + 0.25, y), targetCenter.z);
    }

    /** 0 at launch → 1 at landing (the throw arc). −1 before the throw. */
    private float flight(float t) {
        if (t < throwTick) return -1f;
        // Clamped at 1 so the band holds at its rest point after landing instead of carrying on
        // past it.
        return Math.min(1f, (t - throwTick) / flightLen);
    }

    /** Band center: at the forge, on the arc between forge and foe, or held over the foe. */
    private Vec3 bandCenter(float t) {
        float p = flight(t);
        if (p < 0f) return forgePoint();
        Vec3 rest = bandRest();
        if (p >= 1f) return rest.add(0, Math.sin(t * 0.17) * casterSpan() * 0.02, 0); // settled, bobbing slightly
        // This uses the point fixed at the throw tick. Before that it falls back to the live forge
        // point, so the arc still has a start if the throw beat was skipped.
        Vec3 from = launchFrom != null ? launchFrom : forgePoint();
        // The sine is 0 at both ends and peaks halfway, so the band leaves the forge and lands on
        // the rest point with no jump.
        double rise = Math.sin(p * Math.PI) * casterSpan() * 0.32; // the arc rises over the foe
        return from.add(rest.subtract(from).scale(p)).add(0, rise, 0);
    }

    /** The band's axis: along the aim before and during the throw, turning upright as it lands. */
    private Vec3 bandAxis(float t) {
        float p = flight(t);
        if (p < 0f) return dir;
        Vec3 a = dir.scale(1f - p).add(UP.scale(p));
        // Blending the aim into UP can cancel out when the aim points straight down (p = 0.5 gives
        // a zero vector), so it falls back to UP rather than normalizing a zero vector.
        return a.lengthSqr() < 1e-6 ? UP : a.normalize();
    }

    /** Band radius: forge size at the caster, widening into a loose loop in flight, then cinching
     *  in around the target after landing with a slight breathing wobble. */
    private float bandRadius(float t) {
        float forge = (float) (casterSpan() * 0.30);
        float rest = (float) (girth() * 0.62);
        float p = flight(t);
        if (p < 0f) return forge;
        if (p >= 1f) {
            float cinch = Math.min(1f, (t - landTick) / cinchLen); // 0 at impact → 1 fully squeezed
            // loose at impact, ramming home to the body, then holding its squeeze
            return rest * (1.34f - 0.34f * cinch) * (1f + 0.03f * (float) Math.sin(t * 0.2));
        }
        // At p = 1 this gives exactly rest * 1.34, the same value the landed branch starts from.
        return forge + (rest * 1.34f - forge) * p; // swells to a wide flying loop as it's hurled
    }

    /** 0 → 1 as the ring takes shape (ticks 2–10). */
    private float bandReveal(float t) {
        return Math.min(1f, Math.max(0f, (t - formTick) / formLen));
    }

    @Override protected void onTick() {
        // ── Opening and wind-up: the band forms in front of the caster, sparks flung off its rim. ──
        if (age == 1) {
            swaySelf(2, 12f);
            sound(source, SoundEvents.RAVAGER_ROAR, 0.55f, 0.75f);
            sound(source, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.45f, 0.6f);
        }
        if (age >= formTick && age < throwTick) {
            gatherSelf(0.55f);
            Vec3 at = forgePoint();
            float r = bandRadius(age);
            for (int i = 0; i < 2; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = aroundAim(a);
                // sparks drifting outward off the forming rim
                mote(at.add(out.scale(r * 0.95)), out.scale(0.03).add(jitter(0.015)), 10 + rnd.nextInt(5),
                    0.050f * scale, EMBER, HOT_RED, -0.002f, 0.94f);
            }
            if (age % 3 == 0) sound(at, SoundEvents.COPPER_HIT, 0.3f, 0.55f + (age - formTick) * 0.05f);
        }

        // ── The throw: the band torn loose and heaved up + forward. ───
        if (age == throwTick && !thrown) {
            thrown = true;
            // Freezing the launch point means caster movement after the throw does not drag the
            // flying band along.
            launchFrom = forgePoint();
            thrustSelf(0f);
            sound(source, SoundEvents.WIND_CHARGE_THROW, 0.7f, 0.8f);
            sound(source, SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 0.55f, 0.7f); // metal shearing loose
            traumaNear(0.06f, 16);
        }
        if (age > throwTick && age <= landTick) {
            Vec3 at = bandCenter(age);
            for (int i = 0; i < 2; i++) // red sparks strewn along the arc
                mote(at.add(jitter(bandRadius(age) * 0.6)), dir.scale(-0.03).add(jitter(0.02)),
                    9 + rnd.nextInt(5), 0.050f * scale, HOT_RED, EMBER, 0.004f, 0.93f);
        }

        // ── Landing: it seats on the target — a radial burst and a metal punch. ───────────────────
        if (age == landTick && !landed) {
            landed = true;
            landFlash = 1f;
            Vec3 at = bandRest();
            sound(at, SoundEvents.ARMOR_EQUIP_IRON.value(), 0.8f, 0.7f);
            sound(at, SoundEvents.ANVIL_PLACE, 0.5f, 1.4f);
            sound(at, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.6f, 0.6f);
            traumaNear(0.12f, 20);
            for (int k = 0; k < 18; k++) { // metal burst radiating out around the seat
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.35)).normalize();
                mote(at.add(out.scale(girth() * 0.5)), out.scale(0.08 + rnd.nextDouble() * 0.1),
                    12 + rnd.nextInt(8), 0.055f * scale, rnd.nextBoolean() ? EMBER : HOT_RED, PALE_GOLD, 0.004f, 0.94f);
            }
        }

        // ── Swell: the band squeezes and the hoop staves build around the body. ─
        if (age > landTick && age <= swellEnd) {
            // The swell reaches full after about swellLen increments and stays at 1, which the
            // stave drawing treats as full bulge.
            swell = Math.min(1f, swell + 1f / swellLen);
            pressTarget(0.30f);
            if (age % 2 == 0) { // sparks rising off the squeezed body
                mote(onTargetBody(), new Vec3(0, 0.05 + rnd.nextDouble() * 0.04, 0).add(jitter(0.02)),
                    12, 0.050f * scale, HOT_RED, EMBER, -0.002f, 0.95f);
            }
            if (age % 4 == 0) sound(targetCenter, SoundEvents.WOOL_HIT, 0.3f, 0.6f + (age - landTick) * 0.045f);
        }

        // ── Rage: a ring spins over the head, strikes once, and smoke rises off it. ──────────
        if (age >= rageTick) {
            // Rage keeps rising until it saturates, and it never falls, so the ring stays drawn
            // through the end.
            rage = Math.min(1f, rage + 1f / rageLen);
            // rageTick equals swellEnd, so this growl lands on the same tick as the last swell
            // step.
            if (age == rageTick) { sound(headPoint(), SoundEvents.WOLF_GROWL, 0.5f, 0.6f);
                sound(headPoint(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.35f, 0.6f); }
            if (age == rageStrike) { // the rage strikes the target
                strikeTarget(0.40f, React.WOOZY);
                sound(headPoint(), SoundEvents.RAVAGER_STUNNED, 0.55f, 0.8f);
                sound(headPoint(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.45f, 0.55f);
                traumaNear(0.14f, 18);
                for (int k = 0; k < 12; k++) { // sparks bursting from the head
                    Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
                    mote(headPoint(), out.scale(0.07 + rnd.nextDouble() * 0.09),
                        14 + rnd.nextInt(8), 0.050f * scale, SICK_YELLOW, EMBER, 0.003f, 0.94f);
                }
            }
            if (age % 5 == 0) sound(headPoint(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.22f, 0.5f + rnd.nextFloat() * 0.12f);
            if (age % 2 == 0) { // dark smoke rising off the head
                puff(headPoint().add(jitter(girth() * 0.4)), jitter(0.012).add(0, 0.010, 0),
                    18 + rnd.nextInt(8), 0.20f, 0.012f, BILE, 0.18f * rage);
            }
        }

        // ── Settle and end: a last low note, then a final growl. ──
        if (age == settleTick) sound(targetCenter, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.4f, 0.5f);
        if (age == endTick) sound(headPoint(), SoundEvents.WOLF_GROWL, 0.4f, 1.15f);

        // The landing flash decays each tick. With 0.84 per tick it drops under the 0.03 draw
        // cutoff after about 20 ticks.
        landFlash *= 0.84f;
    }

    // ── shared render ────────────────────────────────────────────────────────
    @Override protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The band: forming, in flight, then seated.
        if (t >= formTick) drawBand(buffer, cam, t, false);

        // Seat flash on landing — a widening camera-facing ring.
        if (landFlash > 0.03f) {
            // As landFlash decays from 1 to 0, the ring radius grows from 0.6 to 2.0 times the
            // girth.
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, bandRest(), (float) (girth() * (0.6 + (1f - landFlash) * 1.4)),
                0.12f * scale, EMBER, 0.55f * landFlash * fade, 24);
        }

        // Hoop-force ribs bracing outward from the waist (swell onward).
        if (swell > 0.02f) drawStaves(buffer, cam, t);

        // The rage ring over the head (rage onward).
        if (rage > 0.02f) drawRage(buffer, cam, t);
    }

    @Override protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The band's dark lining.
        if (t < formTick) return;
        drawBand(fog, cam, t, true);
    }

    // ── the band ─────────────────────────────

    /** Draws the band: the bright studded rim on the normal pass, or its dark inner lining when
     *  {@code darkPass} is set. Facets are revealed one by one as the band forms. */
    private void drawBand(VertexConsumer buf, Vec3 cam, float t, boolean darkPass) {
        Vec3 center = bandCenter(t);
        Vec3 axis = bandAxis(t);
        float radius = bandRadius(t);
        float reveal = bandReveal(t);
        if (reveal <= 0.01f) return;
        float thick = radius * 0.22f;            // radial thickness of the rim
        float half = radius * 0.16f;             // half height of the rim along its axis
        // roll: spins fast in flight, slows after landing
        double roll = flight(t) < 1f ? t * 0.22 : landTick * 0.22 + (t - landTick) * 0.05;
        // At least one facet is always drawn once the band passes the reveal cutoff.
        int shown = Math.max(1, (int)(BAND_SIDES * reveal));                 // facets revealed so far
        if (darkPass) { // dark lining on the inner face
            drawLining(buf, cam, center, axis, radius, thick, half, roll, shown);
            return;
        }
        // The band grows slightly more opaque once it is seated.
        float a = fade * (landed ? 0.85f : 0.75f);
        strapRing(buf, cam, center, axis, radius, thick, half, roll, shown, a,
            PALE_GOLD, EMBER, DEEP_RED, HOT_RED);
    }

    /** A flat ring band of {@code shown} facets: a shaded outer face (outerTop above, outerBottom below),
     *  top and bottom lips, and rounded studs on the outer rim. */
    private void strapRing(VertexConsumer buf, Vec3 cam, Vec3 center, Vec3 axis, float radius, float thick, float half,
                           double roll, int shown, float a,
                           int topLip, int outerTop, int outerBottom, int bottomLip) {
        // The ring's two in-plane basis vectors. Each facet edge direction is cos·f[0] + sin·f[1].
        Vec3[] f = frame(axis);
        Vec3 lip = axis.scale(half);

        for (int i = 0; i < shown; i++) {
            double t0 = roll + (Math.PI * 2 / BAND_SIDES) * i;
            double t1 = roll + (Math.PI * 2 / BAND_SIDES) * (i + 1);
            Vec3 d0 = f[0].scale(Math.cos(t0)).add(f[1].scale(Math.sin(t0)));
            Vec3 d1 = f[0].scale(Math.cos(t1)).add(f[1].scale(Math.sin(t1)));
            Vec3 o0 = center.add(d0.scale(radius + thick * 0.5));
            Vec3 o1 = center.add(d1.scale(radius + thick * 0.5));
            Vec3 i0 = center.add(d0.scale(radius - thick * 0.5));
            Vec3 i1 = center.add(d1.scale(radius - thick * 0.5));

            // outer face, shaded from outerTop at the top edge to outerBottom at the bottom edge
            FxGeometry.quadShaded(buf, cam,
                o0.x + lip.x, o0.y + lip.y, o0.z + lip.z, outerTop, a,
                o1.x + lip.x, o1.y + lip.y, o1.z + lip.z, outerTop, a,
                o1.x - lip.x, o1.y - lip.y, o1.z - lip.z, outerBottom, a * 0.7f,
                o0.x - lip.x, o0.y - lip.y, o0.z - lip.z, outerBottom, a * 0.7f);
            // top lip
            FxGeometry.quadFace(buf, cam,
                i0.x + lip.x, i0.y + lip.y, i0.z + lip.z, o0.x + lip.x, o0.y + lip.y, o0.z + lip.z,
                o1.x + lip.x, o1.y + lip.y, o1.z + lip.z, i1.x + lip.x, i1.y + lip.y, i1.z + lip.z, topLip, a * 0.85f);
            // bottom lip
            FxGeometry.quadFace(buf, cam,
                i0.x - lip.x, i0.y - lip.y, i0.z - lip.z, o0.x - lip.x, o0.y - lip.y, o0.z - lip.z,
                o1.x - lip.x, o1.y - lip.y, o1.z - lip.z, i1.x - lip.x, i1.y - lip.y, i1.z - lip.z, bottomLip, a * 0.6f);
        }

        // studs spaced evenly around the outer rim, shown only once their facet is revealed
        for (int k = 0; k < STUDS; k++) {
            double frac = (k + 0.5) / (double) STUDS; // ring-space fraction
            // A stud is skipped until its angular position is covered by revealed facets. With 5
            // studs the first sits at 0.1 of the ring, which is facet 1.6 of 16.
            if (frac * BAND_SIDES > shown) continue;
            double t0 = roll + Math.PI * 2 * frac;
            Vec3 d0 = f[0].scale(Math.cos(t0)).add(f[1].scale(Math.sin(t0)));
            Vec3 at = center.add(d0.scale(radius + thick * 0.55));
            // ±1.5708 is ±π/2, so this draws a hemisphere facing outward along d0.
            FxGeometry.sphereBand(buf, cam, at, d0, thick * 0.55f, -1.5708f, 1.5708f, 2, 6, topLip, outerTop,
                a * 0.9f, a * 0.9f);
        }
    }

    /** The band's inner face, drawn on the dark pass. */
    private void drawLining(VertexConsumer fog, Vec3 cam, Vec3 center, Vec3 axis, float radius, float thick, float half,
                            double roll, int shown) {
        Vec3[] f = frame(axis);
        Vec3 lip = axis.scale(half);
        for (int i = 0; i < shown; i++) {
            double t0 = roll + (Math.PI * 2 / BAND_SIDES) * i;
            double t1 = roll + (Math.PI * 2 / BAND_SIDES) * (i + 1);
            Vec3 d0 = f[0].scale(Math.cos(t0)).add(f[1].scale(Math.sin(t0)));
            Vec3 d1 = f[0].scale(Math.cos(t1)).add(f[1].scale(Math.sin(t1)));
            Vec3 i0 = center.add(d0.scale(radius - thick * 0.5));
            Vec3 i1 = center.add(d1.scale(radius - thick * 0.5));
            FxGeometry.quadFace(fog, cam,
                i0.x + lip.x, i0.y + lip.y, i0.z + lip.z, i1.x + lip.x, i1.y + lip.y, i1.z + lip.z,
                i1.x - lip.x, i1.y - lip.y, i1.z - lip.z, i0.x - lip.x, i0.y - lip.y, i0.z - lip.z,
                DEEP_RED, 0.55f * fade);
        }
    }

    // ── hoop-force staves (ribs hugging the waist) ────────────────────
    /** Eight vertical ribs around the target's body, bowing out with the swell. Each rib is a chain
     *  of cylinder segments, deep red at the ends and hotter through the middle. */
    private void drawStaves(VertexConsumer buffer, Vec3 cam, float t) {
        double halfX = targetBox.getXsize() * 0.5, halfZ = targetBox.getZsize() * 0.5;
        double y0 = targetBox.minY + targetBox.getYsize() * 0.18;  // lower end
        double y1 = targetBox.minY + targetBox.getYsize() * 0.82;  // upper end
        // The pulse gets a little stronger after the settle tick, going from ±5% to ±8%.
        float beat = 1f + (t > settleTick ? 0.08f : 0.05f) * (float) Math.sin(t * 0.22); // pulse
        float a = 0.62f * swell * fade;
        for (int i = 0; i < RIBS; i++) {
            double ang = (Math.PI * 2 / RIBS) * i;
            Vec3 prev = stavePoint(ang, halfX, halfZ, y0, y1, 0f, beat);
            for (int s = 1; s <= RIB_SEGS; s++) {
                float k0 = (s - 1) / (float) RIB_SEGS, k1 = s / (float) RIB_SEGS;
                Vec3 next = stavePoint(ang, halfX, halfZ, y0, y1, k1, beat);
                FxGeometry.cylinder(buffer, cam, prev, next,
                    staveRadius(k0), staveRadius(k1), 4,
                    FxGeometry.lerpColor(DEEP_RED, HOT_RED, waist(k0)),
                    FxGeometry.lerpColor(DEEP_RED, EMBER, waist(k1)), a, a * 0.9f);
                prev = next;
            }
        }
    }

    private float staveRadius(float k) {
        // The stave ends stay at a base thickness and only the middle thickens with the swell.
        return (0.018f + 0.082f * swell * waist(k)) * scale; // swells outward through the middle
    }
    /** The bulge profile: 0 at both ends, 1 at the middle. */
    private static float waist(float k) { return (float) Math.sin(k * Math.PI); }

    /** An ellipse ballooning out at the middle and narrowing toward both ends. */
    private Vec3 stavePoint(double ang, double halfX, double halfZ, double y0, double y1, float k, float beat) {
        // Bows the stave out up to 40% at its midpoint at full swell. The ends stay at 1.12 times
        // the half-size, just clear of the box.
        double bow = Math.sin(k * Math.PI) * swell * 0.40 * beat;
        double rx = halfX * (1.12 + bow), rz = halfZ * (1.12 + bow);
        return new Vec3(targetCenter.x + Math.cos(ang) * rx,
            y0 + (y1 - y0) * k,
            targetCenter.z + Math.sin(ang) * rz);
    }

    // ── the rage ring over the head ──────────────────────────────────
    /** A tilted, wobbling ring spinning over the target's head, with a bead on a short stalk
     *  hanging off its lip. */
    private void drawRage(VertexConsumer buffer, Vec3 cam, float t) {
        Vec3 h = headPoint();
        float a = rage * fade * 0.9f;
        double settle = t > settleTick ? 0.35 : 1.0; // slows down after the settle tick
        Vec3 base = dir.scale(0.6).add(UP.scale(0.8)); // tilted toward the aim
        // This guards normalizing a zero vector if the blend cancels out, which is the same
        // fallback rule as bandAxis.
        base = base.lengthSqr() < 1e-9 ? UP : base.normalize();
        Vec3[] bf = frame(base);
        double prec = t * 0.11 * settle; // precession of the wobbling axis
        double wob = 0.20 + 0.10 * Math.sin(t * 0.06);
        // Tilts the axis by the wob angle away from base and turns that tilt around base by the
        // prec angle. The result is a precessing wobble.
        Vec3 axis = base.scale(Math.cos(wob))
            .add(bf[0].scale(Math.sin(wob) * Math.cos(prec)))
            .add(bf[1].scale(Math.sin(wob) * Math.sin(prec))).normalize();
        // The radius shrinks from 0.55 to 0.38 times the girth as rage goes from 0 to 1.
        float radius = (float) (girth() * (0.55 - 0.17 * rage)); // tightens as the rage builds
        float thick = radius * 0.22f, half = radius * 0.16f; // same proportions as the band
        double roll = t * 0.30 * settle;
        // The ring is fully revealed once rage reaches 0.5, twice as fast as rage itself climbs.
        int shown = Math.max(1, (int)(BAND_SIDES * Math.min(1f, rage * 2f)));
        strapRing(buffer, cam, h, axis, radius, thick, half, roll, shown, a,
            SICK_YELLOW, SICK_YELLOW, BILE, BILE);
        // a bead on a short stalk off the ring's top lip
        Vec3[] f = frame(axis);
        double sang = roll + Math.PI / 5 + t * 0.04;
        Vec3 out = f[0].scale(Math.cos(sang)).add(f[1].scale(Math.sin(sang)));
        Vec3 lipAt = h.add(out.scale(radius + thick * 0.5)).add(axis.scale(half));
        double wander = 0.55 + 0.35 * Math.sin(t * 0.07); // sticking a little further out
        Vec3 bead = lipAt.add(out.scale(radius * wander * 0.55)).add(axis.scale(radius * 0.22 * Math.sin(t * 0.21)));
        FxGeometry.cylinder(buffer, cam, lipAt, bead,
            thick * 0.22f, thick * 0.14f, 4, SICK_YELLOW, PALE_GOLD, a * 0.8f, a * 0.8f);
        FxGeometry.sphereBand(buffer, cam, bead, out,
            thick * 0.55f, -1.5708f, 1.5708f, 2, 6, PALE_GOLD, SICK_YELLOW, a, a);
    }

    /**
     * Builds two unit vectors perpendicular to the axis and to each other. A zero axis is treated
     * as UP.
     */
    private static Vec3[] frame(Vec3 axis) {
        Vec3 a = axis.lengthSqr() < 1e-9 ? UP : axis.normalize();
        // Crossing with a reference nearly parallel to the axis gives a tiny, unstable vector, so
        // near-vertical axes cross with X instead.
        Vec3 ref = Math.abs(a.y) < 0.9 ? UP : new Vec3(1, 0, 0);
        Vec3 u = a.cross(ref).normalize();
        Vec3 v = a.cross(u).normalize();
        return new Vec3[]{u, v};
    }
}
