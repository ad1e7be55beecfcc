/*
 * Plays a timed effect in which metal fragments are drawn out of four points around the caster and
 * packed into a lump in front of the chest. The lump is then crushed and fired as a cone of scrap
 * toward the impact point. The constructor rescales four beat ticks from a 50-tick reference to
 * the real duration and builds the wound points and fragments. onTick then walks the gather,
 * crush, burst and settle phases in that order, returning early from the first two. After the
 * burst, a per-tick physics step moves the fragments, and two render passes read the same fields
 * to draw glowing parts (threads, seams, cone, flash) and solid parts (fragments, craters).
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class MetalBurstFx extends AbstractMoveFx {
    private static final int RUST = 0xFF7C4A24;
    private static final int IRON = 0xFF9CA6B0;
    private static final int DARK_IRON = 0xFF32373D;
    private static final int HEAT = 0xFFFF8A2A;
    private static final int EMBER = 0xFFFFC24D;
    private static final int WHITE_BURST = 0xFFFFF3DC;
    private static final int SMOKE = 0xFF2B2E33;

    /**
     * Beats are authored against a NOMINAL-tick timeline and rescaled by beat(); with a 50-tick
     * duration they are used unchanged.
     */
    private static final int NOMINAL = 50;
    private static final int GATHER_END_N = 18;
    private static final int CRUSH_END_N = 28;
    private static final int HIT_N = 33;
    private static final int RATTLE_N = 40;

    /**
     * SCRAP fragments each take FLIGHT ticks to travel from a wound to the lump; WOUNDS must not
     * exceed the length of WOUND_HEIGHT, which buildWounds indexes by wound number.
     */
    private static final int SCRAP = 22;
    private static final int FLIGHT = 7;
    private static final int WOUNDS = 4;
    private static final double[] WOUND_HEIGHT = {0.25, 0.45, 0.6, 0.8};
    /**
     * Half-width of the fan of wounds, centred on the direction behind the caster; WOUND_OUT turns
     * casterH into their horizontal offset.
     */
    private static final double WOUND_ARC = Math.PI / 3.0;
    private static final double WOUND_OUT = 0.7;

    /**
     * Largest half-angle, in radians, of the launch directions; the drawn cone uses the same angle
     * for its rim.
     */
    private static final double CONE_ANGLE = 0.3;
    private static final int CONE_RIBS = 8;
    private static final int CONE_SIDES = 14;
    private static final int CROWN_BARBS = 12;

    private static final int COLLAR_SIDES = 12;
    /**
     * Ring radii of the vice bands as multiples of the current cluster radius; CRUSHED is the
     * fraction of the open radius left when the crush completes.
     */
    private static final float[] VICE_BANDS = {1.30F, 1.22F, 1.14F};
    private static final float CRUSHED = 0.42F;

    /**
     * Per-tick factors for launched fragments: gravity is subtracted from vertical speed, and drag
     * and overshoot multiply the whole velocity.
     */
    private static final double SCRAP_GRAVITY = 0.055;
    private static final double SCRAP_DRAG = 0.90;
    private static final double OVERSHOOT_BLEED = 0.7;

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /**
     * A point on the caster's body where fragments emerge; out is a horizontal unit direction and
     * height a fraction of casterH.
     */
    private static final class Wound {
        Vec3 out;
        double height;
    }

    /**
     * One fragment: it first eases from its wound to its slot on the lump, then after the burst it
     * is simulated with pos, prev and vel until it settles.
     */
    private static final class Scrap {
        /**
         * Unit direction from the lump centre; scaled by the cluster radius it gives the
         * fragment's place on the lump's surface.
         */
        Vec3 slot;

        Vec3 pos;
        /**
         * Position one tick earlier, lerped toward pos by the partial tick while drawing.
         */
        Vec3 prev;
        Vec3 vel;
        /**
         * Two perpendicular unit axes; the fragment's facing turns in their plane by the angle
         * phase.
         */
        Vec3 spinA;
        Vec3 spinB;
        Vec3 barb;
        double phase;
        double spin;
        float len;
        float wide;
        float thick;
        int born;
        int wound;
        long seed;
        /**
         * flying is set for every fragment in fire(); resting is set once it stops on the floor,
         * after which it no longer moves.
         */
        boolean flying;
        boolean resting;
    }

    private final List<Scrap> scrap = new ArrayList<>();
    private final Wound[] wounds = new Wound[WOUNDS];

    /**
     * Bottom of the target's box, used as the ground height.
     */
    private final double groundY;

    /**
     * Height the caster's feet are treated as standing on, never above groundY.
     */
    private final double restY;

    /**
     * Effect scale taken from caster height; most sizes and offsets are multiples of it.
     */
    private final double casterH;
    private final int gatherEnd;
    private final int crushEnd;
    private final int hitAt;
    private final int rattleAt;

    /**
     * Where the burst leaves the lump; fire() refreshes it, and it serves as the cone apex and the
     * first flash position.
     */
    private Vec3 muzzleAt;
    /**
     * Burst axis; it follows dir until fire() locks it.
     */
    private Vec3 burstDir;

    /**
     * burst turns true in fire() and landed in arrive(); landed moves the flash to the impact
     * point.
     */
    private boolean burst;
    private boolean landed;

    /**
     * Both are set to 1 when fired and decay each tick by 0.82 and 0.88; flash drives the muzzle
     * drawing, heat the seam glow after the crush.
     */
    private float flash;

    private float heat;

    /**
     * Tick on which the first fragment came to rest, or -1 while none has.
     */
    private int firstRestAt = -1;

    MetalBurstFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        groundY = targetBox.minY;
        // casterH is the feet-to-ground gap times 1.25, clamped to 1.2..3.0. With ground at 64 and
        // a source 1 block up, casterH is 1.25 and restY 64. With the source at 60, casterH is 3.0
        // and restY 57.
        double stand = Math.abs(source.y - groundY);
        casterH = Math.min(3.0, Math.max(1.2, stand * 1.25));
        restY = Math.min(groundY, source.y - Math.min(stand, casterH));

        // Each clamp reads the previous result, which always keeps gatherEnd at least 4 ticks
        // before crushEnd, crushEnd 4 before hitAt, and rattleAt at least 3 after hitAt. With
        // duration 50 this gives 33, 28, 18 and 40; with duration 25 it gives 17, 13, 9 and 20.
        hitAt = Math.min(duration - 8, Math.max(9, beat(HIT_N)));
        crushEnd = Math.min(hitAt - 4, Math.max(6, beat(CRUSH_END_N)));
        gatherEnd = Math.min(crushEnd - 4, Math.max(3, beat(GATHER_END_N)));
        rattleAt = Math.min(duration - 4, Math.max(hitAt + 3, beat(RATTLE_N)));

        // Wounds must exist before buildScrap, which places each fragment at its wound point.
        muzzleAt = lumpPoint();
        burstDir = dir;
        buildWounds();
        buildScrap();
    }

    /**
     * Spreads wounds evenly across the fan either side of the backward direction, each with a
     * random yaw offset of up to 0.07 rad. With four wounds the offsets are -60, -20, +20 and +60
     * degrees, and heights rise with index.
     */
    private void buildWounds() {
        Vec3 back = flat().scale(-1.0);
        double base = Math.atan2(back.z, back.x);
        for (int i = 0; i < WOUNDS; i++) {
            double yaw = base - WOUND_ARC + (2.0 * WOUND_ARC) * i / (WOUNDS - 1)
                    + (rnd.nextDouble() - 0.5) * 0.14;
            Wound w = new Wound();
            w.out = new Vec3(Math.cos(yaw), 0.0, Math.sin(yaw));
            w.height = WOUND_HEIGHT[i];
            wounds[i] = w;
        }
    }

    /**
     * Sits casterH times height above the feet, pushed out by 0.7 casterH along out.
     */
    private Vec3 woundPoint(Wound w) {
        return casterFeet().add(0.0, casterH * w.height, 0.0).add(w.out.scale(casterH * WOUND_OUT));
    }

    /**
     * Rounds the rescaled beat and never returns below 1; for example, 33 with duration 25 gives
     * round(16.5) = 17.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /**
     * Before the burst, copies the current dir into burstDir; once fired, the axis stays as fire()
     * set it.
     */
    @Override
    protected void onMissed() {
        if (!burst) {
            burstDir = dir;
        }
    }

    private void buildScrap() {
        for (int i = 0; i < SCRAP; i++) {
            Scrap s = new Scrap();

            // Integer division splits the 22 fragments across the wounds in blocks of 6, 5, 6 and
            // 5.
            s.wound = Math.min(WOUNDS - 1, i * WOUNDS / SCRAP);
            s.slot = jitter(1.0).normalize();

            // Birth ticks spread from 1 to about gatherEnd minus FLIGHT, so the last flight ends
            // near gatherEnd. With gatherEnd 18, fragment 21 is born at 1 + round(21 * 10 / 22) =
            // 11 and arrives at 18.
            s.born = Math.max(1, 1 + Math.round(i * Math.max(1, gatherEnd - 7 - 1) / (float) SCRAP));
            // Length is 12 to 22 percent of casterH times scale; width is 0.5 to 0.9 of length and
            // thickness 0.16 of it.
            s.len = (float) (casterH * (0.12 + rnd.nextDouble() * 0.10) * scale);
            s.wide = s.len * (0.5F + rnd.nextFloat() * 0.4F);
            s.thick = s.len * 0.16F;
            s.spinA = jitter(1.0).normalize();
            // The cross product is perpendicular to spinA; when the random vector is nearly
            // parallel, UP is crossed instead.
            Vec3 b = s.spinA.cross(jitter(1.0));
            s.spinB = b.lengthSqr() < 1e-6 ? s.spinA.cross(UP).normalize() : b.normalize();
            s.barb = jitter(1.0).normalize();
            s.phase = rnd.nextDouble() * Math.PI * 2.0;
            // Turn rate in radians per tick, 0.10 to 0.26.
            s.spin = 0.10 + rnd.nextDouble() * 0.16;
            s.seed = rnd.nextLong();

            // Fragments start at their wound with no velocity.
            s.pos = woundPoint(wounds[s.wound]);
            s.prev = s.pos;
            s.vel = Vec3.ZERO;
            scrap.add(s);
        }
    }

    private static float clamp01(float f) {
        return f < 0.0F ? 0.0F : (f > 1.0F ? 1.0F : f);
    }

    /**
     * Smoothstep: 0, 0.5 and 1 map to themselves, with zero slope at both ends.
     */
    private static float ease(float k) {
        return k * k * (3.0F - 2.0F * k);
    }

    private Vec3 casterFeet() {
        return new Vec3(source.x, restY, source.z);
    }

    /**
     * Horizontal unit aim, falling back to +X when dir is vertical or zero so yaw and ring frames
     * stay defined.
     */
    private Vec3 flat() {
        Vec3 f = new Vec3(dir.x, 0.0, dir.z);
        return f.lengthSqr() > 1.0e-6 ? f.normalize() : new Vec3(1.0, 0.0, 0.0);
    }

    /**
     * Chest point 0.58 casterH up and 0.48 casterH forward of the feet, passed through orbAnchor;
     * it is recomputed on each call rather than cached.
     */
    private Vec3 lumpPoint() {
        Vec3 chest = casterFeet().add(0.0, casterH * 0.58, 0.0).add(flat().scale(casterH * 0.48));
        return orbAnchor(chest);
    }

    private float packed(float t) {
        return ease(clamp01(t / gatherEnd));
    }

    /**
     * The radius rises from 0.55 to 1.0 of the open size over the gather, then eases down to
     * CRUSHED of it by crushEnd and stays there. With casterH 1.25 and scale 1, the open size is
     * 0.3, so the radius goes 0.165, 0.3, 0.126.
     */
    private float clusterRadius(float t) {
        float open = (float) (casterH * 0.24 * scale);
        if (t <= gatherEnd) {
            return open * (0.55F + 0.45F * packed(t));
        }
        float k = ease(clamp01((t - gatherEnd) / Math.max(1, crushEnd - gatherEnd)));
        return open * (1.0F - (1.0F - CRUSHED) * k);
    }

    /**
     * Rises to 0.25 during the gather and linearly from 0.25 to 1 over the crush, then follows the
     * decaying heat set by fire().
     */
    private float seamHeat(float t) {
        if (t <= gatherEnd) {
            return 0.25F * packed(t);
        }
        if (t <= crushEnd) {
            return 0.25F + 0.75F * clamp01((t - gatherEnd) / Math.max(1, crushEnd - gatherEnd));
        }
        return heat;
    }

    private float pieceFlight(Scrap s, float t) {
        return clamp01((t - s.born) / (float) FLIGHT);
    }

    /**
     * Launched fragments are interpolated between their last two simulated positions by the
     * partial tick. Others ease from wound to lump slot along a bow toward the wound's outward
     * direction, peaking at 0.10 casterH halfway.
     */
    private Vec3 scrapAt(Scrap s, float t, Vec3 lump, float radius) {
        if (s.flying) {
            double pt = Math.max(0.0, Math.min(1.0, t - age));
            return s.prev.lerp(s.pos, pt);
        }
        float k = ease(pieceFlight(s, t));
        Wound w = wounds[s.wound];
        Vec3 from = woundPoint(w);
        Vec3 to = lump.add(s.slot.scale(radius));
        double bow = Math.sin(k * Math.PI) * casterH * 0.10;
        return from.lerp(to, k).add(w.out.scale(bow));
    }

    @Override
    protected void onTick() {
        // Decay runs first, so a 1.0 set later in the same tick by fire() or arrive() is seen at
        // full strength.
        flash *= 0.82F;
        heat *= 0.88F;

        if (age == 1) {
            open();
        }

        // Gather phase; the return at its end means fragments are neither fired nor simulated yet.
        if (age <= gatherEnd) {
            gatherSelf(0.4F + 0.6F * packed(age));
            Vec3 lump = lumpPoint();
            for (Scrap s : scrap) {
                // Only fragments born on this tick announce themselves, with a chain sound and two
                // embers drifting from the wound toward the lump.
                if (age != s.born) continue;
                Vec3 from = woundPoint(wounds[s.wound]);
                sound(from, SoundEvents.CHAIN_HIT, 0.30F, 0.8F + rnd.nextFloat() * 0.5F);
                Vec3 up = lump.subtract(from);
                up = up.lengthSqr() < 1e-6 ? UP : up.normalize();
                for (int i = 0; i < 2; i++) {
                    mote(from.add(jitter(s.len * 0.6)), up.scale(0.05).add(jitter(0.015)),
                            9 + rnd.nextInt(5), s.len * 0.28F, EMBER, HEAT, 0.006F, 0.95F);
                }
            }

            // Pitch rises from 0.6 to 1.1 as the lump packs.
            if (age % 4 == 0) {
                sound(source, SoundEvents.COPPER_HIT, 0.30F, 0.6F + packed(age) * 0.5F);
            }

            if (age % 3 == 0) {
                puff(lumpPoint().add(jitter(casterH * 0.20)),
                        new Vec3(0.0, 0.02, 0.0).add(jitter(0.015)),
                        20 + rnd.nextInt(10), (float) (casterH * 0.09), 0.030F, SMOKE, 0.18F);
            }
            return;
        }

        // Crush phase: crush() runs on its first tick, and shake strength rises from 0.06 to 0.14
        // across it.
        if (age <= crushEnd) {
            if (age == gatherEnd + 1) {
                crush();
            }
            gatherSelf(0.9F);
            float k = clamp01((float) (age - gatherEnd) / Math.max(1, crushEnd - gatherEnd));
            traumaNear(0.06F + 0.08F * k, 18.0);
            if (age % 2 == 0) {
                sound(lumpPoint(), SoundEvents.COPPER_HIT, 0.26F, 0.7F + k * 0.9F);
            }
            // Each ember starts on the lump's surface and moves inward.
            for (int i = 0; i < 2; i++) {
                Vec3 out = jitter(1.0).normalize();
                mote(lumpPoint().add(out.scale(clusterRadius(age))), out.scale(-0.05),
                        9 + rnd.nextInt(5), 0.045F, EMBER, HEAT, 0.0F, 0.94F);
            }
            return;
        }

        // fire() runs once on the first tick after crushEnd and arrive() only when age equals
        // hitAt; physics runs every tick from the burst on.
        if (!burst) {
            fire();
        }
        if (age == hitAt) {
            arrive();
        }
        advanceScrap();

        // Once a fragment has settled, every third tick picks a random fragment, which rattles
        // only if it rests, so rattles become likelier as more settle.
        if (firstRestAt > 0 && age >= firstRestAt && age % 3 == 0) {
            Scrap s = scrap.get(rnd.nextInt(scrap.size()));
            if (s.resting) {
                sound(s.pos, SoundEvents.CHAIN_HIT, 0.22F, 1.2F + rnd.nextFloat() * 0.6F);
            }
        }
    }

    /**
     * Passes crushEnd + 2 to channelSelf, then plays the wind-up sounds and a light shake.
     */
    private void open() {
        channelSelf(crushEnd + 2.0F);
        sound(source, SoundEvents.SMITHING_TABLE_USE, 0.75F, 0.6F);
        sound(source, SoundEvents.ANVIL_USE, 0.55F, 0.7F);
        sound(source, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.45F, 0.5F);
        traumaNear(0.08F, 16.0);
    }

    /**
     * Sounds plus a ring of 12 embers set 1.2 lump radii out and moving inward.
     */
    private void crush() {
        sound(lumpPoint(), SoundEvents.PISTON_CONTRACT, 0.80F, 0.55F);
        sound(lumpPoint(), SoundEvents.ANVIL_LAND, 0.60F, 0.6F);

        for (int i = 0; i < 12; i++) {
            Vec3 out = jitter(1.0).normalize();
            mote(lumpPoint().add(out.scale(clusterRadius(age) * 1.2)),
                    out.scale(-0.06), 10 + rnd.nextInt(6), 0.05F, HEAT, RUST, 0.0F, 0.94F);
        }
    }

    /**
     * Speeds are set so a typical fragment covers the muzzle-to-impact distance in the ticks left
     * before hitAt, before gravity and drag. With reach 6 and 4 ticks left, the base speed is 1.5
     * per tick, then scaled by 0.72 to 1.17.
     */
    private void fire() {
        burst = true;
        flash = 1.0F;
        heat = 1.0F;
        muzzleAt = lumpPoint();

        burstDir = dir;
        thrustSelf(0.0F);

        sound(muzzleAt, SoundEvents.GENERIC_EXPLODE.value(), 0.95F, 0.85F);
        sound(muzzleAt, SoundEvents.METAL_BREAK, 0.90F, 0.7F);
        sound(muzzleAt, SoundEvents.NETHERITE_BLOCK_BREAK, 0.70F, 0.7F);
        traumaNear(0.30F, 28.0);

        double reach = Math.max(1.0, muzzleAt.distanceTo(impactPoint));
        int ticks = Math.max(2, hitAt - age);
        int n = 0;
        for (Scrap s : scrap) {
            // Random direction inside the cone around the burst axis.
            double a = rnd.nextDouble() * Math.PI * 2.0;
            // The square root spreads directions evenly over the cone's cross-section instead of
            // bunching them at the axis.
            double spread = CONE_ANGLE * Math.sqrt(rnd.nextDouble());
            Vec3 line = burstDir.scale(Math.cos(spread))
                    .add(aroundAim(a).scale(Math.sin(spread)))
                    .normalize();

            // Every third piece flies slower and falls short of the target.
            double speed = (reach / ticks) * (0.72 + rnd.nextDouble() * 0.45);
            // Counters 0, 3, ... 21 mark 8 of the 22 fragments, whose speed drops to 0.45..0.65 of
            // the roll.
            if (n++ % 3 == 0) {
                speed *= 0.45 + rnd.nextDouble() * 0.2;
            }
            s.flying = true;
            // prev equals pos so the first drawn frame does not slide the fragment from its old
            // wound position.
            s.pos = muzzleAt.add(s.slot.scale(clusterRadius(age)));
            s.prev = s.pos;
            s.vel = line.scale(speed);
            // Spin is re-rolled to -0.25..0.25, so it may turn either way.
            s.spin = (rnd.nextDouble() - 0.5) * 0.5;
        }

        // Embers fan wider than the fragments, and about a third are white.
        for (int i = 0; i < 26; i++) {
            Vec3 out = burstDir.scale(0.70)
                    .add(aroundAim(rnd.nextDouble() * Math.PI * 2.0).scale(0.5)).normalize();
            mote(muzzleAt, out.scale(0.22 + rnd.nextDouble() * 0.36),
                    12 + rnd.nextInt(8), 0.060F,
                    rnd.nextInt(3) == 0 ? WHITE_BURST : EMBER, HEAT, 0.02F, 0.95F);
        }
        for (int i = 0; i < 8; i++) {
            puff(muzzleAt.add(jitter(casterH * 0.2)),
                    burstDir.scale(0.05).add(0.0, 0.03, 0.0),
                    24 + rnd.nextInt(12), (float) (casterH * 0.14), 0.05F, SMOKE, 0.3F);
        }
    }

    /**
     * Calls strikeTarget and sets landed, which moves the flash to impactPoint and restarts it at
     * full. It then throws embers around the aim axis with a slight pull back along burstDir, plus
     * smoke sized by span().
     */
    private void arrive() {
        landed = true;
        flash = 1.0F;

        strikeTarget(1.5F, React.RATTLE);
        traumaNear(0.8F, 34.0);

        sound(impactPoint, SoundEvents.ANVIL_LAND, 1.00F, 0.55F);
        sound(impactPoint, SoundEvents.METAL_BREAK, 0.90F, 0.8F);
        sound(impactPoint, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.85F, 0.5F);
        sound(impactPoint, SoundEvents.COPPER_HIT, 0.70F, 0.55F);

        for (int i = 0; i < 30; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.40)).normalize();
            mote(impactPoint, out.scale(0.16 + rnd.nextDouble() * 0.30)
                            .subtract(burstDir.scale(0.08)),
                    14 + rnd.nextInt(10), 0.060F,
                    rnd.nextInt(4) == 0 ? WHITE_BURST : EMBER, HEAT, 0.024F, 0.95F);
        }
        for (int i = 0; i < 9; i++) {
            puff(impactPoint.add(jitter(span() * 0.3)),
                    burstDir.scale(0.05).add(0.0, 0.04, 0.0),
                    26 + rnd.nextInt(12), (float) (span() * 0.20), 0.05F, SMOKE, 0.3F);
        }
    }

    private void advanceScrap() {
        double floor = restY + 0.05;
        for (Scrap s : scrap) {
            if (!s.flying) continue;
            // prev is copied before the resting check so settled fragments interpolate to a
            // standstill.
            s.prev = s.pos;
            if (s.resting) continue;

            // Gravity then drag: a fragment falling straight down approaches 0.055 * 0.9 / 0.1 =
            // 0.495 blocks per tick.
            s.vel = s.vel.add(0.0, -SCRAP_GRAVITY, 0.0).scale(SCRAP_DRAG);

            // Fragments past the impact point along the burst axis lose another 30 percent per
            // tick, so they bunch near the target.
            if (s.pos.subtract(impactPoint).dot(burstDir) > 0.0) {
                s.vel = s.vel.scale(OVERSHOOT_BLEED);
            }

            // From two ticks before rattleAt, all motion is damped further so fragments settle.
            if (age >= rattleAt - 2) {
                s.vel = s.vel.scale(0.60);
            }
            s.pos = s.pos.add(s.vel);

            s.phase += s.spin;
            // A fragment on the floor is pinned at its thickness above it, with vertical speed
            // zeroed and horizontal speed cut to 30 percent. A landing at (0.06, 0, 0.03) leaves
            // 0.0045 squared and slides on; the next tick, drag and the cut leave about 0.00033,
            // and it rests.
            if (s.pos.y < floor + s.thick) {
                s.pos = new Vec3(s.pos.x, floor + s.thick, s.pos.z);
                s.vel = new Vec3(s.vel.x * 0.30, 0.0, s.vel.z * 0.30);
                s.spin *= 0.35;
                if (s.vel.horizontalDistanceSqr() < 0.0006) {
                    s.resting = true;
                    if (firstRestAt < 0) {
                        firstRestAt = age;
                    }
                }
            }
        }
    }

    private double span() {
        return Math.max(0.9, targetBox.getSize());
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Computed once per frame and shared by threads and seams.
        Vec3 lump = lumpPoint();
        threads(buffer, cam, lump, t);
        seams(buffer, cam, camLeft, camUp, lump, t);
        cone(buffer, cam, camLeft, camUp, t);
        muzzle(buffer, cam, camLeft, camUp, t);
    }

    /**
     * Tubes run from each wound to the lump, fading in over the gather and out over the crush plus
     * one tick. With gatherEnd 18, alpha at t 9 is 0.325 before fade.
     */
    private void threads(VertexConsumer buffer, Vec3 cam, Vec3 lump, float t) {
        if (t > crushEnd + 1) return;

        float a = t <= gatherEnd
                ? 0.65F * clamp01(t / Math.max(1, gatherEnd))
                : 0.65F * clamp01(1.0F - (t - gatherEnd) / Math.max(1, crushEnd - gatherEnd + 1));
        a *= fade;
        if (a <= 0.02F) return;
        float tube = (float) (casterH * 0.012);
        for (Wound w : wounds) {
            FxGeometry.cylinder(buffer, cam, woundPoint(w), lump, tube, tube, 4,
                    HEAT, EMBER, a, a * 0.6F);
        }
    }

    private void seams(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, Vec3 c, float t) {
        float h = seamHeat(t);
        if (h <= 0.03F || t > crushEnd + 2) return;
        // Glow band and halo scale with seamHeat; the vice rings appear only once the crush has
        // begun.
        float r = clusterRadius(t);

        FxGeometry.sphereBand(buffer, cam, c, UP, r * 0.8F, -1.5708F, 1.5708F, 3, 12,
                HEAT, EMBER, 0.35F * h * fade, 0.55F * h * fade);

        FxGeometry.puff(buffer, cam, camLeft, camUp, c.x, c.y, c.z, r * 1.9F,
                HEAT, RUST, 0.22F * h * fade, 12);

        float close = t <= gatherEnd
                ? 0.0F : clamp01((t - gatherEnd) / Math.max(1, crushEnd - gatherEnd));
        if (close > 0.02F) {
            // The vice bands tighten in discrete notches every two ticks.
            int notches = Math.max(1, (crushEnd - gatherEnd) / 2);
            // With gatherEnd 18 and crushEnd 28 there are 5 notches. At t 23 the notch is 2 and
            // bite 0.4, so each band shrinks to 0.9 of r times its factor.
            int notch = Math.max(0, Math.min(notches, (int) ((t - gatherEnd) / 2.0F)));
            float bite = notch / (float) notches;
            // Rings lie in the plane perpendicular to the horizontal aim, circling the forward
            // axis.
            Vec3[] f = frame(flat());
            for (float band : VICE_BANDS) {
                float br = r * band * (1.0F - 0.25F * bite);
                for (int i = 0; i < COLLAR_SIDES; i++) {
                    double a0 = 2.0 * Math.PI / COLLAR_SIDES * i;
                    double a1 = 2.0 * Math.PI / COLLAR_SIDES * (i + 1);
                    Vec3 p0 = c.add(f[0].scale(Math.cos(a0) * br)).add(f[1].scale(Math.sin(a0) * br));
                    Vec3 p1 = c.add(f[0].scale(Math.cos(a1) * br)).add(f[1].scale(Math.sin(a1) * br));
                    FxGeometry.cylinder(buffer, cam, p0, p1, r * 0.07F, r * 0.07F, 4,
                            IRON, EMBER, 0.60F * close * fade, 0.40F * close * fade);
                }
            }
        }
    }

    /**
     * Lasts 8 ticks after crushEnd, growing from 0.25 to 1.3 of the muzzle-to-impact distance (at
     * least 1.2) while fading. With distance 6 and k 0.5, reach is 4.65 and rim about 1.44.
     */
    private void cone(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (!burst) return;
        float k = clamp01((t - crushEnd) / 8.0F);
        if (k >= 1.0F) return;
        float left = 1.0F - k;
        double reach = Math.max(1.2, muzzleAt.distanceTo(impactPoint)) * (0.25 + 1.05 * k);
        Vec3 apex = muzzleAt;
        Vec3 mouth = apex.add(burstDir.scale(reach));
        float rim = (float) (reach * Math.tan(CONE_ANGLE));

        FxGeometry.cylinder(buffer, cam, apex, mouth, (float) (casterH * 0.05), rim,
                CONE_SIDES, WHITE_BURST, HEAT, 0.55F * left * fade, 0.10F * left * fade);
        FxGeometry.cylinder(buffer, cam, apex, mouth, (float) (casterH * 0.02), rim * 0.55F,
                CONE_SIDES, WHITE_BURST, EMBER, 0.70F * left * fade, 0.18F * left * fade);

        for (int i = 0; i < CONE_RIBS; i++) {
            // Ribs rotate 0.04 rad per tick.
            Vec3 out = aroundAim(2.0 * Math.PI / CONE_RIBS * i + t * 0.04);
            FxGeometry.segment(buffer, cam, camLeft, camUp, apex, mouth.add(out.scale(rim)),
                    (float) (casterH * 0.03), IRON, 0.65F * left * fade);
        }
    }

    /**
     * At 0.82 per tick, flash falls below the 0.03 cutoff about 18 ticks after being set. spread
     * grows as it decays, widening the disc from 0.18 to 1.08 casterH.
     */
    private void muzzle(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (flash <= 0.03F) return;
        Vec3 at = landed ? impactPoint : muzzleAt;
        float spread = 1.0F - flash;

        FxGeometry.disc(buffer, cam, at, burstDir,
                (float) (casterH * (0.18 + 0.9 * spread)), 14, WHITE_BURST, HEAT,
                0.65F * flash * fade, 0.0F);
        crown(buffer, cam, at, spread);

        FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                0.22F * flash, 0.07F * flash, 5, EMBER, WHITE_BURST,
                0.26F * flash * fade, t * 0.18F);
    }

    /**
     * A tapered cone starting slightly behind the flash point, plus 12 barbs that lengthen and
     * turn a little as the flash spreads.
     */
    private void crown(VertexConsumer buffer, Vec3 cam, Vec3 at, float spread) {
        float a = flash * fade;
        if (a <= 0.02F) return;
        double throat = casterH * (0.10 + 0.55 * spread);
        float rim = (float) (casterH * (0.12 + 0.75 * spread));

        FxGeometry.cylinder(buffer, cam,
                at.subtract(burstDir.scale(throat * 0.35)),
                at.add(burstDir.scale(throat)),
                (float) (casterH * 0.05), rim,
                CONE_SIDES, WHITE_BURST, HEAT, 0.60F * a, 0.12F * a);
        for (int i = 0; i < CROWN_BARBS; i++) {
            Vec3 out = aroundAim(2.0 * Math.PI / CROWN_BARBS * i + spread * 0.7);
            Vec3 base = at.add(out.scale(rim * 0.55)).add(burstDir.scale(throat * 0.45));
            Vec3 tip = base.add(out.scale(casterH * (0.14 + 0.60 * spread)))
                    .add(burstDir.scale(casterH * 0.10));
            FxGeometry.shard(buffer, cam, base, tip, (float) (casterH * 0.035),
                    EMBER, WHITE_BURST, 0.75F * a);
        }
    }

    /**
     * Draws craters, then every fragment that has been born or launched as a shaded box.
     */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {

        Vec3 lump = lumpPoint();
        float lr = clusterRadius(t);

        craters(fog, cam, t);
        for (Scrap s : scrap) {
            if (!s.flying && t < s.born) continue;
            Vec3 at = scrapAt(s, t, lump, lr);
            // Clamped just above restY so the bow or interpolation never sinks a piece below
            // ground.
            if (at.y < restY + 0.02) {
                at = new Vec3(at.x, restY + 0.02, at.z);
            }
            // Settled fragments keep their last simulated phase; others turn with render time.
            double a = s.resting ? s.phase : (t * s.spin + s.phase);
            Vec3 face = s.spinA.scale(Math.cos(a)).add(s.spinB.scale(Math.sin(a))).normalize();

            Vec3 side = face.cross(UP);
            // When face is vertical, X replaces UP; side, up and face then form orthonormal axes.
            side = side.lengthSqr() < 1e-6 ? face.cross(new Vec3(1.0, 0.0, 0.0)).normalize() : side.normalize();
            Vec3 up = side.cross(face).normalize();
            // The seed's low byte picks a fixed tint 35 to 85 percent of the way from rust to
            // iron.
            int color = FxGeometry.lerpColor(RUST, IRON, 0.35F + 0.5F * (float) ((s.seed & 255L) / 255.0));
            torn(fog, cam, at, side.scale(s.wide * 0.5), up.scale(s.len * 0.5),
                    face.scale(s.thick * 0.5), s.barb, s.len, color, DARK_IRON, 0.95F * fade);
        }
    }

    /**
     * Dark shards jut outward at each wound, fading in over two ticks and gone after crushEnd + 1.
     */
    private void craters(VertexConsumer fog, Vec3 cam, float t) {
        if (t > crushEnd + 1) return;
        float a = 0.92F * clamp01(t / 2.0F) * fade;
        if (a <= 0.02F) return;
        for (Wound w : wounds) {
            Vec3 at = woundPoint(w);
            FxGeometry.shard(fog, cam, at, at.add(w.out.scale(casterH * 0.10)),
                    (float) (casterH * 0.030), DARK_IRON, RUST, a);
        }
    }

    /**
     * Returns two perpendicular unit vectors spanning the plane normal to axis. X is the reference
     * when axis is within about 26 degrees of vertical, keeping the cross product well defined; a
     * zero axis is treated as UP.
     */
    private static Vec3[] frame(Vec3 axis) {
        Vec3 a = axis.lengthSqr() < 1.0e-9 ? UP : axis.normalize();
        Vec3 ref = Math.abs(a.y) < 0.9 ? UP : new Vec3(1.0, 0.0, 0.0);
        Vec3 u = a.cross(ref).normalize();
        Vec3 v = a.cross(u).normalize();
        return new Vec3[]{u, v};
    }

    // Draws a shaded box-shaped metal fragment with a barb sticking out of one corner.
    private static void torn(VertexConsumer fog, Vec3 cam, Vec3 center, Vec3 hu, Vec3 hv,
                             Vec3 hw, Vec3 barb, float len, int color, int dark, float alpha) {
        // Corner index bits choose the sign of hu (bit 0), hv (bit 1) and hw (bit 2).
        Vec3[] p = new Vec3[8];
        for (int i = 0; i < 8; i++) {
            p[i] = center.add(hu.scale((i & 1) == 0 ? -1.0 : 1.0))
                    .add(hv.scale((i & 2) == 0 ? -1.0 : 1.0))
                    .add(hw.scale((i & 4) == 0 ? -1.0 : 1.0));
        }

        // Faces in order are -hw, +hw, -hu, +hu, +hv, -hv.
        int[][] faces = {
                {0, 1, 3, 2},
                {4, 6, 7, 5},
                {0, 2, 6, 4},
                {1, 5, 7, 3},
                {2, 3, 7, 6},
                {0, 4, 5, 1},
        };

        // A fixed shade per face toward the dark colour gives depth without lighting.
        float[] shade = {1.0F, 0.35F, 0.75F, 0.50F, 0.85F, 0.25F};
        for (int f = 0; f < 6; f++) {
            int c = FxGeometry.lerpColor(dark, color, shade[f]);
            Vec3 a = p[faces[f][0]];
            Vec3 b = p[faces[f][1]];
            Vec3 d = p[faces[f][2]];
            Vec3 e = p[faces[f][3]];
            FxGeometry.quadFace(fog, cam,
                    a.x, a.y, a.z, b.x, b.y, b.z, d.x, d.y, d.z, e.x, e.y, e.z, c, alpha);
        }

        // Corner 3 is +hu, +hv, -hw; the barb juts 0.55 of len from it.
        Vec3 root = p[3];
        FxGeometry.shard(fog, cam, root, root.add(barb.scale(len * 0.55)),
                len * 0.10F, color, dark, alpha);
    }
}
