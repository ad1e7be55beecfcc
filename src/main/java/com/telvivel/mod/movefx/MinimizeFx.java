package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Minimize: a press ring sinks onto the user and squeezes a beam cage around the
 * body down in three shrinking steps. The cage edges then heat toward white with
 * a short burst along the diagonals, and the cage swells once before the end.
 * A dark shroud covers the part of the body that sticks out above the cage.
 */
final class MinimizeFx extends AbstractSelfFx
{
    private static final int BAR = 0xFFDCE4EE;        // cage beams
    private static final int BAR_DEEP = 0xFF93A0B2;   // beam shadow
    private static final int EDGE_WHITE = 0xFFFFFFFF; // white-hot edge
    private static final int PRESS = 0xFFBFD2E6;      // press ring highlight
    private static final int DUST = 0xFF544E46;       // dust and shroud

    // ---- authored timeline (at 42 ticks): squash → steps → edges → breath ----
    private static final int AUTHORED = 42;
    private static final int SQUASH_AUTHORED = 14;          // initial squash
    /** Descending size steps. */
    private static final int[] STEP_AUTHORED = {14, 20, 26};
    private static final int EDGE_AUTHORED = 28;            // edges ignite
    private static final int BREATH_AUTHORED = 34;          // breath swell starts
    /** Body scale after each step. */
    private static final float[] STEP_SIZE = {0.72f, 0.52f, 0.34f};
    private static final float STEP_SNAP = 2f;              // ticks: each step's squeeze time
    private static final float SQUASH_TO = 0.82f;

    // ---- sculpting ----
    private static final int CORNERS = 8;           // cage corners
    private static final int BAR_SIDES = 6;         // hexagonal beam
    private static final int KNUCKLE_RINGS = 4;
    private static final int HOOP_STEPS = 16;
    private static final int CRACK_ARMS = 4;        // burst diagonals
    private static final float BAR_RADIUS = 0.045f; // beam radius
    private static final float EDGE_SWELL = 1.7f;   // beam swell at full heat
    private static final float EDGE_SPAN = 4f;      // ticks the edge burst runs
    private static final float BREATH_SPAN = 8f;    // authored breath length in ticks
    private static final float BREATH_SWELL = 0.07f;

    /** Lift of the cage floor above the feet. */
    private static final double FLOOR_LIFT = 0.03;
    private static final double HIDE_CLEAR = 0.54;
    private static final double HIDE_MARGIN = 0.06;
    private static final int SHROUD_SIDES = 14;
    private static final int SHROUD_RINGS = 3;
    private static final float SHROUD_ALPHA = 0.85f;
    private static final double SHROUD_TOP = 0.15;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** The user's horizontal facing. */
    private Vec3 face = new Vec3(0, 0, 1);

    /** Flash from the latest step, decaying. */
    private float stepFlash;

    private final int squashEnd;
    private final int[] stepTick = new int[STEP_SIZE.length];
    private final int edgeTick;
    private final int breathTick;
    private final float breathSpan;

    MinimizeFx(Entity user, Vec3 feet, float scale, int durationTicks)
    {
        super(user, feet, scale, durationTicks);
        // Beats keep their ratios on a cut-short timeline.
        this.squashEnd = Math.max(4, beat(SQUASH_AUTHORED));
        int last = squashEnd;
        for (int i = 0; i < stepTick.length; i++) {
            int want = beat(STEP_AUTHORED[i]);
            // Each step needs a live drawn frame to land — clamp to the timeline,
            // and to a 2-tick minimum spacing so cut-short casts stack them.
            stepTick[i] = Math.min(Math.max(last + 2, want), duration - 10 + i * 2);
            last = stepTick[i];
        }
        // Edge ignition stays at least 2 ticks after the last step but no later than 6 ticks
        // before the end; if the last step is already late, the spacing rule wins over the end
        // cap.
        this.edgeTick = Math.max(last + 2, Math.min(beat(EDGE_AUTHORED), duration - 6));
        // Breath length scales with duration but never drops under 4 ticks; at 42 ticks it is 8,
        // at 21 ticks it is 4.
        this.breathSpan = Math.max(4f, BREATH_SPAN * duration / (float) AUTHORED);
        // The breath starts at least 4 ticks after ignition and, when room allows, early enough
        // for its whole span to fit before the end.
        this.breathTick = Math.max(edgeTick + 4,
                Math.min(beat(BREATH_AUTHORED), duration - (int) Math.ceil(breathSpan)));
    }

    private int beat(int authored)
    {
        // Scales an authored tick onto the real duration, rounded and never below 1; at duration
        // 30, authored 14 becomes 10.
        return Math.max(1, Math.round(duration * authored / (float) AUTHORED));
    }

    private static float clamp01(float v)
    {
        return v < 0f ? 0f : Math.min(1f, v);
    }

    private static float ease(float k)
    {
        // Smoothstep on a clamped input, so callers may pass values outside 0..1 and get flat
        // ends.
        float e = clamp01(k);
        return e * e * (3f - 2f * e);
    }

    /** Re-reads the user's horizontal facing each tick, so the cage turns with her. */
    private void updateFace()
    {
        Entity u = targetEntity();
        if (u == null) return;
        double yaw = Math.toRadians(u.getYRot());
        Vec3 f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        if (f.lengthSqr() > 1e-6) face = f.normalize();
    }

    private Vec3 side()
    {
        return new Vec3(-face.z, 0, face.x); // +90° yaw of face
    }

    /** Full standing cage height above the floor. */
    private double baseHeight()
    {
        return height() + 0.10;
    }

    /** Largest horizontal body size. */
    private double span()
    {
        return Math.max(body().getXsize(), body().getZsize());
    }

    /** Half-width of the cage. */
    private double cageHalfX()
    {
        return span() * HIDE_CLEAR + HIDE_MARGIN;
    }

    /** Size fraction over time: the descending steps, each eased in over
     *  {@link #STEP_SNAP} ticks. */
    private float widthScale(float t)
    {
        float s = 1f;
        for (int i = 0; i < stepTick.length; i++) {
            // Steps are in ascending tick order, so the first one not yet reached ends the loop.
            if (t < stepTick[i]) break;
            // Each step eases from the previous step's size, so a step that starts while the one
            // before is still snapping jumps straight to that previous target.
            float from = i == 0 ? 1f : STEP_SIZE[i - 1];
            s = from + (STEP_SIZE[i] - from) * ease((t - stepTick[i]) / STEP_SNAP);
        }
        return s;
    }

    private float heightScale(float t)
    {
        // The squash eases to 0.82 by squashEnd and then holds, multiplying every later step;
        // after the last step the height is 0.82 × 0.34 ≈ 0.28 of standing.
        float squash = 1f - (1f - SQUASH_TO) * ease(t / squashEnd);
        return squash * widthScale(t);
    }

    /** Cage floor, just above the feet. */
    private Vec3 cageFloor()
    {
        return feet().add(0, FLOOR_LIFT, 0);
    }

    /** Press height at time {@code t}. */
    private double cageTop(float t)
    {
        return cageFloor().y + baseHeight() * heightScale(t);
    }

    /** 0..1 heat of the cage edges, with the breath adding to it. */
    private float edgeHeat(float t)
    {
        // Before edgeTick the argument is negative and ease clamps it to 0, so the edges stay
        // cold.
        float in = ease((t - edgeTick) / EDGE_SPAN);
        float breath = 0f;
        if (t >= breathTick) {
            float k = (t - breathTick) / breathSpan;
            // A half sine bump that is zero at both ends of the breath span; past the span the
            // breath adds nothing.
            if (k <= 1f) breath = (float) Math.sin(k * Math.PI) * 0.35f;
        }
        // Capped at 1 because heat drives colour lerps and beam swell, which expect 0..1.
        return Math.min(1f, in + breath);
    }

    /** Extra swell while the cage breathes. */
    private float breathSwell(float t)
    {
        if (t < breathTick) return 0f;
        float k = (t - breathTick) / breathSpan;
        return k > 1f ? 0f : (float) Math.sin(k * Math.PI) * BREATH_SWELL;
    }

    /** The cage's eight corners at time {@code t}. */
    private Vec3[] cageCorners(float t)
    {
        double hx = cageHalfX() * (1f + breathSwell(t));
        // Height takes the breath swell too, so the cage grows uniformly rather than only
        // widening.
        double h = baseHeight() * heightScale(t) * (1f + breathSwell(t));
        Vec3 f = cageFloor();
        Vec3 u = face.scale(hx);
        Vec3 v = side().scale(hx);
        Vec3[] c = new Vec3[CORNERS];
        for (int i = 0; i < CORNERS; i++) {
            // Corner index bits: bit 0 picks the face side, bit 1 the side axis, bit 2 floor or
            // top; the edge table in drawCage relies on this layout.
            double su = (i & 1) == 0 ? -1 : 1;
            double sv = (i & 2) == 0 ? -1 : 1;
            double sy = (i & 4) == 0 ? 0 : h;
            c[i] = f.add(u.scale(su)).add(v.scale(sv)).add(0, sy, 0);
        }
        return c;
    }

    // ------------------------------------------------------------------ logic

    @Override
    protected void onTick()
    {
        updateFace();
        // Decays 20% per tick, so after about 14 ticks it falls under the 0.04 draw threshold.
        stepFlash *= 0.8f;

        // ---- initial squash: the press sinks onto her ----
        if (age == 1) {
            sound(head(), SoundEvents.PISTON_CONTRACT, 0.45f, 1.2f);
            sound(center(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.22f, 1.6f);
        }
        if (age <= squashEnd) {
            gatherSelf(0.8f);
            // Motes drift down from the press ring while it sinks.
            if (age % 4 == 0) {
                // The rustle pitch climbs with age while the press sinks.
                sound(pressAt(age), SoundEvents.WOOL_HIT, 0.16f, 0.9f + age * 0.03f);
            }
            for (int i = 0; i < 2; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 at = MoveFxDraw.onFlatRing(pressAt(age), (float) cageHalfX(), a);
                mote(at, new Vec3(0, -0.02, 0).add(jitter(0.006)),
                        8 + rnd.nextInt(4), 0.035f * scale, PRESS, BAR, 0f, 0.95f);
            }
        }

        // ---- the descending steps, each squeezing to a smaller size ----
        for (int i = 0; i < stepTick.length; i++) {
            // Steps may share no tick because of the 2-tick spacing, so at most one step fires per
            // tick.
            if (age != stepTick[i]) continue;
            stepFlash = 1f;
            braceSelf(0.9f);
            Vec3 at = pressAt(age);
            float pitch = 1.15f + i * 0.28f;   // each step pitches higher
            // Pitches are capped at 2, the upper limit Minecraft applies to sound pitch.
            sound(at, SoundEvents.PISTON_CONTRACT, 0.5f, Math.min(2f, pitch));
            sound(at, SoundEvents.BREEZE_DEFLECT, 0.28f, Math.min(2f, pitch + 0.35f));
            sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.3f, Math.min(2f, 1.45f + i * 0.25f));
            traumaNear(0.05f, 14.0);

            double r = cageHalfX();
            for (int k = 0; k < 9; k++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                puff(at.add(out.scale(r * 0.9)), out.scale(0.055 + rnd.nextDouble() * 0.04).add(0, 0.008, 0),
                        16 + rnd.nextInt(8), 0.20f, 0.03f, DUST, 0.26f);
                mote(at.add(out.scale(r)), out.scale(0.07 + rnd.nextDouble() * 0.05),
                        9 + rnd.nextInt(5), 0.04f * scale, EDGE_WHITE, PRESS, 0.002f, 0.93f);
            }
        }

        // ---- the cage edges ignite white-hot ----
        if (age == edgeTick) {
            swaySelf(1, 4f);
            sound(center(), SoundEvents.GLASS_PLACE, 0.35f, 1.9f);
            sound(center(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.34f, 2.0f);
            sound(center(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.26f, 1.85f);
            traumaNear(0.06f, 14.0);

            Vec3 c = pressAt(age);
            for (int k = 0; k < 10; k++) {
                Vec3 out = new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.2,
                        rnd.nextDouble() - 0.5);
                // Guards normalize against a near-zero vector, which would give no direction.
                out = out.lengthSqr() < 1e-6 ? UP : out.normalize();
                mote(c.add(out.scale(cageHalfX())), out.scale(0.03),
                        10 + rnd.nextInt(5), 0.038f * scale, EDGE_WHITE, BAR, 0f, 0.94f);
            }
        }
        // A light brace holds on every tick after ignition until the end.
        if (age > edgeTick) braceSelf(0.30f);

        // ---- the breath swell starts ----
        if (age == breathTick) {
            sound(center(), SoundEvents.NOTE_BLOCK_XYLOPHONE.value(), 0.24f, 2.0f);
            sound(center(), SoundEvents.WOOL_FALL, 0.18f, 1.75f);
        }
    }

    /** The press centre at time {@code t}. */
    private Vec3 pressAt(float t)
    {
        Vec3 f = cageFloor();
        return new Vec3(f.x, cageTop(t), f.z);
    }

    // ------------------------------------------------------------------- draw

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t)
    {
        drawCage(buffer, cam, t);
        drawPress(buffer, cam, camLeft, camUp, t);

        // Step ring: a flat shockwave expanding off the press.
        if (stepFlash > 0.04f) {
            Vec3 at = pressAt(t);
            // The ring grows outward as the flash decays, reaching three times the cage half-width
            // when the flash reaches zero.
            double r = cageHalfX() * (1.0 + (1f - stepFlash) * 2.0);
            Vec3 prev = MoveFxDraw.onFlatRing(at, (float) r, 0);
            for (int i = 1; i <= HOOP_STEPS; i++) {
                Vec3 next = MoveFxDraw.onFlatRing(at, (float) r,
                        Math.PI * 2 * i / HOOP_STEPS);
                FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next,
                        0.06f * scale * stepFlash, EDGE_WHITE, 0.55f * stepFlash * fade);
                prev = next;
            }
        }

        // ---- the burst punching out along the cage's diagonals ----
        if (t >= edgeTick && t < edgeTick + 4f) {
            float k = (t - edgeTick) / 4f;
            Vec3 c = pressAt(t);
            double half = cageHalfX();
            double reach = half * (1.2 + k * 2.4);
            float tube = 0.045f * scale * EDGE_SWELL * (1f - k * 0.6f);
            for (int i = 0; i < CRACK_ARMS; i++) {
                // Offsetting by 45° aims each arm at a cage corner rather than a face.
                double a = Math.PI / 2 * i + Math.PI / 4; // the four diagonals
                Vec3 out = face.scale(Math.cos(a)).add(side().scale(Math.sin(a)));
                FxGeometry.cylinder(buffer, cam,
                        c.add(out.scale(half * 0.5)),
                        c.add(out.scale(reach)).add(0, reach * 0.18, 0),
                        tube, 0f, 6, EDGE_WHITE, PRESS, (1f - k) * 0.85f * fade, 0f);
            }
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, c.x, c.y, c.z,
                    0.26f, 0.08f, KNUCKLE_RINGS, EDGE_WHITE, EDGE_WHITE,
                    (1f - k) * 0.28f * fade, t * 0.2f);
        }
    }

    /** The cage: twelve hexagonal beams between spherical corner knuckles,
     *  heating toward white. */
    private void drawCage(VertexConsumer buffer, Vec3 cam, float t)
    {
        Vec3[] c = cageCorners(t);
        float heat = edgeHeat(t);
        int color = FxGeometry.lerpColor(BAR, EDGE_WHITE, heat);
        int deep = FxGeometry.lerpColor(BAR_DEEP, BAR, heat);
        float r = BAR_RADIUS * scale * (1f + (EDGE_SWELL - 1f) * heat);
        float alpha = (0.55f + 0.4f * heat) * fade;
        // Skips all drawing when nearly invisible, which happens as the effect fades out.
        if (alpha <= 0.02f) return;

        // Bottom ring, top ring, and the 4 verticals (corner index bits: face|side|up).
        final int[][] edges = {
                {0, 1}, {1, 3}, {3, 2}, {2, 0}, // bottom
                {4, 5}, {5, 7}, {7, 6}, {6, 4}, // top
                {0, 4}, {1, 5}, {2, 6}, {3, 7}  // verticals
        };
        for (int[] e : edges) {
            FxGeometry.cylinder(buffer, cam, c[e[0]], c[e[1]], r, r, BAR_SIDES,
                    deep, color, alpha, alpha);
        }
        // The joints: spherical knuckles so the corners read soft.
        for (Vec3 corner : c) {
            FxGeometry.sphereBand(buffer, cam, corner, UP, r * 1.6f,
                    (float) -Math.PI / 2, (float) Math.PI / 2, 4, BAR_SIDES,
                    color, EDGE_WHITE, alpha, alpha);
        }
    }

    /** The press ring at the top of the cage, with a faint disc and a crossbar. */
    private void drawPress(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t)
    {
        Vec3 at = pressAt(t);
        float heat = edgeHeat(t);
        // The press fades as the cage heats, so the glowing edges take over.
        float alpha = (0.55f - 0.2f * heat) * fade;
        if (alpha <= 0.02f) return;
        // Uses the breath swell but not heightScale: the ring width follows the cage width, and
        // its height comes from pressAt.
        double r = cageHalfX() * (1f + breathSwell(t)) * 1.55; // overhang: clearly the press
        double tube = 0.05 * scale * (1.0 + stepFlash * 0.8);

        Vec3 prev = MoveFxDraw.onFlatRing(at, (float) r, 0);
        for (int i = 1; i <= HOOP_STEPS; i++) {
            Vec3 next = MoveFxDraw.onFlatRing(at, (float) r, Math.PI * 2 * i / HOOP_STEPS);
            FxGeometry.cylinder(buffer, cam, prev, next, (float) tube, (float) tube,
                    6, PRESS, EDGE_WHITE, alpha, alpha);
            prev = next;
        }
        FxGeometry.disc(buffer, cam, at, UP, (float) r, HOOP_STEPS, PRESS, BAR_DEEP,
                alpha * 0.28f, 0.02f);
        // Crossbar along the side axis.
        FxGeometry.segment(buffer, cam, camLeft, camUp,
                at.subtract(side().scale(r)), at.add(side().scale(r)), 0.045f * scale,
                EDGE_WHITE, alpha * 0.5f);
    }

    /** Dark shroud over the part of the body above the cage top, up to just
     *  over her crown. */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t)
    {
        float alpha = SHROUD_ALPHA * fade;
        if (alpha <= 0.02f) return;
        Vec3 f = cageFloor();
        double roof = cageTop(t);
        double crown = feet().y + height() + SHROUD_TOP;
        // Once the cage top is within 0.05 of the crown, no shroud is drawn.
        if (crown - roof < 0.05) return; // nothing left above the cage
        // The radius is at least just over the body's half-size, so the shroud covers the body
        // even while the cage shrinks.
        double r = Math.max(cageHalfX() * 0.9,
                span() * 0.52);
        Vec3 low = new Vec3(f.x, roof, f.z);
        Vec3 high = new Vec3(f.x, crown, f.z);
        FxGeometry.cylinder(fog, cam, low, high, (float) r, (float) r, SHROUD_SIDES,
                DUST, DUST, alpha, alpha * 0.85f);
        // A dome caps the cylinder top so the shroud has no flat lid.
        FxGeometry.sphereBand(fog, cam, high, UP, (float) r, 0f, (float) (Math.PI / 2),
                SHROUD_RINGS, SHROUD_SIDES, DUST, DUST, alpha * 0.85f, alpha * 0.55f);
    }
}
