package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A detonation centred on the user. A fireball swells around the user while floor
 * plates push outward from it and cracks flicker across its surface; it then bursts
 * in a single tick, tearing up floor plates, throwing debris and sending a shock shell
 * racing out along the floor. After that a smoke column rises and caps over while
 * debris rains down. Phase lengths are multiples of a 56-tick nominal timeline scaled
 * to the move's duration, and sizes scale off the user's height above the floor.
 *
 * <p>Phases:</p>
 * <ol>
 *   <li>gather + charge: the fireball swells, motes stream off it, ash is kicked out
 *       along the floor and charge-up cues climb in pitch;</li>
 *   <li>detonate (one tick): flash, knockdown on the target, floor plates torn loose,
 *       debris thrown, a burst of motes and a low ring of dust;</li>
 *   <li>shock shell + column rise: the shell races out to its reach and then fades
 *       while coasting outward; the column climbs to full height;</li>
 *   <li>fallout: debris rains down and smoke rolls out around the crater until
 *       shortly before the end.</li>
 * </ol>
 */
final class ExplosionFx extends AbstractMoveFx {
    // colour ramp, from white-hot through fire and ember down to smoke and ash
    private static final int WHITE = 0xFFFFFFFF;
    private static final int PALE = 0xFFFFF0CE;
    private static final int FIRE = 0xFFFF9A2E;
    private static final int EMBER = 0xFFFF5412;
    private static final int DEEP = 0xFF8C2A06;
    private static final int SMOKE = 0xFF141110;
    private static final int ASH = 0xFF3B322B;

    // phase boundaries in ticks, scaled from the nominal timeline
    private final int swellEnd, shellTicks, columnStart, columnFull, falloutEnd;

    ExplosionFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        blastAt = source;
        crackSeed = rnd.nextLong();
        int sw = beat(SWELL_N);
        swellEnd = sw; shellTicks = Math.max(4, beat(SHELL_N));
        // Keeps every phase in order even when the scaled beats collapse on short durations: the
        // column starts at least one tick after the shell finishes racing out (sw + shellTicks +
        // 1), so the racing and fading branches never overlap its start. With a 28-tick duration,
        // beat(14)=7, shellTicks=max(4,4)=4, and columnStart=max(12,12)=12.
        columnStart = Math.max(sw + shellTicks + 1, beat(COLUMN_N));
        // The column gets at least six ticks to rise, which also keeps the divisor in the rise
        // fraction at six or more, so it is never zero.
        columnFull = Math.max(columnStart + 6, beat(COLUMN_FULL_N));
        // Fallout ends six nominal beats before the end, but never before two ticks after the
        // column reaches full height, even if that runs past the duration.
        falloutEnd = Math.max(columnFull + 2, duration - beat(FALLOUT_TAIL_N));
    }

    private static final double[][] PLATE_DIRS = {{1, .15, 0}, {-1, .15, 0}, {0, .15, 1},
            {0, .15, -1}, {0, 1, 0}, {.55, -.55, .55}};
    private static final int NOMINAL_TICKS = 56;
    private static final int CRACKS = 7, CRACK_REDRAW = 2, PLATES = 16;
    private static final int MAX_DEBRIS = 44, SHELL_RINGS = 4, SHELL_SIDES = 20;
    private static final int STALK_SIDES = 12, SWELL_N = 14, SHELL_N = 8;
    private static final int COLUMN_N = 24, COLUMN_FULL_N = 36, FALLOUT_TAIL_N = 6;
    private static final float HALF_PI = (float) (Math.PI / 2);

    // a plate of the torn-up floor
    private static final class Plate {
        Vec3 pos, vel;
        double yaw, spin;
        long seed;
        float hx, hz;
        int lived;
    }
    // a chunk of thrown / rained debris
    private static final class Debris {
        Vec3 pos, vel, axis;
        float length, width;
        int color, lived, life;
        boolean rock;
        long seed;
        double yaw;
    }

    private final List<Plate> plates = new ArrayList<>();
    private final List<Debris> debris = new ArrayList<>();

    /** detonation epicenter */
    private Vec3 blastAt;
    /** floor height, lowered to the target's feet and the blast bottom as they settle */
    private double floorY = targetBox.minY;

    // ── continuous state ──────────────────────────────────────────────
    /** gather progress, 0→1 across the swell phase */
    private float swell;
    /** flash weight, set to 1 at the burst and decaying each tick */
    private float flash;
    /** the racing surface shell alpha */
    private float shell;
    /** the shell's current radius */
    private float shellRadius;
    /** column rise 0→1 — scales the stalk/cap geometry when rendering */
    private float column;
    /** post-blast crater residual glow */
    private float craterGlow;

    /** a live seed for the swell's surface cracks, re-rolled on tick parity in onTick */
    private long crackSeed;
    private boolean blown;

    private int beat(int n) {
        // Scales a tick count on the 56-tick nominal timeline to the actual duration, with a floor
        // of one tick. With duration 112, beat(14)=28; with duration 10, beat(8)=round(1.43)=1.
        // The floor keeps swellEnd at least 1, which the swell fraction divides by.
        return Math.max(1, Math.round(n * duration / (float) NOMINAL_TICKS));
    }

    /** the user's height above the floor — most sizes of the effect scale off this */
    private double userHeight() {
        // Never less than 1.2, so a user standing at or below the floor still gets a visible
        // fireball, shell and column. The +0.4 adds a little room under the feet.
        return Math.max(1.2, source.y - floorY + 0.4);
    }

    /** the latitude at which a sphere of the given radius around {@code ref} meets the
     * floor, or -π/2 when the sphere stays above it */
    private float floorLat(Vec3 ref, float spread) {
        double up = ref.y - floorY;
        // If the sphere's radius doesn't reach down to the floor, the band runs from the south
        // pole.
        if (up >= spread) return -HALF_PI;
        // Otherwise the band starts at the latitude whose height equals the floor, -asin(up/r).
        // The ratio is clamped to [0, 0.99] and r is kept at least 0.1, so the result stays in
        // (-π/2, 0] even when the centre is below the floor or the radius is tiny. For example,
        // with up=1 and r=2 the result is -asin(0.5) ≈ -0.52.
        return (float) -Math.asin(Math.max(0, Math.min(0.99, up / Math.max(0.1, spread))));
    }

    private static float clamp01(float f) { return f < 0 ? 0 : f > 1 ? 1 : f; }

    /** how far the shock shell races out across the floor */
    private float reach() {
        // The reach covers the gap to the target, the target's size, and a margin based on the
        // user's height, so the shell always passes the target.
        return (float) (surfaceDist + targetBox.getSize() + userHeight() * 2 + 6);
    }

    @Override
    protected void onTick() {
        // The charge cues play once, on the first tick. floorY is lowered here as well as during
        // the swell, so the floor is set before any sizes are derived from it.
        if (age == 1) {
            // keep the floor at or below the target's feet
            floorY = Math.min(floorY, targetBox.minY);
            sound(source, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.9f, 0.45f);
            sound(source, SoundEvents.WARDEN_SONIC_CHARGE, 0.8f, 0.6f);
            sound(source, SoundEvents.BEACON_ACTIVATE, 0.6f, 0.4f);
        }

        // ── phase 1: gather + charge ────────────────────────────
        if (age <= swellEnd) {
            // floorY only ever moves down. If the target drops during the gather, the floor
            // follows, but it never rises back toward the user.
            floorY = Math.min(floorY, targetBox.minY);
            // swellEnd is at least 1 (see beat), so this division is safe. It reaches exactly 1 on
            // the last gather tick.
            swell = (float) age / swellEnd;
            gatherSelf(0.45f + swell * 0.55f);
            // re-roll the surface cracks every other tick
            if (age % CRACK_REDRAW == 0) crackSeed = rnd.nextLong();
            // motes streaming off the swelling fireball around the user
            Vec3 heart = source;
            double eR = userHeight() * 0.55 * (1 + swell * 0.9);
            for (int k = 0; k < 2; k++) {
                Vec3 dir = jitter(1.0);
                // Guards against normalizing a near-zero jitter vector; a degenerate direction
                // falls back to straight up.
                if (dir.lengthSqr() < 1.0E-4) dir = new Vec3(0, 1, 0); else dir = dir.normalize();
                mote(heart.add(dir.scale(eR)), dir.scale(0.05 + swell * 0.05), 8, 0.06f, WHITE, PALE, -0.004f, 0.94f);
            }
            // ash kicked outward along the floor
            if (age % 2 == 0) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                puff(new Vec3(heart.x, floorY + 0.15, heart.z).add(out.scale(eR * 1.1)),
                        out.scale(0.05 + swell * 0.05).add(0, 0.015, 0),
                        22 + rnd.nextInt(10), 0.3f, 0.05f, ASH, 0.24f);
            }
            // climbing charge-up cues — pitch rises as the field builds
            if (age % 3 == 0) {
                sound(heart, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.55f, 0.6f + swell * 1.2f);
                sound(heart, SoundEvents.BEACON_AMBIENT, 0.45f, 0.8f + swell * 1.1f);
            }
            traumaNear(0.07f * swell, 24);
            // During the gather the tick ends here, so the detonation and later phases can't start
            // until age passes swellEnd.
            return;
        }

        // ── phase 2: detonate (one-tick burst) ──────────────────
        if (!blown) {
            blown = true;
            // The epicenter is fixed to where the user is at the burst. Later phases and rendering
            // use blastAt, so the column and crater stay put if the user moves.
            blastAt = source;
            // The floor is dropped to at least 0.9 below the blast, so a detonation in mid-air
            // still has a floor line under it.
            floorY = Math.min(floorY, blastAt.y - 0.9);
            // Zeroing the swell, together with blown, stops the fireball from being drawn from the
            // same frame on.
            swell = 0;
            flash = 1;
            shell = 1;
            craterGlow = 1;
            strikeTarget(1.8f, React.KNOCKDOWN);
            traumaNear(0.95f, 52);
            sound(blastAt, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.42f);
            sound(blastAt, SoundEvents.WARDEN_SONIC_BOOM, 0.95f, 0.5f);
            sound(blastAt, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 0.9f, 0.55f);
            sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 0.85f, 0.75f);

            // floor plates tear loose and toss
            tearFloor();
            // debris flung out hot and bright
            for (int k = 0; k < 22; k++) throwDebris();
            // a blinding molten burst at the epicenter
            for (int k = 0; k < 14; k++) {
                Vec3 dir = jitter(1.0);
                if (dir.lengthSqr() < 1.0E-4) dir = new Vec3(0, 1, 0); else dir = dir.normalize();
                mote(blastAt, dir.scale(0.35 + rnd.nextDouble() * 0.6), 14 + rnd.nextInt(10),
                        0.08f, rnd.nextBoolean() ? WHITE : FIRE, PALE, 0.02f, 0.95f);
            }
            // a low ring of dust rolling out along the ground
            for (int k = 0; k < 12; k++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                puff(new Vec3(blastAt.x, floorY + 0.3, blastAt.z).add(out.scale(1.2)),
                        out.scale(0.26 + rnd.nextDouble() * 0.18).add(0, 0.05, 0),
                        34 + rnd.nextInt(16), 0.55f, 0.09f, SMOKE, 0.4f);
            }
        }

        // ── phase 3: shock shell + column rise ───────────────────
        if (age <= swellEnd + shellTicks) {
            // On the burst tick sp starts just above 0 and reaches 1 after shellTicks ticks.
            // shellTicks is at least 4, so the division is safe.
            float sp = (float) (age - swellEnd) / shellTicks;
            shellRadius = reach() * clamp01(sp);
        } else {
            // past its reach the shell keeps coasting outward while it fades
            shellRadius += reach() * 0.05f;
            shell *= 0.86f;
        }

        // the column starts rising
        if (age == columnStart) {
            sound(blastAt, SoundEvents.FIRE_AMBIENT, 0.9f, 0.4f);
            sound(blastAt, SoundEvents.CAMPFIRE_CRACKLE, 0.8f, 0.5f);
            sound(blastAt, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 0.7f, 0.5f);
        }
        if (age >= columnStart) {
            // The divisor is at least 6 because of the constructor's max, so this is never a
            // division by zero.
            column = clamp01((float) (age - columnStart) / (columnFull - columnStart));
            if (age % 2 == 0) {
                puff(new Vec3(blastAt.x, floorY + 0.4, blastAt.z).add(jitter(0.5)),
                        new Vec3(0, 0.16 + rnd.nextDouble() * 0.08, 0).add(jitter(0.02)),
                        32 + rnd.nextInt(14), 0.55f, 0.09f, SMOKE, 0.42f);
            }
            if (age % 7 == 0) sound(blastAt, SoundEvents.FIRE_AMBIENT, 0.5f, 0.45f + rnd.nextFloat() * 0.2f);
        }

        // ── phase 4: fallout ────────────────────────────────────
        if (age >= columnStart && age < falloutEnd) {
            // rainDebris stops adding once the cap of MAX_DEBRIS pieces is reached, so the list
            // stays bounded.
            if (age % 2 == 0) rainDebris();
            if (age % 3 == 0) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                puff(new Vec3(blastAt.x, floorY + 0.25, blastAt.z).add(out.scale(1.5 + rnd.nextDouble() * 2)),
                        out.scale(0.12 + rnd.nextDouble() * 0.08),
                        40 + rnd.nextInt(16), 0.5f, 0.1f, SMOKE, 0.3f);
            }
            if (age % 9 == 0) {
                sound(blastAt.add(jitter(4)), SoundEvents.GRAVEL_BREAK, 0.6f, 0.7f + rnd.nextFloat() * 0.4f);
                sound(blastAt.add(jitter(4)), SoundEvents.STONE_FALL, 0.5f, 0.8f);
            }
        }

        // plates + loose debris integrate
        advancePlates();
        advanceDebris();
        // The flash drops 40% per tick and passes below its 0.03 draw threshold about seven ticks
        // after the burst.
        flash *= 0.6f;
        craterGlow *= 0.965f;
    }

    // ── simulation helpers ──────────────────────────────────────────

    /** tear the floor loose as flat plates tossed out radially */
    private void tearFloor() {
        int count = PLATES;
        for (int k = 0; k < count; k++) {
            // The plates are spread evenly around the circle, each with a small angular jitter, so
            // no large gaps form between them.
            double a = k * (Math.PI * 2 / count) + rnd.nextDouble() * 0.2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Plate p = new Plate();
            p.pos = new Vec3(blastAt.x, floorY + 0.1, blastAt.z).add(out.scale(1.4 + rnd.nextDouble() * 1.2));
            p.vel = out.scale(0.3 + rnd.nextDouble() * 0.26).add(0, 0.22 + rnd.nextDouble() * 0.18, 0);
            p.yaw = rnd.nextDouble() * Math.PI * 2;
            p.spin = (rnd.nextDouble() - 0.5) * 0.3;
            p.seed = rnd.nextLong();
            p.hx = 0.45f + rnd.nextFloat() * 0.35f;
            p.hz = 0.45f + rnd.nextFloat() * 0.35f;
            plates.add(p);
        }
    }

    private void advancePlates() {
        for (Plate p : plates) {
            // Landing check: a plate that is falling at or below the floor line is pinned to it.
            // It loses its vertical speed, keeps 55% of its horizontal speed, and loses 40% of its
            // spin each tick, so it skids to a stop. A plate still rising through the floor line
            // isn't caught.
            if (p.pos.y <= floorY + 0.08 && p.vel.y <= 0) {
                p.vel = new Vec3(p.vel.x * 0.55, 0, p.vel.z * 0.55);
                p.pos = new Vec3(p.pos.x, floorY + 0.08, p.pos.z);
                p.spin *= 0.6;
            } else {
                // While airborne, plates take gravity of 0.035 per tick and 1% drag. Plates are
                // never removed; they stay for the life of the effect.
                p.vel = p.vel.add(0, -0.035, 0).scale(0.99);
            }
            p.pos = p.pos.add(p.vel);
            p.yaw += p.spin;
            p.lived++;
        }
    }

    /** a chunk of debris flung radially at detonation — hot splinters and rock chunks */
    private void throwDebris() {
        // The debris cap is shared with the fallout rain. Thrown debris only fills up to the free
        // room.
        if (debris.size() >= MAX_DEBRIS) return;
        Debris d = new Debris();
        Vec3 dir = jitter(1.0);
        if (dir.lengthSqr() < 1.0E-4) dir = new Vec3(0, 1, 0); else dir = dir.normalize();
        d.pos = blastAt;
        d.vel = dir.scale(0.3 + rnd.nextDouble() * 0.4).add(0, 0.18 + rnd.nextDouble() * 0.2, 0);
        // The velocity always has an upward component of at least 0.18, so it can be normalized
        // safely.
        d.axis = d.vel.normalize();
        d.rock = rnd.nextInt(3) == 0;
        d.color = d.rock ? ASH : (rnd.nextBoolean() ? FIRE : EMBER);
        d.life = 28 + rnd.nextInt(16);
        d.length = 0.34f + rnd.nextFloat() * 0.34f;
        d.width = 0.07f + rnd.nextFloat() * 0.06f;
        d.seed = rnd.nextLong();
        d.yaw = rnd.nextDouble() * Math.PI * 2;
        debris.add(d);
    }

    /** a piece of the column's fallout dropping down around the crater */
    private void rainDebris() {
        if (debris.size() >= MAX_DEBRIS) return;
        Debris d = new Debris();
        // spawned above an area around the midpoint between the crater and the target
        Vec3 mid = blastAt.lerp(targetCenter, 0.5);
        // The drop zone is centred between the crater and the target. It is spread only
        // horizontally by the multiply, then raised 6 to 10 blocks above the floor.
        d.pos = new Vec3(mid.x, floorY, mid.z).add(jitter(9.0).multiply(1, 0, 1))
                .add(0, 6 + rnd.nextDouble() * 4, 0);
        d.vel = new Vec3(0, -0.16 - rnd.nextDouble() * 0.07, 0).add(jitter(0.025));
        d.axis = d.vel.normalize();
        d.rock = rnd.nextBoolean();
        d.color = d.rock ? ASH : EMBER;
        d.life = 34 + rnd.nextInt(12);
        d.length = 0.28f + rnd.nextFloat() * 0.26f;
        d.width = 0.06f + rnd.nextFloat() * 0.05f;
        d.seed = rnd.nextLong();
        d.yaw = rnd.nextDouble() * Math.PI * 2;
        debris.add(d);
    }

    private void advanceDebris() {
        Iterator<Debris> it = debris.iterator();
        while (it.hasNext()) {
            Debris d = it.next();
            d.vel = d.vel.add(0, -0.02, 0).scale(0.986);
            d.pos = d.pos.add(d.vel);
            d.yaw += 0.16;
            // The axis is kept from the previous tick when the speed is near zero, which avoids
            // normalizing a zero vector.
            if (d.vel.lengthSqr() > 1.0E-5) d.axis = d.vel.normalize();
            d.lived++;
            // A piece of debris is removed when its life runs out or when it reaches the floor.
            // Debris never rests on the ground the way plates do.
            if (d.lived >= d.life || d.pos.y <= floorY + 0.05) it.remove();
        }
    }

    // ── core bursts ─────────────────────────────────────────────────

    @Override
    protected void renderCore(VertexConsumer v, Vec3 cam, Vector3f sR, Vector3f sU, float alpha) {
        // the gathering fireball: a glowing sphere around the user, plates pushed out
        // from it in several directions, and cracks flickering across its surface
        if (!blown && swell > 0.02f) {
            // This is the same radius as eR in the gather phase, so the motes stream off the
            // sphere's surface. Despite the name, it is a radius, not a floor height.
            float floor = (float) (userHeight() * 0.55 * (1 + swell * 0.9));
            Vec3 c = source;
            FxGeometry.sphereBand(v, cam, c, new Vec3(0, 1, 0), floor * 0.55f,
                    floorLat(c, floor * 0.55f), HALF_PI, 2, 12, WHITE, WHITE, 0.55f * swell * fade, 0.85f * swell * fade);
            float p = (float) (userHeight() * 0.25);
            float heave = swell * (float) userHeight() * 0.35f;
            for (double[] dvec : PLATE_DIRS) {
                Vec3 n = new Vec3(dvec[0], dvec[1], dvec[2]).normalize();
                // The helper axis is switched for the near-vertical direction so the cross product
                // doesn't degenerate.
                Vec3 t = Math.abs(n.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
                Vec3 u = n.cross(t).normalize(), w = n.cross(u.normalize()).normalize();
                Vec3 eU = u.scale(p), eW = w.scale(p);
                Vec3 resting = c.add(n.scale(floor * 0.92));
                plate(v, cam, resting, eU.scale(1.05), eW.scale(1.05), WHITE, (0.15f + 0.75f * swell) * fade);
                Vec3 lifted = c.add(n.scale(floor + heave));
                plate(v, cam, lifted, eU, eW, PALE, (0.45f + 0.4f * swell) * fade);
            }
            for (int i = 0; i < CRACKS; i++) {
                // Each crack gets its own deterministic stream derived from crackSeed. Between
                // re-rolls, frames draw identical cracks, so they flicker only every CRACK_REDRAW
                // ticks instead of every frame.
                long cs = crackSeed + i * 977L;
                Random r = new Random(cs);
                Vec3 a = c.add(unit(r).scale(floor * 0.95)), b = c.add(unit(r).scale(floor * 0.95));
                FxGeometry.bolt(v, cam, sR, sU, a, b, cs, (0.06f + 0.1f * swell) * (float) userHeight() * 0.5f,
                        WHITE, (0.35f + 0.55f * swell) * fade, 6);
            }
        }

        // post-blast flash: an expanding sphere plus a camera-facing ring
        if (flash > 0.03f) {
            // The flash sphere grows from 1.2 to 3.4 times the user's height as the flash decays
            // from 1 to 0.
            float r = (float) (userHeight() * (1.2 + 2.2 * (1 - flash)));
            FxGeometry.sphereBand(v, cam, blastAt, new Vec3(0, 1, 0), r, floorLat(blastAt, r), HALF_PI, 2, 14, WHITE, WHITE,
                    0.9f * flash * fade, 0.6f * flash * fade);
            MoveFxDraw.camRing(v, cam, sR, sU, blastAt, r * 1.8f, 0.3f, WHITE, 0.75f * flash * fade, 30);
        }

        if (shell > 0.03f && shellRadius > 0.3f) {
            // the racing shock shell: a bright crest band at the floor line, a faint pale
            // dome behind it, and two smaller hot domes over the epicenter
            float lat = floorLat(blastAt, shellRadius);
            FxGeometry.sphereBand(v, cam, blastAt, new Vec3(0, 1, 0), shellRadius, lat, lat + 0.22f, 1, 28, WHITE,
                    WHITE, 0.9f * shell * fade, 0.55f * shell * fade);
            FxGeometry.sphereBand(v, cam, blastAt, new Vec3(0, 1, 0), shellRadius * 0.94f, lat, 1.45f,
                    SHELL_RINGS, SHELL_SIDES, WHITE, PALE,
                    0.18f * shell * fade, 0.06f * shell * fade);
            float outer = shellRadius * 0.66f;
            FxGeometry.sphereBand(v, cam, blastAt, new Vec3(0, 1, 0), outer, floorLat(blastAt, outer), 1.45f, 3, 16,
                    EMBER, FIRE, 0.18f * shell * fade, 0.07f * shell * fade);
            float inner = shellRadius * 0.34f;
            FxGeometry.sphereBand(v, cam, blastAt, new Vec3(0, 1, 0), inner, floorLat(blastAt, inner), 1.45f, 2, 12,
                    WHITE, FIRE, 0.45f * shell * fade, 0.2f * shell * fade);
            // a hot glow disc on the floor under the shell
            FxGeometry.disc(v, cam, new Vec3(blastAt.x, floorY + 0.05, blastAt.z),
                    new Vec3(0, 1, 0), shellRadius * 0.9f, 26, WHITE, FIRE, 0.4f * shell * fade, 0);
            // concentric floor rings trailing inside the shell; the inner ones are fainter
            for (int ri = 0; ri < SHELL_RINGS; ri++) {
                // With four rings the radii are 100%, 82%, 64% and 46% of the shell radius. Alpha
                // falls by 0.1 per ring inward.
                float rr = shellRadius * (1 - ri * 0.18f);
                double y = floorY + 0.06 + ri * 0.01;
                FxGeometry.ring(v, cam, blastAt.x, y, blastAt.z, rr,
                        0.55f + ri * 0.2f, ri % 2 == 0 ? WHITE : FIRE,
                        (0.55f - ri * 0.1f) * shell * fade, 40);
            }
        }

        // the rising column's hot core — a glowing stalk with a bright bulb at its top
        if (column > 0.02f) {
            Vec3 base = new Vec3(blastAt.x, floorY + 0.1, blastAt.z);
            double h = stalkHeight() * column;
            Vec3 top = base.add(0, h, 0);
            // The hot core dims to 45% as the column reaches full height, leaving the smoke as the
            // dominant layer.
            float fadeC = (1 - column * 0.55f) * fade;
            FxGeometry.cylinder(v, cam, base, top, (float) (stalkRadius() * 0.55), (float) (stalkRadius() * 0.35),
                    STALK_SIDES, FIRE, EMBER, 0.45f * fadeC, 0.1f * fadeC);
            // the bright rolling cap — a squashed bulb mounted at the climbing top
            FxGeometry.sphereBand(v, cam, top, new Vec3(0, 1, 0), (float) (capRadius() * 0.6),
                    -0.9f, 1.2f, 2, 14, EMBER, FIRE, 0.26f * fadeC, 0.08f * fadeC);
        }

        // a smoldering ember ring lingering on the crater after the shell has left
        if (craterGlow > 0.03f) {
            float r = (float) (userHeight() * 1.5);
            FxGeometry.ring(v, cam, blastAt.x, floorY + 0.04, blastAt.z, r, 0.9f, EMBER, 0.45f * craterGlow * fade, 32);
            FxGeometry.ring(v, cam, blastAt.x, floorY + 0.05, blastAt.z, (float) (userHeight() * 0.85), 0.5f, FIRE,
                    0.35f * craterGlow * fade, 26);
        }

        // hot debris splinters; the rock chunks are drawn in renderDark
        for (Debris d : debris) {
            if (d.rock) continue;
            // Hot debris fades linearly over its life. life is always at least 28, so the division
            // is safe.
            float f = 1 - d.lived / (float) d.life;
            FxGeometry.shard(v, cam, d.pos, d.pos.add(d.axis.scale(d.length)), d.width,
                    d.color, PALE, 0.8f * f * fade);
        }
    }

    /** a quad centred on {@code c}, spanned by two half-extent vectors */
    private static void plate(VertexConsumer v, Vec3 cam, Vec3 c, Vec3 eU, Vec3 eW, int color, float a) {
        Vec3 a0 = c.subtract(eU).subtract(eW), a1 = c.add(eU).subtract(eW);
        Vec3 a2 = c.add(eU).add(eW), a3 = c.subtract(eU).add(eW);
        // alternate corners are dimmed for a little shading across the face
        FxGeometry.quadShaded(v, cam, a0.x, a0.y, a0.z, color, a * 0.55f, a1.x, a1.y, a1.z, color, a,
                a2.x, a2.y, a2.z, color, a * 0.55f, a3.x, a3.y, a3.z, color, a);
    }

    private static Vec3 unit(Random r) {
        double a = r.nextDouble() * Math.PI * 2, y = r.nextDouble() * 2 - 1;
        // Choosing y uniformly on [-1,1] together with a uniform angle gives points spread evenly
        // over the unit sphere. The max guards against a negative value from rounding.
        double rad = Math.sqrt(Math.max(0, 1 - y * y));
        return new Vec3(Math.cos(a) * rad, y, Math.sin(a) * rad);
    }

    // ── dark geometry ───────────────────────────────────────────────

    private double stalkHeight() { return Math.max(9.0, userHeight() * 4); }

    private double stalkRadius() { return Math.max(0.9, userHeight() * 0.55); }

    private double capRadius() { return stalkRadius() * 2.8; }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f sR, Vector3f sU, float alpha) {
        // the smoke column with its cap, then the torn floor plates and rock debris
        if (column > 0.02f) {
            Vec3 base = new Vec3(blastAt.x, floorY + 0.05, blastAt.z);
            double h = stalkHeight() * column;
            Vec3 top = base.add(0, h, 0);
            float a = 0.72f * fade;
            FxGeometry.cylinder(fog, cam, base, top, (float) stalkRadius(), (float) (stalkRadius() * 0.72),
                    STALK_SIDES, SMOKE, SMOKE, a, a * 0.85f);
            // The cap grows with the column. It reaches 2.8 times the stalk radius at full height.
            float capR = (float) (capRadius() * column);
            FxGeometry.sphereBand(fog, cam, top, new Vec3(0, 1, 0), capR, -0.8f, HALF_PI, 3, 14, SMOKE, SMOKE, a * 0.9f, a * 0.35f);
            FxGeometry.disc(fog, cam, top.subtract(0, capR * 0.55, 0), new Vec3(0, 1, 0), capR * 0.92f, 16,
                    SMOKE, ASH, a * 0.8f, a * 0.3f);
        }

        for (Plate p : plates)
            FxGeometry.boulder(fog, cam, p.pos, p.hx, 0.16f, p.hz, 0.3f, p.seed, p.yaw, ASH, SMOKE, 0.85f * fade);

        for (Debris d : debris) {
            if (!d.rock) continue;
            float f = 1 - d.lived / (float) d.life;
            FxGeometry.boulder(fog, cam, d.pos, d.width * 1.8f, d.width * 1.4f, d.width * 1.6f, 0.36f, d.seed, d.yaw,
                    ASH, SMOKE, 0.85f * f * fade);
        }
    }
}
