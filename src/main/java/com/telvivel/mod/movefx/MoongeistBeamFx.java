package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** The Moongeist's beam: a violet eye opens high above and behind the
 *  caster, turns down toward the target and drives a column of light into
 *  the ground beneath it. Once the column lands the target is hollowed out
 *  from the feet up, wisps climb off the body, and a heavy burst follows
 *  before the column recedes and the lids close. The sky darkens under a
 *  dome of murk for the length of the move. */
final class MoongeistBeamFx extends AbstractMoveFx {
    private static final int VIOLET = 0xFF9B5CFF;
    private static final int VIOLET_DEEP = 0xFF4A1C8C;
    private static final int SPECTRAL = 0xFFE6E0FF;
    private static final int WHITE = 0xFFFBFAFF;
    private static final int BLACK = 0xFF060409;
    private static final int MURK = 0xFF150C22;

    // beats, in ticks
    private static final int OPEN_END = 18;      // the stare waking behind the lids
    private static final int GAZE = 18;          // the eye turns down toward the target
    private static final int TURN_TICKS = 6;
    private static final int ARRIVE = 26;        // earliest the column can land
    private static final int HEAVY = 36;         // the heavy burst
    private static final int PASS_END = 44;      // the column starts to recede
    private static final int CLOSE = 44;         // the lids come shut
    private static final int SHUT_TICKS = 10;
    private static final int END = 64;

    private static final double EYE_HEIGHT = 16.0;   // the eye hangs above and behind the caster
    private static final double EYE_BACK = 5.0;
    private static final double CAP_HEIGHT = 24.0;   // the dark dome's rim above the ground
    private static final int LID_POINTS = 13;
    private static final int CRESCENT_POINTS = 25;
    private static final int IRIS_SIDES = 22;
    private static final int BEAM_SIDES = 14;
    private static final int BEAM_MOONS = 6;
    private static final int MAX_WISPS = 10;
    private static final int WISP_LIFE = 16;
    private static final float POLE = 1.5708f;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    private final List<Wisp> wisps = new ArrayList<>();

    private static final class Wisp {
        Vec3 from;
        double phase;
        int born;
        float length;
    }

    private final Vec3 eye;
    private final Vec3 restLook;
    private final double groundY;
    private final double bodyW;
    private final double bodyH;
    private final float eyeRadius;
    private final float end;

    private boolean landed;
    private int landedAt = -1;
    private boolean bored;

    MoongeistBeamFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Length clamped to 56..64 ticks whatever duration is passed, so the dome's fade-out in
        // night() always has at least 12 ticks past PASS_END.
        this.end = Math.max(56, Math.min(END, duration));
        this.groundY = targetBox.minY;
        // Width and height are floored at 1 block so a tiny or degenerate box still yields a
        // visible eye, column and hollow.
        this.bodyW = Math.max(1.0, targetBox.getSize());
        this.bodyH = Math.max(1.0, targetBox.getYsize());
        // Eye sits EYE_HEIGHT up and EYE_BACK behind along dir, both scaled; at scale 1 that is 16
        // up and 5 back.
        this.eye = source.add(0.0, EYE_HEIGHT * scale, 0.0).subtract(dir.scale(EYE_BACK * scale));
        // Fixed downward tilt of -0.15 before normalising keeps the resting stare slightly below
        // the horizon; if dir is vertical this normalises a near-zero vector.
        this.restLook = new Vec3(dir.x, -0.15, dir.z).normalize();
        // Eye radius is at least 6 blocks, otherwise 2.4 body widths; a 0.6-wide body still gets
        // 6, a 3-wide one gets 7.2, then times scale.
        this.eyeRadius = (float) Math.max(6.0, bodyW * 2.4) * scale;
    }

    // the point on the ground under the target where the column ends
    private Vec3 floorExit() {
        // Lifted 0.04 above the box floor so the plant disc and ring do not z-fight with the
        // ground.
        return new Vec3(targetCenter.x, groundY + 0.04, targetCenter.z);
    }

    // the look the stare holds: resting ahead, then swinging down to the ground exit
    private Vec3 gaze(float t) {
        Vec3 onto = floorExit().subtract(eye);
        // Falls back to the rest look when the eye sits on the exit point, avoiding normalising a
        // zero vector.
        onto = onto.lengthSqr() < 1.0e-6 ? restLook : onto.normalize();
        if (t <= OPEN_END) {
            return restLook;
        }
        // Swing takes TURN_TICKS after OPEN_END, so the stare reaches the target at tick 24; k is
        // clamped so later ticks hold it there.
        float k = Math.min(1.0f, (t - OPEN_END) / (float) TURN_TICKS);
        // Smoothstep 3k^2 - 2k^3: zero slope at both ends, e.g. k = 0.5 gives 0.5, k = 0.25 gives
        // 0.156.
        float ease = k * k * (3.0f - 2.0f * k);
        Vec3 blend = restLook.scale(1.0 - ease).add(onto.scale(ease));
        // Opposed looks can cancel mid-blend; then jump straight to the target look rather than
        // normalise zero.
        return blend.lengthSqr() < 1.0e-6 ? onto : blend.normalize();
    }

    // how far the lids have opened: easing open, held, then closing
    private float lid(float t) {
        if (t <= 0.0f) {
            return 0.0f;
        }
        if (t < OPEN_END) {
            float k = t / (float) OPEN_END;
            return k * k * (3.0f - 2.0f * k);
        }
        if (t < CLOSE) {
            return 1.0f;
        }
        // Closing uses 1 - k^2 over SHUT_TICKS, so lids are fully shut from tick 54 on; e.g. tick
        // 49 gives k = 0.5, lid 0.75.
        float k = Math.min(1.0f, (t - CLOSE) / (float) SHUT_TICKS);
        return 1.0f - k * k;
    }

    // how far the column has grown out of the eye: zero through the stare,
    // growing down to the ground, then receding after the pass
    private float reach(float t) {
        // Column starts two ticks after the gaze begins turning, i.e. tick 20, and takes 9 ticks
        // to span the full drop.
        if (t < GAZE + 2) {
            return 0.0f;
        }
        if (t < PASS_END) {
            return Math.min(1.0f, (t - (GAZE + 2)) / 9.0f);
        }
        // Recedes linearly over 8 ticks from PASS_END, gone at tick 52, before the lids finish
        // shutting.
        return Math.max(0.0f, 1.0f - (t - PASS_END) / 8.0f);
    }

    // the reach at which the column's head meets the top of the target's body
    private float headReach() {
        // Reach is a fraction of the vertical drop from eye to floor exit, matching the lerp in
        // onTick.
        double drop = eye.y - floorExit().y;
        // Eye at or below the floor makes the fraction meaningless, so landing waits for full
        // reach.
        if (drop < 1.0e-3) {
            return 1.0f;
        }
        // Fraction of the drop already covered when the head is level with the body's top; e.g.
        // eye 16 above ground, body 2 high, drop about 16: (16 - 2) / 15.96, about 0.877.
        return (float) Math.max(0.0, Math.min(1.0, (eye.y - (groundY + bodyH)) / drop));
    }

    // how hollow the target has gone: rising after the hit, fading after the pass
    private float hollow(float t) {
        // Stays zero on a miss or before landing; landedAt of -1 marks not landed.
        if (missed || landedAt < 0 || t < landedAt) {
            return 0.0f;
        }
        // Hollow fills over 6 ticks after landing and drains over 12 ticks after PASS_END.
        float in = Math.min(1.0f, (t - landedAt) / 6.0f);
        float out = t < PASS_END ? 1.0f : Math.max(0.0f, 1.0f - (t - PASS_END) / 12.0f);
        return in * out;
    }

    // how dark the sky has gone: rising over the opening, fading after the pass
    private float night(float t) {
        float in = Math.min(1.0f, t / 18.0f);
        // Fade length follows the clamped end but never under 6 ticks; with end 64 the sky clears
        // over 20 ticks.
        float out = t < PASS_END ? 1.0f
                : Math.max(0.0f, 1.0f - (t - PASS_END) / Math.max(6.0f, end - PASS_END));
        return in * out;
    }

    /**
     * Builds two unit axes perpendicular to the look, the plane the eye and iris are drawn in.
     */
    private static Vec3[] frame(Vec3 look) {
        Vec3 l = look.lengthSqr() < 1.0e-9 ? new Vec3(0.0, 0.0, 1.0) : look.normalize();
        // Crossing with UP when the look is near vertical would give a near-zero vector, so the X
        // axis is used past |y| 0.9.
        Vec3 u = l.cross(Math.abs(l.y) < 0.9 ? UP : new Vec3(1.0, 0.0, 0.0));
        u = u.lengthSqr() < 1.0e-9 ? new Vec3(1.0, 0.0, 0.0) : u.normalize();
        Vec3 v = l.cross(u).normalize();
        return new Vec3[] {u, v};
    }

    // one lid arc, sign is which eyelid, width the ribbon gauge
    private void lidArc(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
            Vec3 c, Vec3 u, Vec3 v, float radius, float open, int sign, float width,
            int tipColor, int crownColor, float alpha) {
        Vec3[] pts = new Vec3[LID_POINTS];
        for (int i = 0; i < LID_POINTS; i++) {
            // Half turn over LID_POINTS points, so each lid is a semicircle from +u to -u bulging
            // along v by sign.
            double a = Math.PI * i / (LID_POINTS - 1);
            pts[i] = c.add(u.scale(Math.cos(a) * radius))
                    .add(v.scale(Math.sin(a) * radius * open * sign));
        }
        // Splitting at the middle point, shared by both halves, lets each ribbon taper from thin
        // tips to the full-width crown without a gap.
        int half = LID_POINTS / 2;
        Vec3[] rising = Arrays.copyOfRange(pts, 0, half + 1);
        Vec3[] falling = Arrays.copyOfRange(pts, half, pts.length);
        FxGeometry.ribbon(buffer, cam, left, up, rising, width * 0.12f, width,
                tipColor, crownColor, alpha * 0.3f, alpha);
        FxGeometry.ribbon(buffer, cam, left, up, falling, width, width * 0.12f,
                crownColor, tipColor, alpha, alpha * 0.3f);
    }

    // a flat filled ellipse, drawn as a fan of shaded quads
    private static void ellipse(VertexConsumer buffer, Vec3 cam, Vec3 center, Vec3 u, Vec3 v,
            float rU, float rV, int sides, int centerColor, int rimColor,
            float alphaCenter, float alphaRim) {
        for (int i = 0; i < sides; i++) {
            // Angles run the full circle; each slice is a quad whose last corner repeats the
            // centre, making it a triangle.
            double a0 = (Math.PI * 2.0) / sides * i;
            double a1 = (Math.PI * 2.0) / sides * (i + 1);
            Vec3 p0 = center.add(u.scale(Math.cos(a0) * rU)).add(v.scale(Math.sin(a0) * rV));
            Vec3 p1 = center.add(u.scale(Math.cos(a1) * rU)).add(v.scale(Math.sin(a1) * rV));
            FxGeometry.quadShaded(buffer, cam,
                    center.x, center.y, center.z, centerColor, alphaCenter,
                    p0.x, p0.y, p0.z, rimColor, alphaRim,
                    p1.x, p1.y, p1.z, rimColor, alphaRim,
                    center.x, center.y, center.z, centerColor, alphaCenter);
        }
    }

    // the column's radius, scaled to the target's width
    private float beamRadius() {
        // Column radius is at least 1.3 blocks, else 0.75 body widths, then scaled.
        return (float) Math.max(1.3, bodyW * 0.75) * scale;
    }

    @Override
    protected void onTick() {
        if (age == 1) {
            // Caster channels until CLOSE, tick 44, the same tick the column begins to recede.
            channelSelf(CLOSE);
            sound(eye, SoundEvents.ENDERMAN_STARE, 0.9f, 0.45f);
            sound(eye, SoundEvents.BEACON_AMBIENT, 0.8f, 0.45f);
            sound(source, SoundEvents.CONDUIT_AMBIENT, 0.6f, 0.4f);
            traumaNear(0.08f, 34.0);
        }
        // Through the opening everything returns early, so nothing below runs before tick 19.
        if (age <= OPEN_END) {
            // the eye is opening and motes are drawn into it
            if (age % 4 == 0) {
                // Pitch climbs with age, from 0.59 at tick 4 to 1.08 at tick 16.
                sound(eye, SoundEvents.AMETHYST_BLOCK_PLACE, 0.5f, 0.45f + age * 0.035f);
                sound(eye, SoundEvents.BEACON_AMBIENT, 0.35f, 0.5f + age * 0.03f);
            }
            if (age == 10) {
                sound(eye, SoundEvents.ELDER_GUARDIAN_CURSE, 0.55f, 0.55f);
            }
            Vec3[] f = frame(gaze(age));
            for (int i = 0; i < 3; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 on = eye.add(f[0].scale(Math.cos(a) * eyeRadius * 0.9))
                        .add(f[1].scale(Math.sin(a) * eyeRadius * 0.55 * lid(age)));
                // Velocity points back at the eye centre, drawing motes inward.
                mote(on, eye.subtract(on).normalize().scale(0.16), 12 + rnd.nextInt(6),
                        0.07f * scale, rnd.nextBoolean() ? SPECTRAL : VIOLET, VIOLET_DEEP,
                        0.0f, 0.96f);
            }
            if (age == OPEN_END) {
                sound(eye, SoundEvents.ENDERMAN_STARE, 1.0f, 0.35f);
                sound(eye, SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.5f, 0.4f);
                traumaNear(0.12f, 30.0);
            }
            return;
        }
        if (age == OPEN_END + 1) {
            sound(eye, SoundEvents.ELDER_GUARDIAN_CURSE, 0.85f, 0.5f);
            sound(eye, SoundEvents.BEACON_POWER_SELECT, 0.8f, 0.4f);
            sound(eye, SoundEvents.WARDEN_SONIC_CHARGE, 0.7f, 0.6f);
        }
        // Until the head reaches the body top the column is still falling; the return below keeps
        // the standing phase from running early.
        if (!landed) {
            // the column grows down toward the target and lands once its head
            // reaches the top of the body
            gatherSelf(0.5f);
            Vec3 head = eye.lerp(floorExit(), reach(age));
            for (int i = 0; i < 3; i++) {
                mote(head.add(jitter(0.5)), gaze(age).scale(0.3).add(jitter(0.06)), 8,
                        0.07f * scale, SPECTRAL, VIOLET, 0.0f, 0.95f);
            }
            // Landing needs both tick ARRIVE and the head past the body top; a short body or high
            // eye delays it past 26.
            if (age < ARRIVE || reach(age) < headReach()) {
                return;
            }
            landed = true;
            landedAt = age;
            strikeTarget(1.0f, React.COWER);
            // SOUL_ESCAPE and GENERIC_EXPLODE are holders here, hence value().
            sound(targetCenter, SoundEvents.SOUL_ESCAPE.value(), 0.95f, 0.45f);
            sound(targetCenter, SoundEvents.GLASS_BREAK, 0.8f, 0.55f);
            sound(floorExit(), SoundEvents.SCULK_CATALYST_BLOOM, 0.7f, 0.4f);
            traumaNear(0.25f, 30.0);
        }
        if (age < PASS_END) {
            // the column stands in the body and the stolen light climbs out of it
            pressTarget(0.8f);
            braceSelf(0.5f);
            if (age % 5 == 0) {
                sound(targetCenter, SoundEvents.NOTE_BLOCK_BIT.value(), 0.45f, 0.5f + rnd.nextFloat() * 0.2f);
            }
            if (age % 7 == 3) {
                sound(eye, SoundEvents.PHANTOM_AMBIENT, 0.35f, 0.45f);
            }
            if (!missed) {
                // One wisp every other tick, capped at MAX_WISPS live; removeIf below frees slots
                // as they age past WISP_LIFE.
                if (age % 2 == 0 && wisps.size() < MAX_WISPS) {
                    Wisp w = new Wisp();
                    w.from = onTargetBody();
                    w.phase = rnd.nextDouble() * Math.PI * 2.0;
                    w.born = age;
                    w.length = (float) (bodyH * (0.5 + rnd.nextDouble() * 0.6));
                    wisps.add(w);
                }
                for (int i = 0; i < 2; i++) {
                    mote(onTargetBody(), new Vec3(0.0, 0.13 + rnd.nextDouble() * 0.08, 0.0).add(jitter(0.03)),
                            14 + rnd.nextInt(8), 0.06f * scale,
                            rnd.nextBoolean() ? VIOLET : SPECTRAL, VIOLET_DEEP, -0.004f, 0.96f);
                }
            }
            if (age % 3 == 0) {
                // murk pooling at the feet
                Vec3 at = floorExit().add(jitter(bodyW * 0.7));
                // Puffs are pinned to 0.1 above the ground so the murk pools at the feet whatever
                // the jitter height.
                puff(new Vec3(at.x, groundY + 0.1, at.z),
                        new Vec3(0.0, 0.045, 0.0).add(jitter(0.02)), 24 + rnd.nextInt(10),
                        0.42f, 0.04f, MURK, 0.32f);
            }
            // bored makes the heavy strike fire once; it also relies on HEAVY falling before
            // PASS_END.
            if (age == HEAVY && !bored) {
                // the heavy hit
                bored = true;
                strikeTarget(1.6f, React.WOOZY);
                sound(targetCenter, SoundEvents.WARDEN_SONIC_BOOM, 1.0f, 0.5f);
                sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 0.8f, 0.45f);
                sound(targetCenter, SoundEvents.ENDERMAN_SCREAM, 0.7f, 0.45f);
                sound(eye, SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.8f, 0.5f);
                traumaNear(0.85f, 40.0);
                // a burst of bright and violet motes and murk out of the chest
                for (int i = 0; i < 34; i++) {
                    // Normalising a random jitter gives a direction; a zero jitter would give a
                    // non-finite vector.
                    Vec3 out = jitter(1.0).normalize();
                    mote(targetCenter.add(out.scale(bodyW * 0.4)),
                            out.scale(0.22 + rnd.nextDouble() * 0.28)
                                    .add(0.0, 0.14, 0.0), 18 + rnd.nextInt(12),
                            0.08f * scale, rnd.nextInt(3) == 0 ? WHITE : VIOLET, VIOLET_DEEP,
                            0.006f, 0.95f);
                }
                for (int i = 0; i < 10; i++) {
                    puff(targetCenter.add(jitter(bodyW * 0.6)),
                            jitter(0.05).add(0.0, 0.06, 0.0), 28 + rnd.nextInt(12),
                            0.5f, 0.06f, MURK, 0.4f);
                }
            }
            wisps.removeIf(w -> age - w.born > WISP_LIFE);
            return;
        }
        if (age == PASS_END) {
            sound(eye, SoundEvents.BEACON_DEACTIVATE, 0.8f, 0.55f);
            sound(targetCenter, SoundEvents.SOUL_ESCAPE.value(), 0.6f, 0.65f);
            sound(eye, SoundEvents.AMETHYST_BLOCK_CHIME, 0.5f, 0.45f);
        }
        // the empty suit holds its shape while the inside drifts up
        if (age % 3 == 0) {
            Vec3 at = targetCenter.add(jitter(bodyW));
            // Clamped at least 0.25 above ground so rising motes never spawn under the floor.
            mote(new Vec3(at.x, Math.max(groundY + 0.25, at.y), at.z),
                    new Vec3(0.0, 0.035 + rnd.nextDouble() * 0.02, 0.0).add(jitter(0.015)),
                    22 + rnd.nextInt(10), 0.05f * scale, VIOLET, VIOLET_DEEP, -0.002f, 0.98f);
        }
        if (age % 11 == 0) {
            sound(targetCenter, SoundEvents.PHANTOM_AMBIENT, 0.3f, 0.6f);
        }
        // Wisps are also aged out after the pass, since the standing branch returns before
        // reaching here.
        wisps.removeIf(w -> age - w.born > WISP_LIFE);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // Draw order here only affects overlap within the core layer; the dark layer is drawn
        // separately in renderDark.
        renderEye(buffer, cam, left, up, t);
        renderBeam(buffer, cam, left, up, t);
        renderHollowRim(buffer, cam, left, up, t);
        renderWisps(buffer, cam, left, up, t);
    }

    // the rim round the eye, and an offset inner ring whose crescent between
    // the two is filled in while the lids are shut
    private void renderCrescent(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
            Vec3 u, Vec3 v, float open, float alpha) {
        float shut = 1.0f - open;
        // As lids shut the inner ring shifts by up to 0.28 radius and shrinks to 0.72, opening a
        // crescent; fully open they coincide and the fill is skipped.
        double off = eyeRadius * 0.28 * shut;
        double inner = eyeRadius * (0.72 + 0.28 * open);
        Vec3[] outer = new Vec3[CRESCENT_POINTS];
        Vec3[] in = new Vec3[CRESCENT_POINTS];
        for (int i = 0; i < CRESCENT_POINTS; i++) {
            // Divides by CRESCENT_POINTS - 1 so the last point repeats the first and the ring
            // closes.
            double ang = (Math.PI * 2.0) * i / (CRESCENT_POINTS - 1);
            double c = Math.cos(ang);
            double s = Math.sin(ang);
            outer[i] = eye.add(u.scale(c * eyeRadius)).add(v.scale(s * eyeRadius));
            in[i] = eye.add(u.scale(off + c * inner)).add(v.scale(s * inner));
        }
        // Rim stays at 35% brightness when open and brightens to full as the lids close.
        float limb = alpha * (0.35f + 0.65f * shut);
        FxGeometry.ribbon(buffer, cam, left, up, outer, eyeRadius * 0.05f, eyeRadius * 0.05f,
                SPECTRAL, WHITE, 0.85f * limb, 0.85f * limb);
        float fill = shut * alpha;
        if (fill <= 0.02f) {
            return;
        }
        FxGeometry.ribbon(buffer, cam, left, up, in, eyeRadius * 0.035f, eyeRadius * 0.035f,
                VIOLET, SPECTRAL, 0.7f * fill, 0.7f * fill);
        for (int i = 0; i < CRESCENT_POINTS - 1; i++) {
            Vec3 o0 = outer[i];
            Vec3 o1 = outer[i + 1];
            Vec3 i0 = in[i];
            Vec3 i1 = in[i + 1];
            FxGeometry.quadShaded(buffer, cam,
                    o0.x, o0.y, o0.z, SPECTRAL, 0.55f * fill,
                    i0.x, i0.y, i0.z, VIOLET_DEEP, 0.20f * fill,
                    i1.x, i1.y, i1.z, VIOLET_DEEP, 0.20f * fill,
                    o1.x, o1.y, o1.z, SPECTRAL, 0.55f * fill);
        }
    }

    private void renderEye(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        if (fade <= 0.02f) {
            return;
        }
        float open = lid(t);
        Vec3 g = gaze(t);
        Vec3[] f = frame(g);
        float a = fade;
        renderCrescent(buffer, cam, left, up, f[0], f[1], open, a);
        // the paired eyelid arcs, one above and one below, in the gaze frame
        float w = eyeRadius * 0.09f;
        // s takes only -1 and 1, drawing the upper and lower lid with mirrored bulge.
        for (int s = -1; s <= 1; s += 2) {
            lidArc(buffer, cam, left, up, eye, f[0], f[1], eyeRadius, open, s,
                    w, VIOLET_DEEP, SPECTRAL, 0.85f * a);
            lidArc(buffer, cam, left, up, eye, f[0], f[1], eyeRadius * 0.84f, open * 0.78f, s,
                    w * 0.45f, VIOLET_DEEP, WHITE, 0.55f * a);
        }
        if (open <= 0.04f) {
            return;
        }
        // the iris behind the open lids, two nested glowing ellipses
        float rV = eyeRadius * 0.58f * open;
        // Iris centres sit slightly behind the eye along the gaze so the lid arcs draw over them.
        ellipse(buffer, cam, eye.add(g.scale(-eyeRadius * 0.06)), f[0], f[1],
                eyeRadius * 0.74f, rV, IRIS_SIDES, VIOLET_DEEP, VIOLET, 0.10f * a, 0.62f * a);
        ellipse(buffer, cam, eye.add(g.scale(-eyeRadius * 0.04)), f[0], f[1],
                eyeRadius * 0.5f, rV * 0.68f, IRIS_SIDES, VIOLET_DEEP, SPECTRAL, 0.06f * a, 0.45f * a);
    }

    private void renderBeam(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        float r = reach(t);
        if (r <= 0.02f || fade <= 0.02f) {
            return;
        }
        // Column starts a fifth of a radius along the gaze, out of the iris centre.
        Vec3 from = eye.add(gaze(t).scale(eyeRadius * 0.2));
        Vec3 to = floorExit();
        Vec3 head = from.lerp(to, r);
        Vec3 axis = to.subtract(from);
        double span = axis.length();
        Vec3 unit = span < 1.0e-6 ? gaze(t) : axis.scale(1.0 / span);

        float rad = beamRadius();
        // a soft violet aura around the column
        FxGeometry.cylinder(buffer, cam, from, head, rad * 1.6f, rad * 1.25f, BEAM_SIDES,
                VIOLET_DEEP, VIOLET, 0.22f * fade, 0.34f * fade);
        // the column itself, brighter toward its axis
        FxGeometry.cylinder(buffer, cam, from, head, rad, rad * 0.82f, BEAM_SIDES,
                VIOLET, SPECTRAL, 0.55f * fade, 0.72f * fade);

        // half-moon arcs riding down the column, turning as they go
        for (int i = 0; i < BEAM_MOONS; i++) {
            // Each moon loops along the grown length, offset evenly by i / BEAM_MOONS and wrapping
            // via % 1.0.
            double u = ((t * 0.055 + i / (double) BEAM_MOONS) % 1.0) * span * r;
            Vec3 at = from.add(unit.scale(u));
            double phase = t * 0.08 + i * 1.3;
            MoveFxDraw.camArc(buffer, cam, left, up, at, rad * 1.5f, rad * 0.22f,
                    SPECTRAL, 0.6f * fade, BEAM_SIDES, phase, phase + Math.PI);
        }

        // Plant pool only shows once the column is essentially at the floor.
        if (r >= 0.98f) {
            // the column plants: a pool white at the centre fading to violet,
            // and a pulsing ring around it
            FxGeometry.disc(buffer, cam, to.add(0.0, 0.02, 0.0), UP, rad * 2.1f,
                    18, WHITE, VIOLET, 0.55f * fade, 0.0f);
            FxGeometry.ring(buffer, cam, to.x, to.y + 0.04, to.z,
                    rad * (2.4f + 0.5f * (float) Math.sin(t * 0.3)), 0.28f,
                    VIOLET, 0.5f * fade, 30);
        }
    }

    private void renderHollowRim(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        float h = hollow(t);
        if (h <= 0.02f || fade <= 0.02f) {
            return;
        }
        // two camera-facing rings round the body and a flat ring at the
        // rising top of the hollow
        MoveFxDraw.camRing(buffer, cam, left, up, targetCenter, (float) (bodyW * 0.62),
                0.16f, VIOLET, 0.75f * h * fade, 30);
        MoveFxDraw.camRing(buffer, cam, left, up, targetCenter, (float) (bodyW * 0.74),
                0.07f, SPECTRAL, 0.4f * h * fade, 26);
        // The flat ring tracks hollowTop, which rises with the hollow amount.
        FxGeometry.ring(buffer, cam, targetCenter.x, hollowTop(h).y, targetCenter.z,
                (float) (bodyW * 0.6), 0.22f, VIOLET, 0.8f * fade, 28);
    }

    private Vec3 hollowTop(float h) {
        Vec3 feet = new Vec3(targetCenter.x, groundY + 0.05, targetCenter.z);
        Vec3 shoulders = new Vec3(targetCenter.x, groundY + bodyH * 0.8, targetCenter.z);
        // h is boosted 15% and clamped, so the hollow reaches the shoulders at h about 0.87 rather
        // than 1.
        return feet.lerp(shoulders, Math.min(1.0f, h * 1.15f));
    }

    private void renderWisps(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up, float t) {
        for (Wisp w : wisps) {
            float k = (t - w.born) / (float) WISP_LIFE;
            if (k <= 0.0f || k >= 1.0f) {
                continue;
            }
            float env = (float) Math.sin(k * Math.PI);
            FxGeometry.tendril(buffer, cam, left, up, w.from.x, w.from.y + k * w.length * 0.6,
                    w.from.z, w.length * (0.4f + 0.6f * k), (float) (bodyW * 0.16),
                    (float) (w.phase + t * 0.3), (float) (bodyW * 0.07),
                    VIOLET, SPECTRAL, 0.7f * env * fade, 5);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float t) {
        if (fade <= 0.02f) {
            return;
        }
        // the sky goes dark under a dome of murk over the target
        float n = night(t);
        if (n > 0.02f) {
            // Dome radius is at least 30, growing with body width and surface distance to cover
            // the scene.
            float radius = (float) Math.max(30.0, bodyW * 6.0 + surfaceDist * 1.2);
            // Centre is dropped by radius*sin(0.62) so the band starting at elevation 0.62 has its
            // rim CAP_HEIGHT above the ground.
            Vec3 cap = new Vec3(targetCenter.x, groundY + CAP_HEIGHT - radius * Math.sin(0.62),
                    targetCenter.z);
            FxGeometry.sphereBand(fog, cam, cap, UP, radius, 0.62f, POLE, 3, 22,
                    MURK, BLACK, 0.26f * n * fade, 0.40f * n * fade);
        }
        // the pupil is a hole in that dark
        float open = lid(t);
        if (open > 0.04f) {
            Vec3 g = gaze(t);
            Vec3[] f = frame(g);
            ellipse(fog, cam, eye.add(g.scale(-eyeRadius * 0.1)), f[0], f[1],
                    eyeRadius * 0.3f, eyeRadius * 0.26f * open, IRIS_SIDES,
                    BLACK, MURK, 0.96f * fade, 0.82f * fade);
        }
        // a black core inside the column
        float r = reach(t);
        if (r > 0.02f) {
            Vec3 from = eye.add(gaze(t).scale(eyeRadius * 0.2));
            Vec3 head = from.lerp(floorExit(), r);
            float rad = beamRadius();
            FxGeometry.cylinder(fog, cam, from, head, rad * 0.55f, rad * 0.42f, BEAM_SIDES,
                    BLACK, MURK, 0.92f * fade, 0.78f * fade);
        }
        // the hollowed body, a dark column rising from the feet with a domed top
        float h = hollow(t);
        if (h > 0.02f) {
            float rw = (float) (bodyW * 0.48);
            Vec3 feet = new Vec3(targetCenter.x, groundY + 0.05, targetCenter.z);
            Vec3 topNow = hollowTop(h);
            // Skips drawing until the hollow is over 8 cm tall, avoiding a degenerate cylinder at
            // the feet.
            if (topNow.y - feet.y > 0.08) {
                FxGeometry.cylinder(fog, cam, feet, topNow, rw, rw * 0.86f, 12,
                        BLACK, MURK, 0.9f * fade, 0.86f * fade);
                FxGeometry.sphereBand(fog, cam, topNow, UP, rw * 0.86f, 0f, POLE, 2, 12,
                        MURK, BLACK, 0.88f * fade, 0.84f * fade);
            }
        }
    }
}
