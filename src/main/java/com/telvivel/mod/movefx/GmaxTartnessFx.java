/*
 * Plays a timed acid-apple attack effect. onTick advances by age and mutates three lists (flying
 * apples, ground and body splats, falling crown drops) plus the single great apple; the render
 * passes read those lists and interpolate each moving object from prev to its current position
 * using the partial tick. Small apples fly during the first 24 ticks and turn into splats on
 * landing. The great apple launches at tick 40 and bursts after 8 ticks into a geyser that lasts
 * 14 ticks and sheds crown drops. From markStart the target gets rings, drips and steam until
 * shortly before the end.
 */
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
 * Gigantamax Tartness: a volley of spat apples that burst into acid splats on the ground and on the target,
 * then a great apple that bursts on impact into an acid geyser whose crown rains acid drops back down,
 * after which acid rings and drips mark the target.
 */
final class GmaxTartnessFx extends AbstractMoveFx {

    private static final int ACID = 0xFF8CE02A;
    private static final int ACID_DARK = 0xFF3E6A12;
    private static final int YELLOW_GREEN = 0xFFD2F53C;
    private static final int PALE_ACID = 0xFFE8FFB0;
    private static final int WHITE_ACID = 0xFFFDFFF0;
    private static final int CHAR = 0xFF15130C;
    private static final int CHAR_EDGE = 0xFF3A3420;
    private static final int STEM_BROWN = 0xFF5A4322;
    private static final int STEAM = 0xFF9FC070;

    /**
     * Spitting happens on odd ticks 1 through 23, which gives 12 volleys of four spit attempts
     * each.
     */
    private static final int SPIT_END = 24;
    private static final int SPIT_PER_PAIR = 4;
    private static final int FLIGHT_MIN = 9;
    private static final int FLIGHT_RANGE = 5;
    private static final int GREAT_LAUNCH = 40;
    private static final int GREAT_FLIGHT = 8;
    private static final int GEYSER_TICKS = 14;
    private static final int MAX_APPLES = 24;
    private static final int MAX_SPLATS = 20;
    private static final int APPLE_RINGS = 2;
    private static final int APPLE_SIDES = 7;
    private static final int CROWN_PANELS = 10;
    private static final int CROWN_DROPS = 20;
    private static final int ACID_RUNS = 6;

    private static final float RUN_TICKS = 4f;
    private static final float GEYSER_HEIGHT = 10f;

    /**
     * One small or great apple. prev holds last tick's position so rendering can interpolate
     * between it and at.
     */
    private static final class Apple {
        Vec3 from;
        Vec3 to;
        Vec3 at;
        Vec3 prev;
        int born;
        int flight;
        double yaw;
        double spin;
        float size;
        boolean onBody;
    }

    /**
     * A lasting acid mark. normal orients body splats, and drip is the point on the ground below a
     * body hit; it stays null for ground splats.
     */
    private static final class Splat {
        Vec3 at;
        Vec3 normal;
        Vec3 drip;
        int born;
        float radius;
        boolean onBody;
    }

    /**
     * Free-falling drop thrown from the geyser crown; vel is changed each tick by gravity and
     * drag.
     */
    private static final class CrownDrop {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        float size;
    }

    /**
     * These lists are filled and trimmed in onTick and only read by the render methods.
     */
    private final List<Apple> apples = new ArrayList<>();
    private final List<Splat> splats = new ArrayList<>();
    private final List<CrownDrop> crown = new ArrayList<>();
    /**
     * axis is the horizontal direction from source to target, and lateral is that direction turned
     * 90 degrees in the horizontal plane.
     */
    private final Vec3 axis;
    private final Vec3 lateral;
    private final double fieldLength;
    private final double groundY;
    private final int markStart;
    private final int markFade;
    private final int dripEnd;
    /**
     * Random per-panel phase that keeps the crown wobble out of step. The first six values also
     * rotate the burst spokes.
     */
    private final float[] panelPhase = new float[CROWN_PANELS];

    private Apple great;
    private Vec3 geyserAt;
    /**
     * A value of -1 means the great apple has not burst yet; once set, the great apple stops
     * moving and stops being drawn.
     */
    private int geyserBorn = -1;
    private float burstGlow;

    GmaxTartnessFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Both points are compared on the horizontal plane only, so the source's height plays no
        // part in axis.
        Vec3 feet = new Vec3(source.x, targetBox.minY, source.z);
        Vec3 run = ground().subtract(feet);
        Vec3 flat = new Vec3(run.x, 0, run.z);
        // If the source stands straight above the target, the run is almost zero length, so a
        // fixed +X axis is used to avoid normalizing a zero vector.
        axis = flat.lengthSqr() > 1.0E-6 ? flat.normalize() : new Vec3(1, 0, 0);
        lateral = new Vec3(-axis.z, 0, axis.x);
        fieldLength = Math.max(6d, flat.length());
        groundY = targetBox.minY;
        // Marks begin at tick 52 at the latest, and earlier on short effects: with duration 60,
        // markStart is 36.
        markStart = Math.min(52, duration - 24);
        markFade = duration - 4;
        dripEnd = duration - 4;
        for (int i = 0; i < CROWN_PANELS; i++) {
            panelPhase[i] = rnd.nextFloat() * (float)(Math.PI * 2);
        }
    }

    /**
     * Body width uses the box size but never less than 1.2, so tiny targets still get a readable
     * spread.
     */
    private double bodyW() {
        return Math.max(1.2D, targetBox.getSize());
    }

    private double bodyH() {
        return Math.max(1.5D, targetBox.getYsize());
    }

    private Vec3 spitMouth() {
        return mouth().add(dir.scale(0.3D));
    }

    private void spit() {
        // At most 24 apples are in the air at once. Any spit beyond that is dropped, so later
        // volleys may launch fewer than four.
        if (apples.size() >= MAX_APPLES) return;
        Apple a = new Apple();
        a.from = spitMouth().add(jitter(0.2D));
        // About 3 in 10 apples aim at the target's body and the rest aim at the ground.
        a.onBody = rnd.nextInt(10) < 3;
        if (a.onBody) {
            a.to = onTargetBody();
        } else {
            // The ground spread is clamped from both sides. For example, with fieldLength 10 and
            // bodyW 1.2, min(6, 3.12) becomes max(4, 3.12) = 4, so side lies in [-4, 4). Along
            // uses the same clamp to get 5 and lies in [-2.25, 2.75), which leans the spread past
            // the target along axis.
            double side = (rnd.nextDouble() - 0.5D) * 2.0D * Math.max(4.0D, Math.min(fieldLength * 0.6D, bodyW() * 2.6D));
            double along = (rnd.nextDouble() - 0.45D) * Math.max(5.0D, Math.min(fieldLength * 0.5D, bodyW() * 2.8D));
            a.to = ground().add(lateral.scale(side)).add(axis.scale(along)).add(0, 0.12D, 0);
        }
        a.at = a.from;
        a.prev = a.from;
        a.born = age;
        // Flight lasts 9 to 13 ticks.
        a.flight = FLIGHT_MIN + rnd.nextInt(FLIGHT_RANGE);
        a.yaw = rnd.nextDouble() * Math.PI * 2.0D;
        a.spin = 0.22D + rnd.nextDouble() * 0.3D;
        a.size = (float)(0.32D + rnd.nextDouble() * 0.22D);
        apples.add(a);
    }

    private Vec3 flightPoint(Apple a, float f) {
        // The arc height follows sin(f·π), so it is zero at both ends and peaks halfway. A
        // 10-block flight peaks at max(1.2, 1.8) = 1.8 blocks.
        double lift = Math.sin(f * Math.PI) * Math.max(1.2D, a.from.distanceTo(a.to) * 0.18D);
        return a.from.add(a.to.subtract(a.from).scale(f)).add(0, lift, 0);
    }

    private void advanceApples() {
        Iterator<Apple> it = apples.iterator();
        while (it.hasNext()) {
            Apple a = it.next();
            // f is clamped to 1. Because onTick calls this method before spit, a new apple is
            // first moved on the tick after it is born, at f = 1/flight.
            float f = Math.min(1f, (age - a.born) / (float) a.flight);
            // The old position must be saved before moving, or renderApples would have nothing to
            // interpolate from.
            a.prev = a.at;
            a.at = flightPoint(a, f);
            a.yaw += a.spin;
            if (age % 2 == 0 && rnd.nextInt(3) == 0) {
                mote(a.at.add(jitter(a.size * 0.6D)), a.at.subtract(a.prev).scale(-0.25D).add(jitter(0.02D)),
                        8 + rnd.nextInt(5), 0.045f, ACID, YELLOW_GREEN, 0.005f, 0.95f);
            }
            // Landing happens at f = 1, where the arc lift is zero, so the splat sits exactly on
            // the target point. The iterator removes the apple so it is not drawn again.
            if (f >= 1f) {
                splat(a);
                it.remove();
            }
        }
    }

    private void splat(Apple a) {
        // The splat radius scales with apple size. An apple of size 0.4 leaves a 1.04 splat on the
        // body or a 1.36 splat on the ground.
        Splat s = splatAt(a.to, a.onBody, a.size * (a.onBody ? 2.6f : 3.4f));
        Vec3 at = s.at;
        if (a.onBody) {
            // Only body hits call strikeTarget and traumaNear; ground hits give sound and
            // particles only.
            strikeTarget(0.5f);
            traumaNear(0.08f, 24);
        }
        sound(at, SoundEvents.SLIME_ATTACK, 0.7f, 1.2f + rnd.nextFloat() * 0.4f);
        if (rnd.nextInt(2) == 0) sound(at, SoundEvents.FIRE_EXTINGUISH, 0.5f, 1.5f + rnd.nextFloat() * 0.4f);
        if (rnd.nextInt(3) == 0) sound(at, SoundEvents.BREWING_STAND_BREW, 0.45f, 1.3f);
        for (int i = 0; i < SPIT_PER_PAIR; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2.0D;
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            mote(at.add(0, 0.10D, 0), out.scale(0.08D + rnd.nextDouble() * 0.14D).add(0, 0.12D, 0),
                    14 + rnd.nextInt(8), 0.055f, ACID, YELLOW_GREEN, 0.022f, 0.95f);
        }
        for (int i = 0; i < 3; i++) {
            puff(at.add(jitter(0.25D)).add(0, 0.12D, 0),
                    new Vec3(0, 0.05D + rnd.nextDouble() * 0.04D, 0).add(jitter(0.02D)),
                    22 + rnd.nextInt(10), 0.30f, 0.045f, STEAM, 0.28f);
        }
    }

    /**
     * Builds a splat, records it and returns it. Body splats keep the hit point, while ground
     * splats are snapped to just above groundY whatever the hit height.
     */
    private Splat splatAt(Vec3 hit, boolean onBody, float radius) {
        Splat s = new Splat();
        s.born = age;
        s.radius = radius;
        s.onBody = onBody;
        if (onBody) {
            s.at = hit;
            // The body normal points horizontally away from the target centre and is tilted upward
            // by a fixed 0.25.
            Vec3 n = new Vec3(hit.x - targetCenter.x, 0.25D, hit.z - targetCenter.z);
            s.normal = n.lengthSqr() < 1.0E-6 ? new Vec3(0, 1, 0) : n.normalize();
            s.drip = new Vec3(hit.x, groundY + 0.05D, hit.z);
        } else {
            s.at = new Vec3(hit.x, groundY + 0.05D, hit.z);
            s.normal = new Vec3(0, 1, 0);
        }
        splats.add(s);
        // The oldest splats are removed first so the list holds at most 20. In busy moments early
        // splats vanish before their glow or char disc has faded.
        while (splats.size() > MAX_SPLATS) {
            splats.remove(0);
        }
        return s;
    }

    @Override
    protected void onTick() {
        burstGlow *= 0.88f;
        advanceApples();
        advanceCrown();

        if (age == 1) {
            channelSelf(44f);
            sound(source, SoundEvents.PLAYER_BURP, 1.0f, 0.6f);
            sound(source, SoundEvents.SLIME_SQUISH, 0.9f, 1.3f);
            sound(source, SoundEvents.SWEET_BERRY_BUSH_BREAK, 0.9f, 0.7f);
        }

        // The spit phase runs from tick 1 through tick 24, and apples are released only on odd
        // ticks.
        if (age <= SPIT_END) {
            braceSelf(0.6f);
            if (age % 2 == 1) {
                thrustSelf(0);
                for (int i = 0; i < SPIT_PER_PAIR; i++) {
                    spit();
                }
                sound(source, SoundEvents.SPLASH_POTION_THROW, 0.55f, 1.2f + rnd.nextFloat() * 0.35f);
            }
        }

        // The null check makes the great apple launch only once, even if age were to repeat this
        // value.
        if (age == GREAT_LAUNCH && great == null) {
            great = new Apple();
            great.from = spitMouth();
            great.to = impactPoint;
            great.at = great.from;
            great.prev = great.from;
            great.born = age;
            great.flight = GREAT_FLIGHT;
            great.yaw = rnd.nextDouble() * Math.PI * 2.0D;
            great.spin = 0.16D;
            // The great apple is at least 1.1 blocks in radius and grows with target width.
            great.size = (float) Math.max(1.1D, bodyW() * 0.42D);
            great.onBody = true;
            thrustSelf(0);
            sound(source, SoundEvents.PLAYER_BURP, 1.0f, 0.45f);
            sound(source, SoundEvents.SPLASH_POTION_THROW, 1.0f, 0.6f);
            sound(source, SoundEvents.SLIME_JUMP, 0.9f, 0.5f);
        }
        // The great apple is stepped until it bursts. Launched at tick 40 with an 8-tick flight, f
        // reaches 1 at tick 48.
        if (great != null && geyserBorn < 0) {
            float f = Math.min(1f, (age - great.born) / (float) great.flight);
            great.prev = great.at;
            great.at = flightPoint(great, f);
            great.yaw += great.spin;
            for (int i = 0; i < 2; i++) {
                mote(great.at.add(jitter(great.size * 0.8D)), jitter(0.05D),
                        10 + rnd.nextInt(6), 0.07f, ACID, YELLOW_GREEN, 0.01f, 0.95f);
            }
            if (f >= 1f) burstGreat();
        }

        if (age == markStart) {
            sound(targetCenter, SoundEvents.FIRE_EXTINGUISH, 0.9f, 1.6f);
            sound(targetCenter, SoundEvents.BREWING_STAND_BREW, 0.8f, 0.9f);
            sound(targetCenter, SoundEvents.AMETHYST_BLOCK_CHIME, 0.6f, 0.5f);
        }
        // The mark phase runs from markStart up to but not including dripEnd.
        if (age >= markStart && age < dripEnd) {
            pressTarget(0.25f);
            if (age % 4 == 0) {
                Vec3 from = onTargetBody();
                // The body point is passed as a ground splat, so splatAt drops it to groundY and
                // the drip lands under the body.
                splatAt(from, false, 0.35f + rnd.nextFloat() * 0.3f);
                mote(from, new Vec3(0, -0.10D, 0).add(jitter(0.02D)),
                        14 + rnd.nextInt(8), 0.05f, ACID, ACID_DARK, 0.02f, 0.97f);
            }
            if (age % 7 == 0) {
                sound(targetCenter, SoundEvents.SLIME_ATTACK, 0.35f, 1.5f + rnd.nextFloat() * 0.3f);
                puff(onTargetBody(), new Vec3(0, 0.04D, 0).add(jitter(0.02D)), 22, 0.28f, 0.04f, STEAM, 0.24f);
            }
        }
    }

    private void burstGreat() {
        // At f = 1 the flight point is the launch target, impactPoint, so the geyser rises there.
        geyserAt = great.at;
        geyserBorn = age;
        burstGlow = 1f;
        strikeTarget(1.4f, React.SCORCH);
        traumaNear(0.7f, 38);
        sound(geyserAt, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 1.25f);
        sound(geyserAt, SoundEvents.SLIME_BLOCK_BREAK, 1.0f, 0.5f);
        sound(geyserAt, SoundEvents.GENERIC_SPLASH, 1.0f, 1.4f);
        sound(geyserAt, SoundEvents.FIRE_EXTINGUISH, 1.0f, 0.8f);

        // 40 motes burst outward from the apple's surface, each with an added upward kick of 0.22
        // to 0.42.
        for (int i = 0; i < 40; i++) {
            Vec3 out = jitter(1.0D).normalize();
            mote(geyserAt.add(out.scale(great.size * 0.6D)),
                    out.scale(0.12D + rnd.nextDouble() * 0.22D).add(0, 0.22D + rnd.nextDouble() * 0.20D, 0),
                    22 + rnd.nextInt(16), 0.08f, rnd.nextInt(3) == 0 ? PALE_ACID : ACID, YELLOW_GREEN, 0.028f, 0.96f);
        }
        for (int i = 0; i < 12; i++) {
            puff(geyserAt.add(jitter(0.7D)), jitter(0.04D).add(0, 0.07D, 0),
                    28 + rnd.nextInt(14), 0.42f, 0.06f, STEAM, 0.34f);
        }
        for (int i = 0; i < 6; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2.0D;
            // Six ground splats are placed around ground(). The x and z distances each use their
            // own random factor between 1 and 1 + bodyW, so the pattern is scattered rather than a
            // true circle.
            splatAt(ground().add(Math.cos(ang) * (1.0D + rnd.nextDouble() * bodyW()), 0,
                    Math.sin(ang) * (1.0D + rnd.nextDouble() * bodyW())), false, 0.8f + rnd.nextFloat() * 0.9f);
        }
        // Crown drops start near 90% of the geyser height, 9 blocks above the ground, on a circle
        // of radius bodyW/2.
        Vec3 crownAt = new Vec3(geyserAt.x, groundY + GEYSER_HEIGHT * 0.9D, geyserAt.z);
        for (int i = 0; i < CROWN_DROPS; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2.0D;
            CrownDrop d = new CrownDrop();
            d.pos = crownAt.add(Math.cos(ang) * bodyW() * 0.5D, rnd.nextDouble() * 0.6D, Math.sin(ang) * bodyW() * 0.5D);
            d.prev = d.pos;
            d.vel = new Vec3(Math.cos(ang), 0, Math.sin(ang)).scale(0.22D + rnd.nextDouble() * 0.34D)
                    .add(0, 0.14D + rnd.nextDouble() * 0.16D, 0);
            d.size = (float)(0.22D + rnd.nextDouble() * 0.24D);
            crown.add(d);
        }
    }

    private void advanceCrown() {
        Iterator<CrownDrop> it = crown.iterator();
        while (it.hasNext()) {
            CrownDrop d = it.next();
            d.prev = d.pos;
            // Each tick gravity subtracts 0.045 and drag keeps 98.5%. A drop rising at 0.30 slows
            // to (0.30 − 0.045) × 0.985 ≈ 0.251 after the first tick, then falls back.
            d.vel = d.vel.add(0, -0.045D, 0).scale(0.985D);
            d.pos = d.pos.add(d.vel);
            // A drop that reaches ground level becomes a splat three times its size, which is 0.66
            // to 1.38, and is then removed.
            if (d.pos.y <= groundY + 0.06D) {
                splatAt(d.pos, false, d.size * 3.0f);
                sound(d.pos, SoundEvents.SLIME_ATTACK, 0.45f, 1.2f + rnd.nextFloat() * 0.4f);
                it.remove();
            }
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The passes draw in a fixed order: apples, splat glows, geyser and crown drops, then
        // target marks.
        renderApples(buffer, cam, t);
        renderSplatRings(buffer, cam, t);
        renderGeyser(buffer, cam, camLeft, camUp, t);
        renderMarks(buffer, cam, t);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Splat s : splats) {
            // Char discs grow to full size over 3 ticks and remain until the splat is evicted,
            // long after the glow in renderSplatRings has faded.
            float grow = Math.min(1f, (t - s.born) / 3f);
            if (grow <= 0f) continue;
            if (s.onBody) {
                // Body discs are pushed 0.05 along the normal so they sit just off the body
                // surface.
                FxGeometry.disc(fog, cam, s.at.add(s.normal.scale(0.05D)), s.normal, s.radius * grow * 0.8f, 10,
                        CHAR, CHAR_EDGE, 0.88f * fade, 0.20f * fade);
                if (s.drip != null) {
                    FxGeometry.disc(fog, cam, s.drip.add(0, 0.02D, 0), new Vec3(0, 1, 0), 0.3f * grow, 8,
                            CHAR, CHAR_EDGE, 0.7f * fade, 0.15f * fade);
                }
            } else {
                FxGeometry.disc(fog, cam, s.at.add(0, 0.02D, 0), new Vec3(0, 1, 0), s.radius * grow, 8,
                        CHAR, CHAR_EDGE, 0.88f * fade, 0.20f * fade);
            }
        }
        // A soft shadow follows the great apple along the ground while it is in flight.
        if (great != null && geyserBorn < 0) {
            Vec3 shadow = new Vec3(great.at.x, groundY + 0.04D, great.at.z);
            FxGeometry.disc(fog, cam, shadow, new Vec3(0, 1, 0), great.size * 1.4f, 10,
                    CHAR, CHAR_EDGE, 0.4f * fade, 0f);
        }
    }

    private void renderApples(VertexConsumer buffer, Vec3 cam, float t) {
        // The partial tick is clamped to [0, 1], so interpolation between prev and at never
        // extrapolates.
        float partial = Math.max(0f, Math.min(1f, t - age));
        for (Apple a : apples) {
            Vec3 at = a.prev.lerp(a.at, partial);
            sourApple(buffer, cam, at, a.size, a.yaw, APPLE_RINGS, APPLE_SIDES, 0.92f * fade);
        }
        if (great != null && geyserBorn < 0) {
            Vec3 at = great.prev.lerp(great.at, partial);
            sourApple(buffer, cam, at, great.size, great.yaw, 3, 10, 0.95f * fade);
        }
    }

    private static void sourApple(VertexConsumer buffer, Vec3 cam, Vec3 at, float r, double yaw, int rings, int sides, float alpha) {
        // The apple's up axis leans about 14 degrees (a 0.25 horizontal component) toward yaw, so
        // it wobbles as yaw spins.
        Vec3 up = new Vec3(Math.sin(yaw) * 0.25D, 1, Math.cos(yaw) * 0.25D).normalize();
        // The latitude range of −π/2 to π/2 gives a whole sphere.
        FxGeometry.sphereBand(buffer, cam, at, up, r, -(float)(Math.PI / 2), (float)(Math.PI / 2), rings, sides,
                ACID_DARK, ACID, alpha, alpha);
        Vec3 crown = at.add(up.scale(r * 0.75D));
        // The stem runs from 0.75r to 1.45r along the tilted up axis.
        FxGeometry.shard(buffer, cam, crown, crown.add(up.scale(r * 0.7D)), r * 0.16f, STEM_BROWN, YELLOW_GREEN, alpha);
    }

    private void renderSplatRings(VertexConsumer buffer, Vec3 cam, float t) {
        for (Splat s : splats) {
            float since = t - s.born;
            if (since < 0f) continue;
            // The glow falls linearly to zero over 26 ticks. Below 0.03, about 25 ticks in, the
            // splat is skipped here.
            float hot = Math.max(0f, 1f - since / 26f);
            if (hot <= 0.03f) continue;
            float grow = Math.min(1f, since / 3f);
            if (s.onBody) {
                Vec3 n = s.normal;
                Vec3 face = s.at.add(n.scale(0.06D));
                FxGeometry.disc(buffer, cam, face, n, s.radius * grow * 0.9f, 10,
                        PALE_ACID, ACID, 0.8f * hot * fade, 0.15f * hot * fade);
                // This second, wider disc has zero alpha at the centre, so only its 1.25× rim
                // shows as a halo.
                FxGeometry.disc(buffer, cam, face.add(n.scale(0.02D)), n, s.radius * grow * 1.25f, 10,
                        PALE_ACID, ACID, 0f, 0.45f * hot * fade);
                float run = Math.min(1f, since / 6f);
                for (int k = 0; k < 4; k++) {
                    // Four drip streaks are spaced 90 degrees apart. Each splat gets its own
                    // rotation from its birth tick, and the offset lies in the horizontal
                    // lateral/axis plane.
                    double ang = Math.PI / 2 * k + s.born * 0.7D;
                    Vec3 off = lateral.scale(Math.cos(ang) * s.radius * 0.5D).add(axis.scale(Math.sin(ang) * s.radius * 0.5D));
                    Vec3 base = face.add(off);
                    // Each streak grows downward to 1.6 times the radius over its first 6 ticks.
                    Vec3 tip = base.subtract(0, s.radius * 1.6D * run, 0);
                    FxGeometry.shard(buffer, cam, base, tip, 0.06f, ACID, YELLOW_GREEN, 0.7f * hot * fade);
                }
            } else {
                FxGeometry.ring(buffer, cam, s.at.x, s.at.y + 0.04D, s.at.z, s.radius * grow, 0.22f,
                        FxGeometry.lerpColor(ACID_DARK, ACID, hot), 0.7f * hot * fade, 12);
                // A bright fill is drawn for the first 4 ticks only, fading linearly.
                if (since < 4f) {
                    FxGeometry.disc(buffer, cam, s.at.add(0, 0.05D, 0), new Vec3(0, 1, 0), s.radius * grow * 0.8f, 8,
                            YELLOW_GREEN, ACID, 0.5f * (1f - since / 4f) * fade, 0f);
                }
            }
        }
    }

    private void renderCrownDrops(VertexConsumer buffer, Vec3 cam, float t) {
        if (crown.isEmpty()) return;
        float partial = Math.max(0f, Math.min(1f, t - age));
        for (CrownDrop d : crown) {
            Vec3 at = d.prev.lerp(d.pos, partial);
            // The tail points opposite the velocity, and straight up if the drop is almost still.
            // The shard runs from two drop-sizes behind the drop to its current position.
            Vec3 tail = d.vel.lengthSqr() < 1.0E-6 ? new Vec3(0, 1, 0) : d.vel.normalize().scale(-1D);
            FxGeometry.shard(buffer, cam, at.add(tail.scale(d.size * 2.0D)), at, d.size * 0.7f, ACID_DARK, PALE_ACID, 0.9f * fade);
        }
    }

    private void renderGeyser(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Crown drops are drawn before the geyser's early returns, so they stay visible after the
        // geyser ends, until each one lands.
        renderCrownDrops(buffer, cam, t);
        if (geyserBorn < 0 || geyserAt == null) return;
        float since = t - geyserBorn;
        if (since < 0f || since > GEYSER_TICKS) return;
        // Walls rise to full height over 4 ticks while alpha fades linearly to zero at tick 14.
        float up = Math.min(1f, since / 4f);
        float out = Math.max(0f, 1f - since / GEYSER_TICKS);
        Vec3 base = new Vec3(geyserAt.x, groundY + 0.05D, geyserAt.z);
        float ring = (float)(bodyW() * 0.5D);
        // outward lean of each wall panel's top edge per unit of height
        float lean = 0.466f;
        float topMost = 0f;
        for (int i = 0; i < CROWN_PANELS; i++) {
            double a0 = 2 * Math.PI / CROWN_PANELS * i;
            double a1 = 2 * Math.PI / CROWN_PANELS * (i + 1);
            float h0 = panelHeight(i, t) * up;
            // The modulo wraps the last panel back to the first height, so neighbouring panels
            // share edge heights and the crown closes without gaps.
            float h1 = panelHeight((i + 1) % CROWN_PANELS, t) * up;
            topMost = Math.max(topMost, Math.max(h0, h1));
            Vec3 b0 = base.add(Math.cos(a0) * ring, 0, Math.sin(a0) * ring);
            Vec3 b1 = base.add(Math.cos(a1) * ring, 0, Math.sin(a1) * ring);
            // The top edges are pushed outward in proportion to height. An 8-block panel is about
            // 3.7 blocks wider at the top than the base ring.
            Vec3 t0 = base.add(Math.cos(a0) * (ring + h0 * lean), h0, Math.sin(a0) * (ring + h0 * lean));
            Vec3 t1 = base.add(Math.cos(a1) * (ring + h1 * lean), h1, Math.sin(a1) * (ring + h1 * lean));
            FxGeometry.quadShaded(buffer, cam, b0.x, b0.y, b0.z, ACID, 0.85f * out * fade, b1.x, b1.y, b1.z, ACID, 0.85f * out * fade,
                    t1.x, t1.y, t1.z, PALE_ACID, 0.15f * out * fade, t0.x, t0.y, t0.z, PALE_ACID, 0.15f * out * fade);
            FxGeometry.wall(buffer, cam, b0, b1, 0.9f * up, YELLOW_GREEN, ACID, 0.8f * out * fade, 0.25f * out * fade);
        }
        // The boiling cap sits at the tallest panel edge, with a radius of 0.6·bodyW times a
        // factor that swings between 0.65 and 1.05.
        float boil = (float)(bodyW() * 0.6D) * (0.85f + 0.2f * (float) Math.sin(t * 0.9));
        FxGeometry.sphereBand(buffer, cam, base.add(0, topMost, 0), new Vec3(0, 1, 0), boil,
                0f, (float)(Math.PI / 2), 3, 12, ACID, PALE_ACID, 0.7f * out * fade, 0.2f * out * fade);
        // The ground shock ring widens by 1.1 blocks per tick from the base ring.
        FxGeometry.ring(buffer, cam, base.x, base.y + 0.06D, base.z, (float)(bodyW() * 0.5D + since * 1.1D), 0.4f,
                ACID, 0.6f * out * fade, 28);
        if (since < 4f) {
            // Six spokes reach out from the rim for 4 ticks, extending 3.2 blocks per tick and
            // thinning as they brighten down.
            float reach = (float)(bodyW() * 1.4D + since * 3.2D);
            float bright = 1f - since / 4f;
            for (int i = 0; i < 6; i++) {
                double a = Math.PI / 3 * i + panelPhase[i];
                Vec3 dirOut = new Vec3(Math.cos(a), 0, Math.sin(a));
                Vec3 from = base.add(dirOut.scale(bodyW() * 0.5D)).add(0, 0.05D, 0);
                Vec3 to = base.add(dirOut.scale(reach)).add(0, 0.05D, 0);
                FxGeometry.segment(buffer, cam, camLeft, camUp, from, to, 0.5f * bright, PALE_ACID, 0.9f * bright * fade);
                FxGeometry.segment(buffer, cam, camLeft, camUp, from, to, 0.16f * bright, WHITE_ACID, 1.0f * bright * fade);
            }
        }
    }

    private float panelHeight(int i, float t) {
        double wobble = Math.sin(t * 0.6 + i + panelPhase[i]);
        // Base heights cycle through 7.2, 8.0 and 8.8 blocks for i % 3 = 0, 1 and 2. The wobble
        // adds ±1.4, and the result is clamped to between 6 and 10.
        float h = (float)(GEYSER_HEIGHT * (0.72D + 0.08D * (i % 3)) + wobble * 1.4D);
        return Math.max(6f, Math.min(GEYSER_HEIGHT, h));
    }

    private void renderMarks(VertexConsumer buffer, Vec3 cam, float t) {
        if (t < markStart) return;
        // Marks fade in over 4 ticks after markStart and fade out over 6 ticks after markFade.
        // Their product, times fade, is skipped when it is nearly invisible.
        float on = Math.min(1f, (t - markStart) / 4f);
        float off = Math.max(0f, 1f - Math.max(0f, t - markFade) / 6f);
        float alpha = on * off * fade;
        if (alpha <= 0.02f) return;
        // Three rings sit near the feet, at mid-body and just below the top of the box.
        double[] heights = {targetBox.minY + bodyH() * 0.08D, targetBox.minY + bodyH() * 0.5D, targetBox.maxY - bodyH() * 0.1D};
        double half = Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5D;
        for (int i = 0; i < heights.length; i++) {
            float pulse = 0.6f + 0.4f * (float) Math.sin(t * 0.3 + i * 1.1);
            // Each ring clears the wider horizontal half-extent by 0.35, and the middle ring is
            // 0.25 wider again.
            float r = (float)(half + 0.35D + (i == 1 ? 0.25D : 0.0D));
            FxGeometry.ring(buffer, cam, targetCenter.x, heights[i], targetCenter.z, r, 0.26f,
                    ACID, 0.75f * pulse * alpha, 26);
            FxGeometry.ring(buffer, cam, targetCenter.x, heights[i] + 0.06D, targetCenter.z, r * 0.94f, 0.14f,
                    PALE_ACID, 0.5f * pulse * alpha, 20);
            for (int k = 0; k < 8; k++) {
                // Each ring has eight spikes 45 degrees apart, rotated 0.4 radians per ring so the
                // spikes do not line up vertically.
                double a = Math.PI / 4 * k + i * 0.4D;
                Vec3 outward = new Vec3(Math.cos(a), 0, Math.sin(a));
                Vec3 root = new Vec3(targetCenter.x, heights[i], targetCenter.z).add(outward.scale(r));
                FxGeometry.shard(buffer, cam, root, root.add(outward.scale(0.4D)).add(0, 0.12D, 0),
                        0.09f, ACID, PALE_ACID, 0.8f * pulse * alpha);
            }
        }
    }
}
