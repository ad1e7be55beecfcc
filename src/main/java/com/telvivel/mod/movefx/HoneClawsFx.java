/*
 * Draws a self-targeted claw-sharpening effect on a timeline measured in ticks since the effect
 * began: three honing strokes at ticks 2, 10 and 18, then an inspection, a test cut at tick 30 and
 * a flex at tick 38. onTick advances the shared state: the facing basis, the sharpness stage, the
 * decaying flash, the cut endpoints and the list of falling shavings. It also plays sounds and
 * spawns motes at fixed ticks. renderCore draws the bright edges, beads, glowing shavings and cut
 * line from that state. renderDark draws the dark claw bodies, dull shavings and the slit. Both
 * render passes recompute hand and talon positions from the partial tick t, so motion stays smooth
 * between ticks.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * HONE/CLAWS. Talons on both hands; three strokes sharpen the edge from dull to white and throw
 * shavings, then the claws are inspected, tested with a cut in the air and flexed.
 */
final class HoneClawsFx extends AbstractSelfFx {
    private static final int CLAW_BLACK = 0xFF15121A;
    private static final int CLAW_SHADE = 0xFF08070E;
    private static final int HONED_WHITE = 0xFFFFF8EC;
    private static final int EDGE_DULL = 0xFFB9AE9C;
    private static final int SPARK_ORANGE = 0xFFFF8A2A;
    private static final int SPARK_HOT = 0xFFFFD79A;
    private static final int SHAVING_DULL = 0xFF6B4020;
    private static final int CUT_DARK = 0xFF060509;

    /**
     * Start tick of each honing stroke. Each stroke lasts STROKE_SPAN ticks, so the strokes cover
     * ticks 2–8, 10–16 and 18–24.
     */
    private static final int[] STROKE_TICK = {2, 10, 18};
    private static final float STROKE_SPAN = 6;
    /**
     * Indexed by stage from 0 (dull) to 3 (fully honed). Each stroke that finishes raises the
     * stage by one, so the edge gets thinner and more opaque.
     */
    private static final float[] EDGE_WIDTH = {0.140f, 0.110f, 0.085f, 0.065f};
    private static final float[] EDGE_ALPHA = {0.35f, 0.55f, 0.78f, 1.0f};
    private static final int INSPECT_TICK = 24;
    private static final float INSPECT_SPAN = 4;
    /**
     * Bead i runs along talon i on both hands, so the talons glint one after another during the
     * inspection.
     */
    private static final int[] BEAD_TICK = {24, 26, 28};
    private static final float BEAD_SPAN = 4;
    private static final float BEAD_LEN = 0.25f;
    private static final double TIP_UP = 0.466;
    private static final int TEST_TICK = 30;
    private static final int CUT_HOLD = 8;
    private static final int CUT_CLOSE = 6;
    private static final int FLEX_TICK = 38;
    private static final float FLEX_SPAN = 4;
    private static final int TALONS = 3;
    /**
     * Cap on live shavings; throwShaving drops new ones beyond this instead of growing the list.
     */
    private static final int MAX_SHAVINGS = 30;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * A falling sliver with its own position, velocity, orientation (spin), length and lifetime in
     * ticks.
     */
    private static final class Shaving {
        Vec3 pos, vel, spin;
        int age, life;
        float len;
    }

    /**
     * Filled by throwShaving, stepped and pruned by advanceShavings, and read by both render
     * passes.
     */
    private final List<Shaving> shavings = new ArrayList<>();
    /**
     * Horizontal unit vector the user looks along; side is face crossed with UP. Both keep their
     * last values when no target entity is present.
     */
    private Vec3 face = new Vec3(0, 0, 1);
    private Vec3 side = new Vec3(1, 0, 0);
    /**
     * Sharpness stage from 0 to 3. It indexes EDGE_WIDTH and EDGE_ALPHA and also thins the claw
     * girth.
     */
    private int stage;
    /**
     * Pulse strength set on stroke ends, the test cut and the flex. It decays by ×0.84 each tick,
     * so a flash of 1 falls to about 0.5 after four ticks.
     */
    private float flash;
    /**
     * Endpoints of the test cut. They stay null until tick 30, which cutOpen checks before any
     * render pass uses them.
     */
    private Vec3 cutA, cutB;

    HoneClawsFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
    }

    /**
     * Derives the horizontal look direction from the entity's yaw in degrees; yaw 0 gives (0, 0,
     * 1).
     */
    private void updateFace() {
        Entity u = targetEntity();
        if (u == null) {
            return;
        }
        double yaw = Math.toRadians(u.getYRot());
        Vec3 f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        if (f.lengthSqr() > 1e-6) {
            face = f.normalize();
            side = face.cross(UP).normalize();
        }
    }

    /**
     * Distance scale for the whole effect: half the larger horizontal body size plus 0.18, never
     * below 0.45. A body 0.6 wide gives 0.48.
     */
    private double reach() {
        return Math.max(0.45, Math.max(body().getXsize(), body().getZsize()) * 0.5 + 0.18);
    }

    /**
     * Stroke 0 and stroke 2 move the s = 1 hand; stroke 1 moves the s = -1 hand.
     */
    private int mover(int i) {
        return i % 2 == 0 ? 1 : -1;
    }

    /**
     * Maps stroke progress k in (0,1) to a push amount. It eases in along a quarter sine up to 1
     * at k = 0.66, then falls linearly back to 0. For example, k = 0.33 gives sin(π/4) ≈ 0.71. The
     * value is 0 outside the open interval.
     */
    private float strokeShape(float k) {
        if (k <= 0 || k >= 1) {
            return 0;
        }
        return k < 0.66f
                ? (float) Math.sin((k / 0.66f) * Math.PI / 2)
                : 1 - (k - 0.66f) / 0.34f;
    }

    private float strokeAt(int i, float t) {
        return strokeShape((t - STROKE_TICK[i]) / STROKE_SPAN);
    }

    /**
     * Uses inclusive bounds, so the end tick of a stroke still counts as active even though
     * strokeShape returns 0 there.
     */
    private int activeStroke(float t) {
        for (int i = 0; i < STROKE_TICK.length; i++) {
            if (t >= STROKE_TICK[i] && t <= STROKE_TICK[i] + STROKE_SPAN) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Zero outside ticks 24–30. It smoothsteps to 1 over four ticks, holds at 1, and then falls
     * linearly over the last two ticks: 0.5 at tick 29 and near 0 just before 30.
     */
    private float inspectAt(float t) {
        if (t < INSPECT_TICK || t >= TEST_TICK) {
            return 0;
        }
        float k = (t - INSPECT_TICK) / INSPECT_SPAN;
        if (k < 1) {
            return k * k * (3 - 2 * k);
        }
        float out = (t - (TEST_TICK - 2)) / 2;
        return out <= 0 ? 1 : 1 - out;
    }

    /**
     * Places hand s (1 or -1) ahead of the body center. Inspection brings both hands forward,
     * inward and up. During a stroke, the moving hand sweeps 1.05 reach toward the other side:
     * from +0.31 reach to −0.74 reach at full push, past the other hand at −0.31.
     */
    private Vec3 hand(int s, float t) {
        Vec3 mid = orbAnchor(center().add(face.scale(reach() * 0.46)).add(0, height() * 0.05, 0));
        Vec3 rest = mid.add(side.scale(reach() * 0.31 * s));
        float ins = inspectAt(t);
        if (ins > 1e-3f) {
            rest = rest.add(face.scale(reach() * 0.22 * ins))
                    .add(side.scale(-reach() * 0.10 * s * ins))
                    .add(0, height() * 0.07 * ins, 0);
        }
        int i = activeStroke(t);
        if (i >= 0 && mover(i) == s) {
            float k = strokeAt(i, t);
            return rest.add(side.scale(-reach() * 1.05 * s * k))
                    .add(face.scale(reach() * 0.10 * k))
                    .subtract(0, height() * 0.03 * k, 0);
        }
        return rest;
    }

    /**
     * The honing contact point is the midpoint of the two hands, raised slightly. Sparks, shavings
     * and stroke sounds come from here.
     */
    private Vec3 contact(float t) {
        return hand(1, t).add(hand(-1, t)).scale(0.5).add(0, height() * 0.02, 0);
    }

    private Vec3[] talon(Vec3 anchor, int s, int i, float spread) {
        return talon(anchor, s, i, spread, 0);
    }

    /**
     * Builds four control points for talon i. Index 1 points straight ahead; 0 and 2 fan to
     * opposite sides, mirrored per hand by s. The shape rises, then hooks downward toward the tip.
     * Spread widens the fan and reduces the final droop. Tilt raises the pointing direction during
     * inspection.
     */
    private Vec3[] talon(Vec3 anchor, int s, int i, float spread, float tilt) {
        double len = reach() * 0.72;
        Vec3 fan = side.scale((i - 1) * (0.26 + spread * 0.30) * s);
        Vec3 out = face.add(fan).add(0, TIP_UP * tilt, 0).normalize();
        Vec3[] p = new Vec3[4];
        p[0] = anchor.add(fan.scale(len * 0.18));
        p[1] = p[0].add(out.scale(len * 0.4)).add(0, len * 0.05 * (1 + spread), 0);
        p[2] = p[1].add(out.scale(len * 0.36)).subtract(0, len * 0.16, 0);
        p[3] = p[2].add(out.scale(len * 0.26)).subtract(0, len * 0.26 * (1 - spread * 0.4), 0);
        return p;
    }

    /**
     * Claw thickness shrinks with stage. Stage 0 is 0.16 reach, and stage 3 is 0.16 × (1 − 0.84),
     * about 0.026 reach.
     */
    private float girthAt(int st) {
        return (float) (reach() * 0.16 * (1 - 0.28 * st));
    }

    private float girth() {
        return girthAt(stage) * (1 - 0.04f * flash);
    }

    /**
     * Maps u from 0 to 1 evenly by segment index, not by length. With four points, u = 0.67 gives
     * x = 2.01, which lies just past p[2] on the last segment.
     */
    private Vec3 alongChain(Vec3[] p, double u) {
        if (u <= 0) {
            return p[0];
        }
        if (u >= 1) {
            return p[p.length - 1];
        }
        double x = u * (p.length - 1);
        int i = (int) x;
        if (i > p.length - 2) {
            i = p.length - 2;
        }
        return p[i].lerp(p[i + 1], x - i);
    }

    /**
     * Returns -1 when bead i is inactive. Otherwise it returns a chain position that slides from 1
     * (tip) to 0 (root) over BEAD_SPAN ticks.
     */
    private double beadAt(int i, float t) {
        float k = (t - BEAD_TICK[i]) / BEAD_SPAN;
        return k < 0 || k > 1 ? -1 : 1 - k;
    }

    /**
     * Smoothstep from 0 to 1 over the four ticks after FLEX_TICK, then held at 1 for the rest of
     * the effect.
     */
    private float flexAt(float t) {
        float k = (t - FLEX_TICK) / FLEX_SPAN;
        if (k <= 0) {
            return 0;
        }
        return k >= 1 ? 1 : k * k * (3 - 2 * k);
    }

    /**
     * Fully open for CUT_HOLD ticks after the test (ticks 30–38), then closing linearly to 0 at
     * tick 44.
     */
    private float cutOpen(float t) {
        if (cutA == null || t < TEST_TICK) {
            return 0;
        }
        float k = (t - (TEST_TICK + CUT_HOLD)) / CUT_CLOSE;
        return k <= 0 ? 1 : k >= 1 ? 0 : 1 - k;
    }

    @Override
    protected void onTick() {
        updateFace();
        // Opening pose and sound on the first tick only.
        if (age == 1) {
            cupSelf(0.7f);
            sound(center(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.4f, 0.7f);
        }
        for (int i = 0; i < STROKE_TICK.length; i++) {
            if (age == STROKE_TICK[i]) {
                sound(contact(age), SoundEvents.COPPER_BREAK, 0.55f, 0.7f + i * 0.08f);
            }
            // Stroke i finishes here (ticks 8, 16, 24), raising stage to i + 1 and pulsing the
            // flash.
            if (age == STROKE_TICK[i] + (int) STROKE_SPAN) {
                stage = Math.min(EDGE_WIDTH.length - 1, i + 1);
                flash = Math.max(flash, 0.7f);
                sound(center(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.45f, 1.4f + i * 0.3f);
                sound(center(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.3f, 0.95f + i * 0.1f);
            }
        }
        // While a stroke is active the pose is held more firmly. Debris only appears past 30%
        // push, so the start and end of each stroke stay clean.
        int act = activeStroke(age);
        if (act >= 0) {
            cupSelf(0.85f);
            float k = strokeAt(act, age);
            if (k > 0.3f) {
                Vec3 at = contact(age);
                if (age % 2 == 0) {
                    sound(at, SoundEvents.TUFF_BREAK, 0.22f, 1.5f + rnd.nextFloat() * 0.3f);
                }
                for (int j = 0; j < 2; j++) {
                    throwShaving(at);
                }
                for (int j = 0; j < 3; j++) {
                    mote(at.add(jitter(0.06 * scale)),
                            side.scale((rnd.nextDouble() - 0.5) * 0.10)
                                    .add(face.scale(0.02 + rnd.nextDouble() * 0.05))
                                    .add(0, 0.03 + rnd.nextDouble() * 0.05, 0),
                            8 + rnd.nextInt(6), 0.04f * scale, SPARK_HOT, SPARK_ORANGE, 0.012f, 0.93f);
                }
            }
        } else if (age < TEST_TICK) {
            // Between strokes and during inspection the pose is refreshed with a looser or firmer
            // strength. From the test onward the later one-off poses are left alone.
            cupSelf(age >= INSPECT_TICK ? 0.95f : 0.5f);
        }
        for (int i = 0; i < BEAD_TICK.length; i++) {
            if (age == BEAD_TICK[i]) {
                sound(center(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.45f, 1.8f);
                for (int s = -1; s <= 1; s += 2) {
                    // The glint starts at the tip of talon i, using the current inspection tilt so
                    // it matches the drawn pose.
                    Vec3 tip = talon(hand(s, age), s, i, 0, inspectAt(age))[3];
                    mote(tip.add(jitter(0.04 * scale)), jitter(0.03).add(0, 0.015, 0),
                            10 + rnd.nextInt(6), 0.035f * scale, HONED_WHITE, SPARK_HOT, 0.002f, 0.95f);
                }
            }
        }
        // The cut is centred 1.45 reach ahead. It runs diagonally from a raised point on one side
        // to a lowered point on the other, and stays fixed in the world afterward.
        if (age == TEST_TICK) {
            thrustSelf(0);
            Vec3 c = center().add(face.scale(reach() * 1.45)).add(0, height() * 0.12, 0);
            cutA = c.subtract(side.scale(reach() * 0.95)).add(0, height() * 0.10, 0);
            cutB = c.add(side.scale(reach() * 0.95)).subtract(0, height() * 0.10, 0);
            flash = 1;
            sound(c, SoundEvents.PLAYER_ATTACK_SWEEP, 0.7f, 1.55f);
            sound(c, SoundEvents.WIND_CHARGE_THROW, 0.5f, 1.7f);
            traumaNear(0.08f, 14);
            for (int j = 0; j < 10; j++) {
                Vec3 at = cutA.lerp(cutB, rnd.nextDouble());
                mote(at, face.scale(0.03).add(jitter(0.02)), 10 + rnd.nextInt(6), 0.035f * scale,
                        HONED_WHITE, EDGE_DULL, 0.004f, 0.94f);
            }
        }
        // Flex burst: three motes at each of the six fully spread talon tips.
        if (age == FLEX_TICK) {
            braceSelf(0.9f);
            flash = 1;
            sound(center(), SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 0.5f, 1.3f);
            sound(center(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.6f, 0.6f);
            sound(center(), SoundEvents.PLAYER_ATTACK_CRIT, 0.5f, 1.2f);
            traumaNear(0.12f, 16);
            for (int s = -1; s <= 1; s += 2) {
                for (int i = 0; i < 3; i++) {
                    Vec3 tip = talon(hand(s, age), s, i, 1)[3];
                    for (int j = 0; j < 3; j++) {
                        mote(tip.add(jitter(0.05 * scale)), jitter(0.05).add(0, 0.02, 0),
                                12 + rnd.nextInt(6), 0.045f * scale, HONED_WHITE, SPARK_HOT, 0.006f, 0.94f);
                    }
                }
            }
        }
        // Shavings are stepped before the flash decays, so landings this tick are already resolved
        // before the next render.
        advanceShavings();
        flash *= 0.84f;
    }

    private void throwShaving(Vec3 at) {
        // Full list: the shaving is dropped quietly. Each active stroke tick offers two shavings.
        if (shavings.size() >= MAX_SHAVINGS) {
            return;
        }
        Shaving s = new Shaving();
        s.pos = at.add(jitter(0.05 * scale));
        s.vel = side.scale((rnd.nextDouble() - 0.5) * 0.09)
                .add(face.scale(0.02 + rnd.nextDouble() * 0.06))
                .add(0, 0.035 + rnd.nextDouble() * 0.05, 0);
        s.spin = jitter(1.0).normalize();
        s.life = 22 + rnd.nextInt(14);
        s.len = (0.10f + rnd.nextFloat() * 0.07f) * scale;
        shavings.add(s);
    }

    /**
     * Shavings fall under gravity with 4% drag per tick until they reach the floor, just above the
     * user's feet.
     */
    private void advanceShavings() {
        double floor = feet().y + 0.02;
        Iterator<Shaving> it = shavings.iterator();
        while (it.hasNext()) {
            Shaving s = it.next();
            if (s.pos.y > floor) {
                s.vel = s.vel.add(0, -0.014, 0).scale(0.96);
                s.pos = s.pos.add(s.vel);
                // On landing the shaving is snapped to the floor and stopped. Its spin is
                // flattened to horizontal so it lies flat, with side used when the spin was
                // vertical. One landing in three plays a pop.
                if (s.pos.y <= floor) {
                    s.pos = new Vec3(s.pos.x, floor, s.pos.z);
                    s.spin = new Vec3(s.spin.x, 0, s.spin.z);
                    if (s.spin.lengthSqr() < 1e-6) {
                        s.spin = side;
                    } else {
                        s.spin = s.spin.normalize();
                    }
                    s.vel = Vec3.ZERO;
                    if (rnd.nextInt(3) == 0) {
                        sound(s.pos, SoundEvents.LAVA_POP, 0.14f, 1.9f);
                    }
                }
            }
            // Age advances whether airborne or resting, so each shaving is removed after 22–35
            // ticks.
            if (++s.age >= s.life) {
                it.remove();
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float spread = flexAt(t);
        float tilt = inspectAt(t);
        // Edge width and alpha come from the stage tables, widened by up to 25% and brightened by
        // up to 0.4 during a flash. Alpha is clamped to 1 before fade.
        float w = EDGE_WIDTH[stage] * (float) reach() * (1 + flash * 0.25f);
        float a = Math.min(1f, EDGE_ALPHA[stage] + flash * 0.4f) * fade;
        int edgeColor = FxGeometry.lerpColor(EDGE_DULL, HONED_WHITE, stage / 3f);
        // Bead length as a fraction of the chain, capped at 0.4. With reach 0.45 this is 0.25 /
        // 0.3735 ≈ 0.67, so the cap gives 0.4.
        double du = Math.min(0.4, BEAD_LEN / Math.max(0.3, reach() * 0.83));
        for (int s = -1; s <= 1; s += 2) {
            Vec3 anchor = hand(s, t);
            for (int i = 0; i < TALONS; i++) {
                Vec3[] p = talon(anchor, s, i, spread, tilt);
                float g = girth();
                Vec3[] edge = new Vec3[p.length];
                for (int j = 0; j < p.length; j++) {
                    // The bright edge rides along the top of the dark claw, lifted by 0.85 girth.
                    edge[j] = p[j].add(0, g * 0.85, 0);
                }
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, edge, w, w * 0.35f,
                        edgeColor, HONED_WHITE, a * 0.85f, a);
                FxGeometry.spike(buffer, cam, camLeft, camUp, p[2], p[3], w * 0.6f,
                        edgeColor, HONED_WHITE, a * 0.7f);
                // Only at the final stage does a white shard cover the last third of each talon.
                if (stage >= EDGE_WIDTH.length - 1) {
                    FxGeometry.shard(buffer, cam, alongChain(p, 0.67), p[3],
                            0.05f * (float) reach(), HONED_WHITE, HONED_WHITE, a);
                }
                double u = beadAt(i, t);
                if (u >= 0) {
                    Vec3 b0 = alongChain(edge, u);
                    Vec3 b1 = alongChain(edge, Math.min(1, u + du));
                    FxGeometry.segment(buffer, cam, camLeft, camUp, b0, b1,
                            w * 1.4f, HONED_WHITE, fade);
                }
            }
        }
        for (Shaving s : shavings) {
            float k = (float) s.age / s.life;
            // Glowing shavings show only for the first 45% of their life. Their alpha, 1 − 2.2k,
            // reaches about 0.01 at that cutoff, so they fade out rather than pop.
            if (k > 0.45f) {
                continue;
            }
            Vec3 tip = s.pos.add(s.spin.scale(s.len * 0.5));
            FxGeometry.segment(buffer, cam, camLeft, camUp, s.pos, tip, 0.035f * scale,
                    FxGeometry.lerpColor(SPARK_HOT, SPARK_ORANGE, k * 2), (1 - k * 2.2f) * 0.8f * fade);
        }
        float open = cutOpen(t);
        if (open > 0.02f) {
            // Both ends move toward the middle as the cut closes; at open = 0.5, the middle half
            // of the line remains.
            Vec3 a0 = cutA.lerp(cutB, (1 - open) * 0.5);
            Vec3 b0 = cutB.lerp(cutA, (1 - open) * 0.5);
            FxGeometry.segment(buffer, cam, camLeft, camUp, a0, b0, 0.03f * scale,
                    HONED_WHITE, (0.25f + 0.55f * flash) * open * fade);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float spread = flexAt(t);
        float tilt = inspectAt(t);
        float g = girth();
        // Ghost claws use the stage-1 thickness and are drawn only while inspecting. They sit
        // beside each real claw at a faint alpha scaled by tilt.
        float ghost = girthAt(1);
        for (int s = -1; s <= 1; s += 2) {
            Vec3 anchor = hand(s, t);
            for (int i = 0; i < TALONS; i++) {
                Vec3[] p = talon(anchor, s, i, spread, tilt);
                FxGeometry.cylinder(fog, cam, p[0], p[1], g, g * 0.82f, 6,
                        CLAW_BLACK, CLAW_SHADE, 0.85f * fade, 0.85f * fade);
                FxGeometry.cylinder(fog, cam, p[1], p[2], g * 0.82f, g * 0.6f, 6,
                        CLAW_BLACK, CLAW_SHADE, 0.85f * fade, 0.85f * fade);
                FxGeometry.shard(fog, cam, p[2], p[3], g * 0.6f,
                        CLAW_SHADE, CLAW_BLACK, 0.88f * fade);
                if (tilt > 0.02f) {
                    Vec3 off = side.scale((g + ghost) * 1.25 * s);
                    FxGeometry.cylinder(fog, cam, p[0].add(off), p[1].add(off), ghost, ghost * 0.82f, 6,
                            CLAW_SHADE, CLAW_SHADE, 0.25f * tilt * fade, 0.25f * tilt * fade);
                    FxGeometry.cylinder(fog, cam, p[1].add(off), p[2].add(off), ghost * 0.82f, ghost * 0.6f, 6,
                            CLAW_SHADE, CLAW_SHADE, 0.25f * tilt * fade, 0.25f * tilt * fade);
                }
            }
        }
        for (Shaving s : shavings) {
            float k = (float) s.age / s.life;
            // Dark shavings stay visible their whole life and fade as 1 − k².
            Vec3 tip = s.pos.add(s.spin.scale(s.len));
            FxGeometry.shard(fog, cam, s.pos, tip, s.len * 0.22f,
                    SHAVING_DULL, CLAW_SHADE, (1 - k * k) * 0.8f * fade);
        }
        float open = cutOpen(t);
        if (open > 0.02f) {
            slit(fog, cam, cutA.lerp(cutB, (1 - open) * 0.5), cutB.lerp(cutA, (1 - open) * 0.5),
                    (float) (reach() * 0.055), open * fade);
        }
    }

    private void slit(VertexConsumer fog, Vec3 cam, Vec3 a, Vec3 b, float halfWidth, float alpha) {
        int steps = 10;
        Vec3 run = b.subtract(a);
        // across is horizontal and perpendicular to the cut. If the cut is vertical, UP is used so
        // the basis stays defined. up is then perpendicular to both the cut and across.
        Vec3 across = run.cross(UP);
        across = across.lengthSqr() < 1e-6 ? UP : across.normalize();
        Vec3 up = across.cross(run.normalize()).normalize();
        Vec3 prev = a;
        float prevW = 0;
        for (int i = 1; i <= steps; i++) {
            double u = (double) i / steps;
            Vec3 next = a.add(run.scale(u));
            // Width follows sin(uπ), so it is zero at both ends and widest at the middle. prevW
            // starts at 0 to match.
            float w = (float) (halfWidth * Math.sin(u * Math.PI));
            FxGeometry.quadFace(fog, cam,
                    prev.x - up.x * prevW, prev.y - up.y * prevW, prev.z - up.z * prevW,
                    prev.x + up.x * prevW, prev.y + up.y * prevW, prev.z + up.z * prevW,
                    next.x + up.x * w, next.y + up.y * w, next.z + up.z * w,
                    next.x - up.x * w, next.y - up.y * w, next.z - up.z * w,
                    CUT_DARK, alpha * 0.9f);
            // A second, narrower horizontal strip crosses the vertical one, so the slit keeps some
            // width when seen edge-on to either.
            FxGeometry.quadFace(fog, cam,
                    prev.x - across.x * prevW * 0.35, prev.y, prev.z - across.z * prevW * 0.35,
                    prev.x + across.x * prevW * 0.35, prev.y, prev.z + across.z * prevW * 0.35,
                    next.x + across.x * w * 0.35, next.y, next.z + across.z * w * 0.35,
                    next.x - across.x * w * 0.35, next.y, next.z - across.z * w * 0.35,
                    CUT_DARK, alpha * 0.6f);
            prev = next;
            prevW = w;
        }
    }
}
