package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Darkest Lariat as a violet energy hoop. The hoop grows and whirls around the
 * user with two arm edges, spins up to full speed, cuts the target on the lariat
 * tick and shatters into splinters, then sags, dims and dissolves once the user
 * stops.
 */
final class DarkestLariatFx extends AbstractMoveFx {

    // ---- palette -------------------------------------------------------
    private static final int BLACK = 0xFF07050B;
    private static final int MURK = 0xFF16101F;
    private static final int VIOLET = 0xFF7B2EE6;
    private static final int VIOLET_PALE = 0xFFC79BFF;
    private static final int WHITE_FLASH = 0xFFF6EEFF;

    // ---- model ---------------------------------------------------------
    private static final int SPIN_END = 14;          // spin up + gather finish
    private static final int RUN_END = 26;           // full sustained spin + charge
    private static final int LARIAT_TICK = RUN_END;  // spin -> throw
    private static final int LARIAT_END = 34;        // hit -> stop
    private static final int RING_SEGMENTS = 26;     // side facets of the dark ring band
    private static final int RIM_SEGMENTS = 30;
    private static final int WAKE_POINTS = 8;
    private static final int SPLINTERS = 16;
    private static final int DISC_SIDES = 14;         // hand discs
    private static final int LENS_SEGMENTS = 10;
    private static final double SPIN_BASE = 0.30;    // starting spin rate (rad/tick)
    private static final double SPIN_GAIN = 0.035;   // acceleration per tick
    private static final double SPIN_MAX = 0.86;     // top speed
    private static final float COLLAPSE_RATE = 0.86f;

    private final Entity user;
    /** Two hand trails -> the hoop's edge positions in each arm. */
    private final Deque<Vec3> wakeA = new ArrayDeque<>();
    private final Deque<Vec3> wakeB = new ArrayDeque<>();
    private final List<Splinter> splinters = new ArrayList<>();

    private double spin;             // accumulated rotation (rad)
    private double spinRate = SPIN_BASE;
    private Vec3 cutDir = new Vec3(1, 0, 0);
    private double cutAngle;
    private float hoop;              // hoop fullness
    private float flash;
    private boolean caught;
    private boolean stopped;

    private static final class Splinter {
        Vec3 pos, prev, vel, axis;
        float len, width;
        int age, life;
    }

    DarkestLariatFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
                    float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
    }

    /** Live drawn box of the thrower — drives the hub, hoop height, and arm ring. */
    private AABB body() {
        // Falls back to a fixed box around source once the user is gone or removed, so the hub,
        // reach and arms keep a stable position until the effect ends.
        return (user != null && !user.isRemoved())
                ? drawnBox(user)
                : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    /** Hoop radius scaled from the body's horizontal span and height. */
    private double reach() {
        AABB b = body();
        // Floor of 1.1 so even a tiny body gets a visible hoop. Example: a 0.6 x 1.8 box gives
        // max(1.1, 0.57 + 0.396) = 1.1.
        double r = Math.max(1.1, Math.max(b.getXsize(), b.getZsize()) * 0.95 + b.getYsize() * 0.22);
        // Caps the radius at 1.8x the body height (but never below 1.1), so a very wide, flat box
        // can't throw the hoop far out past itself.
        return Math.min(r, Math.max(1.1, b.getYsize() * 1.8));
    }

    private Vec3 hoopCenter() {
        AABB b = body();
        // The hub sits at 62% of body height, raised to 40% of reach when that is higher, so a
        // large hoop on a short body stays off the ground.
        return new Vec3(b.getCenter().x, b.minY + Math.max(b.getYsize() * 0.62, reach() * 0.4), b.getCenter().z);
    }

    private float hoopRadius() {
        // Radius runs from 34% of reach at hoop 0 to the full reach at hoop 1. Example: reach 1.5
        // gives 0.51 at the start and 1.5 once full.
        return (float) (reach() * (0.34 + 0.66 * hoop)); // the hoop grows out as the gather completes
    }

    /** Spin extrapolated to a sub-tick point so motion isn't tick-stepped. */
    private double spinAt(float t) {
        // Extrapolates linearly from the last tick's angle at the current rate, so t is expected
        // in [age, age+1). Example: spin 2.0, rate 0.86, t = age + 0.5 gives 2.43 rad.
        return spin + (t - age) * spinRate;
    }

    /** Position of an arm (0 or pi) around the hub, at the hoop's edge. */
    private Vec3 armAt(float t, double half) {
        double a = spinAt(t) + half;
        Vec3 c = hoopCenter();
        double r = hoopRadius();
        return new Vec3(c.x + Math.cos(a) * r, c.y, c.z + Math.sin(a) * r);
    }

    /** Horizontal spin tangent direction at an arm. */
    private Vec3 armTangent(float t, double half) {
        double a = spinAt(t) + half;
        return new Vec3(-Math.sin(a), 0, Math.cos(a));
    }

    @Override
    protected void onTick() {
        flash *= 0.84f;
        AABB box = body();
        Vec3 center = box.getCenter();
        double groundY = box.minY;

        // The spin accelerates to its top speed until the user stops, then bleeds off.
        spin += spinRate;
        if (!stopped) {
            // Rate climbs 0.035 per tick from 0.30 and reaches the 0.86 cap after 16 ticks, around
            // tick 16 of the 26-tick run.
            spinRate = Math.min(SPIN_MAX, spinRate + SPIN_GAIN);
        } else {
            // After the stop the rate decays geometrically by 0.55 per tick, so the spin settles
            // within a few ticks and never reverses.
            spinRate *= 0.55;
        }

        if (age <= SPIN_END) {
            // GATHER: the hoop grows in size as the energy coalesces over the hub.
            hoop = Math.min(1f, age / (float) SPIN_END);
            // One-time opening cue; it relies on age taking the value 1 exactly once.
            if (age == 1) {
                swaySelf(8, 4f);
                sound(center, SoundEvents.RAVAGER_ROAR, 0.7f, 0.75f);
                sound(center, SoundEvents.SOUL_ESCAPE.value(), 0.7f, 0.45f);
                sound(center, SoundEvents.PLAYER_ATTACK_SWEEP, 0.5f, 0.55f);
            }
            if (age % 3 == 0) {
                sound(center, SoundEvents.PLAYER_ATTACK_SWEEP, 0.45f, 0.5f + hoop * 0.5f);
            }
            for (int s = 0; s < 2; s++) {
                Vec3 arm = armAt(age, s * Math.PI);
                mote(arm.add(jitter(0.12)), armTangent(age, s * Math.PI).scale(0.10).add(0, 0.02, 0),
                        9, 0.055f * scale, VIOLET, VIOLET_PALE, 0f, 0.94f);
            }
            if (age % 2 == 0) {
                puff(new Vec3(center.x, groundY + 0.12, center.z).add(jitter(0.45)),
                        jitter(0.03).add(0, 0.02, 0), 16 + rnd.nextInt(8), 0.26f, 0.03f, MURK, 0.28f);
            }
        } else if (age < RUN_END) {
            // CHARGE: the hoop is full and roaring around.
            hoop = 1f;
            // First tick of the charge phase; fires the swoop cue once.
            if (age == SPIN_END + 1) {
                sound(center, SoundEvents.PHANTOM_SWOOP, 0.8f, 0.55f);
                sound(center, SoundEvents.ELYTRA_FLYING, 0.5f, 0.55f);
            }
            if (age % 2 == 0) {
                sound(center, SoundEvents.PLAYER_ATTACK_SWEEP, 0.6f, 0.9f + rnd.nextFloat() * 0.3f);
            }
            // bursts where each arm whips around the hub
            for (int s = 0; s < 2; s++) {
                Vec3 arm = armAt(age, s * Math.PI);
                Vec3 back = armTangent(age, s * Math.PI).scale(-0.14); // streams trail the spin
                mote(arm.add(jitter(0.15)), back.add(jitter(0.05)),
                        10 + rnd.nextInt(5), 0.06f * scale, VIOLET, VIOLET_PALE, 0.002f, 0.95f);
                puff(arm.add(jitter(0.2)), back.scale(0.6), 14 + rnd.nextInt(8), 0.3f,
                        0.035f, MURK, 0.34f);
            }
            // ground scour — the spinning hoop churns dust under it
            for (int i = 0; i < 2; i++) {
                puff(new Vec3(center.x, groundY + 0.1, center.z).add(jitter(reach() * 0.7)),
                        jitter(0.04).add(0, 0.03, 0), 18 + rnd.nextInt(10), 0.30f, 0.04f, MURK, 0.30f);
            }
        }

        // hand wakes — one hoop-edge position per arm, placed the same way the
        // renderer places the arms
        wakeA.addFirst(armAt(age, 0.0));
        wakeB.addFirst(armAt(age, Math.PI));
        // Keeps each wake bounded to WAKE_POINTS, dropping the oldest samples from the tail.
        while (wakeA.size() > WAKE_POINTS) {
            wakeA.removeLast();
        }
        while (wakeB.size() > WAKE_POINTS) {
            wakeB.removeLast();
        }

        // THE CATCH — the hoop meets the target in a cut; the energy shatters.
        if (age == LARIAT_TICK && !caught) {
            caught = true;
            flash = 1f;
            strikeTarget(1.5f, React.SPIN);
            strikeTarget(0.5f, 4f, React.KNOCKDOWN);
            traumaNear(0.75f, 30);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1f, 0.6f);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.8f, 0.7f);
            sound(impactPoint, SoundEvents.RAVAGER_ATTACK, 0.9f, 0.65f);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 0.9f, 0.55f);
            // the cut runs along the passing edge of the hoop
            Vec3 cut = armTangent(age, 0.0);
            cutDir = cut;
            cutAngle = spinAt(age) + Math.PI * 0.5;
            for (int i = 0; i < SPLINTERS; i++) {
                Splinter s = new Splinter();
                // Each splinter flies forward or backward along the cut line at random, so the
                // shatter spreads both ways from the target.
                Vec3 along = cut.scale(rnd.nextBoolean() ? 1 : -1);
                // origins spread over the target's whole body
                s.pos = onTargetBody();
                s.prev = s.pos;
                s.vel = along.scale(0.3 + rnd.nextDouble() * 0.35).add(0, rnd.nextDouble() * 0.06, 0);
                // The axis is frozen at launch, so a shard keeps its orientation while gravity
                // bends its path.
                s.axis = s.vel.normalize();
                s.len = (float) (0.3 + rnd.nextDouble() * 0.45) * scale;
                s.width = (float) (0.05 + rnd.nextDouble() * 0.05) * scale;
                s.life = 18 + rnd.nextInt(10);
                splinters.add(s);
            }
            for (int i = 0; i < 30; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                        .add(jitter(0.4)).normalize();
                mote(onTargetBody(), out.scale(0.22 + rnd.nextDouble() * 0.3).add(0, 0.08, 0),
                        14 + rnd.nextInt(10), 0.07f * scale, rnd.nextInt(4) == 0 ? WHITE_FLASH : VIOLET,
                        VIOLET_PALE, 0.014f, 0.95f);
            }
            for (int i = 0; i < 10; i++) {
                puff(targetCenter.add(jitter(0.6)), jitter(0.05),
                        22 + rnd.nextInt(10), 0.4f, 0.05f, MURK, 0.36f);
            }
        }

        // THE STOP — the user powers down and the hoop dissolves.
        if (age == LARIAT_END && !stopped) {
            stopped = true;
            sound(body().getCenter(), SoundEvents.SOUL_ESCAPE.value(), 0.7f, 0.4f);
            sound(body().getCenter(), SoundEvents.SOUL_SAND_STEP, 0.8f, 0.45f);
            stompSelf(0f);
        }
        if (stopped) {
            // At 0.86 per tick the hoop falls below the 0.03 draw
            // threshold in about 23 ticks.
            hoop *= COLLAPSE_RATE; // dims and dissolves
            if (age % 4 == 0) { // last violet motes drift up
                // Mote scatter shrinks with hoop, so the last motes gather at the hub as it
                // dissolves.
                mote(hoopCenter().add(jitter(reach() * 0.5 * hoop)),
                        new Vec3(0, 0.05, 0).add(jitter(0.02)), 14, 0.05f * scale, VIOLET, VIOLET_PALE, -0.003f, 0.96f);
            }
            if (age % 7 == 0) {
                sound(body().getCenter(), SoundEvents.SOUL_ESCAPE.value(), 0.35f, 0.6f + rnd.nextFloat() * 0.2f);
            }
        }

        // Runs every tick regardless of phase so splinters keep falling after the stop.
        advanceSplinters(groundY);
    }

    private void advanceSplinters(double groundY) {
        Iterator<Splinter> it = splinters.iterator();
        while (it.hasNext()) {
            Splinter s = it.next();
            s.prev = s.pos;
            // Gravity of 0.042 per tick, then 2% drag on the whole velocity.
            s.vel = s.vel.add(0, -0.042, 0).scale(0.98);
            s.pos = s.pos.add(s.vel);
            s.age++;
            // Removed at end of life or when within 0.08 of the user's ground level; that level is
            // taken from the user's box, not the target's.
            if (s.age >= s.life || s.pos.y <= groundY + 0.08) {
                it.remove();
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer b, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Glow is suppressed while dying; renderDark applies the same rule, so glow and dark
        // layers vanish together.
        if (hoop > 0.03f && !dying) {
            renderRim(b, cam, t);
            renderArmEdges(b, cam, camLeft, camUp, t);
        }
        if (flash > 0.03f) {
            renderFlash(b, cam);
        }
    }

    /**
     * The glowing hoop rim: an upper and a dimmer lower ring around the hub,
     * with a bright arc on the leading edge of the spin.
     */
    private void renderRim(VertexConsumer b, Vec3 cam, float t) {
        Vec3 c = hoopCenter();
        float r = hoopRadius();
        float band = (float) (reach() * 0.16);
        float a = 0.55f * hoop * fade;
        FxGeometry.ring(b, cam, c.x, c.y + band, c.z, r, band * 0.5f, VIOLET, a, RIM_SEGMENTS);
        FxGeometry.ring(b, cam, c.x, c.y - band, c.z, r, band * 0.5f, VIOLET, a * 0.7f, RIM_SEGMENTS);
        // energy accumulating on the leading edge
        double lead = spinAt(t);
        FxGeometry.ringArc(b, cam, c.x, c.y + band * 0.2, c.z, r * 1.02f,
                band * 0.35f, lead - 0.8, lead, VIOLET_PALE, 0.7f * hoop * fade, 8);
    }

    /**
     * The held hoop edges — one 3D disc per hand at the world arm position,
     * plus the glowing trails behind each hand.
     */
    private void renderArmEdges(VertexConsumer b, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float plate = (float) (reach() * 0.34 * hoop);
        for (int s = 0; s < 2; s++) {
            Vec3 arm = armAt(t, s * Math.PI);
            Vec3 tangent = armTangent(t, s * Math.PI);
            FxGeometry.disc(b, cam, arm.add(tangent.scale(plate * 0.12)), tangent,
                    plate * 1.04f, DISC_SIDES, MURK, VIOLET, 0.12f * hoop * fade, 0.55f * hoop * fade);
        }
        Vec3[] a = wakePoints(wakeA);
        if (a != null) {
            FxGeometry.ribbon(b, cam, camLeft, camUp, a, (float) (reach() * 0.10),
                    0.02f, VIOLET, MURK, 0.45f * hoop * fade, 0f);
        }
        Vec3[] bb = wakePoints(wakeB);
        if (bb != null) {
            FxGeometry.ribbon(b, cam, camLeft, camUp, bb, (float) (reach() * 0.10),
                    0.02f, VIOLET, MURK, 0.45f * hoop * fade, 0f);
        }
    }

    /** A hand wake as a streak to render — null while it is too short. */
    private Vec3[] wakePoints(Deque<Vec3> wake) {
        if (wake.size() < 3) {
            return null;
        }
        // 0.09 is 0.3 squared: a wake whose ends are under 0.3 blocks apart is not drawn, which
        // also hides it while the spin is still slow.
        if (wake.getFirst().distanceToSqr(wake.getLast()) < 0.09) {
            return null; // wake spans too little distance to draw
        }
        return wake.toArray(new Vec3[0]); // newest point first
    }

    /** Contact: a white-violet slash along the cut, a cutaway lens and a ground stamp. */
    private void renderFlash(VertexConsumer b, Vec3 cam) {
        Vec3 cut = cutDir;
        // Slash length is at least 2.2 and otherwise twice the target's box size.
        double len = Math.max(2.2, targetBox.getSize() * 2.0);
        // Cut height at 62% of the target's height, matching the hub ratio used for the hoop.
        Vec3 chest = new Vec3(targetCenter.x, targetBox.minY + targetBox.getYsize() * 0.62, targetCenter.z);
        // dark trails + bright core along the cut
        FxGeometry.cylinder(b, cam,
                chest.subtract(cut.scale(len * 0.9)), chest,
                0.05f * scale, 0.85f * scale * flash, 10,
                MURK, VIOLET, 0f, 0.6f * flash * fade);
        FxGeometry.cylinder(b, cam,
                chest, chest.add(cut.scale(len * 0.9)),
                0.85f * scale * flash, 0.05f * scale, 10,
                VIOLET, MURK, 0.6f * flash * fade, 0f);
        FxGeometry.cylinder(b, cam,
                chest.subtract(cut.scale(len)), chest,
                0.03f * scale, 0.34f * scale * flash, 8,
                VIOLET, WHITE_FLASH, 0f, 0.95f * flash * fade);
        FxGeometry.cylinder(b, cam,
                chest, chest.add(cut.scale(len)),
                0.34f * scale * flash, 0.03f * scale, 8,
                WHITE_FLASH, VIOLET, 0.95f * flash * fade, 0f);
        // cutaway lens at the cut plane (on both sides of the line)
        float lens = (float) (targetBox.getSize() * (0.8 + (1f - flash) * 1.6));
        FxGeometry.ringArc(b, cam, chest.x, chest.y, chest.z, lens, 0.35f * scale,
                cutAngle - 0.9, cutAngle + 0.9, VIOLET_PALE, 0.65f * flash * fade, LENS_SEGMENTS);
        FxGeometry.ringArc(b, cam, chest.x, chest.y, chest.z, lens, 0.35f * scale,
                cutAngle + Math.PI - 0.9, cutAngle + Math.PI + 0.9, VIOLET_PALE, 0.65f * flash * fade, LENS_SEGMENTS);
        // the hoop stamps into the ground under the cut plane
        Vec3 g = ground();
        FxGeometry.ringArc(b, cam, g.x, g.y + 0.05, g.z, (float) (targetBox.getSize() * (0.8 + (1f - flash) * 2.4)),
                0.34f * scale, cutAngle - Math.PI * 0.25, cutAngle + Math.PI * 0.25, VIOLET, 0.5f * flash * fade, 10);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (dying) {
            return;
        }
        if (hoop > 0.03f) {
            // dark band carving the hoop silhouette
            Vec3 c = hoopCenter();
            float r = hoopRadius();
            float band = (float) (reach() * 0.16);
            // Band is centred on the hoop radius and spans 0.9 band in width, with half-height
            // equal to band, so the dark ring is twice as tall as each glow ring is wide.
            ringBand(fog, cam, c, r - band * 0.45, r + band * 0.45,
                    band, RING_SEGMENTS, BLACK, MURK, 0.88f * hoop * fade);
            // darkness inside each hand disc (world-placed, same as the glow)
            float plate = (float) (reach() * 0.34 * hoop);
            for (int s = 0; s < 2; s++) {
                Vec3 arm = armAt(t, s * Math.PI);
                Vec3 tangent = armTangent(t, s * Math.PI);
                FxGeometry.disc(fog, cam, arm, tangent, plate, DISC_SIDES,
                        BLACK, MURK, 0.9f * hoop * fade, 0.55f * hoop * fade);
                FxGeometry.disc(fog, cam, arm.add(tangent.scale(plate * 0.18)), tangent,
                        plate * 0.7f, DISC_SIDES, BLACK, BLACK, 0.85f * hoop * fade, 0.5f * hoop * fade);
            }
            // the dark smeared through the wakes
            Vec3[] a = wakePoints(wakeA);
            if (a != null) {
                FxGeometry.ribbon(fog, cam, camLeft, camUp, a, (float) (reach() * 0.42),
                        0.03f, BLACK, MURK, 0.72f * hoop * fade, 0f);
            }
            Vec3[] bb = wakePoints(wakeB);
            if (bb != null) {
                FxGeometry.ribbon(fog, cam, camLeft, camUp, bb, (float) (reach() * 0.42),
                        0.03f, BLACK, MURK, 0.72f * hoop * fade, 0f);
            }
        }
        // dark slivers flying off the cut
        double pt = Math.max(0, Math.min(1, t - age));
        for (Splinter s : splinters) {
            // Fades linearly with remaining life; age stays below life because splinters that
            // reach it are removed.
            float k = 1f - s.age / (float) s.life;
            Vec3 at = s.prev.lerp(s.pos, pt);
            FxGeometry.shard(fog, cam, at, at.add(s.axis.scale(s.len)),
                    s.width, BLACK, MURK, 0.85f * k * fade);
        }
    }

    /** A closed flat-sided ring band: {@code segments} quad faces per side at
     *  {@code center.y ± halfHeight} — outer wall, inner wall, top and bottom cap. */
    private static void ringBand(VertexConsumer b, Vec3 cam, Vec3 center, double rIn,
                                 double rOut, double halfHeight, int segments,
                                 int skinColor, int flatColor, float alpha) {
        double yLow = center.y - halfHeight;
        double yHigh = center.y + halfHeight;
        for (int i = 0; i < segments; i++) {
            // Angles are computed per segment from i rather than accumulated, so the last segment
            // closes exactly at 2 pi.
            double a0 = Math.PI * 2.0 / segments * i;
            double a1 = Math.PI * 2.0 / segments * (i + 1);
            double c0 = Math.cos(a0), s0 = Math.sin(a0);
            double c1 = Math.cos(a1), s1 = Math.sin(a1);
            // outer wall, inner wall, top cap, bottom cap
            FxGeometry.quadFace(b, cam,
                    center.x + c0 * rOut, yLow, center.z + s0 * rOut,
                    center.x + c0 * rOut, yHigh, center.z + s0 * rOut,
                    center.x + c1 * rOut, yHigh, center.z + s1 * rOut,
                    center.x + c1 * rOut, yLow, center.z + s1 * rOut,
                    skinColor, alpha);
            FxGeometry.quadFace(b, cam,
                    center.x + c0 * rIn, yLow, center.z + s0 * rIn,
                    center.x + c0 * rIn, yHigh, center.z + s0 * rIn,
                    center.x + c1 * rIn, yHigh, center.z + s1 * rIn,
                    center.x + c1 * rIn, yLow, center.z + s1 * rIn,
                    skinColor, alpha);
            FxGeometry.quadFace(b, cam,
                    center.x + c0 * rIn, yHigh, center.z + s0 * rIn,
                    center.x + c0 * rOut, yHigh, center.z + s0 * rOut,
                    center.x + c1 * rOut, yHigh, center.z + s1 * rOut,
                    center.x + c1 * rIn, yHigh, center.z + s1 * rIn,
                    flatColor, alpha * 0.85f);
            FxGeometry.quadFace(b, cam,
                    center.x + c0 * rIn, yLow, center.z + s0 * rIn,
                    center.x + c0 * rOut, yLow, center.z + s0 * rOut,
                    center.x + c1 * rOut, yLow, center.z + s1 * rOut,
                    center.x + c1 * rIn, yLow, center.z + s1 * rIn,
                    flatColor, alpha * 0.85f);
        }
    }
}
