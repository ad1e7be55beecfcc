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
 * Apple acid move: the apple is squeezed until its seam splits, then sprays a fan of acid juice down the
 * line of fire. The landing opens a spread of pits on the target's hide (or on the ground on a miss) that
 * keep growing until the etch ends, then darken to dead waste.
 */
final class AppleAcidFx extends AbstractMoveFx {

    private static final int SKIN = 0xFF8FC12A, SKIN_DARK = 0xFF3C5A10, FLESH = 0xFFE9E2A6,
            STEM = 0xFF5A4322, JUICE = 0xFFC7DC46, JUICE_PALE = 0xFFF2FBB4, FIZZ = 0xFFFDFFF0,
            PIT_BROWN = 0xFF432B12, PIT_RIM = 0xFF7D5526, PIT_DEAD = 0xFF3B3831, RESIDUE = 0xFF5C6A2A,
            MIST = 0xFF9EB86C;

    // ── design timings (50-tick beat) ────────────────────────────────────────────
    private static final int SPLIT_TICK = 9;    // the crack opens → the acid starts
    private static final int SPRAY_TICK = 16;   // the fan erupts
    private static final int SPRAY_END = 28;    // the back-spray thins out
    private static final int ETCH_END = 40;     // the corrosion starts settling to waste
    private static final int MOVE_END = 50;
    // ── fan shape ────────────────────────────────────────────────────────────────
    private static final int LANES = 11;
    private static final int LANE_SEGS = 7;
    private static final double FAN_SPREAD = 0.45;   // ±0.45 rad (about ±26°) around the aim line
    // ── apple ────────────────────────────────────────────────────────────────────
    private static final int APPLE_RINGS = 5;   // latitude bands top→bottom
    private static final int APPLE_SIDES = 10;  // longitudinal points per ring
    private static final int SPLIT_SIDES = 2;   // sides per ring left open at the seam once it splits
    // ── pool / pits ──────────────────────────────────────────────────────────────
    private static final int PITS_ON_IMPACT = 9;
    private static final int MAX_PITS = 16;
    // ── fx pools ─────────────────────────────────────────────────────────────────
    private static final int MAX_DROPS = 26;
    private static final int MAX_SPOTS = 14;
    private static final int PIT_SIDES = 8;
    private static final int PIT_BARBS = 4;
    private static final float FIZZ_TICKS = 16f;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static final class Drop {
        Vec3 pos, prev, vel;
        float size;
        int age, life;
    }

    /** A wound on the hide or the ground. It grows until the etch ends, then sits dead. */
    private static final class Pit {
        Vec3 at, normal;
        int born;
        float radius;   // starting radius of the bite (m)
        long seed;      // stable barb orientation
    }

    private static final class Spot {
        Vec3 at;
        int born;
    }

    private final List<Drop> drops = new ArrayList<>();
    private final List<Pit> pits = new ArrayList<>();
    private final List<Spot> spots = new ArrayList<>();

    private final double groundY;
    private final float beatScale;
    private final float[] lanePace = new float[LANES];

    private float grip;    // 0→1 the cup tightening around the apple
    private float split;   // 0→1 seam opening
    private float husk = 1f; // 1→0 the skin, fading out during the spray
    private float fan;     // 0→1 reach of the leading fan front
    private float hit;     // 1 on the landing beat, decays
    private boolean landed;

    AppleAcidFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.groundY = targetBox.minY;
        // Casts longer than 50 ticks keep the design timing (scale 1); casts shorter than 20 ticks
        // still use 0.4, so their late beats can fall past the end of the cast.
        this.beatScale = Math.max(0.4f, Math.min(1f, duration / (float) MOVE_END));
        // Each lane gets a pace of 0.82..1.16, so the faster lanes reach their full front before
        // fan reaches 1 and the arc front is ragged instead of a clean circle.
        for (int i = 0; i < LANES; i++) lanePace[i] = 0.82f + rnd.nextFloat() * 0.34f;
    }

    /** Design tick → this cast's actual tick (never < 1). */
    private int beat(int designTick) {
        // Scales a design tick on the 50-tick beat to this cast's length; beatScale is clamped to
        // 0.4..1, so a 20-tick cast maps SPRAY_TICK 16 to 6 and SPLIT_TICK 9 to round(3.6) = 4.
        // The floor of 1 keeps early beats reachable, since age is compared to these values with
        // ==.
        return Math.max(1, Math.round(designTick * beatScale));
    }

    private Vec3 appleAt() {
        return orbAnchor(mouth().add(dir.scale(0.45)).subtract(0, 0.12, 0));
    }

    private float appleRadius() {
        return 0.34f;
    }

    private Vec3 lateral() {
        Vec3 l = dir.cross(UP);
        // When dir is nearly vertical the cross product with UP vanishes, so a fixed X axis stands
        // in to keep normalize from dividing by zero.
        return l.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : l.normalize();
    }

    private Vec3 seamPoint() {
        return appleAt().add(dir.scale(appleRadius() * (0.9 + split * 0.2)));
    }

    /** Fan source: ahead of the skin, where the juice flashes out. */
    private Vec3 fanOrigin() {
        return appleAt().add(dir.scale(0.3));
    }

    /** Point along fan lane {@code lane} at normalized {@code k} reach and arc {@code front}. */
    private Vec3 fanPoint(int lane, double k, float front) {
        // Spreads the lanes evenly across -FAN_SPREAD..+FAN_SPREAD; with 11 lanes the step is 0.09
        // rad and lane 5 runs straight along dir.
        double ang = -FAN_SPREAD + 2.0 * FAN_SPREAD * (lane / (double) (LANES - 1));
        Vec3 d = dir.scale(Math.cos(ang)).add(lateral().scale(Math.sin(ang)));
        d = d.lengthSqr() < 1e-6 ? dir : d.normalize();
        // Dividing by cos(ang) makes the outer lanes reach farther, so the front ends near a
        // straight line across the aim instead of a circle. The 0.55 floor caps the stretch at
        // about 1.8x if the spread were ever widened.
        double reach = surfaceDist * front * k / Math.max(0.55, Math.cos(ang));
        // The sag grows with k squared, so at full reach a lane falls 11% of surfaceDist below its
        // straight path.
        double sag = surfaceDist * 0.11 * k * k;   // the ballistic drop of juice flung in an arc
        Vec3 at = fanOrigin().add(d.scale(reach)).subtract(0, sag, 0);
        // keep the fan just above the ground
        return at.y < groundY + 0.14 ? new Vec3(at.x, groundY + 0.14, at.z) : at;
    }

    /** 0→1 reach progress of a fan lane — jittered so the arc reads as a living wash. */
    private float laneFront(int lane) {
        // laneFront can reach 1 before fan does, so it is clamped to keep fanPoint from
        // overshooting the lane's full reach.
        return Math.min(1f, fan * lanePace[lane]);
    }

    /** A random point on the target's hide where a pit erupts. */
    private Vec3 onHide() {
        double a = rnd.nextDouble() * Math.PI * 2;
        // the hide sits a hair outside the box
        double hx = targetBox.getXsize() * 0.5 * 1.02, hz = targetBox.getZsize() * 0.5 * 1.02;
        // Pits land only between 20% and 85% of the box height, which keeps them off the feet and
        // the top.
        double y = targetBox.minY + targetBox.getYsize() * (0.2 + rnd.nextDouble() * 0.65);
        return new Vec3(targetCenter.x + Math.cos(a) * hx, y, targetCenter.z + Math.sin(a) * hz);
    }

    private void openPit() {
        Pit p = new Pit();
        p.born = age;
        p.seed = rnd.nextLong();
        p.radius = 0.16f + rnd.nextFloat() * 0.14f;
        if (missed) {
            // ground etch around the impact point
            double a = rnd.nextDouble() * Math.PI * 2;
            // On a miss the pits scatter within a radius of at least 1 m, or the target box size
            // if that is larger.
            double r = rnd.nextDouble() * Math.max(1.0, targetBox.getSize());
            p.at = new Vec3(impactPoint.x + Math.cos(a) * r, groundY + 0.04, impactPoint.z + Math.sin(a) * r);
            p.normal = UP;
        } else {
            Vec3 on = onHide();
            // the wound faces outward from the target, tilted slightly up
            Vec3 n = new Vec3(on.x - targetCenter.x, 0.22, on.z - targetCenter.z);
            p.normal = n.lengthSqr() < 1e-6 ? UP : n.normalize();
            p.at = on;
        }
        pits.add(p);
        while (pits.size() > MAX_PITS) pits.remove(0);
    }

    private void drop(Vec3 at, Vec3 vel, float size, int life) {
        // New drops are silently skipped once MAX_DROPS exist, so bursts late in the move may
        // spawn fewer drops than their loops ask for.
        if (drops.size() >= MAX_DROPS) return;
        Drop d = new Drop();
        d.pos = at;
        d.prev = at;
        d.vel = vel;
        d.size = size;
        d.life = life;
        drops.add(d);
    }

    private void advanceDrops() {
        Iterator<Drop> it = drops.iterator();
        while (it.hasNext()) {
            Drop d = it.next();
            // prev is saved before moving so renderDrops can interpolate between the last two tick
            // positions.
            d.prev = d.pos;
            // Gravity 0.035 per tick plus a 1.5% drag; the drag is applied after gravity, so
            // falling speed levels off near 2.3 per tick.
            d.vel = d.vel.add(0, -0.035, 0).scale(0.985);
            d.pos = d.pos.add(d.vel);
            // Landing is checked before aging, so a drop that reaches the ground on its last tick
            // still leaves a stain.
            if (d.pos.y <= groundY + 0.06) {
                // reached ground: the drop leaves a stain
                Spot sp = new Spot();
                sp.at = new Vec3(d.pos.x, groundY + 0.03, d.pos.z);
                sp.born = age;
                spots.add(sp);
                while (spots.size() > MAX_SPOTS) spots.remove(0);
                // Only about one landing in three plays the drip sound, to avoid a wall of
                // repeats.
                if (rnd.nextInt(3) == 0) sound(d.pos, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.3f, 0.9f + rnd.nextFloat() * 0.5f);
                it.remove();
                continue;
            }
            if (++d.age >= d.life) it.remove();
        }
    }

    @Override
    protected void onTick() {
        // The hit pulse decays by 14% each tick; the reach ring stops drawing once it falls below
        // 0.03, about 23 ticks after the landing.
        hit *= 0.86f;
        advanceDrops();

        // ── grip: the cup tightens around the apple ──────
        if (age <= beat(SPRAY_TICK)) {
            cupSelf(0.55f + grip * 0.50f);
            if (age == 1) {
                sound(appleAt(), SoundEvents.SWEET_BERRY_BUSH_BREAK, 0.9f, 0.8f);
                sound(appleAt(), SoundEvents.CROP_BREAK, 0.8f, 0.7f);
            }
            // Grip ramps linearly from tick 4 and reaches 1 around the spray beat. The max(1, …)
            // guard avoids a zero or negative divisor when a short cast puts the spray beat at
            // tick 3 or earlier.
            if (age > 3) grip = Math.min(1f, grip + 1f / Math.max(1f, beat(SPRAY_TICK) - 3f));
            if (age > 3 && age % 3 == 0) sound(appleAt(), SoundEvents.SLIME_SQUISH, 0.4f, 0.7f + grip * 0.55f);
            // the first crack in the skin
            if (age == beat(SPLIT_TICK)) {
                sound(appleAt(), SoundEvents.SPLASH_POTION_BREAK, 0.85f, 1.15f);
                sound(appleAt(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.6f, 0.75f);
                for (int i = 0; i < 6; i++) {
                    mote(seamPoint().add(jitter(0.08)), dir.scale(0.04).add(jitter(0.03)).add(0, 0.02, 0),
                            12 + rnd.nextInt(6), 0.05f, JUICE_PALE, JUICE, 0.008f, 0.95f);
                }
            }
        }

        // ── release: the seam opens and juice weeps from it ──────────
        if (age > beat(SPLIT_TICK) && age <= beat(SPRAY_TICK)) {
            // Split steps by 0.16 per tick, so it takes 7 ticks to fully open; on short casts the
            // spray can start before the seam is fully open.
            split = Math.min(1f, split + 0.16f);
            if (age % 2 == 0) {
                drop(seamPoint().add(jitter(0.05)).subtract(0, appleRadius() * 0.5, 0),
                        dir.scale(0.02).add(0, -0.03, 0).add(jitter(0.01)),
                        0.075f + rnd.nextFloat() * 0.05f, ETCH_END);
            }
            mote(seamPoint().add(jitter(0.07)), new Vec3(0, -0.05, 0).add(jitter(0.02)),
                    10, 0.045f, JUICE, JUICE_PALE, 0.012f, 0.96f);
        }

        // ── the fan erupts ─────
        if (age == beat(SPRAY_TICK)) {
            // Spray and impact beats are compared with == or a landed flag, so each effect below
            // happens once per cast.
            thrustSelf(0f);
            sound(fanOrigin(), SoundEvents.GENERIC_SPLASH, 1f, 1.3f);
            sound(fanOrigin(), SoundEvents.WIND_CHARGE_THROW, 0.8f, 0.7f);
            sound(fanOrigin(), SoundEvents.SLIME_ATTACK, 0.7f, 0.85f);
        }

        // ── the back-spray: a leading arc that either hits the hide or splats wide, plus juice motes,
        //    mist puffs off the line, and corrosive drips flung ahead of the front ─────────────────────
        if (age > beat(SPRAY_TICK) && age <= beat(SPRAY_END)) {
            braceSelf(0.5f);
            husk = Math.max(0f, husk - 0.18f);
            // Fan rises linearly from 0 just after the spray beat to 1 at the spray end; the
            // max(1, …) guard covers short casts where both beats round to the same tick.
            fan = Math.min(1f, (age - beat(SPRAY_TICK)) / (float) Math.max(1, beat(SPRAY_END) - beat(SPRAY_TICK)));
            if (age % 2 == 0) sound(fanPoint(LANES / 2, 0.5, fan), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.28f, 1.3f + rnd.nextFloat() * 0.5f);
            for (int i = 0; i < 2; i++) {
                int lane = rnd.nextInt(LANES);
                // Drops spawn in the last 15% of a lane's current reach, and their speed follows
                // the lane direction from the 70% point, so they fly ahead of the front.
                Vec3 at = fanPoint(lane, laneFront(lane) * (0.85 + rnd.nextDouble() * 0.15), 1f);
                Vec3 vel = at.subtract(fanPoint(lane, laneFront(lane) * 0.7, 1f)).scale(0.22)
                        .add(0, -0.01, 0);
                drop(at, vel, 0.07f + rnd.nextFloat() * 0.06f, 26);
            }
            for (int i = 0; i < 3; i++) {
                int lane = rnd.nextInt(LANES);
                mote(fanPoint(lane, rnd.nextDouble() * laneFront(lane), 1f).add(jitter(0.12)),
                        dir.scale(0.05).add(jitter(0.03)), 9 + rnd.nextInt(5), 0.05f,
                        rnd.nextBoolean() ? JUICE : JUICE_PALE, JUICE, 0.01f, 0.95f);
            }
            if (age % 3 == 0) {
                int lane = rnd.nextInt(LANES);
                puff(fanPoint(lane, laneFront(lane) * 0.6, 1f), jitter(0.02).add(0, 0.02, 0),
                        18 + rnd.nextInt(8), 0.26f, 0.035f, MIST, 0.22f);
            }
        }

        // ── impact: the fan either reaches the hide or spends itself on the ground ────
        if (age >= beat(SPRAY_END) && !landed) {
            landed = true;
            hit = 1f;
            // Fan is forced to 1 so the spread is at full reach for the dissolve in renderFan,
            // even if the last spray tick left it short.
            fan = 1f;
            strikeTarget(1.4f, AbstractMoveFx.React.WOOZY);
            traumaNear(0.75f, 34);
            sound(impactPoint, SoundEvents.SPLASH_POTION_BREAK, 1f, 0.8f);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.55f, 1.75f);
            sound(impactPoint, SoundEvents.SLIME_ATTACK, 0.9f, 1.25f);
            // the landing burst: the spread of pits, then a ring of falling juice
            for (int i = 0; i < PITS_ON_IMPACT; i++) openPit();
            for (int i = 0; i < 26; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
                mote(impactPoint, out.scale(0.16 + rnd.nextDouble() * 0.26).add(0, 0.14, 0),
                        16 + rnd.nextInt(12), 0.06f, rnd.nextInt(3) == 0 ? FIZZ : JUICE, JUICE_PALE, 0.02f, 0.95f);
            }
            for (int i = 0; i < 8; i++) {
                drop(impactPoint.add(jitter(0.3)),
                        aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.1 + rnd.nextDouble() * 0.12)
                                .add(0, 0.1 + rnd.nextDouble() * 0.1, 0),
                        0.07f + rnd.nextFloat() * 0.05f, 34);
            }
            for (int i = 0; i < 6; i++) {
                puff(impactPoint.add(jitter(0.4)), jitter(0.03).add(0, 0.05, 0),
                        22 + rnd.nextInt(10), 0.3f, 0.045f, MIST, 0.3f);
            }
        }

        // ── burn: pits keep being opened and bubble until the etch ends ───────────────────
        if (landed && age < beat(ETCH_END)) {
            pressTarget(0.22f);
            // another pit every other tick
            if (age % 2 == 0) openPit();
            // bubbles and a wisp in the wounds
            if (age % 3 == 0) {
                sound(impactPoint, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.3f, 1.5f + rnd.nextFloat() * 0.4f);
                // Falls back to the impact point when no pit exists yet, to avoid an index on an
                // empty list.
                mote(pits.isEmpty() ? impactPoint : pits.get(rnd.nextInt(pits.size())).at,
                        new Vec3(0, 0.05, 0).add(jitter(0.02)), 12, 0.045f, FIZZ, JUICE_PALE, -0.002f, 0.96f);
            }
            if (age % 5 == 0) puff(onHide(), new Vec3(0, 0.04, 0).add(jitter(0.02)), 20, 0.24f, 0.035f, MIST, 0.22f);
        }

        // ── the acid stops: the pits turn to waste ──────────────────────────
        if (age == beat(ETCH_END)) {
            sound(targetCenter, SoundEvents.FIRE_EXTINGUISH, 0.5f, 1.55f);
            sound(targetCenter, SoundEvents.SLIME_SQUISH, 0.4f, 0.65f);
        }
        // These trailing drips keep the pits alive after the etch, with drops capped by MAX_DROPS
        // like all others.
        if (age > beat(ETCH_END) && age % 5 == 0 && !pits.isEmpty()) {
            // a last drip from a random pit
            Pit p = pits.get(rnd.nextInt(pits.size()));
            drop(p.at, new Vec3(0, -0.02, 0).add(jitter(0.01)), 0.055f, 30);
        }
    }

    @Override
    protected void renderCore(VertexConsumer b, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderSeam(b, cam, camLeft, camUp, t);
        renderFan(b, cam, camLeft, camUp, t);
        renderDrops(b, cam, t);
        renderFizz(b, cam, camLeft, camUp, t);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderApple(fog, cam);
        renderPits(fog, cam, t);
        // residue stains on the ground, drying out over time
        for (Spot s : spots) {
            // Stains fade over 40 ticks but never below 25% strength, so old spots stay visible
            // until they are evicted.
            float dry = Math.max(0.25f, 1f - (t - s.born) / 40f);
            FxGeometry.disc(fog, cam, s.at, UP, 0.22f, 7,
                    FxGeometry.lerpColor(RESIDUE, PIT_DEAD, 1f - dry), PIT_DEAD, 0.6f * dry * fade, 0.1f * dry * fade);
        }
    }

    // ── the apple: the suction cup that tears itself open ────────────────────────────────────────────

    /** The apple skin: a pear-tapered spheroid squeezed by the grip, left open at the seam once it
     *  splits. */
    private void renderApple(VertexConsumer fog, Vec3 cam) {
        float a = husk * fade;
        // Below 3% alpha the apple draws nothing, which also skips all of its geometry once the
        // husk has faded.
        if (a <= 0.03f) return;
        Vec3 at = appleAt();
        Vec3 press = lateral();
        Vec3 depth = UP.cross(press).normalize();
        float r = appleRadius() * (0.9f + 0.15f * husk);   // the shell shrinks as it empties
        float squeeze = 1f - 0.46f * grip;          // the bell dips wide and flat when sucking
        float swell = 1f + 0.26f * grip;

        for (int ring = 0; ring < APPLE_RINGS; ring++) {
            // Latitudes run from -π/2 to +π/2 in APPLE_RINGS equal bands, so with 5 rings each
            // band spans 36°.
            double l0 = -Math.PI / 2 + Math.PI * ring / APPLE_RINGS;
            double l1 = -Math.PI / 2 + Math.PI * (ring + 1) / APPLE_RINGS;
            int c0 = FxGeometry.lerpColor(SKIN_DARK, SKIN, ring / (float) APPLE_RINGS);
            int c1 = FxGeometry.lerpColor(SKIN_DARK, SKIN, (ring + 1) / (float) APPLE_RINGS);
            for (int s = 0; s < APPLE_SIDES; s++) {
                // Once the seam starts to open, the first SPLIT_SIDES columns are skipped. The -1
                // offset in the angle centers that gap on the side facing the seam.
                if (split > 0.05f && s < SPLIT_SIDES) continue;   // peeled back at the seam — no quads
                double t0 = Math.PI / 2 + 2 * Math.PI / APPLE_SIDES * (s - 1.0);
                double t1 = t0 + 2 * Math.PI / APPLE_SIDES;
                Vec3 p00 = skinPoint(at, press, depth, r, squeeze, swell, l0, t0);
                Vec3 p01 = skinPoint(at, press, depth, r, squeeze, swell, l0, t1);
                Vec3 p11 = skinPoint(at, press, depth, r, squeeze, swell, l1, t1);
                Vec3 p10 = skinPoint(at, press, depth, r, squeeze, swell, l1, t0);
                FxGeometry.quadShaded(fog, cam, p00.x, p00.y, p00.z, c0, 0.95f * a,
                        p01.x, p01.y, p01.z, c0, 0.95f * a, p11.x, p11.y, p11.z, c1, 0.95f * a,
                        p10.x, p10.y, p10.z, c1, 0.95f * a);
            }
        }
        // stem pokes out the top so it always reads as an apple
        Vec3 crown = at.add(0, r * 0.82, 0);
        FxGeometry.shard(fog, cam, crown, crown.add(0, r * 0.62, 0).add(depth.scale(r * 0.14)),
                r * 0.10f, STEM, STEM, 0.95f * a);

        if (split > 0.05f) {
            Vec3 seam = seamPoint();
            // the lips peel away from the seam along the pressing axis, the darker rind facing down
            for (int side = -1; side <= 1; side += 2) {
                Vec3 lip = seam.add(press.scale(side * r * (0.22 + split * 0.30)));
                Vec3 out = lip.subtract(0, r * 0.7, 0);
                FxGeometry.shard(fog, cam, out, lip.add(0, r * 0.75, 0), r * 0.16f,
                        SKIN_DARK, SKIN, 0.95f * a);
            }
            // the white core, exposed between the lips
            FxGeometry.disc(fog, cam, seam.subtract(dir.scale(r * 0.22)), dir, r * 0.55f * split, 8,
                    FLESH, SKIN_DARK, 0.5f * a, 0.4f * a);
        }
    }

    private Vec3 skinPoint(Vec3 at, Vec3 press, Vec3 depth, float r, float squeeze, float swell, double lat, double theta) {
        // squashed sphere in the pressed frame, with a slight pear taper
        double profile = Math.cos(lat) * (1.0 + 0.16 * Math.cos(2 * lat));
        double h = Math.sin(lat) * (1.0 - 0.16 * Math.cos(2 * lat) * Math.abs(Math.sin(lat)));
        // Squeeze narrows only the press axis while swell widens depth and height, so at full grip
        // the shell is 0.54 wide by 1.26 deep and tall.
        double x = profile * Math.cos(theta) * r * squeeze;
        double z = profile * Math.sin(theta) * r * swell;
        double y = h * r * swell;
        return at.add(press.scale(x)).add(depth.scale(z)).add(0, y, 0);
    }

    /** The seam opening: juice-soaked lips and a string of juice hanging below. */
    private void renderSeam(VertexConsumer b, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (split <= 0.05f || husk <= 0.05f) return;
        float a = split * husk * fade;
        Vec3 seam = seamPoint();
        Vec3 press = lateral();
        float r = appleRadius();
        // torn rims hanging along the cleft
        for (int side = -1; side <= 1; side += 2) {
            Vec3 lipRoot = seam.add(press.scale(side * r * 0.22)).subtract(0, r * 0.6, 0);
            Vec3 lipTip = seam.add(press.scale(side * r * (0.3 + split * 0.45)))
                    .add(dir.scale(r * 0.3)).add(0, r * 0.7, 0);
            FxGeometry.shard(b, cam, lipRoot, lipTip, r * 0.18f, JUICE_PALE, JUICE, 0.85f * a);
        }
        // wobbling string of juice hanging under the seam
        int pts = 6;
        Vec3[] rope = new Vec3[pts];
        for (int i = 0; i < pts; i++) {
            double k = i / (double) (pts - 1);
            // The wobble grows with k, so the root of the string stays fixed under the seam and
            // the tip sways the most.
            double wob = Math.sin(t * 0.5 + k * 3.4) * r * 0.16 * k;
            rope[i] = seam.subtract(0, r * 0.45 + k * r * 2.1, 0)
                    .add(lateral().scale(wob)).add(dir.scale(k * r * 0.35));
        }
        FxGeometry.ribbon(b, cam, camLeft, camUp, rope, r * 0.36f, r * 0.10f, JUICE_PALE, JUICE,
                0.80f * a, 0.20f * a);
    }

    // ── the back-spray fan ────────────────────────────────────────────────────────

    /** Per lane a ribbon along its crest, with shaded quads filling the gap to the next lane. */
    private void renderFan(VertexConsumer b, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Skipped on dying as well as when the fan has not yet spread.
        if (fan <= 0.02f || dying) return;
        // After landing the fan dissolves over 8 ticks, counted in render time from the scaled
        // spray end.
        float dissolve = landed ? Math.max(0f, 1f - (t - beat(SPRAY_END)) / 8f) : 1f;
        if (dissolve <= 0.02f) return;
        float a = dissolve * fade;
        Vec3[] crest = new Vec3[LANE_SEGS + 1];
        for (int lane = 0; lane < LANES; lane++) {
            float front = laneFront(lane);
            // Lanes barely started draw nothing, and the sheet to a neighbour is drawn only when
            // both lanes have visible reach.
            if (front <= 0.02f) continue;
            // Points along the crest are sampled at the lane's current front, so the sheet grows
            // out from the origin instead of appearing at full length.
            for (int i = 0; i <= LANE_SEGS; i++) crest[i] = fanPoint(lane, i / (double) LANE_SEGS, front);
            // the core ribbon — the beam of juice
            FxGeometry.ribbon(b, cam, camLeft, camUp, crest, 0.10f, 0.26f, JUICE_PALE, JUICE, 0.55f * a, 0.30f * a);
            // a shaded sheet between this lane and the next
            if (lane == LANES - 1) continue;
            float next = laneFront(lane + 1);
            if (next <= 0.02f) continue;
            for (int i = 0; i < LANE_SEGS; i++) {
                double k0 = i / (double) LANE_SEGS, k1 = (i + 1) / (double) LANE_SEGS;
                Vec3 a0 = fanPoint(lane, k0, front), a1 = fanPoint(lane, k1, front);
                Vec3 b0 = fanPoint(lane + 1, k0, next), b1 = fanPoint(lane + 1, k1, next);
                int cIn = FxGeometry.lerpColor(JUICE_PALE, JUICE, (float) k0);
                int cOut = FxGeometry.lerpColor(JUICE_PALE, JUICE, (float) k1);
                float aIn = 0.34f * a * (1f - (float) k0 * 0.35f), aOut = 0.46f * a;
                FxGeometry.quadShaded(b, cam, a0.x, a0.y, a0.z, cIn, aIn, b0.x, b0.y, b0.z, cIn, aIn,
                        b1.x, b1.y, b1.z, cOut, aOut, a1.x, a1.y, a1.z, cOut, aOut);
            }
        }
    }

    // ── corrosive drips & splat spots ────────────────────────────────────────────────────────────────

    private void renderDrops(VertexConsumer b, Vec3 cam, float t) {
        if (drops.isEmpty()) return;
        // Interpolation is clamped to 0..1, so a render time before or well after the current tick
        // never extrapolates the drop.
        float partial = Math.max(0f, Math.min(1f, t - age));
        for (Drop d : drops) {
            Vec3 at = d.prev.lerp(d.pos, partial);
            // teardrop stretched back along its travel
            Vec3 back = d.vel.lengthSqr() < 1e-6 ? UP : d.vel.normalize().scale(-1);
            FxGeometry.shard(b, cam, at.add(back.scale(d.size * 2.4)), at, d.size * 0.8f,
                    JUICE, JUICE_PALE, 0.9f * fade);
        }
    }

    /** Impact reach ring, plus the fresh fizz over each newly opened pit. */
    private void renderFizz(VertexConsumer b, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (hit > 0.03f) {
            // the reach ring spreads out from the impact as the hit decays
            MoveFxDraw.camRing(b, cam, camLeft, camUp, impactPoint,
                    (float) (Math.max(0.8, targetBox.getSize()) * (0.5 + (1f - hit) * 1.6)),
                    0.18f, JUICE_PALE, 0.55f * hit * fade, 24);
        }
        for (Pit p : pits) {
            float since = t - p.born;
            // Pits opened after the render time are skipped so none appear before they exist.
            if (since < 0) continue;
            // The fizz fades out over FIZZ_TICKS (16) after a pit opens.
            float boil = Math.max(0f, 1f - since / FIZZ_TICKS);
            if (boil <= 0.03f) continue;
            float r = p.radius * pitGrow(pitLive(p, since));
            Vec3 c = p.at.add(p.normal.scale(0.07));
            // the inpoured liquid: a bright puddle filling the bite, gone quickly
            FxGeometry.disc(b, cam, c, p.normal, r * 1.3f, 8, FIZZ, JUICE_PALE, 0f, 0.55f * boil * fade);
            if (since < 5f) {
                // the first pop of fizz, dying down quickly
                FxGeometry.disc(b, cam, p.at.add(p.normal.scale(0.05)), p.normal, r * 0.8f, 8,
                        FIZZ, JUICE, 0.5f * (1f - since / 5f) * fade, 0f);
            }
        }
    }

    /** Age used for a pit's growth: it stops growing once the etch ends. */
    private float pitLive(Pit p, float since) {
        // Growth age is clamped to the time left until the etch end, so pits freeze at their size
        // then. A pit born after the etch end stays at its starting radius.
        return Math.min(since, Math.max(0, beat(ETCH_END) - p.born));
    }

    /** Bite growth by age since the wound opened: the acid bites out fast over the first 6 ticks,
     *  then the rim keeps creeping outward for 14 more. */
    private float pitGrow(float since) {
        float open = Math.min(1f, since / 6f);
        float creep = Math.min(1f, Math.max(0f, since - 6f) / 14f);
        // Radius multiplier grows from 1 to 1.9 over 6 ticks, then to 2.6 after 20; e.g. at 13
        // ticks it is 1 + 0.9 + 0.35 = 2.25.
        return 1f + open * 0.9f + creep * 0.7f;
    }

    // ── the pits ───────────────────────────────────────────────

    private void renderPits(VertexConsumer fog, Vec3 cam, float t) {
        // Every pit turns from brown to dead grey together over 8 ticks after the etch end,
        // whatever its age.
        int body = FxGeometry.lerpColor(PIT_BROWN, PIT_DEAD, Math.min(1f, Math.max(0f, t - beat(ETCH_END)) / 8f));
        for (Pit p : pits) {
            float since = t - p.born;
            if (since < 0) continue;
            float r = p.radius * pitGrow(pitLive(p, since));
            Vec3 c = p.at.add(p.normal.scale(0.03));
            // the depressed void
            FxGeometry.disc(fog, cam, c, p.normal, r, PIT_SIDES, body, PIT_RIM, 0.9f * fade, 0.3f * fade);
            // barbs around the rim, in a stable per-pit orientation
            Random rr = new Random(p.seed);
            Vec3 u = p.normal.cross(UP);
            u = u.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : u.normalize();
            Vec3 v = p.normal.cross(u).normalize();
            for (int i = 0; i < PIT_BARBS; i++) {
                // Barbs sit a quarter turn apart, each with a random offset of up to one radian.
                double a = (Math.PI / 2) * i + rr.nextDouble();
                Vec3 out = u.scale(Math.cos(a)).add(v.scale(Math.sin(a)));
                Vec3 root = p.at.add(p.normal.scale(0.03)).add(out.scale(r * 0.95));
                FxGeometry.shard(fog, cam, root, root.add(out.scale(r * 0.35))
                                .add(p.normal.scale(r * 0.4)), r * 0.22f, PIT_RIM, body, 0.85f * fade);
            }
        }
    }
}
