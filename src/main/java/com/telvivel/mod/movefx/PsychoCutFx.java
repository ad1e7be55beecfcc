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
 * Psycho Cut: three crescent blades form around the caster, launch at the
 * target in turn, and each leaves a cut mark on it.
 */
final class PsychoCutFx extends AbstractMoveFx {

    /** Palette. */
    private static final int MAGENTA = 0xFFE23BC8;       // body magenta
    private static final int MAGENTA_DEEP = 0xFF8C1A7C;  // smear / trail depth
    private static final int PINK_PALE = 0xFFFFC2F0;     // motes, rings
    private static final int EDGE_WHITE = 0xFFFFF0FB;
    private static final int CORE_DARK = 0xFF250A28;
    private static final int CORE_SHADOW = 0xFF120514;

    /** Timings (beats at the nominal 50-tick cast). */
    private static final int NOMINAL_TICKS = 50;
    private static final int BLADES = 3;
    private static final int FORM_FIRST = 1; // first cutter condenses
    private static final int FORM_STEP = 3;  // stagger between cutters
    private static final int FORM_TICKS = 8; // condense-in length
    private static final int LAUNCH_FIRST = 14;
    private static final int LAUNCH_STEP = 5;
    private static final int[] FLIGHT = {8, 10, 12};
    private static final double OVERRUN = 8.0;            // blades fly this far past the target, then twirl out
    private static final double THROW_SPEED_FLOOR = 0.55; // minimum throw speed, blocks/tick
    private static final int UNRAVEL_TICKS = 8;           // twirl-out length after an overrun
    private static final int CUT_SHUT = 8;
    private static final int CUT_STAGGER = 2;

    private static final float CUT_RING_TICKS = 3f;
    private static final int SIGIL_LIFE = 12;
    private static final int SIGIL_SIDES = 6;
    private static final int ARC_SEGS = 8;
    private static final float ARC_SPAN = 1.18f;     // radians either side of the crescent's axis
    private static final float SPINE_DEPTH = 0.34f;  // how far the spine sits inside the rim, mid-arc
    private static final float SPINE_THICK = 0.13f;  // spine thickness as a fraction of radius
    private static final double ORBIT_REACH = 1.45;
    private static final double ORBIT_SPEED = 0.26; // radians/tick around the caster
    private static final double WOBBLE_REACH = 0.22;

    /** Particle budgets per beat. */
    private static final int MOTES_PER_CUT = 26;
    private static final int GLINTS_PER_TICK = 2;

    private static final class Blade {
        int index;
        int formAt, launchAt, passAt, endAt; // endAt = absolute tick the blade unravels
        Vec3 from = Vec3.ZERO;
        Vec3 heading = new Vec3(1, 0, 0);
        Vec3 normal = new Vec3(0, 1, 0); // the crescent blade plane's normal
        double speed; // blocks/tick downrange
        double spin, spinRate;
        double wobblePhase;
        float radius;
        boolean launched, passed;
        Vec3 cutOffset; // entry point relative to the target's centre
        Vec3 exitOffset; // exit point relative to the target's centre
        Vec3 cutAlong; // along the blade's span at impact: the wound's long axis
        Vec3 cutFace = new Vec3(1, 0, 0); // the heading at impact, for shading the surface cut
        int cutBorn;
        float cutLen;
    }

    private static final class Sigil {
        Vec3 at;
        Vec3 u = new Vec3(1, 0, 0), v = new Vec3(0, 1, 0);
        int born;
        double rot;
    }

    private final List<Blade> blades = new ArrayList<>();
    private final List<Sigil> sigils = new ArrayList<>();

    private final double groundY;
    private final int lastPass; // tick of the final pass
    private final int lastCutEnd;
    private float ringing;

    PsychoCutFx(Vec3 source,
                Entity target,
                Vec3 targetFallback,
                float scale,
                int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        groundY = targetBox.minY;

        // The blade size grows with the target but never falls below 0.62 before scale is applied.
        float span = (float) Math.max(0.62, targetBox.getSize() * 0.24) * scale;

        int lastPass = 0;
        for (int i = 0; i < BLADES; i++) {
            Blade b = new Blade();
            b.index = i;
            b.formAt = beat(FORM_FIRST + i * FORM_STEP);
            b.launchAt = beat(LAUNCH_FIRST + i * LAUNCH_STEP);
            b.passAt = b.launchAt + beat(FLIGHT[i]);
            b.radius = span;
            b.spin = rnd.nextDouble() * Math.PI * 2.0;
            // Even-indexed blades spin one way and odd-indexed blades the other, at 0.30 to 0.40
            // radians per tick.
            b.spinRate = (i % 2 == 0 ? 1 : -1) * (0.30 + rnd.nextDouble() * 0.10); // radians/tick
            b.wobblePhase = rnd.nextDouble() * Math.PI * 2.0;
            // Wound length follows the target's height.
            b.cutLen = (float) Math.max(1.2, targetBox.getYsize() * 0.85);
            blades.add(b);
            // This uses the nominal passAt values. launch may later move a blade's passAt earlier,
            // but lastPass is not updated.
            lastPass = Math.max(lastPass, b.passAt);
        }
        this.lastPass = lastPass;
        // Cut motes and wound closing are timed relative to lastPass, so this end must leave time
        // after the final nominal pass.
        lastCutEnd = lastPass + beat(12) + 6 + 2;
    }

    private int beat(int nominal) {
        // Scales a beat written for the 50-tick cast to the real duration, never below 1. For
        // example, at 25 ticks beat(14) gives 7 and beat(1) gives round(0.5) = 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    private static float clamp01(float f) {
        return f < 0 ? 0 : (f > 1 ? 1 : f);
    }

    /** Blades read better over the floor than running through it. */
    private Vec3 above(Vec3 p) {
        // Points below 0.25 above the target's floor are lifted up to it. Other points are
        // returned unchanged.
        return p.y < groundY + 0.25 ? new Vec3(p.x, groundY + 0.25, p.z) : p;
    }

    /** Rodrigues rotation of {@code v} about the unit axis {@code axis}. */
    private static Vec3 turn(Vec3 v, Vec3 axis, double angle) {
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        // This is Rodrigues' formula. The axis must be unit length, or the result is scaled and
        // skewed.
        return v.scale(c).add(axis.cross(v).scale(s)).add(axis.scale(axis.dot(v) * (1 - c)));
    }

    private static Vec3 perp(Vec3 n) {
        // The reference axis is chosen so it is never nearly parallel to n, which keeps the cross
        // product well-conditioned. The fallback covers zero-length input.
        Vec3 ref = Math.abs(n.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 p = n.cross(ref);
        return p.lengthSqr() < 1.0E-9 ? new Vec3(1, 0, 0) : p.normalize();
    }

    /** Where a cutter hangs before launch. */
    private Vec3 orbitPoint(Blade b, float t) {
        // Blades are spaced 120 degrees apart around the caster and share one orbit speed, so they
        // circle together.
        double a = b.wobblePhase + t * ORBIT_SPEED + b.index * (Math.PI * 2.0 / BLADES);
        double r = b.radius * ORBIT_REACH;
        // With index 0, 1 and 2, the blades sit one layer below, level with, and one layer above
        // the source.
        double lift = (b.index - 1) * b.radius * 1.15; // staggered layers
        return above(source.add(Math.cos(a) * r, lift, Math.sin(a) * r));
    }

    private Vec3 orbitNormal(Blade b, float t) {
        double a = b.wobblePhase + t * ORBIT_SPEED + b.index * (Math.PI * 2.0 / BLADES);
        // The orbit normal is tangent to the circle, tilted by the same layer index, so each
        // crescent faces along its orbit path.
        return new Vec3(-Math.sin(a), 0.25 * (b.index - 1), Math.cos(a)).normalize();
    }

    /** Where a blade is at game time {@code t}: orbiting until launched, then in flight. */
    private Vec3 bladePoint(Blade b, float t) {
        if (t < b.launchAt) {
            return orbitPoint(b, t);
        }
        // After launch the position is analytic in t. Render calls at fractional t therefore
        // interpolate smoothly without needing stored state.
        double run = b.speed * (t - b.launchAt);
        // Every blade wobbles, slightly differently.
        Vec3 drift = perp(b.heading).scale(Math.sin(b.wobblePhase + run * 1.35) * WOBBLE_REACH)
                .add(b.heading.cross(perp(b.heading)).scale(Math.cos(b.wobblePhase * 1.7 + run * 1.1) * WOBBLE_REACH));
        return above(b.from.add(b.heading.scale(run)).add(drift));
    }

    private float bladeAlpha(Blade b, float t) {
        if (t < b.formAt) {
            return 0;
        }
        float in = clamp01((t - b.formAt) / beat(FORM_TICKS));
        if (!b.launched) {
            return in;
        }
        // The fade-out starts beat(FORM_TICKS) before endAt and lasts beat(UNRAVEL_TICKS). At
        // nominal timing both are 8, so the alpha reaches zero exactly at endAt.
        float out = 1f - clamp01((t - (b.endAt - beat(FORM_TICKS))) / beat(UNRAVEL_TICKS)); // overruns unravel to nothing
        return in * out;
    }

    @Override
    protected void onTick() {
        // The ring is set to 1 each time a blade forms and decays by 10% per tick. It stops
        // drawing below 0.04, which takes about 31 ticks.
        ringing *= 0.9f;

        if (age == 1) {
            sound(source, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.8f, 1.45f);
            sound(source, SoundEvents.BEACON_ACTIVATE, 0.55f, 1.7f);
        }

        for (Blade b : blades) {
            // Condense: motes gather until the cutter launches.
            if (age == b.formAt) {
                ringing = 1f;
                sound(source, SoundEvents.AMETHYST_BLOCK_CHIME, 0.75f, 1.25f + b.index * 0.16f);
                sound(source, SoundEvents.GLASS_PLACE, 0.45f, 1.6f + b.index * 0.12f);
            }
            if (age > b.formAt && age < b.launchAt) {
                gatherSelf(0.35f + 0.2f * b.index);
                Vec3 at = orbitPoint(b, age);
                mote(at.add(jitter(b.radius * 0.6)), jitter(0.03), 8 + rnd.nextInt(5),
                        0.055f * scale, PINK_PALE, MAGENTA, -0.002f, 0.94f);
            }

            // The launched guard keeps launch from running twice if age is seen again at the same
            // value.
            if (age == b.launchAt && !b.launched) {
                launch(b);
            }

            // Flight sparks.
            if (b.launched && age < b.endAt && age % 2 == 0) {
                Vec3 at = bladePoint(b, age);
                for (int i = 0; i < GLINTS_PER_TICK; i++) {
                    mote(at.add(jitter(b.radius * 0.7)),
                            b.heading.scale(-0.05).add(jitter(0.035)),
                            9 + rnd.nextInt(6), 0.05f * scale,
                            rnd.nextBoolean() ? EDGE_WHITE : PINK_PALE, MAGENTA,
                            0.004f, 0.95f);
                }
            }

            // The test uses >= rather than ==, so a passAt moved earlier by launch is still
            // caught. The passed flag makes each cut happen once.
            if (b.launched && !b.passed && age >= b.passAt) {
                cut(b);
            }
        }

        // Sigils fade; in-cut motes.
        Iterator<Sigil> it = sigils.iterator();
        while (it.hasNext()) {
            Sigil s = it.next();
            s.rot += 0.09;
            // Sigils are kept exactly as long as renderCore's fade runs, since k reaches 1 at
            // beat(SIGIL_LIFE).
            if (age - s.born >= beat(SIGIL_LIFE)) {
                it.remove();
            }
        }
        // Motes start after the first blade's nominal pass. Blades with no wound yet are skipped
        // by the null check.
        if (age > blades.get(0).passAt && age < lastCutEnd && age % 3 == 0) {
            for (Blade b : blades) {
                if (b.cutOffset == null) {
                    continue;
                }
                mote(targetCenter.add(b.cutOffset).add(jitter(b.cutLen * 0.35)),
                        new Vec3(0, 0.03, 0).add(jitter(0.015)),
                        12, 0.045f * scale, MAGENTA, PINK_PALE,
                        -0.002f, 0.96f);
            }
        }
    }

    private void launch(Blade b) {
        b.launched = true;
        b.from = orbitPoint(b, age);
        // Aim at the target's centre, fanned across its height.
        Vec3 aimAt = targetCenter.add(0, (b.index - 1) * targetBox.getYsize() * 0.22, 0);
        Vec3 line = aimAt.subtract(b.from);
        // If the launch point sits on the aim point, the heading falls back to dir so normalize
        // never sees a zero vector.
        b.heading = line.lengthSqr() > 1.0E-6 ? line.normalize() : dir;

        // Each blade's plane is rolled a different amount about its heading, by index times 60
        // degrees plus 0.4, so the three cuts cross at different angles.
        Vec3 roll = turn(perp(b.heading), b.heading, b.index * (Math.PI / 3.0) + 0.4);
        b.normal = b.heading.cross(roll).normalize();

        // Fit the speed to the nominal flight time (with a floor), then let the
        // blade run a limited distance past the target.
        double reach = Math.max(1.0, b.from.distanceTo(aimAt));
        int flightTicks = Math.max(1, b.passAt - b.launchAt);
        // The speed is fitted so the blade covers the aim distance in the nominal flight time, but
        // never drops below the floor. For example, 6 blocks over 8 ticks gives 0.75 blocks/tick,
        // while 3 blocks over 8 ticks would give 0.375 and is raised to 0.55.
        b.speed = Math.max(THROW_SPEED_FLOOR, reach / flightTicks);
        // When the floor speeds a blade up, it arrives early, so passAt is pulled forward. In the
        // 3-block case, ceil(3 / 0.55) = 6, so passAt becomes launchAt + 6 instead of launchAt +
        // 8. The cut in onTick fires on this adjusted tick.
        int need = (int) Math.ceil(reach / b.speed);
        if (need < flightTicks) {
            b.passAt = b.launchAt + Math.max(1, need);
        }
        // This is the number of ticks needed to fly OVERRUN blocks past the target. At the 0.55
        // floor that is ceil(8 / 0.55) = 15. The 0.05 guard keeps the division bounded.
        int runOut = (int) Math.ceil(OVERRUN / Math.max(0.05, b.speed));
        // The overrun is capped to the time left before the cast ends. It still always gets at
        // least beat(FORM_TICKS) + 2 ticks, so the unravel fade in bladeAlpha has room to play.
        int room = Math.max(beat(FORM_TICKS) + 2, duration - 2 - b.passAt);
        b.endAt = b.passAt + Math.min(runOut, room);

        // Mote + sigil at the launch point.
        Sigil s = new Sigil();
        s.at = b.from;
        s.born = age;
        s.rot = rnd.nextDouble() * Math.PI;
        s.u = perp(b.heading);
        s.v = b.heading.cross(s.u).normalize();
        sigils.add(s);

        thrustSelf(0f);
        sound(b.from, SoundEvents.PLAYER_ATTACK_SWEEP, 0.85f, 1.45f + b.index * 0.1f);
        sound(b.from, SoundEvents.AMETHYST_BLOCK_CHIME, 0.7f, 1.0f + b.index * 0.18f);
        sound(b.from, SoundEvents.SHULKER_SHOOT, 0.45f, 1.55f);
        for (int i = 0; i < 10; i++) {
            Vec3 out = perp(b.heading).scale((rnd.nextDouble() - 0.5) * 2)
                    .add(b.heading.cross(perp(b.heading)).scale((rnd.nextDouble() - 0.5) * 2))
                    .normalize();
            mote(b.from, out.scale(0.1 + rnd.nextDouble() * 0.16).add(b.heading.scale(0.05)),
                    12 + rnd.nextInt(8), 0.06f * scale, PINK_PALE, MAGENTA,
                    0.004f, 0.94f);
        }
    }

    /** Open this cutter's wound and burst at the blade point. */
    private void cut(Blade b) {
        b.passed = true;
        b.cutBorn = age;
        // The position is sampled from the flight path, so bursts appear where the blade is drawn,
        // not at impactPoint.
        Vec3 at = bladePoint(b, age); // where the blade actually is, oscillation and all

        // Each cutter carves its own height, fanned across the chest.
        double lift = (b.index - 1) * targetBox.getYsize() * 0.22;
        // The entry point is set just in front of the impact along dir and raised by the same fan
        // lift used when aiming.
        Vec3 entry = impactPoint.subtract(dir.scale(0.12)).add(0, lift, 0);
        b.cutOffset = entry.subtract(targetCenter);
        // Where the blade leaves, past the far side.
        b.exitOffset = b.heading.scale(targetBox.getSize() * 0.5 + 0.12).add(0, lift, 0);
        // The wound's long axis lies in the blade plane, across the heading.
        Vec3 across = b.normal.cross(b.heading);
        // If the normal is parallel to the heading, the wound axis falls back to vertical.
        b.cutAlong = across.lengthSqr() > 1.0E-6 ? across.normalize() : new Vec3(0, 1, 0);
        b.cutFace = b.heading;

        // Only the third blade gets the heavy hit, the extra motes and the larger puff.
        boolean last = b.index == BLADES - 1;
        if (last) {
            strikeTarget(1.2f, React.SPIN);
            traumaNear(0.6f, 30);
            sound(at, SoundEvents.PLAYER_ATTACK_CRIT, 1f, 1.15f);
            sound(at, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.9f, 1.0f);
            sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.55f, 1.85f);
        } else {
            strikeTarget(0.6f, React.SNAP);
            traumaNear(0.18f, 24);
            sound(at, SoundEvents.PLAYER_ATTACK_STRONG, 0.8f, 1.35f + b.index * 0.12f);
            sound(at, SoundEvents.GLASS_BREAK, 0.55f, 1.55f + b.index * 0.15f);
        }

        // Spray along the wound.
        int count = last ? MOTES_PER_CUT + 12 : MOTES_PER_CUT;
        for (int i = 0; i < count; i++) {
            Vec3 out = b.cutAlong.scale((rnd.nextDouble() - 0.5) * 2.2)
                    .add(b.normal.scale((rnd.nextDouble() - 0.5) * 1.4))
                    .add(b.heading.scale(0.25))
                    .normalize();
            mote(at.add(jitter(0.25)), out.scale(0.16 + rnd.nextDouble() * 0.34).add(0, 0.05, 0),
                    14 + rnd.nextInt(12), 0.06f * scale,
                    rnd.nextBoolean() ? EDGE_WHITE : PINK_PALE, MAGENTA_DEEP,
                    0.012f, 0.94f);
        }
        for (int i = 0; i < (last ? 6 : 3); i++) {
            puff(at.add(jitter(0.35)), jitter(0.03).add(0, 0.035, 0),
                    20 + rnd.nextInt(10), 0.28f, 0.035f, CORE_SHADOW, 0.24f);
        }
    }

    /**
     * Crescent blade: a tapered arc whose rim runs to a spine set inside it,
     * thickened along the blade normal and thinning toward the tips.
     */
    private static void crescent(VertexConsumer buffer, Vec3 cam,
                                 Vec3 centre, Vec3 u, Vec3 v, Vec3 n,
                                 float radius, int rimInner, int bodyInner,
                                 float alpha) {
        for (int i = 0; i < ARC_SEGS; i++) {
            // k runs from -1 at one tip to +1 at the other. The taper cos(k*pi/2) is 1 mid-arc and
            // 0 at the tips, so the spine meets the rim there.
            float k0 = i / (float) ARC_SEGS * 2f - 1f;
            float k1 = (i + 1) / (float) ARC_SEGS * 2f - 1f;
            double a0 = k0 * ARC_SPAN;
            double a1 = k1 * ARC_SPAN;
            float taper0 = (float) Math.cos(k0 * Math.PI / 2.0);
            float taper1 = (float) Math.cos(k1 * Math.PI / 2.0);
            Vec3 d0 = u.scale(Math.cos(a0)).add(v.scale(Math.sin(a0)));
            Vec3 d1 = u.scale(Math.cos(a1)).add(v.scale(Math.sin(a1)));
            Vec3 o0 = centre.add(d0.scale(radius));
            Vec3 o1 = centre.add(d1.scale(radius));
            Vec3 s0 = centre.add(d0.scale(radius * (1f - SPINE_DEPTH * taper0)));
            Vec3 s1 = centre.add(d1.scale(radius * (1f - SPINE_DEPTH * taper1)));
            Vec3 t0 = n.scale(radius * SPINE_THICK * taper0);
            Vec3 t1 = n.scale(radius * SPINE_THICK * taper1);
            // Brightest mid-arc, dimmer toward the tips.
            float a = alpha * (0.55f + 0.45f * Math.max(taper0, taper1));
            // Rim to each side of the spine.
            for (int face = -1; face <= 1; face += 2) {
                Vec3 f0 = s0.add(t0.scale(face));
                Vec3 f1 = s1.add(t1.scale(face));
                FxGeometry.quadShaded(buffer, cam,
                        o0.x, o0.y, o0.z, rimInner, a,
                        o1.x, o1.y, o1.z, rimInner, a,
                        f1.x, f1.y, f1.z, bodyInner, a * 0.85f,
                        f0.x, f0.y, f0.z, bodyInner, a * 0.85f);
            }
            // Inner face of the spine.
            Vec3 p0 = s0.add(t0), p1 = s1.add(t1);
            Vec3 q1 = s1.subtract(t1), q0 = s0.subtract(t0);
            FxGeometry.quadShaded(buffer, cam,
                    p0.x, p0.y, p0.z, bodyInner, a * 0.8f,
                    p1.x, p1.y, p1.z, bodyInner, a * 0.8f,
                    q1.x, q1.y, q1.z, bodyInner, a * 0.8f,
                    q0.x, q0.y, q0.z, bodyInner, a * 0.8f);
        }
    }

    /**
     * The crescent's local frame at {@code t}: arc centre, the rim plane's
     * in-plane basis (u, v), and the blade normal.
     */
    private Vec3[] frameOf(Blade b, float t) {
        Vec3 n = b.launched ? b.normal : orbitNormal(b, t);
        double spin = b.spin + b.spinRate * t;
        Vec3 u = turn(perp(n), n, spin); // toward the middle of the arc
        Vec3 v = n.cross(u).normalize();
        Vec3 at = bladePoint(b, t);
        // Shifting the arc centre back by 0.78 of the radius puts the rim's midpoint just ahead of
        // the blade point.
        at = at.subtract(u.scale(b.radius * 0.78)); // arc centre sits behind the blade point
        return new Vec3[]{at, u, v, n};
    }

    /** One wound: a gash and, while fresh, a flash ring, scaled by how recently it opened. */
    private void cutMark(com.mojang.blaze3d.vertex.VertexConsumer buffer, Vec3 cam,
                         Vector3f camLeft, Vector3f camUp,
                         Blade b, float t, Vec3 offset, int outSign) {
        // An offset of null means the wound has not been cut yet. The t < cutBorn test hides it
        // during partial ticks before the cut.
        if (b.cutOffset == null || offset == null || t < b.cutBorn) {
            return;
        }
        float since = t - b.cutBorn;
        // Wounds stay fully open until the last pass, then close, staggered by blade.
        float open = t < lastPass ? 1f : 1f - clamp01((t - lastPass - b.index * CUT_STAGGER) / beat(12));
        if (open <= 0.01f) {
            return;
        }
        // The gash burns at full strength for the first CUT_RING_TICKS, then dims along with open.
        float burn = since < CUT_RING_TICKS ? 1f : 0.55f + 0.45f * open;
        Vec3 along = b.cutAlong;
        Vec3 across = b.cutFace.cross(along).normalize();
        // The gash, shrinking from both ends as it closes, pushed off the target
        // along the heading (negative outSign is back toward the caster).
        Vec3 at = targetCenter.add(offset).add(b.heading.scale(0.12 * outSign));
        float half = b.cutLen * 0.5f * open;
        float wide = 0.11f * scale * (0.4f + 0.6f * (since < CUT_RING_TICKS ? 1f : open));
        for (int i = 0; i < 8; i++) {
            float k0 = i / 8f * 2f - 1f;
            float k1 = (i + 1) / 8f * 2f - 1f;
            // The gash is widest in the middle and narrows to a point at both ends.
            float w0 = wide * (float) Math.cos(k0 * Math.PI / 2.0);
            float w1 = wide * (float) Math.cos(k1 * Math.PI / 2.0);
            int c0 = FxGeometry.lerpColor(EDGE_WHITE, MAGENTA, Math.abs(k0));
            int c1 = FxGeometry.lerpColor(EDGE_WHITE, MAGENTA, Math.abs(k1));
            float a0 = 0.85f * burn * fade * (1f - Math.abs(k0) * 0.4f);
            float a1 = 0.85f * burn * fade * (1f - Math.abs(k1) * 0.4f);
            Vec3 p0 = at.add(along.scale(half * k0));
            Vec3 p1 = at.add(along.scale(half * k1));
            Vec3 e0 = across.scale(w0);
            Vec3 e1 = across.scale(w1);
            FxGeometry.quadShaded(buffer, cam,
                    p0.x - e0.x, p0.y - e0.y, p0.z - e0.z, c0, a0,
                    p0.x + e0.x, p0.y + e0.y, p0.z + e0.z, c0, a0,
                    p1.x + e1.x, p1.y + e1.y, p1.z + e1.z, c1, a1,
                    p1.x - e1.x, p1.y - e1.y, p1.z - e1.z, c1, a1);
        }
        FxGeometry.segment(buffer, cam, camLeft, camUp,
                at.subtract(along.scale(half)), at.add(along.scale(half)),
                0.05f * scale, EDGE_WHITE, 0.95f * burn * fade);
        if (since < CUT_RING_TICKS) {
            float k = 1f - since / CUT_RING_TICKS;
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at,
                    (0.25f + (1f - k) * 1.5f) * scale, 0.12f * scale,
                    b.index == BLADES - 1 ? EDGE_WHITE : PINK_PALE, 0.6f * k * fade, 22);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        if (ringing > 0.04f) {
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, source,
                    (float) (0.5 + (1f - ringing) * 1.6) * scale, 0.09f * scale,
                    PINK_PALE, 0.45f * ringing * fade, 24);
        }

        for (Blade b : blades) {
            float a = bladeAlpha(b, t);
            if (a > 0.03f) {
                Vec3[] f = frameOf(b, t);
                crescent(buffer, cam, f[0], f[1], f[2], f[3], b.radius,
                        EDGE_WHITE, MAGENTA, 0.85f * a * fade);

                // Sharp bright rim so the crescent reads at any range.
                Vec3 prev = null;
                for (int i = 0; i <= ARC_SEGS; i++) {
                    double ang = (i / (float) ARC_SEGS * 2f - 1f) * ARC_SPAN;
                    Vec3 p = f[0].add(f[1].scale(Math.cos(ang) * b.radius))
                            .add(f[2].scale(Math.sin(ang) * b.radius));
                    if (prev != null) {
                        FxGeometry.segment(buffer, cam, camLeft, camUp, prev, p,
                                0.055f * scale, EDGE_WHITE, 0.9f * a * fade);
                    }
                    prev = p;
                }

                // Downrange smear in flight.
                if (b.launched && t < b.endAt) {
                    Vec3 at = bladePoint(b, t);
                    Vec3 tail = at.subtract(b.heading.scale(b.radius * 4.0));
                    FxGeometry.ribbon(buffer, cam, camLeft, camUp,
                            new Vec3[]{at, at.subtract(b.heading.scale(b.radius * 1.4)),
                                    at.subtract(b.heading.scale(b.radius * 2.7)), tail},
                            b.radius * 0.45f, 0.02f, PINK_PALE, MAGENTA_DEEP,
                            0.45f * a * fade, 0f);
                }
            }

            // Each wound is drawn twice: at the entry pushed toward the caster, and at the exit
            // pushed downrange.
            cutMark(buffer, cam, camLeft, camUp, b, t, b.cutOffset, -1);
            cutMark(buffer, cam, camLeft, camUp, b, t, b.exitOffset, 1);
        }

        // Expanding launch sigils.
        for (Sigil s : sigils) {
            float k = clamp01((t - s.born) / (float) beat(SIGIL_LIFE));
            float a = (1f - k) * fade;
            if (a <= 0.02f) {
                continue;
            }
            float r = (0.45f + k * 0.9f) * scale;
            sigilRing(buffer, cam, camLeft, camUp, s, r, s.rot + k * 0.9, 0.10f * scale, MAGENTA, 0.7f * a);
            sigilRing(buffer, cam, camLeft, camUp, s, 0.55f * scale, -s.rot * 1.6 - k * 1.3, 0.06f * scale, PINK_PALE, 0.55f * a);
        }
    }

    private static void sigilRing(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                                  Sigil s, float radius, double rot, float width, int color, float alpha) {
        Vec3 prev = MoveFxDraw.onRing(s.at, s.u, s.v, radius, rot);
        for (int i = 1; i <= SIGIL_SIDES; i++) {
            // The six steps of pi/3 close the hexagon back on its first vertex.
            Vec3 next = MoveFxDraw.onRing(s.at, s.u, s.v, radius, rot + Math.PI / 3.0 * i);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, width, color, alpha);
            prev = next;
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        for (Blade b : blades) {
            float a = bladeAlpha(b, t);
            if (a <= 0.03f) {
                continue;
            }
            // The same crescent, drawn dark and slightly smaller.
            Vec3[] f = frameOf(b, t);
            // Drawing the dark pass at 0.94 of the radius keeps it inside the bright crescent's
            // rim.
            crescent(fog, cam, f[0], f[1], f[2], f[3], b.radius * 0.94f,
                    CORE_DARK, CORE_SHADOW, 0.8f * a * fade);
        }
    }
}
