package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * FreezingGlare - the caster stares at the target. Its eyes pale to a cold
 * blue-white, two beams hold on the target's flank, and ice plates spread over
 * the target's body. Then it locks: a hard freeze with hairline cracks across
 * every plate, after which the plates are shed one by one and fall to the
 * ground, fading as they go.
 *
 * All timings are authored against a nominal timeline and stretched by
 * {@link #beat}.
 */
final class FreezingGlareFx extends AbstractMoveFx {

    private static final int GLARE = -4818433;
    private static final int GLARE_DEEP = -9819432;
    private static final int ICE = -5708545;
    private static final int ICE_DEEP = -13662520;
    private static final int RIME = -1771265;
    private static final int WHITE = -459009;
    private static final int MIST = -12299684;

    private static final int   NOMINAL     = 52;   // nominal timeline length the beats are authored against
    private static final int   STARE_END   = 16;   // eyes pale, glare begins
    private static final int   FREEZE_END  = 30;   // plates have spread, the lock follows
    private static final int   LOCK_END    = 40;   // shedding starts
    private static final int   MAX_PLATES  = 28;
    private static final int   PLATES_PER_TICK = 2;
    private static final int   PLATE_SIDES = 6;    // a plate is a hexagonal scale, not a circle
    private static final int   LOCK_PLATES = 8;
    private static final float PLATE_GROW  = 4.0F; // ticks for a plate to grow in
    private static final double FALL_G     = 0.030;
    private static final Vec3 UP           = new Vec3(0, 1, 0);

    /** One piece of ice. Its state is a point on the target's box surface
     *  plus an outward normal, so it follows the target while attached; once
     *  shed it falls from where it let go. */
    private static final class Plate {
        double nx, ny, nz;        // normalised patch point on the target
        Vec3 out;                 // outward normal at that point
        float radius;             // metres
        double roll;              // rotation of the cracks about the normal
        int born;                 // fx age the plate appeared
        int shedAt;               // fx age it is torqued off; MAX = stays attached
        boolean falling;
        Vec3 fallFrom;            // point where the shard let go
        Vec3 drift;
    }

    private final List<Plate> plates = new ArrayList<>();
    private final int stareEnd;
    private final int freezeEnd;
    private final int lockEnd;
    private final int shedSpan;     // plates drop across this many ticks after the lock
    private final float shedLife;
    private final double floorY;

    private boolean locked;
    private float lockFlash;
    private float shell;            // cold shell around the target, decays after the lock
    private float eyeGlow;

    FreezingGlareFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.stareEnd = beat(STARE_END);
        // Keeps the freeze phase at least 8 ticks long even when a short duration compresses the
        // beats, so the spread below never divides by zero.
        this.freezeEnd = Math.max(stareEnd + 8, beat(FREEZE_END));
        // The lock phase is kept at least 6 ticks after the freeze, so there is always a gap
        // before shedding starts.
        this.lockEnd = Math.max(freezeEnd + 6, beat(LOCK_END));
        // Half of what remains after lockEnd is used to stagger the shedding, with a floor of 4
        // ticks. When duration is less than lockEnd the difference is negative and the floor
        // applies.
        this.shedSpan = Math.max(4, (duration - lockEnd) / 2);
        // The rest of the remaining time is how long a falling shard takes to fade, at least 6
        // ticks. With duration 52 and lockEnd 40, shedSpan is 6 and shedLife is 6.
        this.shedLife = Math.max(6, (duration - lockEnd) - shedSpan);
        this.floorY = targetBox.minY;
    }

    private int beat(int nominal) {
        // Rescales a nominal tick to the real duration and never returns below 1. With duration
        // 104, beat(16) gives 32.
        return Math.max(1, Math.round(nominal * (float) duration / NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    private double bodyR() {
        // The 0.55 floor keeps small targets from shrinking every derived size (eyes, beams,
        // plates) to almost nothing.
        return Math.max(0.55, targetBox.getSize() * 0.5);
    }

    private Vec3 side() {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // A purely vertical dir has no horizontal part, so +X is used instead of normalising a
        // zero vector.
        flat = flat.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : flat.normalize();
        Vec3 s = flat.cross(UP);
        return s.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : s.normalize();
    }

    private double eyeGap() {
        return Math.max(0.18, bodyR() * 0.22);
    }

    private Vec3 eye(int i) {
        double sgn = i == 0 ? 1 : -1;
        return source.add(side().scale(eyeGap() * sgn))
                .add(0, bodyR() * 0.13, 0)
                .add(dir.scale(0.10));
    }

    /** Point on the target's flank where eye {@code i}'s beam lands, wandering
     *  slightly over time and following the target. */
    private Vec3 paint(int i, float t) {
        double sgn = i == 0 ? 1 : -1;
        double wob = Math.sin(t * 0.22 + i * 1.7) * bodyR() * 0.10;
        // The beam height is the lower of 76% up the box and 10% below its top. It stays on the
        // body for any box height.
        double h = Math.min(targetBox.maxY - targetBox.getYsize() * 0.10,
                targetBox.minY + targetBox.getYsize() * 0.76);
        return new Vec3(impactPoint.x, h, impactPoint.z)
                .add(side().scale(bodyR() * 0.55 * sgn + wob));
    }

    /** Beam strength: off while dying, fades in after two ticks and fades out
     *  over four ticks once the freeze phase has ended. */
    private float beamEnvelope(float t) {
        if (dying) return 0;
        float in = clamp01((t - 2) / 4.0F);
        // This fades linearly over 4 ticks after freezeEnd. For t = freezeEnd + 2 the value is
        // 0.5.
        float out = t > freezeEnd ? Math.max(0, 1 - (t - freezeEnd) / 4.0F) : 1.0F;
        return in * out;
    }

    private Vec3 worldPoint(Plate p) {
        return new Vec3(targetBox.minX + p.nx * targetBox.getXsize(),
                targetBox.minY + p.ny * targetBox.getYsize(),
                targetBox.minZ + p.nz * targetBox.getZsize());
    }

    @Override
    protected void onTick() {
        if (age == 1) {
            sound(source, SoundEvents.WARDEN_SONIC_CHARGE, 0.7F, 1.45F);
            sound(source, SoundEvents.ILLUSIONER_PREPARE_MIRROR, 0.65F, 1.5F);
            // channel until just after the shedding starts
            channelSelf(lockEnd + 2.0F);
        }

        if (age <= stareEnd) {
            // stareEnd is at least 1 (see beat), so this division is never by zero.
            eyeGlow = Math.min(1, (float) age / stareEnd);
            gatherSelf(0.5F);
            if (age % 4 == 0) {
                sound(source, SoundEvents.NOTE_BLOCK_BELL.value(), 0.3F, 1.6F + eyeGlow * 0.4F);
                sound(paint(0, age), SoundEvents.AMETHYST_BLOCK_PLACE, 0.25F, 1.7F);
            }
            for (int i = 0; i < 2; i++) {
                Vec3 ep = eye(i).add(jitter(0.05));
                mote(ep, dir.scale(0.05).add(jitter(0.02)), 7, 0.035F, GLARE, GLARE_DEEP, 0F, 0.94F);
            }
            if (age == stareEnd) {
                // the glare reaches the target
                sound(paint(0, age), SoundEvents.GLASS_PLACE, 0.6F, 1.4F);
                sound(paint(1, age), SoundEvents.POWDER_SNOW_BREAK, 0.5F, 0.8F);
                pressTarget(0.40F);
            }
            // Each phase returns early, so only one phase's logic runs per tick.
            return;
        }

        if (age <= freezeEnd) {
            eyeGlow = 1.0F;
            braceSelf(0.6F);
            pressTarget(0.50F);
            // This runs from just above 0 up to 1 at age == freezeEnd. The denominator is at least
            // 8 because of the constructor floor.
            float spread = (float) (age - stareEnd) / (float) (freezeEnd - stareEnd);
            // plates grow around the beam points, scattering wider as the freeze spreads
            for (int i = 0; i < PLATES_PER_TICK && plates.size() < MAX_PLATES; i++) {
                growPlate(paint(rnd.nextInt(2), age), spread);
            }
            if (age % 3 == 0) {
                sound(targetCenter, SoundEvents.POWDER_SNOW_STEP, 0.45F, 0.55F + spread * 0.3F);
            }
            if (age % 5 == 0) {
                sound(targetCenter, SoundEvents.GLASS_PLACE, 0.4F, 1.2F + spread * 0.5F);
            }
            // frost motes on the target's body
            for (int i = 0; i < 2; i++) {
                Vec3 h = onTargetBody();
                mote(h, jitter(0.04), 9, 0.04F, RIME, ICE, 0.004F, 0.95F);
            }
            if (age % 4 == 0) {
                puff(ground().add((rnd.nextDouble() - 0.5) * bodyR() * 1.4, 0.08,
                                (rnd.nextDouble() - 0.5) * bodyR() * 1.4),
                        new Vec3(0, 0.010, 0).add(jitter(0.010)),
                        20 + rnd.nextInt(10), 0.26F, 0.03F, MIST, 0.18F);
            }
            return;
        }

        // ------------------------------------------------------------------
        // The lock.
        // ------------------------------------------------------------------
        if (!locked) {
            // The lock branch runs exactly once, on the first tick after freezeEnd. Shedding only
            // begins on later ticks.
            locked = true;
            lockFlash = 1;
            shell = 1;
            Vec3 cp = targetCenter;
            sound(cp, SoundEvents.PLAYER_HURT_FREEZE, 1.0F, 0.75F);
            sound(cp, SoundEvents.GLASS_BREAK, 0.9F, 0.6F);
            sound(cp, SoundEvents.ANVIL_LAND, 0.55F, 0.55F);
            traumaNear(0.8F, 28.0);
            strikeTarget(1.5F, React.FREEZE);
            for (int i = 0; i < 26; i++) {
                Vec3 o = jitter(1).normalize();
                mote(onTargetBody(), o.scale(0.1 + rnd.nextDouble() * 0.18),
                        14 + rnd.nextInt(10), 0.055F, i % 3 == 0 ? WHITE : RIME, ICE, 0.012F, 0.94F);
            }
            for (int i = 0; i < 8; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                puff(ground().add(Math.cos(a) * bodyR() * 0.7, 0.06, Math.sin(a) * bodyR() * 0.7),
                        new Vec3(Math.cos(a) * 0.03, 0.020, Math.sin(a) * 0.03),
                        24 + rnd.nextInt(10), 0.30F, 0.04F, MIST, 0.26F);
            }
            // Schedule when each plate is shed: spread across shedSpan ticks
            // after lockEnd rather than all at once.
            int n = plates.size();
            for (int i = 0; i < n; i++) {
                // Spreads plate i evenly over shedSpan, with 0–1 ticks of jitter. Integer math
                // multiplies before it divides, so with 28 plates and shedSpan 6 plate 14 gets
                // lockEnd + 3. When there are no plates the loop doesn't run, and Math.max guards
                // the division.
                int when = lockEnd + i * shedSpan / Math.max(1, n) + rnd.nextInt(2);
                // Clamping keeps the jittered last plate within lockEnd + shedSpan. A plate only
                // sheds when age equals shedAt exactly, so a value past the effect's end would
                // never trigger.
                plates.get(i).shedAt = Math.min(when, lockEnd + shedSpan);
            }
            return;
        }

        // shed: plates whose moment has come let go of the surface and start falling
        for (Plate p : plates) {
            // The equality test relies on onTick running once per age value. If a tick were
            // skipped, that plate would stay attached.
            if (!p.falling && age == p.shedAt) {
                p.falling = true;
                // The release point is captured once. After this the shard no longer follows the
                // target box.
                p.fallFrom = plateAt(p);
                double a = rnd.nextDouble() * Math.PI * 2.0;
                p.drift = new Vec3(Math.cos(a) * 0.02, 0.012, Math.sin(a) * 0.02);
                if (rnd.nextFloat() < 0.5F) {
                    sound(p.fallFrom, SoundEvents.GLASS_BREAK, 0.35F, 1.5F + rnd.nextFloat() * 0.4F);
                }
                for (int i = 0; i < 3; i++) {
                    mote(p.fallFrom, jitter(0.06).add(0, -0.01, 0), 12 + rnd.nextInt(6),
                            0.04F, RIME, ICE, 0.014F, 0.96F);
                }
            }
        }
        if (age == lockEnd + 2) {
            sound(targetCenter, SoundEvents.SNOW_BREAK, 0.55F, 0.85F);
        }
        // After the lock these three values decay geometrically each tick. lockFlash falls faster,
        // at 0.86 per tick, so the ground ring ends before the shell does.
        eyeGlow *= 0.9F;
        lockFlash *= 0.86F;
        shell *= 0.9F;
    }

    /** Put a plate on the nearest face of the target box near {@code from},
     *  so a plate never hangs in the air. */
    private void growPlate(Vec3 from, float spread) {
        // Scatter widens with spread, from 0.25 to 1.4 body radii, so early plates cluster at the
        // beam points and later ones cover more of the body.
        Vec3 p = from.add(jitter(bodyR() * (0.25 + spread * 1.15)));
        Plate pl = new Plate();
        // Normalises into 0..1 box coordinates. The 0.1 floor avoids dividing by a zero-size box
        // axis, and clamping pulls outside points onto the box.
        pl.nx = clamp01((float) ((p.x - targetBox.minX) / Math.max(0.1, targetBox.getXsize())));
        pl.ny = clamp01((float) ((p.y - targetBox.minY) / Math.max(0.1, targetBox.getYsize())));
        pl.nz = clamp01((float) ((p.z - targetBox.minZ) / Math.max(0.1, targetBox.getZsize())));
        // snap to whichever wall is nearest
        double dx = Math.abs(pl.nx - 0.5);
        double dy = Math.abs(pl.ny - 0.5);
        double dz = Math.abs(pl.nz - 0.5);
        Vec3 faceOut;
        // The axis farthest from the box centre picks the face, and that coordinate is forced to 0
        // or 1. The plate always lies on the surface. Ties go to X, then Y.
        if (dx >= dy && dx >= dz) {
            boolean low = pl.nx < 0.5;
            pl.nx = low ? 0 : 1;
            faceOut = new Vec3(low ? -1 : 1, 0, 0);
        } else if (dy >= dz) {
            boolean low = pl.ny < 0.5;
            pl.ny = low ? 0 : 1;
            faceOut = new Vec3(0, low ? -1 : 1, 0);
        } else {
            boolean low = pl.nz < 0.5;
            pl.nz = low ? 0 : 1;
            faceOut = new Vec3(0, 0, low ? -1 : 1);
        }
        // Blend with the radial direction so a plate does not read as a box
        // face pasted on
        Vec3 rad = worldPoint(pl).subtract(targetCenter);
        // A plate at the exact box centre has no radial direction, so it falls back to the face
        // normal.
        rad = rad.lengthSqr() < 1.0E-4 ? faceOut : rad.normalize();
        // This is an equal-weight blend of the face normal and the radial direction. The two
        // always point into the same half-space, so the sum is never zero.
        pl.out = faceOut.scale(0.5).add(rad.scale(0.5)).normalize();
        pl.radius = (float) (bodyR() * (0.20 + rnd.nextDouble() * 0.16));
        pl.roll = rnd.nextDouble() * Math.PI * 2.0;
        pl.born = age;
        // Integer.MAX_VALUE means the plate stays attached. The lock replaces it with a real tick
        // for every plate that exists at that moment.
        pl.shedAt = Integer.MAX_VALUE;
        plates.add(pl);
    }

    private Vec3 plateAt(Plate p) {
        // Sit the plate slightly out along its normal so it rests on the
        // surface instead of being buried in it.
        return worldPoint(p).add(p.out.scale(p.radius * 0.25));
    }

    /** Two tangent axes perpendicular to {@code axis}. */
    private static Vec3[] frame(Vec3 axis) {
        Vec3 a = axis.lengthSqr() < 1.0E-9 ? new Vec3(0, 1, 0) : axis.normalize();
        // The reference axis switches to X when axis is nearly vertical, so the cross product
        // never collapses.
        Vec3 ref = Math.abs(a.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = a.cross(ref).normalize();
        Vec3 v = a.cross(u).normalize();
        return new Vec3[] { u, v };
    }

    private void drawPlate(VertexConsumer buffer, Vec3 cam, Vec3 at, Vec3 axis, float radius,
            double roll, float alpha, boolean cracked) {
        // Sizes or alphas that are too small to be seen are skipped, which covers both plates
        // still growing in and fully faded shards.
        if (radius <= 0.01F || alpha <= 0.01F) return;
        // part of the plate body sits below the surface point
        Vec3 root = at.subtract(axis.scale(radius * 0.12));
        Vec3 face = at.add(axis.scale(radius * 0.26));
        // the buried root and the face use different colours so the plate
        // keeps its depth when seen edge-on
        FxGeometry.cylinder(buffer, cam, root, face, radius, radius * 0.76F, PLATE_SIDES,
                ICE_DEEP, ICE, alpha * 0.75F, alpha);
        // the flat pale face, a smaller hexagon
        FxGeometry.disc(buffer, cam, face, axis, radius * 0.76F, PLATE_SIDES,
                RIME, ICE, alpha, alpha * 0.6F);
        if (!cracked) return;
        // hairline cracks: one white line across the face and a shorter branch
        Vec3[] f = frame(axis);
        Vec3 u = f[0].scale(Math.cos(roll)).add(f[1].scale(Math.sin(roll)));
        // The branch crack is offset 1.9 radians from the main crack, so the two never overlap.
        Vec3 v = f[0].scale(Math.cos(roll + 1.9)).add(f[1].scale(Math.sin(roll + 1.9)));
        Vec3 lift = axis.scale(radius * 0.02);
        FxGeometry.cylinder(buffer, cam, face.subtract(u.scale(radius * 0.72)).add(lift),
                face.add(u.scale(radius * 0.72)).add(lift), radius * 0.05F, radius * 0.05F, 4,
                WHITE, WHITE, alpha, alpha);
        FxGeometry.cylinder(buffer, cam, face.add(lift), face.add(v.scale(radius * 0.6)).add(lift),
                radius * 0.04F, radius * 0.03F, 4, WHITE, RIME, alpha, alpha * 0.7F);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // --- the caster's eyes: two small pale glows ------------------------------
        if (eyeGlow > 0.03F) {
            float core = (float) Math.max(0.075, bodyR() * 0.10);
            float coneR = (float) Math.max(0.13, bodyR() * 0.17);
            double coneLen = Math.max(0.32, bodyR() * 0.42);
            for (int i = 0; i < 2; i++) {
                Vec3 e = eye(i);
                FxGeometry.sphereBand(buffer, cam, e, dir, core * eyeGlow,
                        -1.57F, 1.57F, 2, 8,
                        GLARE_DEEP, WHITE, 0.55F * eyeGlow * fade, 0.9F * eyeGlow * fade);
                // a pale cone straight down the sight-line
                FxGeometry.cylinder(buffer, cam, e, e.add(dir.scale(coneLen * eyeGlow)),
                        core * 0.6F, coneR * eyeGlow, 7, WHITE, GLARE,
                        0.55F * eyeGlow * fade, 0F);
            }
        }

        // --- the stare: beams held on the target ----------------------------------
        float env = beamEnvelope(t);
        if (env > 0.02F) {
            for (int i = 0; i < 2; i++) {
                Vec3 e = eye(i);
                Vec3 p = paint(i, t);
                FxGeometry.cylinder(buffer, cam, e, p, (float) (bodyR() * 0.05), (float) (bodyR() * 0.07),
                        7, GLARE_DEEP, GLARE, 0.16F * env * fade, 0.22F * env * fade);
                FxGeometry.segment(buffer, cam, camLeft, camUp, e, p, 0.022F,
                        WHITE, 0.85F * env * fade);
                FxGeometry.disc(buffer, cam, p, dir.scale(-1), (float) (bodyR() * 0.16), 8,
                        WHITE, GLARE, 0.6F * env * fade, 0F);
            }
        }

        // --- the ice plates: grown in, cracked, then shed -------------------------
        boolean cracked = locked;
        for (Plate p : plates) {
            // t is fractional, so a plate scales in smoothly over PLATE_GROW ticks. A plate with t
            // at or before born is skipped.
            float grown = Math.min(1, (t - p.born) / PLATE_GROW);
            if (grown <= 0) continue;
            float alpha = 0.8F * fade;
            Vec3 at;
            Vec3 axis;
            if (!p.falling) {
                at = plateAt(p);
                axis = p.out;
            } else {
                float dt = Math.max(0, t - p.shedAt);
                // The drop is quadratic, 0.015·dt², which gives constant downward acceleration.
                // After 6 ticks the shard has fallen 0.54.
                double drop = 0.015 * dt * dt;
                at = p.fallFrom.add(p.drift.scale(dt)).subtract(0, drop, 0);
                // Shards come to rest just above the target's feet instead of sinking below
                // floorY. floorY is fixed at construction, so it does not follow the target if it
                // moves.
                if (at.y < floorY + 0.06) at = new Vec3(at.x, floorY + 0.06, at.z);
                // a falling shard tips over: its axis swings toward straight up
                float flat = clamp01(dt / 6.0F);
                axis = p.out.scale(1 - flat).add(UP.scale(flat)).normalize();
                // A falling shard's alpha reaches zero shedLife ticks after it lets go.
                alpha *= Math.max(0, 1 - dt / shedLife);
            }
            drawPlate(buffer, cam, at, axis, p.radius * grown, p.roll, alpha, cracked);
        }

        // --- the lock: a cold shell + the ground seizing up ------------------------
        if (shell > 0.03F) {
            // a faint cold skin over the target
            FxGeometry.sphereBand(buffer, cam, targetCenter, UP, (float) (bodyR() * 1.05),
                    -1.57F, 1.57F, 3, 12,
                    ICE_DEEP, RIME, 0.10F * shell * fade, 0.18F * shell * fade);
        }
        if (lockFlash > 0.03F) {
            float k = lockFlash;
            Vec3 g = ground();
            // frost ring and disc spreading over the ground
            FxGeometry.ring(buffer, cam, g.x, g.y + 0.04, g.z,
                    (float) (bodyR() * (0.8 + (1 - k) * 3.2)), (float) (bodyR() * 0.26),
                    RIME, 0.55F * k * fade, 30);
            FxGeometry.disc(buffer, cam, g.add(0, 0.05, 0), UP,
                    (float) (bodyR() * (0.7 + (1 - k) * 1.6)), 18, WHITE, ICE, 0.3F * k * fade, 0F);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter,
                    (float) (bodyR() * (0.9 + (1 - k) * 1.8)), (float) (bodyR() * 0.12),
                    WHITE, 0.5F * k * fade, 26);
            // a ring of cracked plates around the target, closing in as the flash fades
            float in = 1 - k;
            double lockY = floorY + bodyR() * 0.25;
            for (int i = 0; i < LOCK_PLATES; i++) {
                // Eight plates sit 45° apart, and the whole ring turns slowly with t.
                double a = Math.PI * 0.25 * i + t * 0.02;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                // i % 3 gives heights of -1, 0 and +1 body radius × 0.42, which staggers the ring
                // vertically.
                double lift = (i % 3 - 1) * bodyR() * 0.42;
                // As k decays from 1 toward 0 the ring radius shrinks from 1.55 to 1.0 body radii.
                Vec3 at = targetCenter.add(out.scale(bodyR() * (1.55 - 0.55 * in))).add(0, lift, 0);
                // The lowest plates are held above the floor so they don't clip into the ground.
                if (at.y < lockY) at = new Vec3(at.x, lockY, at.z);
                drawPlate(buffer, cam, at, out, (float) (bodyR() * 0.22), a * 2.0, 0.85F * k * fade, true);
            }
            // a bright star burst at the target's centre
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, targetCenter.x, targetCenter.y, targetCenter.z,
                    0.28F * k, 0.07F, 8, GLARE, WHITE, 0.28F * k * fade, t * 0.18F);
        }
    }
}
