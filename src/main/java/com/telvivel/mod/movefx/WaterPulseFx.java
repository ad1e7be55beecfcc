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
 * Water Pulse: a dense ball of water condenses in front of the caster, beats
 * on a steady pulse while it charges, then travels to the target shedding
 * torus rings of water. On impact it bursts into an expanding shell, a spray
 * of spouts and droplets, and a short sequence of rings rolling over the
 * target's head, followed by a dripping trail.
 */
final class WaterPulseFx extends AbstractMoveFx {
    private static final int WATER        = 0xFF3FA3E4;  // mid blue
    private static final int WATER_DEEP   = 0xFF16537F;  // deep navy
    private static final int PULSE_EDGE   = 0xFFF2FBFF;  // near-white rim
    private static final int PALE         = 0xFFB4E2FF;  // pale cyan
    // Timeline on a nominal tick curve, rescaled to the real duration.
    private static final int NOMINAL_TICKS = 46;
    private static final int FORM_END      = 14;               // condense → launch
    private static final int BURST_AT      = 30;
    private static final int HEAD_END      = 38;               // last head ring on target
    private static final int MOVE_END      = 46;
    // Steady pulse cadence and shape.
    private static final int PULSE_PERIOD  = 6;
    private static final int FIRST_BEAT    = 6;                 // earliest beat tick
    private static final float PULSE_AMP   = 0.42F;            // peak radial swell
    private static final float SQUASH      = 0.62F;            // axial shrink at peak swell
    // Ball geometry detail.
    private static final int SHELL_BANDS   = 6;
    private static final int SHELL_SIDES   = 14;
    private static final int RIBS          = 6;
    private static final int RIB_SEGS      = 6;
    private static final int RIB_SIDES     = 4;
    // Ring geometry and lifetimes.
    private static final int HOOP_SEGMENTS = 12;
    private static final int HOOP_SIDES    = 4;
    private static final int SHED_LIFE     = 24;
    private static final int MAX_SHED      = 5;
    // Rings of water rolling over the target's head after the burst.
    private static final int HEAD_HOOPS    = 3;
    private static final float[] HEAD_RATE = {1.00F, 0.72F, 0.48F}; // widening rate per head ring
    private static final int HEAD_LIFE     = 7;
    private static final int SPOUTS        = 14;                 // impact spray
    private static final float HIT_POWER   = 1.20F;
    private static final float HIT_TRAUMA  = 0.65F;
    private static final float POLE         = 1.5708F;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static final class Hoop {
        Vec3 at, axis; int born, life; float baseRadius, rate; boolean head;
    }
    private static final class Spout {
        Vec3 pos, prev, vel, axis; float len, width; int age, life;
    }

    private final List<Hoop> hoops = new ArrayList<>();
    private final List<Spout> spouts = new ArrayList<>();

    // Per-tick timeline, rescaled to this activation's real duration.
    private final int formEnd, firstBeat, burstAt, headEnd, moveEnd, headGap;

    // Ball state: sphere centre, last-tick centre for interpolation,
    // and the launch point captured when the ball is thrown.
    private Vec3 ballPos;
    private Vec3 ballPrev;
    private Vec3 launchFrom;
    // Lowest floor height seen; the ball and spouts are kept above it.
    private double floorY;
    private int beatsCounted;    // raises each beat's pitch
    private int headsOpened;
    private boolean burst;
    private float burstGlow;

    WaterPulseFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Floor starts at the lower of the target's feet and a bit below the source.
        floorY = Math.min(targetBox.minY, source.y - 1.2);
        this.formEnd   = beat(FORM_END);
        // The first beat falls one pulse period before launch, or at tick FIRST_BEAT if that comes
        // later, so the ball beats while it is still forming.
        this.firstBeat = Math.max(FIRST_BEAT, formEnd - PULSE_PERIOD);
        // burstAt is at least 24 ticks after formEnd so the flight lasts long enough, but it is
        // capped at duration - 8 (and never below formEnd + 6) so the burst lands before the move
        // ends. Example: with duration 46 and formEnd 14, it is min(max(38, 30), max(20, 38)) =
        // 38.
        this.burstAt   = Math.min(Math.max(formEnd + 24, beat(BURST_AT)), Math.max(formEnd + 6, duration - 8));
        this.headEnd   = Math.max(burstAt + 4, beat(HEAD_END));
        this.moveEnd   = Math.max(headEnd + 4, beat(MOVE_END));
        // The two gaps between the three head rings split the span from burst to headEnd in half,
        // with a minimum of 1 so the rings never open on the same tick.
        this.headGap   = Math.max(1, (headEnd - burstAt) / 2);
        Vec3 o = source;
        this.ballPos = o;
        this.ballPrev = o;
    }

    /** Scale a nominal tick threshold onto the effective duration, ≥1. */
    private int beat(int nominal) {
        // Integer nominal * duration is computed before the float divide. Example: with duration
        // 92, FORM_END 14 becomes round(14 * 92 / 46) = 28.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    /** Target body size, at least 0.9. */
    private double bodySpan() {
        return Math.max(0.9, targetBox.getSize());
    }

    /** Lifts a point to at least a quarter block above the floor. */
    private Vec3 above(Vec3 p) {
        return p.y >= floorY + 0.25 ? p : new Vec3(p.x, floorY + 0.25, p.z);
    }

    /** Forming point just in front of the source, toward the aim. */
    private Vec3 formPoint() {
        return above(orbAnchor(source.add(dir.scale(bodySpan() * 0.35))
                .subtract(0, bodySpan() * 0.08, 0)));
    }

    /** Liquid ball radius — small, compact. */
    private float ballRadius() {
        return (float) Math.max(0.35, bodySpan() * 0.40);
    }

    /** Repeating pulse phase in [0,1) on a PULSE_PERIOD cadence starting at
     *  firstBeat. */
    private float phase(float t) {
        // Adding the period and taking the modulo a second time keeps the phase non-negative for t
        // before firstBeat, where Java's % would return a negative value.
        float rel = ((t - firstBeat) % PULSE_PERIOD + PULSE_PERIOD) % PULSE_PERIOD;
        return rel / PULSE_PERIOD;
    }

    /** Instantaneous pulse swing in [-1,1]. */
    private float breath(float t) {
        return (float) Math.sin(phase(t) * Math.PI * 2.0);
    }

    /** Formation ramp from 0 to 1 over most of the forming phase. */
    private float grown(float t) {
        return clamp01(t / Math.max(1f, formEnd * 0.8f));
    }

    private static float clamp01(float f) {
        return f < 0 ? 0 : f > 1 ? 1 : f;
    }

    // ---------------------------------------------------------------
    // Orthonormal frame from an axis (shared by every ring/ribbon piece)
    // ---------------------------------------------------------------

    /** {u, v} spanning the plane ⟂ axis, f[0]×f[1] == axis (right-handed). */
    private static Vec3[] frameOf(Vec3 axis) {
        // A zero-length axis falls back to UP so that normalize never produces NaN.
        Vec3 a = axis.lengthSqr() < 1e-9 ? UP : axis.normalize();
        // The reference switches to X when the axis is close to vertical, which keeps the cross
        // product away from zero length.
        Vec3 ref = Math.abs(a.y) < 0.9 ? UP : new Vec3(1, 0, 0);
        Vec3 u = a.cross(ref).normalize();
        Vec3 v = a.cross(u).normalize();
        return new Vec3[] {u, v};
    }

    // ---------------------------------------------------------------
    // Tick: form → pulses → throw → burst → head rings → drip
    // ---------------------------------------------------------------

    @Override
    protected void onTick() {
        // The floor only moves down, so earlier clamps never leave objects below a later, lower
        // floor.
        floorY = Math.min(floorY, Math.min(ground().y, source.y - 1.2));

        // The glow decays geometrically each tick, and renderBreak stops drawing once it falls
        // below 0.04, which takes about 21 ticks.
        burstGlow *= 0.86f;

        if (age == 1) {
            cupSelf(0.8f);
            sound(formPoint(), SoundEvents.BUCKET_EMPTY, 0.8f, 0.75f);
            sound(formPoint(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.55f, 0.7f);
            sound(formPoint(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.4f, 0.6f);
        }

        // ---- Phase 1: condensing ball in front of the source ----
        if (age <= formEnd) {
            cupSelf(0.6f);
            // ballPrev is stored before the move so the render can interpolate between the last
            // two tick positions.
            ballPrev = ballPos;
            ballPos = formPoint();
            if (age % 3 == 0) {
                sound(ballPos, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.22f,
                        0.9f + rnd.nextFloat() * 0.6f);
            }
            // Faint pale specks sliding inward sell condensation.
            for (int i = 0; i < 3; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                        .add(jitter(0.3)).normalize();
                // Specks start farther out while the ball is small, at 1.8 radii, and close to 0.8
                // radii once it has fully grown, so they appear to draw inward.
                mote(ballPos.add(out.scale(ballRadius() * (1.8 - grown(age)))),
                        out.scale(-0.10), 8 + rnd.nextInt(5),
                        0.055f * scale, PALE, WATER, 0f, 0.96f);
            }
        }

        // ---- Phase 2: pulse beats until the burst ----
        if (age >= firstBeat && age < burstAt && (age - firstBeat) % PULSE_PERIOD == 0) {
            countBeat();
        }

        // Launch: capture the throw origin.
        if (age == formEnd) {
            thrustSelf(0f);
            launchFrom = ballPos;
            sound(ballPos, SoundEvents.WIND_CHARGE_THROW, 0.85f, 0.8f);
            sound(ballPos, SoundEvents.BUCKET_EMPTY, 0.7f, 0.55f);
            sound(ballPos, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.5f, 0.55f);
        }

        // ---- Phase 3: flight from the launch point to the impact point ----
        if (age > formEnd && age < burstAt) {
            // The divisor is at least 1, which guards against burstAt equal to formEnd.
            float k = clamp01((float) (age - formEnd) / Math.max(1, burstAt - formEnd));
            // launchFrom is normally set at formEnd; the null fallback covers a flight tick that
            // comes without that capture.
            Vec3 o = launchFrom != null ? launchFrom : formPoint();
            ballPrev = ballPos;
            ballPos = above(o.lerp(impactPoint, k));

            // Wake trail streaming off the ball each travel tick.
            for (int i = 0; i < 2; i++) {
                mote(ballPos.add(jitter(ballRadius() * 0.7)), dir.scale(-0.06).add(jitter(0.03)),
                        9 + rnd.nextInt(5), 0.05f * scale, PALE, WATER_DEEP, 0.004f, 0.96f);
            }
        }

        // ---- Phase 4: burst at the impact point ----
        if (!burst && age >= burstAt) {
            breakOpen();
        }

        // ---- Phase 5: head rings open one after another ----
        if (burst) {
            for (int i = 0; i < HEAD_HOOPS; i++) {
                // Rings open strictly in order: ring i waits until ring i-1 has opened and its
                // scheduled tick has arrived.
                if (headsOpened == i && age >= burstAt + 1 + headGap * i) {
                    openHead(i);
                }
            }
        }

        // ---- Phase 6: dripping off the target ----
        if (age > headEnd && age <= moveEnd && age % 4 == 0) {
            sound(targetCenter, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.28f,
                    0.9f + rnd.nextFloat() * 0.3f);
            mote(above(onTargetBody()), new Vec3(0, -0.06, 0).add(jitter(0.02)),
                    12 + rnd.nextInt(6), 0.05f * scale, PALE, WATER, 0.012f, 0.97f);
        }

        advanceSpouts();
        // A hoop is kept through the tick where its age equals its life, matching the renderer's k
        // <= 1 cutoff.
        hoops.removeIf(h -> age - h.born > h.life);
    }

    /** A charge beat: sound, ring and outward splash. */
    private void countBeat() {
        beatsCounted++;
        sound(ballPos, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.55f,
                0.82f + beatsCounted * 0.055f);
        sound(ballPos, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.32f, 1.25f);

        // Once the ball is in flight, every beat sheds a travelling ring.
        if (age >= formEnd) {
            shed();
        }

        // Outward splash of specks from the ball's surface.
        for (int i = 0; i < 6; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
            mote(ballPos.add(out.scale(ballRadius() * 1.05)),
                    out.scale(0.08 + rnd.nextDouble() * 0.05),
                    10 + rnd.nextInt(6), 0.05f * scale, PULSE_EDGE, PALE, 0.002f, 0.95f);
        }
    }

    /** Sheds a torus ring at the ball's current position and radius. */
    private void shed() {
        // A cap of 8 live hoops, together with the burst and head rings, limits how much geometry
        // is drawn each frame.
        if (hoops.size() >= 8) {
            return;
        }
        Hoop h = new Hoop();
        h.at = ballPos;
        h.axis = dir;
        h.born = age;
        h.life = SHED_LIFE;
        h.baseRadius = ballRadius() * 1.05f;
        h.rate = 1f;
        hoops.add(h);
    }

    /** The one hard hit of the move: the ball bursts at the impact point. */
    private void breakOpen() {
        burst = true;
        burstGlow = 1f;
        ballPrev = ballPos;
        // The ball snaps to the impact point; it is no longer drawn once burst is set.
        ballPos = impactPoint;
        strikeTarget(HIT_POWER, React.WOOZY);
        traumaNear(HIT_TRAUMA, 30);
        sound(impactPoint, SoundEvents.GENERIC_SPLASH, 1f, 0.9f);
        sound(impactPoint, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1f, 0.7f);
        sound(impactPoint, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.85f, 0.6f);
        sound(impactPoint, SoundEvents.BUCKET_EMPTY, 0.9f, 0.5f);

        // One wide, fast-widening ring at the impact.
        Hoop wide = new Hoop();
        wide.at = impactPoint;
        wide.axis = dir;
        wide.born = age;
        wide.life = 24;
        wide.baseRadius = ballRadius() * 1.6f;
        wide.rate = 1.6f;
        hoops.add(wide);

        // Spray thrown outward and upward from the impact.
        for (int i = 0; i < SPOUTS; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
            Spout sp = new Spout();
            sp.pos = above(impactPoint.add(out.scale(bodySpan() * 0.22)));
            sp.prev = sp.pos;
            sp.vel = out.scale(0.18 + rnd.nextDouble() * 0.26)
                    .add(0, 0.14 + rnd.nextDouble() * 0.12, 0);
            sp.axis = out.add(0, 0.5, 0).normalize();
            sp.len = (float) (bodySpan() * (0.28 + rnd.nextDouble() * 0.30));
            sp.width = sp.len * 0.30f;
            // Spout life is clipped to the ticks left before moveEnd, with a floor of 6, so spray
            // does not much outlast the move.
            sp.life = Math.min(14 + rnd.nextInt(8), Math.max(6, moveEnd - age));
            spouts.add(sp);
        }

        // Crown of droplets flying outward from the target.
        for (int i = 0; i < 30; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
            mote(above(onTargetBody()),
                    out.scale(0.18 + rnd.nextDouble() * 0.28).add(0, 0.10, 0),
                    14 + rnd.nextInt(10), 0.06f * scale,
                    rnd.nextInt(3) == 0 ? PULSE_EDGE : PALE, WATER, 0.022f, 0.95f);
        }
        // Dark impact cloud.
        for (int i = 0; i < 8; i++) {
            puff(above(onTargetBody()),
                    jitter(0.04).add(0, 0.03, 0),
                    22 + rnd.nextInt(10), 0.30f, 0.04f, WATER_DEEP, 0.24f);
        }
    }

    /** Opens a ring of water around the target's head, each wider than the last. */
    private void openHead(int i) {
        headsOpened++;
        Hoop h = new Hoop();
        Vec3 zone = new Vec3(targetCenter.x,
                targetBox.minY + targetBox.getYsize() * 0.82, targetCenter.z);
        h.at = above(zone);
        h.axis = dir;
        h.born = age;
        // Later rings live 2 ticks longer, but never past moveEnd, with a minimum of 4 ticks.
        h.life = Math.min(HEAD_LIFE + i * 2, Math.max(4, moveEnd - age));
        h.baseRadius = (float) (bodySpan() * (0.35 + i * 0.16));
        h.rate = HEAD_RATE[i];
        h.head = true;
        hoops.add(h);
        sound(h.at, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.6f, 0.85f - i * 0.13f);
        sound(h.at, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.35f, 0.7f - i * 0.08f);
        // A little fine spray around the ring.
        for (int k = 0; k < 8; k++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
            mote(h.at.add(out.scale(h.baseRadius)),
                    out.scale(0.05).add(0, 0.02, 0),
                    12 + rnd.nextInt(6), 0.05f * scale, PALE, WATER, 0.004f, 0.96f);
        }
    }

    private void advanceSpouts() {
        Iterator<Spout> it = spouts.iterator();
        while (it.hasNext()) {
            Spout sp = it.next();
            sp.prev = sp.pos;
            // Gravity is applied first, then 3.5% drag each tick.
            sp.vel = sp.vel.add(0, -0.034, 0).scale(0.965);
            Vec3 n = sp.pos.add(sp.vel);
            // Spouts are clamped just above the floor instead of sinking through it.
            sp.pos = n.y < floorY + 0.1 ? new Vec3(n.x, floorY + 0.1, n.z) : n;
            // The axis is only reoriented when the velocity is non-zero, since normalize would
            // fail otherwise.
            if (sp.vel.lengthSqr() > 1e-6) {
                sp.axis = sp.vel.normalize();
            }
            if (++sp.age >= sp.life) {
                it.remove();
            }
        }
    }

    // ---------------------------------------------------------------
    // Render
    // ---------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam,
                              Vector3f camLeft, Vector3f camUp, float t) {
        renderBall(buffer, cam, camLeft, camUp, t);
        renderHoops(buffer, cam, t);
        renderSpouts(buffer, cam, t);
        renderBreak(buffer, cam, camLeft, camUp, t);
    }

    /**
     * The pulsing ball, drawn until it bursts: a dark outer shell, a pale
     * nested core, meridian ribs, a bright equator ring at pulse peaks and
     * a soft glow.
     */
    private void renderBall(VertexConsumer buffer, Vec3 cam,
                            Vector3f camLeft, Vector3f camUp, float t) {
        if (burst || dying || fade <= 0.02f) {
            return;
        }
        float g = grown(t);
        if (g <= 0.02f) {
            return;
        }
        // pt is the partial-tick fraction, clamped to [0,1] for interpolating between ballPrev and
        // ballPos.
        double pt = Math.max(0, Math.min(1, t - age));
        Vec3 at = ballPrev == null ? ballPos : ballPrev.lerp(ballPos, pt);

        float b = breath(t);
        // Swell sideways while shrinking along the axis, and the reverse.
        float base = ballRadius() * g;
        float rRadial = base * (1f + PULSE_AMP * b);
        // A swell in the radial direction is matched by a smaller axial shrink (SQUASH of the
        // amplitude), so at the pulse peak with b=1 the radial size is 1.42× and the axial size is
        // about 0.74× of the base.
        float rAxial = base * (1f - SQUASH * PULSE_AMP * b);

        Vec3 axis = dir;

        // Outer shell.
        pulseShell(buffer, cam, at, axis, rAxial, rRadial,
                SHELL_BANDS, SHELL_SIDES, WATER_DEEP, WATER, 0.4f * fade, 0.3f * fade);
        // Nested core pulsing in counter-phase.
        float ri = base * 0.58f * (1f - PULSE_AMP * b);
        float ra = base * 0.58f * (1f + SQUASH * PULSE_AMP * b);
        pulseShell(buffer, cam, at, axis, ra, ri,
                4, 10, PALE, PULSE_EDGE, 0.34f * fade, 0.48f * fade);
        ribs(buffer, cam, at, axis, rAxial, rRadial, t);

        // Bright equator ring, only while the pulse swells.
        float peak = Math.max(0f, b);
        // The ring is only drawn on the positive half of the pulse, and the small threshold avoids
        // drawing near-invisible geometry.
        if (peak > 0.05f) {
            final int PH = 14;
            float hot = peak * fade;
            Vec3[] f = frameOf(axis);
            Vec3 prev = at.add(f[0].scale(rRadial * 1.04));
            for (int i = 1; i <= PH; i++) {
                double lon = 0.4487989505128276 * i;   // 2π / 14
                Vec3 next = at.add(f[0].scale(Math.cos(lon) * rRadial * 1.04))
                        .add(f[1].scale(Math.sin(lon) * rRadial * 1.04));
                FxGeometry.cylinder(buffer, cam, prev, next,
                        base * 0.07f, base * 0.07f, 4, PULSE_EDGE, PULSE_EDGE, hot * 0.85f, hot * 0.85f);
                prev = next;
            }
        }

        FxGeometry.puff(buffer, cam, camLeft, camUp,
                at.x, at.y, at.z, base * 1.6f, WATER, WATER_DEEP, 0.22f * fade, 12);
    }

    /**
     * Six meridian ribs (every 60°), each a pole-to-pole arc of cylinders
     * following the pulsing surface, slowly turning with time.
     */
    private void ribs(VertexConsumer buffer, Vec3 cam, Vec3 center, Vec3 axis,
                      float rAxial, float rRadial, float t) {
        Vec3[] f = frameOf(axis);
        Vec3 a = axis.lengthSqr() < 1e-9 ? UP : axis.normalize();
        float tube = rRadial * 0.05f;
        for (int r = 0; r < RIBS; r++) {
            // The t * 0.03 offset slowly rotates the ribs around the axis.
            double lon = 2.0 * Math.PI / RIBS * r + t * 0.03;
            Vec3 outward = f[0].scale(Math.cos(lon)).add(f[1].scale(Math.sin(lon)));

            Vec3 prev = center.subtract(a.scale(rAxial));        // south pole
            for (int i = 1; i <= RIB_SEGS; i++) {
                // The latitude runs from the south pole (-π/2) to the north pole (+π/2) in
                // RIB_SEGS steps.
                double lat = -POLE + Math.PI * i / RIB_SEGS;
                Vec3 next = center.add(a.scale(Math.sin(lat) * rAxial))
                        .add(outward.scale(Math.cos(lat) * rRadial));
                FxGeometry.cylinder(buffer, cam, prev, next, tube, tube, RIB_SIDES,
                        PALE, PULSE_EDGE, fade * 0.55f, fade * 0.45f);
                prev = next;
            }
        }
    }

    /**
     * Shed and head rings: they widen and thin as they age; shed rings also
     * drift forward along the aim.
     */
    private void renderHoops(VertexConsumer buffer, Vec3 cam, float t) {
        for (Hoop h : hoops) {
            // k is the hoop's normalized age; outside [0,1] it is either not yet born at partial
            // tick t or already expired.
            float k = (t - h.born) / h.life;
            if (k < 0 || k > 1) {
                continue;
            }
            float left = 1f - k;
            // At the end of its life a ring reaches 1 + 1.5 × rate times its base radius; for a
            // head ring with rate 1 that is 2.5×.
            float radius = h.baseRadius * (1f + k * 1.5f * h.rate);
            float tube = h.baseRadius * (h.head ? 0.13f : 0.16f) * (0.4f + 0.6f * left);
            Vec3 at = h.head ? h.at : h.at.add(dir.scale(k * h.baseRadius * 0.5));
            // Lift the ring so it stays clear of the floor.
            double lift = Math.max(0, radius + 0.12 - (at.y - floorY));
            at = at.add(0, lift, 0);
            waterHoop(buffer, cam, at, h.axis, radius, tube,
                    h.head ? PALE : WATER, PULSE_EDGE, (h.head ? 0.7f : 0.55f) * left * fade);
        }
    }

    private void renderSpouts(VertexConsumer buffer, Vec3 cam, float t) {
        if (spouts.isEmpty()) {
            return;
        }
        double pt = Math.max(0, Math.min(1, t - age));
        for (Spout sp : spouts) {
            Vec3 at = sp.prev.lerp(sp.pos, pt);
            // sp.age is always below sp.life here because advanceSpouts removes a spout when age
            // reaches life, so left stays positive.
            float left = 1f - (float) sp.age / sp.life;
            FxGeometry.shard(buffer, cam,
                    at.subtract(sp.axis.scale(sp.len * 0.3)),
                    at.add(sp.axis.scale(sp.len * 0.7)),
                    sp.width, WATER, PULSE_EDGE, 0.8f * left * fade);
        }
    }

    /**
     * Burst: a sphere that grows to about 3.2x the ball radius while it fades,
     * plus a shrinking glow at the impact point.
     */
    private void renderBreak(VertexConsumer buffer, Vec3 cam,
                             Vector3f camLeft, Vector3f camUp, float t) {
        if (burstGlow <= 0.04f) {
            return;
        }
        float k = 1f - burstGlow;          // 0 at first frame → 1 fading
        Vec3 center = above(impactPoint);
        // The burst radius grows from 1× to 3.2× as burstGlow fades toward 0.
        float pr = ballRadius() * (1f + k * 2.2f);

        FxGeometry.sphereBand(buffer, cam, center, dir,
                pr, -POLE, POLE, 3, 12, WATER, PULSE_EDGE, burstGlow * fade * 0.34f, burstGlow * fade * 0.16f);
        FxGeometry.puff(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
                (float) bodySpan() * 0.9f * burstGlow, PALE, WATER, 0.45f * burstGlow * fade, 14);
    }

    /**
     * Ellipsoid shell around an axis, shaded from poleColor at the poles to
     * rimColor at the equator, with alpha blended the same way.
     */
    private void pulseShell(VertexConsumer buffer, Vec3 cam, Vec3 center, Vec3 axis,
                            float rAxial, float rRadial, int bands, int sides,
                            int poleColor, int rimColor, float alphaPole, float alphaRim) {
        // A faint or degenerate shell is skipped completely.
        if (alphaRim <= 0.02f || rRadial <= 1e-3f) return;
        Vec3 a = axis.lengthSqr() < 1e-9 ? UP : axis.normalize();
        Vec3[] f = frameOf(a);
        for (int b = 0; b < bands; b++) {
            double lat0 = -POLE + Math.PI * b / bands;
            double lat1 = -POLE + Math.PI * (b + 1) / bands;
            // |cos(lat)| is 1 at the equator and 0 at the poles, so colour and alpha move from the
            // pole values to the rim values.
            int c0 = FxGeometry.lerpColor(poleColor, rimColor, (float) Math.abs(Math.cos(lat0)));
            int c1 = FxGeometry.lerpColor(poleColor, rimColor, (float) Math.abs(Math.cos(lat1)));
            float a0 = alphaPole + (alphaRim - alphaPole) * (float) Math.abs(Math.cos(lat0));
            float a1 = alphaPole + (alphaRim - alphaPole) * (float) Math.abs(Math.cos(lat1));
            double h0 = Math.sin(lat0) * rAxial;
            double h1 = Math.sin(lat1) * rAxial;
            double w0 = Math.cos(lat0) * rRadial;
            double w1 = Math.cos(lat1) * rRadial;
            for (int i = 0; i < sides; i++) {
                double t0 = 2 * Math.PI / sides * i;
                double t1 = 2 * Math.PI / sides * (i + 1);
                Vec3 d0 = f[0].scale(Math.cos(t0)).add(f[1].scale(Math.sin(t0)));
                Vec3 d1 = f[0].scale(Math.cos(t1)).add(f[1].scale(Math.sin(t1)));
                Vec3 p00 = center.add(a.scale(h0)).add(d0.scale(w0));
                Vec3 p01 = center.add(a.scale(h0)).add(d1.scale(w0));
                Vec3 p11 = center.add(a.scale(h1)).add(d1.scale(w1));
                Vec3 p10 = center.add(a.scale(h1)).add(d0.scale(w1));
                FxGeometry.quadShaded(buffer, cam,
                        p00.x, p00.y, p00.z, c0, a0, p01.x, p01.y, p01.z, c0, a0,
                        p11.x, p11.y, p11.z, c1, a1, p10.x, p10.y, p10.z, c1, a1);
            }
        }
    }

    /** Torus around an axis, built from a ring of cylinder segments. */
    private static void waterHoop(VertexConsumer buffer, Vec3 cam, Vec3 center, Vec3 axis,
                                  float radius, float tube, int colorA, int colorB, float alpha) {
        // A ring that is too faint or too small to see is skipped.
        if (alpha <= 0.02f || radius <= 0.03f) {
            return;
        }
        Vec3[] f = frameOf(axis);
        int segs = HOOP_SEGMENTS;
        Vec3 prev = center.add(f[0].scale(radius));
        for (int i = 1; i <= segs; i++) {
            double a = 2 * Math.PI / segs * i;
            Vec3 next = center.add(f[0].scale(Math.cos(a) * radius))
                    .add(f[1].scale(Math.sin(a) * radius));
            // Brighter segments near the first frame axis.
            float lit = 0.6f + 0.4f * (float) Math.abs(Math.cos(a));
            FxGeometry.cylinder(buffer, cam, prev, next, tube, tube, HOOP_SIDES,
                    colorA, colorB, alpha, alpha * lit);
            prev = next;
        }
    }
}
