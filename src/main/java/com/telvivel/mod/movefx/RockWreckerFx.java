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
 * Rock wrecker: a boulder is torn out of the ground in front of the caster,
 * lifted to a hold point, loaded into a breech between two doors and fired at
 * the target. On impact it shatters into chunks that fall, bounce and skid,
 * while the emptied breech bleeds dust.
 */
final class RockWreckerFx extends AbstractMoveFx {

    // Palette (ARGB).
    private static final int STONE        = 0xFF6E6A61;
    private static final int STONE_DARK   = 0xFF2E2A25;
    private static final int PLATE        = 0xFF565049;
    private static final int HOLLOW       = 0xFF0A0908;
    private static final int DUST         = 0xFFB9A98C;
    private static final int DUST_PALE    = 0xFFE3D6BA;
    private static final int GRIT         = 0xFFFFE9BC;
    private static final int FRICTION     = 0xFFFFB35A;

    /** Duration the phase beats below are expressed against. */
    private static final int NOMINAL_TICKS = 64;

    // Timeline at the nominal duration; the real beats scale with the duration.
    private static final int TEAR_AT        = 2;
    private static final int RISE_END       = 10;
    private static final int SEAT_END       = 15;
    private static final int DOORS_SHUT     = 18;
    private static final int FLIGHT_TICKS   = 8;
    private static final int RECHARGE_AT    = 42;
    /** The breech doors start to settle partly shut from here. */
    private static final int EASE_AT        = 58;

    private static final int CHUNKS         = 14;
    private static final int CHUNK_LIFE     = 40;
    private static final int TRAIL_POINTS   = 7;
    private static final float PACKED       = 0.62F;
    /** Per-tick gravity on the shattered chunks. */
    private static final float CHUNK_GRAVITY = 0.032F;
    private static final int SKID_TICKS     = 4;
    private static final float GOUGE_H      = 0.12F;
    private static final double HEAVE_TILT  = Math.toRadians(65);

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** Corner index bits: 1 = +hu, 2 = +hv, 4 = +hw. */
    private static final int[][] BOX_FACES = {
            {0, 1, 3, 2}, {4, 6, 7, 5}, // -hw, +hw
            {0, 2, 6, 4}, {1, 5, 7, 3}, // -hu, +hu
            {2, 3, 7, 6}, {0, 4, 5, 1}, // +hv, -hv
    };
    /** Per-face shading; color blends dark→base toward 1. */
    private static final float[] BOX_SHADE = {0.55F, 0.30F, 0.82F, 0.45F, 1.00F, 0.18F};
    private static final float[] WEDGE_SHADE = {0.85F, 0.50F, 0.28F};

    private static final class Chunk {
        Vec3 pos, prev, vel, along, tilt, skidFrom;
        double skidLen;
        int skidLeft;
        float len, radius;
        boolean resting;
    }

    private final List<Chunk> chunks = new ArrayList<>();
    private final List<Vec3> trail = new ArrayList<>();
    /**
     * This is read from targetBox when the effect is built and never updated, so the chunks,
     * gouges and ground ring all use this one floor height.
     */
    private final double groundY = targetBox.minY;
    private final double casterH;
    private final float hx, hy, hz;

    // Phase beats scaled to the duration (see [beat]).
    private final int tearAt, riseEnd, seatEnd, doorsShut, doorsOpen, shotAt;
    private final int flightTicks, hitAt, rechargeAt, easeAt;

    // The launch direction follows dir until the shot fires.
    private Vec3 launchDir, lateral, launchFrom, aimAt;

    private boolean fired, burst;
    private float muzzle, flash;

    RockWreckerFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // The size reference is the caster's height above the target's ground, scaled by 1.25 and
        // never below 1.2. For example, a source 1.62 above the ground gives casterH = 2.025, so
        // hx = 2.025 * 0.46 * scale.
        this.casterH = Math.max(1.2, Math.abs(source.y - groundY) * 1.25);
        this.hx = (float) (casterH * 0.46 * scale);
        this.hy = (float) (casterH * 0.40 * scale);
        this.hz = (float) (casterH * 0.44 * scale);

        // Each beat is clamped to sit after the previous one, so the phases stay in order with
        // gaps of at least 3, 2 and 1 ticks even for short durations. For example, at duration 16:
        // tearAt 1, riseEnd 4, seatEnd 6, doorsShut 7, doorsOpen 8, shotAt 9, hitAt 13. rechargeAt
        // then becomes 21, which falls past the duration.
        this.tearAt = Math.max(1, beat(TEAR_AT));
        this.riseEnd = Math.max(tearAt + 3, beat(RISE_END));
        this.seatEnd = Math.max(riseEnd + 2, beat(SEAT_END));
        this.doorsShut = Math.max(seatEnd + 1, beat(DOORS_SHUT));
        // The doors stay shut for exactly one tick, and the shot fires one tick after they start
        // to reopen. breechOpen and shellAt rely on this fixed spacing.
        this.doorsOpen = doorsShut + 1;
        this.shotAt = doorsOpen + 1;
        this.flightTicks = Math.max(4, beat(FLIGHT_TICKS));
        // Impact is a fixed number of ticks after the shot. shellAt reaches aimAt exactly at
        // hitAt, because its flight fraction is (t - shotAt) / flightTicks.
        this.hitAt = shotAt + flightTicks;
        this.rechargeAt = Math.max(hitAt + 8, beat(RECHARGE_AT));
        this.easeAt = Math.max(rechargeAt + 6, beat(EASE_AT));

        this.launchDir = flat(dir);
        // This is the horizontal perpendicular to launchDir (launchDir turned 90° about the
        // vertical axis). The doors, the tear line and the chunk spread all use it as the sideways
        // axis.
        this.lateral = new Vec3(-launchDir.z, 0, launchDir.x);
        this.launchFrom = breech();
        this.aimAt = shotAim(launchFrom);
    }

    /** A nominal beat scaled to the actual duration. */
    private int beat(int nominal) {
        // Converts a beat on the 64-tick nominal timeline to the real duration, rounded and never
        // below 1. For example, at duration 32, beat(10) = round(10 * 32 / 64) = 5.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    private static float clamp01(float f) {
        return f < 0 ? 0 : f > 1 ? 1 : f;
    }

    private static float ease(float k) {
        return k * k * (3 - 2 * k);
    }

    private static Vec3 flat(Vec3 v) {
        Vec3 f = new Vec3(v.x, 0, v.z);
        // Drops the vertical part of the vector. A nearly vertical or zero vector falls back to
        // +X, so callers always get a unit horizontal direction.
        return f.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : f.normalize();
    }

    // ---- Geometry -----------------------------------------------------------

    private Vec3 casterFeet() {
        return new Vec3(source.x, groundY, source.z);
    }

    /** Ground point ahead of the caster where the boulder is torn out. */
    private Vec3 socket() {
        return casterFeet().add(launchDir.scale(hx * 1.15)).add(0, 0.03, 0);
    }

    /** Raised hold point near head height, slightly ahead of the caster. */
    private Vec3 hold() {
        return casterFeet().add(0, casterH * 0.92, 0).add(launchDir.scale(hx * 1.05));
    }

    /** The breech the boulder is loaded into and fired from. */
    private Vec3 breech() {
        return casterFeet().add(0, casterH * 0.58, 0).add(launchDir.scale(hx * 0.62));
    }

    private Vec3 shotAim(Vec3 from) {
        // Clips the line from the breech to the target center against the slightly inflated target
        // box, so the boulder stops at the box surface. If the line misses the box, for example
        // because it starts inside it, impactPoint is used instead.
        return targetBox.inflate(0.12).clip(from, targetCenter).orElse(impactPoint);
    }

    /** Size factor: full until the rise ends, eased down to 0.62 while
     *  seating, back to full shortly after the shot. */
    private float shellSize(float t) {
        if (t <= riseEnd) return 1f;
        if (t <= seatEnd) return 1f - 0.38f * ease(clamp01((t - riseEnd) / (seatEnd - riseEnd)));
        if (t <= shotAt) return PACKED;
        // The boulder regrows over the two ticks after the shot. For example, at shotAt + 1 the
        // size is 0.62 + 0.38 * 0.5 = 0.81.
        return PACKED + 0.38f * clamp01((t - shotAt) / 2f);
    }

    /**
     * Boulder position: lifted out of the socket, raised to the hold, moved
     * into the breech, held there, then flown from launchFrom to aimAt.
     */
    private Vec3 shellAt(float t) {
        // The tear ends at socket + 0.7 * hy, which is exactly where the rise lerp starts, so the
        // path has no jump between the two phases.
        if (t <= tearAt) {
            // Pops up out of the socket during the tear.
            return socket().add(0, hy * (0.45 + 0.25 * clamp01(t / tearAt)), 0);
        }
        if (t <= riseEnd) {
            float k = ease(clamp01((t - tearAt) / (riseEnd - tearAt)));
            return socket().add(0, hy * 0.7, 0).lerp(hold(), k);
        }
        if (t <= seatEnd) {
            float k = ease(clamp01((t - riseEnd) / (seatEnd - riseEnd)));
            return hold().lerp(breech(), k);
        }
        if (t <= shotAt) return breech();
        // launchFrom is fixed at the shot, but aimAt is recomputed every flight tick, so the
        // boulder bends toward a moving target. k reaches 1 at hitAt.
        float k = clamp01((t - shotAt) / (float) flightTicks);
        return launchFrom.lerp(aimAt, k);
    }

    /** Breech door opening: open through seating, closing until doorsShut,
     *  shut for a tick, reopened at the shot, then partly closing after
     *  easeAt. */
    private float breechOpen(float t) {
        if (t <= seatEnd) return 1f;
        if (t <= doorsShut) return 1f - ease(clamp01((t - seatEnd) / (doorsShut - seatEnd)));
        if (t <= doorsOpen) return 0f;
        // The doors reopen over 1.5 ticks starting at doorsOpen. This branch covers ticks up to
        // shotAt + 1, where the opening is ease(2/1.5 clamped) = 1.
        if (t <= shotAt + 1) return ease(clamp01((t - doorsOpen) / 1.5f));
        if (t <= easeAt) return 1f;
        // After easeAt the doors close linearly to 0.65 open by the end of the duration. The
        // max(1, ...) guards against a zero divisor when easeAt is at or past the duration.
        return 1f - 0.35f * clamp01((t - easeAt) / (float) Math.max(1, duration - easeAt));
    }

    /** Opening of the torn ground plate: opens after the tear, closes again
     *  after seating. */
    private float socketOpen(float t) {
        if (t < tearAt) return 0f;
        // The plate opens over 3 ticks after the tear. It closes from seatEnd over at least 4
        // ticks, or over doorsShut - seatEnd + 6 ticks if that is longer. Before seatEnd, close is
        // 0.
        float open = clamp01((t - tearAt) / 3f);
        float close = clamp01((t - seatEnd) / (float) Math.max(4, doorsShut - seatEnd + 6));
        return open * (1f - close);
    }

    // ---- Simulation ---------------------------------------------------------

    @Override
    protected void onTick() {
        // Both flashes decay every tick. The muzzle value drops below the 0.03 draw cutoff in
        // renderMuzzle about 24 ticks after it is set to 1.
        muzzle *= 0.86f;
        flash *= 0.85f;
        // Before the shot, the launch frame follows dir every tick. After the shot it is frozen,
        // so the flight path and the debris all share one line.
        if (!fired) {
            launchDir = flat(dir);
            lateral = new Vec3(-launchDir.z, 0, launchDir.x);
        }

        // Windup.
        if (age == 1) {
            channelSelf(shotAt + 2f);
            sound(casterFeet(), SoundEvents.RAVAGER_STEP, 0.9f, 0.55f);
            sound(casterFeet(), SoundEvents.DEEPSLATE_BREAK, 0.8f, 0.5f);
            traumaNear(0.12f, 26);
        }

        // The boulder tears out of the ground.
        if (age == tearAt) {
            sound(socket(), SoundEvents.STONE_BREAK, 1f, 0.5f);
            sound(socket(), SoundEvents.GRAVEL_BREAK, 0.8f, 0.6f);
            sound(socket(), SoundEvents.STONE_FALL, 0.7f, 0.7f);
            traumaNear(0.18f, 28);
            tearLine();
        }

        // Lifting and seating: dust falls off the boulder and stone grinds.
        if (age > tearAt && age <= seatEnd) {
            gatherSelf(0.6f + 0.4f * clamp01((age - tearAt) / (float) Math.max(1, seatEnd - tearAt)));
            if (age % 2 == 0) {
                Vec3 at = shellAt(age);
                puff(at.add(jitter(hx * 0.8)).subtract(0, hy * 0.5, 0),
                        new Vec3(0, -0.02, 0).add(jitter(0.02)),
                        22 + rnd.nextInt(10), hx * 0.55f, 0.05f, DUST, 0.26f);
            }
            if (age % 3 == 0) {
                sound(shellAt(age), SoundEvents.STONE_HIT, 0.55f, 0.6f + rnd.nextFloat() * 0.2f);
            }
        }

        // Seated in the breech: a clank and a spray of sparks.
        if (age == seatEnd) {
            sound(breech(), SoundEvents.ANVIL_PLACE, 0.85f, 0.55f);
            sound(breech(), SoundEvents.PISTON_CONTRACT, 0.9f, 0.65f);
            for (int i = 0; i < 8; i++) {
                mote(breech().add(jitter(hx * 0.9)), jitter(0.05), 12 + rnd.nextInt(8),
                        hx * 0.07f, GRIT, FRICTION, 0.02f, 0.94f);
            }
        }

        // Breech doors shut.
        if (age == doorsShut) {
            sound(breech(), SoundEvents.IRON_DOOR_CLOSE, 1f, 0.5f);
            sound(breech(), SoundEvents.NETHERITE_BLOCK_PLACE, 0.8f, 0.6f);
            sound(breech(), SoundEvents.ANVIL_USE, 0.5f, 0.7f);
            traumaNear(0.14f, 24);
        }

        // Fire: fix the launch line, recoil and muzzle blast.
        if (age == shotAt && !fired) {
            fired = true;
            muzzle = 1f;
            launchDir = flat(dir);
            lateral = new Vec3(-launchDir.z, 0, launchDir.x);
            launchFrom = breech();
            // Re-aims from the final breech position, so that flight starts exactly where the
            // seated boulder was drawn.
            aimAt = shotAim(launchFrom);
            thrustSelf(0f);
            recoilSelf(1f, 1f);
            sound(launchFrom, SoundEvents.PISTON_EXTEND, 1f, 0.55f);
            sound(launchFrom, SoundEvents.GENERIC_EXPLODE.value(), 1f, 0.55f);
            sound(launchFrom, SoundEvents.MACE_SMASH_AIR, 0.9f, 0.5f);
            sound(launchFrom, SoundEvents.RAVAGER_ROAR, 0.6f, 0.5f);
            traumaNear(0.42f, 32);

            // Muzzle blast: a dust cone and sparks thrown forward.
            for (int i = 0; i < 16; i++) {
                Vec3 out = lateral.scale((rnd.nextDouble() - 0.5) * 2)
                        .add(UP.scale((rnd.nextDouble() - 0.5) * 1.2));
                Vec3 v = launchDir.scale(0.16 + rnd.nextDouble() * 0.18).add(out.scale(0.05 + rnd.nextDouble() * 0.06));
                puff(launchFrom.add(jitter(hx * 0.5)), v, 26 + rnd.nextInt(14), hx * 0.7f, 0.09f, DUST, 0.42f);
            }
            for (int i = 0; i < 14; i++) {
                mote(launchFrom.add(jitter(hx * 0.4)),
                        launchDir.scale(0.18 + rnd.nextDouble() * 0.20).add(jitter(0.07)),
                        12 + rnd.nextInt(8), hx * 0.08f, GRIT, FRICTION, 0.02f, 0.95f);
            }
        }

        // In flight: keep tracking the target, record the trail and shed
        // dust and grit.
        if (fired && !burst) {
            // aimAt is updated before shellAt, so the recorded trail point matches the position
            // the boulder is drawn at this tick.
            aimAt = shotAim(launchFrom);
            Vec3 at = shellAt(age);
            // The newest point goes to index 0 and the oldest are trimmed from the end, keeping at
            // most TRAIL_POINTS entries. renderShell reverses this order.
            trail.add(0, at);
            while (trail.size() > TRAIL_POINTS) trail.remove(trail.size() - 1);

            puff(at.add(jitter(hx * 0.6)), launchDir.scale(-0.03).add(jitter(0.02)),
                    18 + rnd.nextInt(8), hx * 0.8f, 0.06f, DUST, 0.30f);
            for (int i = 0; i < 2; i++) {
                mote(at.add(jitter(hx * 0.7)), launchDir.scale(-0.05).add(jitter(0.05)),
                        10 + rnd.nextInt(6), hx * 0.06f, GRIT, DUST_PALE, 0.02f, 0.95f);
            }
            if (age % 2 == 0) {
                sound(at, SoundEvents.WIND_CHARGE_THROW, 0.45f, 0.55f + rnd.nextFloat() * 0.15f);
            }
        }

        // Impact once the flight time is up.
        if (fired && !burst && age >= hitAt) {
            burst = true;
            shatter();
        }

        // This runs every tick, including before any impact. With no chunks it does nothing.
        advanceChunks();

        // Recharge: the caster sways and the breech rattles.
        if (age == rechargeAt) {
            swaySelf(2, 18f);
            sound(breech(), SoundEvents.ANVIL_USE, 0.45f, 0.6f);
            sound(breech(), SoundEvents.STONE_FALL, 0.5f, 0.65f);
        }

        // After the hit, dust trickles from the breech mouth.
        if (age >= hitAt + 2) {
            if (age % 2 == 0) {
                Vec3 mouth = breech().add(launchDir.scale(hx * 0.4));
                puff(mouth.add(jitter(hy * 0.4)),
                        new Vec3(0, -0.035 - rnd.nextDouble() * 0.02, 0).add(jitter(0.012)),
                        26 + rnd.nextInt(12), hy * 0.4f, 0.04f, DUST, 0.24f);
            }
            if (age % 7 == 0) {
                sound(breech(), SoundEvents.GRAVEL_BREAK, 0.35f, 0.55f + rnd.nextFloat() * 0.2f);
            }
        }
    }

    /** A row of dust puffs along the torn edge of the socket. */
    private void tearLine() {
        Vec3 edge = socket().add(launchDir.scale(hx * 1.3));
        for (int i = 0; i < 10; i++) {
            // Spreads 10 puffs evenly from -1.3 * hx to +1.3 * hx across the tear edge. For
            // example, i = 0 gives o = -1.3 * hx, and i = 9 gives o = +1.3 * hx.
            double o = (i / 9.0 - 0.5) * 2.0 * hx * 1.3;
            puff(edge.add(lateral.scale(o)).add(0, 0.08, 0),
                    launchDir.scale(0.05 + rnd.nextDouble() * 0.04).add(0, 0.03, 0),
                    24 + rnd.nextInt(12), hx * 0.5f, 0.05f, DUST, 0.30f);
        }
    }

    /** Impact: strike the target, then spawn falling chunks, sparks and dust. */
    private void shatter() {
        flash = 1f;
        strikeTarget(1.7f, React.RATTLE);
        traumaNear(0.9f, 42);
        sound(aimAt, SoundEvents.GENERIC_EXPLODE.value(), 1f, 0.5f);
        sound(aimAt, SoundEvents.DEEPSLATE_BREAK, 1f, 0.55f);
        sound(aimAt, SoundEvents.ANVIL_LAND, 1f, 0.6f);
        sound(aimAt, SoundEvents.MACE_SMASH_GROUND_HEAVY, 0.9f, 0.75f);
        sound(aimAt, SoundEvents.STONE_BREAK, 0.9f, 0.9f);

        // Debris: wedge chips thrown forward along the shot line with some
        // sideways spread and lift.
        for (int i = 0; i < CHUNKS; i++) {
            Chunk c = new Chunk();
            // Chunks start slightly back along the shot line from the impact point, with random
            // scatter. Their velocities all have a forward part and an upward part.
            c.pos = aimAt.subtract(launchDir.scale(hx * 0.3)).add(jitter(hx * 0.4));
            c.prev = c.pos;
            double spread = (rnd.nextDouble() - 0.5) * 2.0;
            c.vel = launchDir.scale(0.20 + rnd.nextDouble() * 0.26).add(lateral.scale(spread * 0.16))
                    .add(0, 0.05 + rnd.nextDouble() * 0.16, 0);
            // This is the chunk's flight-direction fallback. renderChunks uses it once a chunk
            // rests or stops moving.
            c.along = c.vel.normalize();
            c.tilt = jitter(1.0).normalize();
            c.len = (float) (hx * (0.55 + rnd.nextDouble() * 0.75));
            c.radius = c.len * 0.42f;
            chunks.add(c);
        }

        // Sparks bursting out around the aim line.
        for (int i = 0; i < 26; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
            mote(aimAt.add(jitter(hx * 0.3)),
                    out.scale(0.12 + rnd.nextDouble() * 0.24).add(launchDir.scale(0.1)),
                    16 + rnd.nextInt(12), hx * 0.08f, rnd.nextInt(3) == 0 ? DUST_PALE : GRIT, FRICTION,
                    0.028f, 0.95f);
        }
        // Dust blown forward off the impact.
        for (int i = 0; i < 14; i++) {
            puff(aimAt.add(jitter(hx * 0.8)),
                    launchDir.scale(0.04 + rnd.nextDouble() * 0.05).add(jitter(0.04)).add(0, 0.03, 0),
                    30 + rnd.nextInt(14), hx * 0.9f, 0.08f, DUST, 0.42f);
        }
    }

    private void advanceChunks() {
        double floor = groundY + 0.06;
        for (Chunk c : chunks) {
            // prev is saved before moving, so renderChunks can interpolate between the last two
            // positions using the partial tick.
            c.prev = c.pos;
            if (c.resting) {
                // A settled chunk skids forward for a few ticks, then lies still.
                if (c.skidLeft > 0) {
                    c.skidLeft--;
                    // k steps 0.25, 0.5, 0.75, 1 over the SKID_TICKS ticks, so the chunk ends
                    // exactly skidLen ahead along launchDir.
                    double k = (SKID_TICKS - c.skidLeft) / (double) SKID_TICKS;
                    c.pos = c.skidFrom.add(launchDir.scale(c.skidLen * k));
                    // Scrape dust while skidding.
                    if (c.skidLeft % 2 == 0) {
                        puff(c.pos.add(0, 0.05, 0), launchDir.scale(-0.02).add(jitter(0.015)).add(0, 0.02, 0),
                                16 + rnd.nextInt(8), c.radius * 1.2f, 0.03f, DUST, 0.20f);
                    }
                }
                continue;
            }
            // Gravity is applied first, then a 0.968 per-tick drag on the whole velocity.
            c.vel = c.vel.subtract(0, CHUNK_GRAVITY, 0).scale(0.968);
            c.pos = c.pos.add(c.vel);
            if (c.pos.y <= floor) {
                c.pos = new Vec3(c.pos.x, floor, c.pos.z);
                // A chunk landing slower than 0.08 per tick settles. A faster one bounces with 30%
                // of its vertical speed and 55% of its horizontal speed, so repeated bounces end
                // in a settle.
                if (c.vel.y > -0.08) {
                    // Slow enough: settle, start a skid and lie nearly flat.
                    c.resting = true;
                    c.vel = Vec3.ZERO;
                    c.skidFrom = c.pos;
                    c.skidLen = hx * (0.5 + rnd.nextDouble());
                    c.skidLeft = SKID_TICKS;
                    // The small 0.05 rise tips the resting chunk slightly up. If it was falling
                    // straight down, the horizontal part is empty and launchDir is used instead.
                    Vec3 lie = new Vec3(c.along.x, 0.05, c.along.z);
                    c.along = lie.lengthSqr() < 1e-6 ? launchDir : lie.normalize();
                } else {
                    // Bounce: damp the speed and puff dust where it lands.
                    c.vel = new Vec3(c.vel.x * 0.55, -c.vel.y * 0.30, c.vel.z * 0.55);
                    puff(c.pos.add(0, 0.05, 0), jitter(0.02).add(0, 0.02, 0),
                            18 + rnd.nextInt(8), c.radius * 1.4f, 0.04f, DUST, 0.22f);
                }
            }
        }
    }

    // ---- Fog rendering (dark) ----------------------------------------------

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderHeave(fog, cam, t);
        renderShell(fog, cam, camLeft, camUp, t);
        renderBreech(fog, cam, t);
        renderChunks(fog, cam, t);
    }

    /** The torn ground plate, tilting up as the boulder rises out. */
    private void renderHeave(VertexConsumer fog, Vec3 cam, float t) {
        float open = socketOpen(t);
        if (open <= 0.03f) return;
        // The plate reaches its full 65° tilt at riseEnd, while socketOpen separately controls how
        // visible it is.
        double tilt = HEAVE_TILT * ease(clamp01((t - tearAt) / (float) Math.max(1, riseEnd - tearAt)));
        double ct = Math.cos(tilt);
        double st = Math.sin(tilt);
        // Plate hinged at its back edge, swinging up.
        Vec3 hu = lateral.scale(hx * 1.3);
        // hv and hw are orthogonal: both come from rotating up and forward by the same tilt. hv is
        // the 0.08 thickness, and hw is the plate's depth axis.
        Vec3 hv = UP.scale(ct).subtract(launchDir.scale(st)).scale(0.08);
        Vec3 hw = launchDir.scale(ct).add(UP.scale(st)).scale(hx * 1.3);
        // The center is the hinge plus hw, so the plate's back edge stays on the hinge while the
        // plate swings up.
        Vec3 hinge = socket().subtract(launchDir.scale(hx * 1.3)).add(0, 0.05, 0);
        slab(fog, cam, hinge.add(hw), hu, hv, hw, STONE, STONE_DARK, 0.95f * open * fade);
    }

    /**
     * The boulder until impact, with a dust ribbon behind it in flight.
     */
    private void renderShell(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn once the boulder has burst, or in the first half tick.
        if (burst || t < 0.5f) return;
        Vec3 at = shellAt(t);
        float s = shellSize(t);
        double yaw = t * (fired ? 0.035 : 0.075);
        FxGeometry.boulder(fog, cam, at, hx * s, hy * s, hz * s, 0.34f, 91117L,
                yaw, STONE, STONE_DARK, 0.97f * fade);
        // Ribbon along the recorded trail, oldest first, newest point pinned
        // to the boulder.
        if (fired && trail.size() >= 2) {
            Vec3[] pts = new Vec3[trail.size()];
            for (int i = 0; i < pts.length; i++) pts[i] = trail.get(pts.length - 1 - i);
            // The newest trail point is replaced by the interpolated boulder position, so the
            // ribbon stays attached between ticks.
            pts[pts.length - 1] = at;
            FxGeometry.ribbon(fog, cam, camLeft, camUp, pts, hx * 1.7f, 0.10f, DUST, DUST_PALE,
                    0.48f * fade, 0.10f * fade);
        }
    }

    /**
     * The two breech doors hinged at the sides, and the hollow bore once the
     * shot has landed.
     */
    private void renderBreech(VertexConsumer fog, Vec3 cam, float t) {
        float open = breechOpen(t);

        // ---- Doors ----
        Vec3 b = breech();
        double theta = open * Math.PI * 0.5;  // 0 shut, 90° open
        float armLen = hx * 1.15f;
        float doorH = hy * 1.25f;
        float thick = hx * 0.16f;
        for (int s = -1; s <= 1; s += 2) {
            // s = -1 and s = +1 give the two mirrored leaves, hinged on either side of the breech.
            Vec3 hinge = b.add(lateral.scale(hx * 1.05 * s));
            // Shut: the leaf reaches across the mouth; open: it points back.
            Vec3 arm = lateral.scale(-s * Math.cos(theta)).add(launchDir.scale(-Math.sin(theta)));
            arm = arm.lengthSqr() < 1e-6 ? launchDir : arm.normalize();
            // Thickness axis of the leaf.
            Vec3 face = arm.cross(UP);
            face = face.lengthSqr() < 1e-6 ? launchDir : face.normalize();
            Vec3 center = hinge.add(arm.scale(armLen * 0.5));
            slab(fog, cam, center, arm.scale(armLen * 0.5), UP.scale(doorH), face.scale(thick),
                    PLATE, STONE_DARK, 0.96f * fade);
        }

        // ---- Empty bore, shown after the hit while the doors are open ----
        if (t < hitAt) return;
        if (open > 0.2f) {
            FxGeometry.cylinder(fog, cam, b.subtract(launchDir.scale(hx * 0.5)), b.add(launchDir.scale(hx * 0.45)),
                    hy * 0.78f, hy * 0.86f, 12, HOLLOW, HOLLOW, 0.92f * fade, 0.88f * fade);
            FxGeometry.disc(fog, cam, b.subtract(launchDir.scale(hx * 0.5)), launchDir,
                    hy * 0.78f, 12, HOLLOW, STONE_DARK, 0.95f * fade, 0.80f * fade);
        }
    }

    /**
     * Flying and resting chunks, with gouge lines behind the resting ones.
     */
    private void renderChunks(VertexConsumer fog, Vec3 cam, float t) {
        if (chunks.isEmpty()) return;
        // partial is the fraction of the current tick, and it is clamped so interpolation never
        // extrapolates.
        float partial = clamp01(t - age);
        // Alpha eases down over CHUNK_LIFE ticks after the hit.
        float left = Math.max(0f, 1f - (t - hitAt) / (float) CHUNK_LIFE);
        // Alpha never drops below 0.55 * fade, so resting chunks stay visible for the rest of the
        // effect. At the hit it is 0.97 * fade.
        float alpha = (0.55f + 0.42f * left) * fade;
        for (Chunk c : chunks) {
            Vec3 at = c.prev.lerp(c.pos, partial);
            Vec3 along = (c.resting || c.vel.lengthSqr() < 1e-6) ? c.along : c.vel.normalize();
            wedge(fog, cam, at, along, c.tilt, c.len, c.radius, STONE, STONE_DARK, alpha);
            // Gouge lines along a resting chunk's skid.
            if (c.resting && c.skidFrom != null) {
                Vec3 a = new Vec3(c.skidFrom.x, groundY + 0.02, c.skidFrom.z);
                Vec3 b = new Vec3(at.x, groundY + 0.02, at.z);
                Vec3 off = lateral.scale(c.radius * 0.6);
                FxGeometry.wall(fog, cam, a.add(off), b.add(off), GOUGE_H, STONE_DARK, HOLLOW, 0.85f * alpha, 0.12f * alpha);
                FxGeometry.wall(fog, cam, a.subtract(off), b.subtract(off), GOUGE_H, STONE_DARK, HOLLOW, 0.85f * alpha, 0.12f * alpha);
            }
        }
    }

    /** Box from a center and three half-axes, each face shaded between dark
     *  and color. */
    private static void slab(VertexConsumer fog, Vec3 cam, Vec3 center, Vec3 hu, Vec3 hv, Vec3 hw,
                             int color, int dark, float alpha) {
        Vec3[] p = new Vec3[8];
        for (int i = 0; i < 8; i++) {
            // Bit 1 picks +hu, bit 2 picks +hv and bit 4 picks +hw, which matches the corner
            // numbering in BOX_FACES.
            p[i] = center.add(hu.scale((i & 1) == 0 ? -1 : 1))
                    .add(hv.scale((i & 2) == 0 ? -1 : 1))
                    .add(hw.scale((i & 4) == 0 ? -1 : 1));
        }
        for (int f = 0; f < 6; f++) {
            int c = FxGeometry.lerpColor(dark, color, BOX_SHADE[f]);
            Vec3 a = p[BOX_FACES[f][0]], b = p[BOX_FACES[f][1]], d = p[BOX_FACES[f][2]], e = p[BOX_FACES[f][3]];
            FxGeometry.quadFace(fog, cam, a.x, a.y, a.z, b.x, b.y, b.z, d.x, d.y, d.z, e.x, e.y, e.z, c, alpha);
        }
    }

    /** Three-sided chip centered on [center]: the front triangle is half the
     *  size of the back, side facets shaded dark→base by [WEDGE_SHADE]. */
    private static void wedge(VertexConsumer fog, Vec3 cam, Vec3 center, Vec3 along, Vec3 tilt,
                              float len, float radius, int color, int dark, float alpha) {
        Vec3 axis = along.lengthSqr() < 1e-9 ? new Vec3(1, 0, 0) : along.normalize();
        // Builds an orthonormal frame around the axis. If tilt is parallel to the axis, up is
        // used; if that fails too, +X is used.
        Vec3 u = tilt.cross(axis);
        if (u.lengthSqr() < 1e-9) u = UP.cross(axis);
        if (u.lengthSqr() < 1e-9) u = new Vec3(1, 0, 0);
        u = u.normalize();
        Vec3 v = axis.cross(u).normalize();
        Vec3 back = center.subtract(axis.scale(len * 0.5));
        Vec3 front = center.add(axis.scale(len * 0.5));
        Vec3[] ca = new Vec3[3], cb = new Vec3[3];
        for (int i = 0; i < 3; i++) {
            double ang = i * (Math.PI * 2.0 / 3.0);
            Vec3 off = u.scale(Math.cos(ang) * radius).add(v.scale(Math.sin(ang) * radius));
            ca[i] = back.add(off);
            cb[i] = front.add(off.scale(0.5)); // front face tapers to half
        }
        for (int i = 0; i < 3; i++) {
            Vec3 a0 = ca[i], a1 = ca[(i + 1) % 3], b1 = cb[(i + 1) % 3], b0 = cb[i];
            int c = FxGeometry.lerpColor(dark, color, WEDGE_SHADE[i]);
            FxGeometry.quadFace(fog, cam, a0.x, a0.y, a0.z, a1.x, a1.y, a1.z, b1.x, b1.y, b1.z, b0.x, b0.y, b0.z, c, alpha);
        }
        // The triangular end faces are drawn as quads whose last vertex repeats the third one.
        FxGeometry.quadFace(fog, cam, ca[0].x, ca[0].y, ca[0].z, ca[1].x, ca[1].y, ca[1].z,
                ca[2].x, ca[2].y, ca[2].z, ca[2].x, ca[2].y, ca[2].z, dark, alpha); // back face
        FxGeometry.quadFace(fog, cam, cb[0].x, cb[0].y, cb[0].z, cb[1].x, cb[1].y, cb[1].z,
                cb[2].x, cb[2].y, cb[2].z, cb[2].x, cb[2].y, cb[2].z, color, alpha); // front face
    }

    // ---- Bright core rendering ----------------------------------------------

    /**
     * Bright pass: glowing load seams, the muzzle flash, the impact flash and
     * the glow in the empty bore.
     */
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderLoadSeams(buffer, cam, camLeft, camUp, t);
        renderMuzzle(buffer, cam, camLeft, camUp, t);
        renderHit(buffer, cam);
        renderBore(buffer, cam, t);
    }

    /** Glowing seams turning around the boulder while it is seated and
     *  loaded, fading just after the shot. */
    private void renderLoadSeams(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The seams show from the end of the rise until two ticks after the shot, and never after
        // the burst.
        if (t < riseEnd || t > shotAt + 2 || burst) return;
        float heat = clamp01((t - riseEnd) / (float) Math.max(1, seatEnd - riseEnd));
        // Heat fades to zero over the two ticks after the shot.
        if (t > shotAt) heat *= Math.max(0f, 1f - (t - shotAt) / 2f);
        if (heat <= 0.03f) return;
        Vec3 at = shellAt(t);
        float s = shellSize(t);
        for (int i = 0; i < 3; i++) {
            double a = i * (Math.PI / 3.0) + t * 0.05;
            Vec3 axis = lateral.scale(Math.cos(a)).add(UP.scale(Math.sin(a)));
            FxGeometry.segment(buffer, cam, camLeft, camUp, at.subtract(axis.scale(hx * 0.95 * s)),
                    at.add(axis.scale(hx * 0.95 * s)), hx * 0.10f, FRICTION, 0.40f * heat * fade);
        }
        FxGeometry.disc(buffer, cam, at.add(launchDir.scale(hx * 0.9 * s)), launchDir,
                hx * 0.55f * s, 10, FRICTION, GRIT, 0.22f * heat * fade, 0f);
    }

    /** Muzzle flash: a disc, a ring and a blast cone at the breech mouth. */
    private void renderMuzzle(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (muzzle <= 0.03f) return;
        float k = muzzle;
        Vec3 mouth = launchFrom.add(launchDir.scale(hx * 0.4));
        // The disc and ring widen as the muzzle value decays. At k = 1 the disc radius is 0.9 *
        // hx; it approaches 2.4 * hx as k approaches 0.
        FxGeometry.disc(buffer, cam, mouth, launchDir, hx * (0.9f + 1.5f * (1f - k)), 14,
                FRICTION, DUST_PALE, 0.42f * k * fade, 0f);
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, mouth, hx * (1f + 2.2f * (1f - k)),
                hx * 0.16f, DUST_PALE, 0.40f * k * fade, 24);
        FxGeometry.cylinder(buffer, cam, mouth, mouth.add(launchDir.scale(hx * 2.4 * k)),
                hx * 0.45f, hx * 1.25f, 12, FRICTION, DUST_PALE, 0.22f * k * fade, 0f);
    }

    /**
     * Impact flash: a blast cone forward from the impact, a flash disc and an
     * expanding ground ring.
     */
    private void renderHit(VertexConsumer buffer, Vec3 cam) {
        if (flash <= 0.03f) return;
        float k = flash;
        float spread = 1f - k;

        // Blast cone forward from the impact.
        FxGeometry.cylinder(buffer, cam, aimAt, aimAt.add(launchDir.scale(hx * 4.0)),
                hx * 0.60f, hx * 2.8f, 14, DUST, DUST_PALE, 0.35f * k * fade, 0.06f * k * fade);

        // Flash disc and ground ring, both widening as the flash fades.
        FxGeometry.disc(buffer, cam, aimAt.subtract(launchDir.scale(hx * 0.1)), launchDir,
                hx * (0.8f + spread * 1.2f), 14, GRIT, DUST_PALE, 0.35f * k * fade, 0f);
        Vec3 g = new Vec3(aimAt.x, groundY + 0.05, aimAt.z);
        FxGeometry.ring(buffer, cam, g.x, g.y, g.z, hx * (1.4f + spread * 4.6f), hx * 0.45f,
                DUST_PALE, 0.40f * k * fade, 30);
    }

    /**
     * Glow inside the empty bore after the hit, fading over the remaining
     * duration and with the door opening.
     */
    private void renderBore(VertexConsumer buffer, Vec3 cam, float t) {
        if (t < hitAt || dying) return;
        // The glow fades linearly from the hit to the end of the duration, multiplied by how far
        // the doors are open. Once dying is set, nothing is drawn.
        float glow = Math.max(0f, 1f - (t - hitAt) / (float) Math.max(1, duration - hitAt)) * breechOpen(t);
        if (glow <= 0.03f) return;
        Vec3 mouth = breech().add(launchDir.scale(hx * 0.45));
        FxGeometry.disc(buffer, cam, mouth, launchDir,
                hy * 0.86f, 12, HOLLOW, FRICTION, 0f, 0.35f * glow * fade);
    }
}
