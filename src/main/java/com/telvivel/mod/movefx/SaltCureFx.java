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
 * Salt cure. Grains fall from the caster into a reserve heap, are cast at the
 * target where they cling as spurs, then a crust grows around the target's feet
 * while wisps rise off it; on the cure hit the target is struck and the salt
 * slowly dulls. On a miss the clung grains drop into a heap at the target's feet.
 */
final class SaltCureFx extends AbstractMoveFx {

    private static final int SALT = 0xFFFFFDF5;
    private static final int BONE = 0xFFF0EADA;
    private static final int CHALK = 0xFFC9C2B2;
    private static final int ROCK = 0xFF8A8478;
    private static final int ROCK_DARK = 0xFF4A463D;
    private static final int DRY_GOLD = 0xFFD8C79A;
    private static final int MOISTURE = 0xFFBFE6F2;

    /** Nominal beat ticks; the whole narrative scales to the cast's real length. */
    private static final int NOMINAL_TICKS = 54;
    private static final int GRIND_END = 14;
    private static final int CAST_START = 14;
    private static final int CAST_END = 26;
    private static final int CURE_START = 26;
    private static final int CURE_HIT = 30;
    private static final int CURE_END = 38;
    private static final int LAST_END = 54;

    private static final int GRAINS = 34;
    private static final int CAST_FLIGHT = 7;
    private static final int CAST_STAGGER = 6;
    private static final double CAST_GRAVITY = 0.03D;

    /** Cast spur length as a fraction of the target's height — the striking length. */
    private static final float SPUR_REACH = 0.16F;
    /** Ticks over which a stuck spur grows to full length. */
    private static final int GROW_TICKS = 12;
    /** Cap on live wisps. */
    private static final int MAX_WISPS = 12;
    private static final int WISP_POINTS = 6;
    private static final float WISP_LIFE = 16F;
    private static final int RING_GRAINS = 20;
    private static final int CRUST_PANELS = 16;
    private static final float CRUST_LOW = 0.10F;
    private static final float CRUST_HIGH = 0.22F;

    /** Grain states: falling to the heap, heaped, cast, clung to the target. */
    private static final int GRAIN_FALLING = 0;
    private static final int GRAIN_HEAPED = 1;
    private static final int GRAIN_CAST = 2;
    private static final int GRAIN_CLUNG = 3;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static final class Grain {
        Vec3 pos, prev, vel;
        Vec3 normal;
        double yaw, tumble;
        float len, wide;
        int state;
        int born;
        int landAt;
        float grow;
    }

    private static final class Wisp {
        Vec3 normal;
        Vec3 drift;
        float born, len;
        double phase;
    }

    private final List<Grain> grains = new ArrayList<>();
    private final List<Wisp> wisps = new ArrayList<>();

    // Scaled beat marks.
    private final int grindEnd, castStart, castEnd, cureStart, cureHit, cureEnd, lastEnd;

    private final Vec3 heapAt;
    private final double castFloor;
    private final float heapR;
    private int heaped;
    private int cast;
    private float mound;
    private float crust, dull;

    SaltCureFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Floor for the reserve heap: the lower of the target's feet and a spot
        // below the caster.
        this.castFloor = Math.min(this.targetBox.minY, source.y - Math.max(0.9, this.targetBox.getYsize() * 0.6));
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // When the cast direction is almost vertical, +X is used so that normalize never divides
        // by zero.
        flat = flat.lengthSqr() < 1.0E-6D ? new Vec3(1, 0, 0) : flat.normalize();
        // The heap sits 1.1 blocks in front of the caster, on the floor.
        this.heapAt = new Vec3(source.x, castFloor, source.z).add(flat.scale(1.1D));
        this.heapR = (float) Math.max(0.55D, this.targetBox.getXsize() * 0.42D);

        // Scale every narrative beat to this cast's real length, order preserved.
        this.grindEnd = Math.max(6, beat(GRIND_END));
        // Each beat is clamped against the one before it. The order grind ≤ cast ≤ cure ≤ hit ≤
        // end is kept, and minimum gaps survive even a very short duration. For example, with
        // duration 10 the raw beats are 3,3,5,5,6,7,10, and they become 6,6,12,12,14,18,24.
        this.castStart = Math.max(grindEnd, beat(CAST_START));
        this.castEnd = Math.max(castStart + 6, beat(CAST_END));
        this.cureStart = Math.max(castEnd, beat(CURE_START));
        this.cureHit = Math.max(cureStart + 2, beat(CURE_HIT));
        this.cureEnd = Math.max(cureHit + 4, beat(CURE_END));
        this.lastEnd = Math.max(cureEnd + 6, beat(LAST_END));

        float grainLen = (float) Math.max(0.09D, this.targetBox.getYsize() * 0.05D);
        for (int i = 0; i < GRAINS; i++) {
            Grain g = new Grain();
            g.state = GRAIN_FALLING;
            // Fall start ticks spread from 1 to just under the grind end, leaving about five ticks
            // at the end for the last grains to land. With grindEnd 14, grain i is born at 1 +
            // (int)(9·i/34).
            g.born = 1 + (int) (Math.max(3, grindEnd - 5) * (i / (float) GRAINS)); // staggered falls
            g.len = grainLen * (0.7F + rnd.nextFloat() * 0.7F);
            g.wide = g.len * (0.30F + rnd.nextFloat() * 0.18F);
            g.yaw = rnd.nextDouble() * Math.PI * 2.0;
            g.tumble = (rnd.nextDouble() - 0.5D) * 0.35D;
            g.pos = heapAt;
            g.prev = heapAt;
            g.vel = Vec3.ZERO;
            grains.add(g);
        }
    }

    /** Scales a nominal beat tick to this cast's real length (a quick cast runs faster). */
    private int beat(int nominal) {
        // The beat mark grows in proportion to the real duration. Nominal 30 with duration 27
        // gives round(15.0) = 15.
        int end = Math.round(nominal * this.duration / (float) NOMINAL_TICKS);
        // No beat is ever earlier than tick 1, which is the first tick onTick reacts to.
        return Math.max(1, end);
    }

    // ---------------------------------------------------------------- sim

    /** The target-box surface point along {@code n} — where a spur strikes. */
    private Vec3 onSurface(Vec3 n) {
        // The direction is scaled per axis by the box half-extents. A unit n lands on the
        // inscribed ellipsoid, not on the box faces.
        Vec3 c = targetBox.getCenter();
        return c.add(n.x * targetBox.getXsize() * 0.5D, n.y * targetBox.getYsize() * 0.5D,
                n.z * targetBox.getZsize() * 0.5D);
    }

    private float spurLength() {
        return (float) Math.max(0.16D, this.targetBox.getYsize() * SPUR_REACH);
    }

    @Override
    protected void onTick() {
        Iterator<Wisp> it;
        if (age == 1) {
            sound(source, SoundEvents.SAND_BREAK, 0.8F, 0.6F);
            sound(source, SoundEvents.CALCITE_BREAK, 0.7F, 0.85F);
            sound(source, SoundEvents.GRINDSTONE_USE, 0.8F, 0.9F);
        }

        // --- Phase 1: grind — grains fall from the caster into the reserve heap. ---
        if (age <= grindEnd) {
            gatherSelf(0.65F);
            mound = Math.min(1F, mound + 1F / grindEnd);
            if (age % 3 == 0) {
                float rise = 1F + age * 0.035F;
                sound(source, SoundEvents.CALCITE_HIT, 0.38F, Math.min(2F, 0.85F * rise));
                sound(source, SoundEvents.SAND_STEP, 0.3F, Math.min(2F, 0.85F * rise));
                sound(heapAt, SoundEvents.CALCITE_HIT, 0.34F, Math.min(2F, 1.25F * rise));
            }
            for (Grain g : grains) {
                if (g.state == GRAIN_FALLING && age == g.born) {
                    // Start between the caster's body and hands, lower down and scattered.
                    Vec3 hands = orbAnchor(source);
                    g.pos = source.lerp(hands, rnd.nextDouble())
                            .subtract(0, rnd.nextDouble() * Math.max(0.6D, this.targetBox.getYsize() * 0.45D), 0)
                            .add(jitter(0.45D));
                    g.prev = g.pos;
                    g.vel = heapAt.add(0, 0.05D, 0).subtract(g.pos).scale(0.16D).add(jitter(0.02D));
                    g.landAt = age + 6;
                }
            }
            if (age % 2 == 0) {
                Vec3 at = heapAt.add(jitter(heapR * 0.6D)).add(0, 0.05D, 0);
                puff(at, new Vec3(0, 0.02D, 0), 16 + rnd.nextInt(8), 0.16F, 0.020F, CHALK, 0.22F);
            }
        }

        // --- Phase 2: cast — every loose grain is thrown at the target, staggered. ---
        if (age == castStart) {
            thrustSelf(0F);
            sound(heapAt, SoundEvents.PLAYER_ATTACK_SWEEP, 0.9F, 1.25F);
            sound(heapAt, SoundEvents.SAND_PLACE, 0.85F, 0.7F);
            sound(heapAt, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.6F, 1.45F);
            int i = 0;
            for (Grain g : grains) {
                // Grains still falling when the cast starts are thrown too, so every grain reaches
                // the target even on a short cast whose grind ends early.
                if (g.state != GRAIN_HEAPED && g.state != GRAIN_FALLING) continue;
                g.state = GRAIN_CAST;
                // Grains leave in groups spread over CAST_STAGGER ticks. All of them fly the same
                // CAST_FLIGHT ticks, so the last ones land CAST_FLIGHT + CAST_STAGGER - 1 ticks
                // after castStart.
                g.born = age + (i % CAST_STAGGER);
                g.landAt = g.born + CAST_FLIGHT;
                // Each grain aims at its own point on the target's surface.
                g.normal = randomFacing();
                i++;
            }
        }

        // --- Phase 3: cure — the crust grows and wisps rise off the target. ---
        if (!missed && age >= cureStart && age <= cureEnd) {
            // The crust reaches full height over the cure span. Max(1, …) guards against a zero
            // span.
            crust = Math.min(1F, crust + 1F / Math.max(1, (cureEnd - cureStart)));
            pressTarget(0.45F);
            // A wisp spawns every second tick until MAX_WISPS are alive. Expired wisps are removed
            // at the end of each tick, which frees room for new ones.
            if (age % 2 == 0 && wisps.size() < MAX_WISPS) {
                // A wisp rising from a clung spur.
                Wisp w = new Wisp();
                w.normal = clungFacing();
                w.drift = new Vec3((rnd.nextDouble() - 0.5D) * 0.06D, 0.05D + rnd.nextDouble() * 0.04D,
                        (rnd.nextDouble() - 0.5D) * 0.06D);
                w.born = age;
                w.len = spurLength() * (2.0F + rnd.nextFloat() * 1.6F);
                w.phase = rnd.nextDouble() * Math.PI * 2.0;
                wisps.add(w);
            }
            if (age % 4 == 0) {
                sound(targetCenter, SoundEvents.AMETHYST_BLOCK_CHIME, 0.3F,
                        Math.min(2F, 1F + (age - cureStart) * 0.05F));
                sound(targetCenter, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.3F, 1.5F);
            }
        }

        // --- Cure hit: strike the target and burst motes off its body. ---
        if (age == cureHit) {
            sound(impactPoint, SoundEvents.CALCITE_BREAK, 1.0F, 0.7F);
            sound(impactPoint, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.9F, 0.85F);
            sound(impactPoint, SoundEvents.SAND_BREAK, 0.7F, 0.55F);
            traumaNear(0.55F, 26D);
            strikeTarget(1.2F, React.WOOZY);
            for (int i = 0; i < 16; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).normalize();
                mote(onTargetBody(), out.scale(0.08D + rnd.nextDouble() * 0.1D).add(0, 0.04D, 0),
                        16 + rnd.nextInt(10), 0.055F * scale, SALT, DRY_GOLD,
                        0.008F, 0.95F);
            }
        }

        // The heap shrinks away once the cast has begun.
        if (age > castStart) {
            // Once the cast begins, the mound loses 0.12 per tick, so it is fully gone about nine
            // ticks after castStart.
            mound = Math.max(0F, mound - 0.12F);
        }

        // --- Afterglow: the salt slowly dulls. ---
        if (age > cureEnd) {
            // Dullness rises from 0 to 1 across the afterglow, from cureEnd to lastEnd.
            dull = Math.min(1F, dull + 1F / Math.max(1, (lastEnd - cureEnd)));
            if (age % 9 == 0) {
                sound(targetCenter, SoundEvents.CALCITE_HIT, 0.26F, 0.8F);
                sound(ground(), SoundEvents.SAND_STEP, 0.24F, 0.7F);
            }
            if (age % 5 == 0) {
                mote(onTargetBody(), new Vec3(0, 0.015D, 0).add(jitter(0.01D)), 16,
                        0.035F * scale, CHALK, SALT, -0.001F, 0.96F);
            }
        }

        // --- Advance the grain physics. ---
        for (Grain g : grains) {
            step(g);
        }
        it = wisps.iterator();
        while (it.hasNext()) {
            // A wisp is removed when its age reaches WISP_LIFE. The renderer also skips any wisp
            // whose life is 1 or more.
            if (age - it.next().born >= WISP_LIFE) {
                it.remove();
            }
        }
    }

    /** A random facing roughly back along the cast direction, never pointing far downward. */
    private Vec3 randomFacing() {
        Vec3 n = dir.scale(-1D).add(jitter(1.15D));
        if (n.lengthSqr() < 1.0E-6D) {
            // If the jitter cancels out the reversed direction, the facing falls back to straight
            // up rather than normalizing a zero vector.
            n = new Vec3(0, 1, 0);
        }
        n = n.normalize();
        // The downward component is clamped to -0.35 and the vector is then normalized again, so
        // spurs never point steeply into the ground.
        return new Vec3(n.x, Math.max(-0.35D, n.y), n.z).normalize();
    }

    /** A facing for a wisp, taken from a spur that already clings where possible. */
    private Vec3 clungFacing() {
        // Try a few random grains for a clung one; otherwise pick a random facing.
        for (int tries = 0; tries < 6; tries++) {
            // At most six samples are taken, so the cost stays bounded. Early in the cure, when
            // few grains cling, it usually falls back to a random facing.
            Grain g = grains.get(rnd.nextInt(grains.size()));
            if (g.state == GRAIN_CLUNG && g.normal != null) return g.normal;
        }
        return randomFacing();
    }

    private void step(Grain g) {
        g.prev = g.pos;
        g.yaw += g.tumble;
        switch (g.state) {
            case GRAIN_FALLING -> {
                if (age < g.born) return;
                g.vel = g.vel.add(0, -CAST_GRAVITY, 0).scale(0.985D);
                g.pos = g.pos.add(g.vel);
                // A grain heaps either when its time runs out or when it drops to the floor,
                // whichever comes first, so a long fall can never carry it below castFloor.
                if (age >= g.landAt || g.pos.y <= castFloor + g.len * 0.5D) {
                    // Settle flat into the reserve heap, jittered around its mound.
                    double a = rnd.nextDouble() * Math.PI * 2.0;
                    // The square root of a uniform value spreads the landing points evenly over
                    // the disc; a plain uniform radius would bunch them near the centre.
                    double r = heapR * Math.sqrt(rnd.nextDouble());
                    g.pos = heapAt.add(Math.cos(a) * r, g.len * 0.35D, Math.sin(a) * r);
                    g.prev = g.pos;
                    g.state = GRAIN_HEAPED;
                    g.tumble = 0D;
                    heaped++;
                    if (heaped % 5 == 0) {
                        sound(heapAt, SoundEvents.CALCITE_HIT, 0.22F,
                                1.3F + rnd.nextFloat() * 0.5F);
                    }
                }
            }
            case GRAIN_CAST -> {
                if (age < g.born) return;
                // Velocity is set on the first flight tick, not when the cast starts, so that a
                // staggered grain aims from the spot where it is lying at that moment.
                if (age == g.born) {
                    // Constant horizontal velocity to the strike point and an upward
                    // kick sized to the flight time, so the grain arcs onto the target.
                    Vec3 aimAt = onSurface(g.normal);
                    // A flight of at least 3 ticks keeps the arc from being too steep when landAt
                    // sits close to born.
                    int flight = Math.max(3, g.landAt - g.born);
                    Vec3 span = aimAt.subtract(g.pos);
                    // Upward kick of g*(flight+1)/2 cancels the gravity applied this tick and the
                    // following ones, so the grain ends its flight near the aim height. With
                    // flight 7 and gravity 0.03 the kick is 0.12.
                    g.vel = span.scale(1.0D / flight).add(0, CAST_GRAVITY * (flight + 1) * 0.5D, 0);
                    g.tumble = (rnd.nextDouble() - 0.5D) * 0.5D;
                }
                g.vel = g.vel.add(0, -CAST_GRAVITY, 0);
                g.pos = g.pos.add(g.vel);
                if (age >= g.landAt) {
                    // A grain that lands after a miss drops to foot level and does not cling, so
                    // `cast` counts only grains that actually stick.
                    if (missed) {
                        // On a miss the grain drops to the target's foot level and heaps.
                        g.state = GRAIN_HEAPED;
                        g.tumble = 0D;
                        g.pos = new Vec3(g.pos.x, targetBox.minY + g.len * 0.35D, g.pos.z);
                        g.prev = g.pos;
                        return;
                    }
                    g.state = GRAIN_CLUNG;
                    g.tumble = 0D;
                    g.pos = onSurface(g.normal);
                    cast++;
                    // Landing: a chime every few grains and a puff of motes.
                    if (cast % 6 == 0) {
                        sound(targetCenter, SoundEvents.CALCITE_HIT, 0.3F,
                                1.5F + rnd.nextFloat() * 0.4F);
                    }
                    for (int i = 0; i < 2; i++) {
                        mote(g.pos, jitter(0.05D).add(0, 0.02D, 0), 10, 0.035F * scale,
                                SALT, DRY_GOLD, 0.006F, 0.94F);
                    }
                }
            }
            case GRAIN_CLUNG -> {
                // After a miss, onMissed has already turned clung grains into heaped ones. This
                // guard covers any grain that clings later.
                if (missed) return;
                // The factor is zero before cureStart, so a spur stays at its stub length until
                // the cure phase begins. It then reaches full length in GROW_TICKS ticks.
                g.grow = Math.min(1F, g.grow + 1F / GROW_TICKS * (age >= cureStart ? 1F : 0F));
                // The spur is placed on the surface again every tick, so it follows the target box
                // as that box moves.
                g.pos = onSurface(g.normal);
            }
            default -> { }
        }
    }

    // ---------------------------------------------------------------- core pass

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, org.joml.Vector3f camLeft,
                              org.joml.Vector3f camUp, float t) {
        // The partial tick is clamped to [0,1] so interpolation never runs past the current
        // position.
        double pt = Math.max(0D, Math.min(1D, t - age));
        float bright = 1F - 0.65F * dull;

        for (Grain g : grains) {
            // Clung grains draw as spurs; heaped ones only while the mound shows.
            if (g.state == GRAIN_FALLING && age < g.born) continue;
            Vec3 at = g.prev.lerp(g.pos, pt);
            if (g.state == GRAIN_CLUNG) {
                Vec3 base = at;
                Vec3 tip = base.add(g.normal.scale(spurLength() * (0.35D + 0.65D * g.grow)));
                float sw = spurLength() * (0.30F + 0.14F * g.grow);
                FxGeometry.shard(buffer, cam, base, tip, sw * 0.45F, BONE, SALT,
                        0.55F * bright * fade);
            } else if (g.state != GRAIN_HEAPED || mound > 0.05F) {
                FxGeometry.shard(buffer, cam, at, at.add(spin(g.yaw).scale(g.len * 0.5D)),
                        g.wide * 0.4F, BONE, SALT, 0.42F * fade);
            }
        }

        // Wisps as curling ribbons, fading as they age.
        for (Wisp w : wisps) {
            // Life is measured in partial ticks so that the fade and curl run smoothly between
            // ticks.
            float life = (t - w.born) / WISP_LIFE;
            if (life < 0F || life >= 1F) continue;
            Vec3 root = onSurface(w.normal).add(w.normal.scale(spurLength() * 0.6D));
            Vec3[] pts = new Vec3[WISP_POINTS];
            Vec3 side = w.normal.cross(UP);
            // A wisp that points straight up has no side direction from the cross product, so +X
            // is used instead.
            side = side.lengthSqr() < 1.0E-6D ? new Vec3(1, 0, 0) : side.normalize();
            for (int i = 0; i < WISP_POINTS; i++) {
                float k = i / (float) (WISP_POINTS - 1);
                // The curl is scaled by k, which keeps the root of the wisp still while its far
                // end sways.
                double curl = Math.sin(w.phase + k * 4.0D + life * 3.0D) * w.len * 0.22D * k;
                pts[i] = root.add(w.normal.scale(w.len * k * (0.4D + life)))
                        .add(side.scale(curl))
                        .add(w.drift.scale(k * life * 8.0D));
            }
            float a = (1F - life) * 0.50F * fade;
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, 0.070F * scale, 0.005F * scale,
                    MOISTURE, SALT, a, 0F);
        }

        // The crust's outline around the target's feet.
        if (crust > 0.05F) {
            Vec3 g = ground();
            float r = (float) Math.max(0.9D, this.targetBox.getXsize() * 0.85D);
            for (int i = 0; i < CRUST_PANELS; i++) {
                // The wrap from the last panel back to the first closes the outline into a loop.
                int j = (i + 1) % CRUST_PANELS;
                Vec3 a = crustPoint(g, r, i).add(0, crustHeight(i) * crust, 0);
                Vec3 b = crustPoint(g, r, j).add(0, crustHeight(j) * crust, 0);
                FxGeometry.segment(buffer, cam, camLeft, camUp, a, b, 0.030F, BONE,
                        0.18F * crust * bright * fade);
            }
        }
    }

    // ---------------------------------------------------------------- dark pass

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, org.joml.Vector3f camLeft,
                              org.joml.Vector3f camUp, float t) {
        double pt = Math.max(0D, Math.min(1D, t - age));
        float bright = 1F - 0.35F * dull;

        // The reserve heap's mound.
        if (mound > 0.03F) {
            float hr = heapR * mound;
            // The fixed seed keeps the mound's shape the same from frame to frame.
            FxGeometry.boulder(fog, cam, heapAt.add(0, hr * 0.22D, 0), hr, hr * 0.30F,
                    hr * 0.9F, 0.22F, 5501L, 0.4D, BONE, ROCK, 0.85F * mound * fade);
        }

        // Every visible grain as a solid shard: falling, heaped, in flight or stuck.
        for (Grain g : grains) {
            Vec3 at = g.prev.lerp(g.pos, pt);
            if (g.state == GRAIN_FALLING && age < g.born) continue;
            if (g.state == GRAIN_CLUNG) {
                Vec3 tip = at.add(g.normal.scale(spurLength() * (0.35D + 0.65D * g.grow)));
                int body = FxGeometry.lerpColor(BONE, CHALK, dull);
                float sw = spurLength() * (0.30F + 0.14F * g.grow);
                // Rock at the root, body color toward the tip.
                FxGeometry.shard(fog, cam, at.subtract(g.normal.scale(g.len * 0.15D)), tip,
                        sw, ROCK, body, 0.92F * bright * fade);
                continue;
            }
            // Heaped grains lean mostly upward so they sit in the pile; grains in motion use their
            // full tumbling axis.
            Vec3 axis = g.state == GRAIN_HEAPED ? UP.add(spin(g.yaw).scale(0.6D)).normalize()
                    : spin(g.yaw);
            Vec3 tip = at.add(axis.scale(g.len));
            FxGeometry.shard(fog, cam, at, tip, g.wide, ROCK_DARK, BONE, 0.88F * fade);
        }

        // The crust walls around the feet, rising as the crust grows.
        if (crust > 0.05F) {
            Vec3 g = ground();
            float r = (float) Math.max(0.9D, this.targetBox.getXsize() * 0.85D);
            int top = FxGeometry.lerpColor(BONE, CHALK, dull);
            for (int i = 0; i < CRUST_PANELS; i++) {
                Vec3 a = crustPoint(g, r, i);
                Vec3 b = crustPoint(g, r, (i + 1) % CRUST_PANELS);
                float h = crustHeight(i) * crust;
                FxGeometry.wall(fog, cam, a, b, h, ROCK, top, 0.88F * crust * fade,
                        0.80F * crust * bright * fade);
            }
        }

        // A ring of upright spurs once the crust is well formed.
        if (crust > 0.2F) {
            Vec3 g = ground();
            float r = (float) Math.max(0.9D, this.targetBox.getXsize() * 0.85D);
            float len = spurLength() * 0.55F;
            for (int i = 0; i < RING_GRAINS; i++) {
                double a = i * (Math.PI * 2.0 / RING_GRAINS) + 0.3D;
                // Fixed integer patterns give each ring position the same irregular radius every
                // frame, with no random state. The radius ranges from 0.88r to 1.11r.
                double rr = r * (0.88D + ((i * 37) % 11) / 44.0D);
                Vec3 at = MoveFxDraw.onFlatRing(new Vec3(g.x, g.y + 0.01D, g.z), (float) rr, a);
                Vec3 lean = new Vec3(Math.cos(a) * 0.25D, 1.0D, Math.sin(a) * 0.25D).normalize();
                FxGeometry.shard(fog, cam, at, at.add(lean.scale(len * (0.6D + ((i % 4) * 0.18D)))),
                        len * 0.24F, ROCK, BONE, 0.70F * crust * fade);
            }
        }
    }

    /** A crust panel anchor around the feet, slightly irregular. */
    private static Vec3 crustPoint(Vec3 feet, float r, int i) {
        double a = i * (Math.PI * 2.0 / CRUST_PANELS);
        // The radius is a deterministic wobble between 0.92r and 1.12r, so the outline stays
        // steady from frame to frame.
        double rr = r * (0.92D + ((i * 29) % 13) / 60.0D);
        return new Vec3(feet.x + Math.cos(a) * rr, feet.y + 0.01D, feet.z + Math.sin(a) * rr);
    }

    private static float crustHeight(int i) {
        // The panel height cycles between CRUST_LOW and CRUST_HIGH in steps of (i·17 mod 7)/6.
        return CRUST_LOW + (CRUST_HIGH - CRUST_LOW) * (((i * 17) % 7) / 6.0F);
    }

    @Override
    protected void onMissed() {
        // Clung grains drop to the target's foot level as a heap; no crust, no wisps.
        for (Grain g : grains) {
            if (g.state != GRAIN_CLUNG) continue;
            g.state = GRAIN_HEAPED;
            g.pos = new Vec3(g.pos.x, targetBox.minY + g.len * 0.35D, g.pos.z);
            g.prev = g.pos;
        }
        // Wisps and crust are cleared so that nothing from the cure is drawn after a miss. The
        // cure phase itself is also skipped by its !missed check.
        wisps.clear();
        crust = 0F;
    }

    private static Vec3 spin(double yaw) {
        // The vertical component has a +0.4 bias, so grain axes mostly tilt upward while the yaw
        // turns them.
        return new Vec3(Math.cos(yaw) * 0.55D, Math.sin(yaw * 1.7D) * 0.6D + 0.4D, Math.sin(yaw) * 0.55D)
                .normalize();
    }
}
