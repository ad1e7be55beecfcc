/*
 * Animates a storm front that starts behind the target and sweeps across it over a fixed duration.
 * The front is a bowed wall whose position along the source-to-target axis comes from frontOffset,
 * and every placement helper reads that offset. onTick runs once per tick: it fires sounds, camera
 * trauma and the single strike, spawns reaching bolts, ground flashes and air arcs into three
 * lists, and ages those lists out. The render passes only read those lists, plus the flicker and
 * glow fields, at a possibly fractional time t. The constructor computes every milestone once by
 * rescaling the 60-tick reference times to the real duration.
 */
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
 * Wildbolt's storm move.
 *
 * <p>Everything hangs off a front line: a wall of dark storm cloud rolls in from behind
 * the mark and creeps across the target. Lightning flickers trapped inside it, and from
 * its face bolts reach out and earth on the floor, sparking where they land. At the
 * strike tick cables draw from the cloud to the target, the stroke lands with a charge
 * pulse on the body, and as the front passes on, short arcs snap through the air behind it.
 */
final class WildboltStormFx extends AbstractMoveFx {
    // === Palette ===
    private static final int STORM = 0xFF39414E;        // storm cloud
    private static final int STORM_DEEP = 0xFF171C25;   // deep storm, fog and shadow
    private static final int VIOLET = 0xFFB79CFF;       // violet lightning
    private static final int DEEP_VIOLET = 0xFF5B2FC8;  // outer bolt glow
    private static final int YELLOW_CORE = 0xFFFFE86B;  // yellow cores and sparks
    private static final int WHITE = 0xFFFFFFFF;        // accents

    // === Tunables (defaults at the 60-tick reference length) ===
    private static final int NOMINAL_DURATION = 60;
    private static final int ARRIVE_N = 12;        // cloud has crossed the ground
    private static final int REACH_END_N = 34;     // last reaching bolt leaves
    /**
     * Equal to REACH_END_N, so at the reference length the cables spawn on the last tick of the
     * reaching phase, and both branches in onTick run on that tick.
     */
    private static final int STRIKE_N = 34;        // cables draw toward the target
    private static final int STRIKE_HIT_N = 36;    // stroke lands, hit packet
    private static final int STRIKE_END_N = 44;    // stroke over
    private static final int COLUMNS = 5;          // trapped storm columns through the wall
    private static final int COLUMN_SIDES = 9;
    private static final int SHELF_PANELS = 10;
    private static final int TRAPPED_BOLTS = 4;    // internal flickers at peak
    private static final int REACH_NODES = 6;
    private static final int REACH_JOINTS = 4;
    private static final int MAX_REACH = 7;
    /**
     * Rescaled through beat and floored at 3 ticks; AIR_ARC_LIFE below is used as a raw tick count
     * and is not rescaled.
     */
    private static final int REACH_LIFE = 9;
    /**
     * Counted from arrive, so at the reference length reaches spawn on ticks 14, 16 and so on up
     * to 34.
     */
    private static final int REACH_EVERY = 2;
    private static final int CABLES = 3;
    /**
     * When full, earth() evicts the oldest entry first, so the list always holds the most recent
     * landings.
     */
    private static final int MAX_EARTHS = 8;
    private static final int EARTH_LIFE = 10;
    private static final int MAX_AIR_ARCS = 14;
    private static final int AIR_ARC_LIFE = 3;
    /**
     * At the reference length the front creeps (44 - 12) * 0.09 = 2.88 blocks past the mark before
     * it speeds up to PASS_SPEED.
     */
    private static final double CREEP = 0.09;      // cloud front speed during cast, blocks/tick
    private static final double PASS_SPEED = 0.85; // cloud front speed after the stroke ends, blocks/tick
    /**
     * Minimum height above groundY that above() enforces, so that bolts, rings and flashes sit
     * just over the floor instead of clipping into it.
     */
    private static final double FLOOR_CLEAR = 0.06;

    /**
     * Parameters of one reaching bolt, or of a cable when toBody is set. Its root and head are
     * recomputed on each call relative to the moving front, so a reach travels with the cloud
     * until it earths.
     */
    private static final class Reach {
        int born;
        double across;   // along side, blocks
        double height;   // above the ground
        double speed;    // blocks/tick outward
        double kink;     // segment perpendicular throw
        double tail;     // how far behind the front this reach roots
        double run;      // how far it will go
        long seed;
        boolean toBody;
        boolean earthed; // reached the floor
        Vec3 earthAt;
    }

    /**
     * A landing flash, drawn as widening rings until earthLife ticks have passed since born.
     */
    private static final class Earth {
        Vec3 at;
        int born;
    }

    /**
     * A short spark with fixed endpoints. It does not follow the front, and it is removed once
     * more than AIR_ARC_LIFE ticks have passed.
     */
    private static final class AirArc {
        Vec3 a, b;
        long seed;
        int born;
    }

    /**
     * Only onTick adds to or removes from these lists. The draw methods only iterate them.
     */
    private final List<Reach> reaches = new ArrayList<>();
    private final List<Earth> earths = new ArrayList<>();
    private final List<AirArc> airArcs = new ArrayList<>();

    // === Geometry frame ===
    private final Vec3 mark;     // feet-level ground point the front aims at
    /**
     * side is axis turned a quarter turn in the horizontal plane, so axis (1,0,0) gives side
     * (0,0,1).
     */
    private final Vec3 axis;     // front normal, horizontal, source toward target
    private final Vec3 side;     // front tangent
    /**
     * The floor of the target's box, not of the source, so the whole front is built at the
     * target's footing.
     */
    private final double groundY;
    private final double bodyW;
    private final double bodyH;

    // === Size ===
    private final double halfWidth;
    private final double bowDepth;   // how much the middle leads the ends
    private final double wallHeight;
    private final double shelfJut;
    private final double runIn;      // how far the front starts behind the mark
    private final double depth;      // front thickness

    // === Tick milestones ===
    private final int arrive;
    private final int reachEnd;
    private final int strikeTick;
    private final int strikeHit;
    private final int strikeEnd;
    private final int reachLife;
    private final int earthLife;

    // === Per-tick state ===
    private long flickerSeed;
    private int flickerTick = -1;
    private float flickerPower;
    private long cableSeed;
    private float bodyGlow;        // charge pulse on the pinned body
    private boolean struck;

    /**
     * Each size is scaled from the body and floored. For a body that clamps to 1 by 1 at 10 blocks
     * away: halfWidth 8.5, bowDepth 1.36, wallHeight 4.2, shelfJut 2.31, runIn max(13, 14.5) =
     * 14.5, depth 7.975.
     */
    WildboltStormFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        groundY = targetBox.minY;
        bodyW = Math.max(1.0, targetBox.getSize());
        bodyH = Math.max(1.0, targetBox.getYsize());

        Vec3 feet = new Vec3(source.x, groundY, source.z);
        Vec3 spot = new Vec3(targetCenter.x, groundY, targetCenter.z);
        Vec3 run = spot.subtract(feet);
        Vec3 flat = new Vec3(run.x, 0, run.z);
        // A source directly above or on the target leaves almost no horizontal run, so +X is used
        // instead of normalizing a near-zero vector.
        axis = flat.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : flat.normalize();
        side = new Vec3(-axis.z, 0, axis.x);
        mark = spot;

        halfWidth = Math.max(8.5, bodyW * 3.1);
        bowDepth = halfWidth * 0.16;
        wallHeight = Math.max(4.2, bodyH * 2.3);
        shelfJut = Math.max(2.0, wallHeight * 0.55);
        runIn = Math.max(13.0, flat.length() * 0.95 + 5.0);
        depth = Math.max(5.0, runIn * 0.55);

        // The chain of max calls keeps the milestones ordered and apart after rounding. At 30
        // ticks: arrive 6, reachEnd max(10, 17) = 17, strikeTick 17, strikeHit max(19, 18) = 19,
        // strikeEnd max(22, 22) = 22, reachLife round(4.5) = 5.
        arrive = beat(ARRIVE_N);
        reachEnd = Math.max(arrive + 4, beat(REACH_END_N));
        strikeTick = Math.max(reachEnd, beat(STRIKE_N));
        strikeHit = Math.max(strikeTick + 2, beat(STRIKE_HIT_N));
        strikeEnd = Math.max(strikeHit + 3, beat(STRIKE_END_N));
        reachLife = Math.max(3, beat(REACH_LIFE));
        earthLife = Math.max(3, beat(EARTH_LIFE));
        cableSeed = rnd.nextLong();
    }

    private int beat(int nominal) {
        // Never returns 0, which keeps arrive at least 1, so the division in frontOffset is always
        // defined.
        return Math.max(1, Math.round(nominal * (float) duration / (float) NOMINAL_DURATION));
    }

    // === Front math: offset is the front's signed depth along axis from the mark ===
    private double frontOffset(float t) {
        if (t <= arrive) {
            double k = (double) Math.max(0f, t) / arrive;
            double ease = k * k * (3.0 - 2.0 * k);
            return -runIn * (1.0 - ease);
        }
        if (t <= strikeEnd) {
            return (t - arrive) * CREEP;
        }
        return (strikeEnd - arrive) * CREEP + (t - strikeEnd) * PASS_SPEED;
    }

    /** A point on the front surface. u is the side parameter -1..1, bow makes the middle lead. */
    private Vec3 frontPoint(double u, double offset) {
        // The bow is bowDepth at u = 0 and 0 at u = ±1, which makes the middle of the wall lead
        // its ends.
        double bow = (1.0 - u * u) * bowDepth;
        return mark.add(axis.scale(offset + bow)).add(side.scale(u * halfWidth));
    }

    private Vec3 above(Vec3 p) {
        // Only y is clamped. x and z pass through unchanged.
        return p.y >= groundY + FLOOR_CLEAR ? p : new Vec3(p.x, groundY + FLOOR_CLEAR, p.z);
    }

    private float wallAlpha(float t) {
        // Ramps in over the first 4 ticks and holds until strikeEnd. It then falls linearly over
        // the remaining duration, using at least 4 ticks so the division stays sane when the
        // stroke ends near the final tick.
        float in = Math.min(1f, Math.max(0f, t) / 4f);
        float out = t <= strikeEnd
                ? 1f
                : Math.max(0f, 1f - (t - strikeEnd) / Math.max(4f, duration - strikeEnd));
        return in * out * fade;
    }

    /** A point buried inside the cloud volume behind the current front. */
    private Vec3 insideCloud(Random r, float t) {
        // Takes exactly three draws from r per call, so drawTrapped rebuilds identical points from
        // the same seed each frame. The points lie 0 to 0.85 depth behind the front and 0.55 to
        // 0.97 of wallHeight up.
        double u = r.nextDouble() * 2 - 1;
        double into = -r.nextDouble() * depth * 0.85;
        double y = wallHeight * (0.55 + r.nextDouble() * 0.42);
        return frontPoint(u, frontOffset(t) + into).add(0, y, 0);
    }

    private void spawnReach(boolean toBody) {
        // The cap counts cables and ordinary reaches together, so a cable spawn at strikeTick is
        // dropped if ten reaches are still alive.
        if (reaches.size() >= 10) {
            return;
        }
        Reach r = new Reach();
        r.born = age;
        r.toBody = toBody;
        // Cables get an across and height inside the body's extent. Ordinary reaches spread across
        // 85% of the wall's half-width and up its height.
        r.across = toBody ? (rnd.nextDouble() - 0.5) * bodyW * 1.2
                : (rnd.nextDouble() * 2 - 1) * halfWidth * 0.85;
        r.height = toBody ? bodyH * (0.35 + rnd.nextDouble() * 0.5)
                : 0.6 + rnd.nextDouble() * wallHeight * 0.85;
        r.speed = 0.85 + rnd.nextDouble() * 0.85;
        r.kink = 0.8 + rnd.nextDouble() * 1.6;
        r.tail = rnd.nextDouble() * depth * 0.6;
        r.run = 4.0 + rnd.nextDouble() * (runIn * 0.5);
        r.seed = rnd.nextLong();
        reaches.add(r);
    }

    private Vec3 reachHead(Reach r, float t) {
        // Cables are pinned to the body at their height, drawn in to 30% of their across offset.
        if (r.toBody) {
            return above(new Vec3(targetCenter.x, targetBox.minY + r.height, targetCenter.z)
                    .add(side.scale(r.across * 0.3)));
        }
        // The head runs ahead of the front at 0.9 times the reach's speed, at least 0.6 blocks,
        // and never past its own run or 90% of runIn. The low three seed bits phase a half-block
        // sideways sway.
        double head = Math.min(Math.min(r.run, runIn * 0.9), Math.max(0.6, (t - r.born) * r.speed * 0.9));
        return above(mark.add(axis.scale(frontOffset(t) + head))
                .add(side.scale(r.across + Math.sin(t * 0.3 + (r.seed & 7)) * 0.5))
                .add(0, r.height, 0));
    }

    private Vec3 reachRoot(Reach r, float t) {
        if (r.toBody) {
            // The low two seed bits pick one of four lanes, (0..3 - 1.5) * 0.28, which is ±0.14 or
            // ±0.42 in u. The lowest bit then picks a root at 0.45 or 0.70 of wallHeight, deep
            // inside the cloud.
            double u = r.across / halfWidth + ((r.seed & 3) - 1.5) * 0.28;
            return above(frontPoint(u, frontOffset(t) - depth * 0.8)
                    .add(0, wallHeight * (0.45 + 0.25 * (r.seed & 1)), 0));
        }
        // An ordinary reach roots tail blocks behind the front, on the same across and height as
        // its head, so it stays horizontal apart from the sway.
        return above(mark.add(axis.scale(frontOffset(t) - r.tail)).add(side.scale(r.across)).add(0, r.height, 0));
    }

    /** Jagged lightning between two points, kinked sideways at each node. */
    private void crawlBolt(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                           Vec3 from, Vec3 to, long seed, double kink, float width, float alpha) {
        Random r = new Random(seed);
        // The sideways throw is capped at 12% of the span, so a bolt over 5 blocks kinks by at
        // most 0.6 blocks. This keeps short bolts from zigzagging wildly.
        double k = Math.min(kink, from.distanceTo(to) * 0.12);
        Vec3 prev = from;
        // The last node is placed exactly at to, so the bolt always meets its endpoint. The seeded
        // Random repeats the same shape every frame while the seed is unchanged.
        for (int i = 1; i <= REACH_NODES; i++) {
            double u = i / (double) REACH_NODES;
            Vec3 straight = from.lerp(to, u);
            Vec3 next = i == REACH_NODES ? to : straight
                    .add(side.scale((r.nextDouble() - 0.5) * 2 * k))
                    .add(0, (r.nextDouble() - 0.5) * k * 0.7, 0);
            next = above(next);
            // Three passes share one per-segment seed, so the wide deep glow, the violet body and
            // the thin yellow core trace the same jagged line.
            FxGeometry.bolt(buffer, cam, camLeft, camUp, prev, next, seed + i * 131L, width * 2.6f, DEEP_VIOLET, 0.2f * alpha, REACH_JOINTS);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, prev, next, seed + i * 131L, width, VIOLET, 0.6f * alpha, REACH_JOINTS);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, prev, next, seed + i * 131L, width * 0.36f, YELLOW_CORE, 1.0f * alpha, REACH_JOINTS);
            prev = next;
        }
    }

    private void earth(Vec3 at) {
        Earth e = new Earth();
        // Snaps the landing point to the floor whatever height the reach head had.
        e.at = new Vec3(at.x, groundY + FLOOR_CLEAR, at.z);
        e.born = age;
        if (earths.size() >= MAX_EARTHS) {
            earths.remove(0);
        }
        earths.add(e);
        sound(e.at, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.55f, 1.3f + rnd.nextFloat() * 0.4f);
        sound(e.at, SoundEvents.FIREWORK_ROCKET_BLAST, 0.4f, 1.5f);
        for (int i = 0; i < 6; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            mote(e.at.add(0, 0.12, 0), new Vec3(Math.cos(a) * 0.14, 0.1 + rnd.nextDouble() * 0.12, Math.sin(a) * 0.14),
                    12 + rnd.nextInt(8), 0.06f, WHITE, VIOLET, 0.01f, 0.94f);
        }
    }

    private void spawnAirArc() {
        if (airArcs.size() >= MAX_AIR_ARCS) {
            return;
        }
        // Arcs spawn between 0.4 and 1.8 depths behind the current front, so they trail the
        // passing cloud rather than the target.
        Vec3 at = mark.add(axis.scale(frontOffset(age) - depth * (0.4 + rnd.nextDouble() * 1.4)))
                .add(side.scale((rnd.nextDouble() * 2 - 1) * halfWidth * 0.85))
                .add(0, 0.5 + rnd.nextDouble() * wallHeight * 0.8, 0);
        AirArc a = new AirArc();
        a.a = above(at);
        a.b = above(at.add(jitter(1.4)));
        a.seed = rnd.nextLong();
        a.born = age;
        airArcs.add(a);
    }

    @Override
    protected void onTick() {
        // The glow decays before any branch below can set it, so the strike tick still shows a
        // full 1.0 and the floor of 0.65 holds through strikeEnd.
        bodyGlow *= 0.88f;
        // Cable reaches add this seed to their own, so they change shape every tick while ordinary
        // reaches keep theirs.
        cableSeed = rnd.nextLong();

        if (age == 1) {
            channelSelf(strikeEnd);
            Vec3 at = new Vec3(source.x, groundY, source.z);
            sound(at, SoundEvents.BREEZE_INHALE, 0.9f, 0.6f);
            sound(at, SoundEvents.BREEZE_WHIRL, 0.8f, 0.55f);
            sound(at, SoundEvents.BEACON_ACTIVATE, 0.5f, 0.65f);
            traumaNear(0.08f, 32);
        }

        // Wildbolt gathers while the cloud rolls in
        if (age <= arrive) {
            // k ramps from 0 to 1 across the arrival, which raises the flicker chance from 16% to
            // 56% and scales the flicker's power, the sound volume, the fog opacity and the
            // trauma.
            float k = (float) age / arrive;
            gatherSelf(0.35f + 0.35f * k);
            if (rnd.nextFloat() < 0.16f + k * 0.4f) {
                flickerSeed = rnd.nextLong();
                flickerTick = age;
                flickerPower = 0.3f + k * 0.45f;
                Vec3 face = frontPoint(0, frontOffset(age)).add(0, wallHeight * 0.6, 0);
                sound(face, SoundEvents.FIREWORK_ROCKET_BLAST, 0.32f * k, 0.6f);
                sound(face, SoundEvents.COPPER_BULB_TURN_ON, 0.28f * k, 0.6f);
            }
            if (age % 4 == 0) {
                Vec3 face = frontPoint(0, frontOffset(age)).add(0, wallHeight * 0.5, 0);
                sound(face, SoundEvents.BREEZE_WHIRL, 0.4f + 0.3f * k, 0.55f + rnd.nextFloat() * 0.25f);
            }
            // fog walks in with the front
            for (int i = 0; i < 2; i++) {
                double u = rnd.nextDouble() * 2 - 1;
                puff(frontPoint(u, frontOffset(age) - rnd.nextDouble() * depth * 0.6)
                                .add(0, wallHeight * (0.45 + rnd.nextDouble() * 0.6), 0),
                        axis.scale(0.1).add(0, 0.02, 0), 26 + rnd.nextInt(12), 0.6f, 0.06f, STORM_DEEP, 0.26f * k);
            }
            traumaNear(0.05f * k, 30);
        }

        if (age == arrive) {
            sound(mark, SoundEvents.BREEZE_SHOOT, 1.0f, 0.6f);
            sound(mark, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.8f, 1.0f);
            sound(mark, SoundEvents.BEACON_POWER_SELECT, 0.6f, 0.8f);
            traumaNear(0.2f, 34);
        }

        // cloud front marching across, reaching bolts leaping out, earthing on the floor
        if (age > arrive && age <= reachEnd) {
            braceSelf(0.45f);
            pressTarget(0.55f);
            // A new reach starts every REACH_EVERY ticks. With reachLife 9, at most about five are
            // alive at once, well under the cap in spawnReach.
            if ((age - arrive) % REACH_EVERY == 0) {
                spawnReach(false);
            }
            traumaNear(0.06f, 30);
            if (age % 5 == 0) {
                sound(frontPoint((rnd.nextDouble() * 2 - 1) * 0.8, frontOffset(age)).add(0, wallHeight * 0.5, 0),
                        SoundEvents.FIREWORK_ROCKET_BLAST, 0.4f, 1.2f + rnd.nextFloat() * 0.5f);
            }
            if (age % 7 == 0) {
                sound(mark, SoundEvents.BREEZE_IDLE_AIR, 0.4f, 0.6f);
            }
        }

        // The channel: cables draw from the cloud to the target
        if (age == strikeTick) {
            for (int i = 0; i < CABLES; i++) {
                spawnReach(true);
            }
            sound(mark, SoundEvents.BREEZE_SHOOT, 0.9f, 0.55f);
            sound(targetCenter, SoundEvents.BEACON_POWER_SELECT, 0.7f, 0.6f);
        }

        // The stroke lands
        if (age == strikeHit && !struck) {
            struck = true;
            bodyGlow = 1.0f;
            strikeTarget(1.4f, React.CONVULSE);
            traumaNear(0.7f, 38);
            sound(targetCenter, SoundEvents.LIGHTNING_BOLT_THUNDER, 1.0f, 0.7f);
            sound(targetCenter, SoundEvents.LIGHTNING_BOLT_IMPACT, 1.0f, 0.65f);
            sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 0.6f);
            for (int i = 0; i < 26; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
                mote(onTargetBody(), out.scale(0.18 + rnd.nextDouble() * 0.3).add(0, 0.08, 0),
                        12 + rnd.nextInt(10), 0.08f, rnd.nextBoolean() ? WHITE : YELLOW_CORE, VIOLET, 0.012f, 0.94f);
            }
            for (int i = 0; i < 6; i++) {
                puff(ground().add(jitter(bodyW * 0.6)).add(0, 0.16, 0), axis.scale(0.1).add(0, 0.05, 0),
                        26 + rnd.nextInt(12), 0.42f, 0.05f, STORM_DEEP, 0.26f);
            }
        }

        // The body stays charged and sparks until the stroke ends
        if (age > strikeHit && age <= strikeEnd) {
            // Holds the glow at or above 0.65 until strikeEnd. Afterwards it decays by 0.88 per
            // tick, and drawBodyCharge stops drawing below 0.04, which takes about 22 ticks.
            bodyGlow = Math.max(bodyGlow, 0.65f);
            pressTarget(0.9f);
            if (age % 2 == 0) {
                mote(onTargetBody(), jitter(0.08), 7, 0.07f, YELLOW_CORE, VIOLET, 0f, 0.9f);
                sound(targetCenter, SoundEvents.FIREWORK_ROCKET_BLAST, 0.3f, 1.7f + rnd.nextFloat() * 0.3f);
            }
        }
        if (age == strikeEnd) {
            sound(targetCenter, SoundEvents.BEACON_DEACTIVATE, 0.5f, 0.9f);
            sound(mark, SoundEvents.BREEZE_IDLE_GROUND, 0.5f, 0.6f);
        }

        // After-sparking: arcs snap through the air behind the passing front, thinning out
        if (age > strikeEnd) {
            // k thins the spawn rate as the front passes. At the reference length the span is 16
            // ticks: age 45 gives k 0.94 and 3 arcs, age 52 gives 0.5 and 2, age 56 gives 0.25 and
            // 1.
            float k = Math.max(0f, 1f - (age - strikeEnd) / Math.max(6f, duration - strikeEnd));
            int want = 1 + (int) (k * 3f);
            for (int i = 0; i < want; i++) {
                spawnAirArc();
            }
            if (age % 4 == 0) {
                sound(mark.add(side.scale((rnd.nextDouble() * 2 - 1) * halfWidth * 0.5)),
                        SoundEvents.FIREWORK_ROCKET_BLAST, 0.22f * k + 0.06f, 1.7f + rnd.nextFloat() * 0.3f);
            }
            if (age % 9 == 0) {
                sound(ground(), SoundEvents.COPPER_BULB_TURN_OFF, 0.25f * k, 1.4f);
            }
        }

        Iterator<Reach> it = reaches.iterator();
        while (it.hasNext()) {
            Reach r = it.next();
            int life = age - r.born;
            // Earthing fires at reachLife - 2 ticks of life. The head is frozen at earthAt from
            // then on, so the bolt spends its last ticks fixed to the landing point.
            if (!r.toBody && !r.earthed && life >= reachLife - 2) {
                r.earthed = true;
                r.earthAt = reachHead(r, age);
                earth(r.earthAt);
            }
            // This span must match the one in drawReaches, so the fade reaches zero at the tick a
            // reach is removed.
            int span = r.toBody ? Math.max(4, strikeEnd - strikeTick) : reachLife;
            if (life > span) {
                it.remove();
            }
        }
        earths.removeIf(e -> age - e.born > earthLife);
        // An arc lives AIR_ARC_LIFE + 1 ticks, which matches the 4-tick fade in drawAirArcs.
        airArcs.removeIf(a -> age - a.born > AIR_ARC_LIFE);
    }

    // ----------------------------- core pass -----------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawTrapped(buffer, cam, camLeft, camUp, t);
        drawReaches(buffer, cam, camLeft, camUp, t);
        drawEarths(buffer, cam, t);
        drawAirArcs(buffer, cam, camLeft, camUp, t);
        drawBodyCharge(buffer, cam, camLeft, camUp, t);
    }

    /** A lightning flash buried in the cloud: bolts forked inside the volume, lit shelf tops. */
    private void drawTrapped(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // A flash lasts two ticks at most and is skipped entirely while the effect is dying.
        if (flickerTick < 0 || age - flickerTick > 1 || dying) {
            return;
        }
        float p = flickerPower * fade;
        if (p <= 0.02f) {
            return;
        }
        // The same seed rebuilds the same four bolts on both frames of the flash.
        Random r = new Random(flickerSeed);
        for (int i = 0; i < TRAPPED_BOLTS; i++) {
            Vec3 a = insideCloud(r, t);
            Vec3 b = insideCloud(r, t);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, a, b, flickerSeed + i * 71L, 0.24f, DEEP_VIOLET, 0.22f * p, 5);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, a, b, flickerSeed + i * 71L, 0.09f, VIOLET, 0.55f * p, 5);
        }
        // shelf top strobes from within: upward quads along the lip
        double offset = frontOffset(t);
        double y = wallHeight * 0.58;
        // Ten slices run from the shelf lip back to half the depth. They are bright violet at the
        // lip and fade to deep violet behind, lighting the shelf top from below.
        for (int i = 0; i < 10; i++) {
            double u0 = -1 + 2 * i / 10.0, u1 = -1 + 2 * (i + 1) / 10.0;
            Vec3 f0 = frontPoint(u0, offset + shelfJut);
            Vec3 f1 = frontPoint(u1, offset + shelfJut);
            Vec3 b0 = frontPoint(u0, offset - depth * 0.5);
            Vec3 b1 = frontPoint(u1, offset - depth * 0.5);
            FxGeometry.quadShaded(buffer, cam,
                    f0.x, f0.y + y, f0.z, VIOLET, 0.22f * p,
                    f1.x, f1.y + y, f1.z, VIOLET, 0.22f * p,
                    b1.x, b1.y + y, b1.z, DEEP_VIOLET, 0.05f * p,
                    b0.x, b0.y + y, b0.z, DEEP_VIOLET, 0.05f * p);
        }
    }

    private void drawReaches(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (Reach r : reaches) {
            // A reach spawned after the render time t is skipped instead of being drawn at
            // negative life.
            float life = t - r.born;
            if (life < 0) {
                continue;
            }
            int span = r.toBody ? Math.max(4, strikeEnd - strikeTick) : reachLife;
            float k = 1f - life / span;
            if (k <= 0) {
                continue;
            }
            // Cables snap in over the first third of their span and then hold at 0.9. Ordinary
            // reaches fade in over 1.5 ticks while also fading out by k.
            float alpha = (r.toBody ? 0.9f * Math.min(1f, k * 3f) : Math.min(1f, life / 1.5f) * k) * fade;
            if (alpha <= 0.02f) {
                continue;
            }
            Vec3 from = reachRoot(r, t);
            // Once earthed, the bolt ends at the frozen landing point rather than following the
            // moving front.
            Vec3 to = r.earthed ? r.earthAt : reachHead(r, t);
            crawlBolt(buffer, cam, camLeft, camUp, from, to, r.seed + (r.toBody ? cableSeed : 0), r.kink, 0.13f, alpha);
            if (r.earthed) {
                // white fork down to the floor at the landing spot
                Vec3 floor = new Vec3(to.x, groundY + FLOOR_CLEAR, to.z);
                // The fork uses its own seed offset, so it does not repeat the shape of the final
                // crawl segment.
                FxGeometry.bolt(buffer, cam, camLeft, camUp, to, floor, r.seed + 991, 0.1f, WHITE, 0.8f * k * fade, 5);
            }
        }
    }

    private void drawEarths(VertexConsumer buffer, Vec3 cam, float t) {
        for (Earth e : earths) {
            float k = 1f - (t - e.born) / (float) earthLife;
            // Skips flashes that are expired, or that lie in the future of a t that trails age.
            if (k <= 0 || k > 1) {
                continue;
            }
            FxGeometry.ring(buffer, cam, e.at.x, e.at.y, e.at.z, (float) (0.5 + 2.2 * (1f - k)), 0.32f, VIOLET, 0.55f * k * fade, 22);
            FxGeometry.ring(buffer, cam, e.at.x, e.at.y, e.at.z, (float) (0.25 + 1.0 * (1f - k)), 0.16f, WHITE, 0.6f * k * fade, 16);
        }
    }

    private void drawAirArcs(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (AirArc a : airArcs) {
            // The fade spans 4 ticks, the whole time an arc exists in the list.
            float k = 1f - (t - a.born) / 4f;
            if (k <= 0) {
                continue;
            }
            FxGeometry.bolt(buffer, cam, camLeft, camUp, a.a, a.b, a.seed, 0.2f, DEEP_VIOLET, 0.22f * k * fade, 4);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, a.a, a.b, a.seed, 0.07f, WHITE, 0.85f * k * fade, 4);
        }
    }

    /** Charge pulse on the pinned body: rings that widen as the glow fades, a violet band around it. */
    private void drawBodyCharge(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The glow is a tick-level value, so every frame within one tick draws the same pulse
        // strength.
        if (bodyGlow <= 0.04f) {
            return;
        }
        float r = (float) (bodyW * 0.55);
        // The ring grows from 1 to 2.6 times the radius as the glow falls from 1 to 0. The ground
        // ring grows from 1.2 to 3.6 times.
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter, r * (1f + 1.6f * (1f - bodyGlow)),
                0.14f, VIOLET, 0.55f * bodyGlow * fade, 26);
        FxGeometry.sphereBand(buffer, cam, targetCenter, new Vec3(0, 1, 0), r * 1.15f,
                -0.9f, 0.9f, 2, 14, DEEP_VIOLET, VIOLET, 0.08f * bodyGlow * fade, 0.18f * bodyGlow * fade);
        Vec3 g = ground();
        FxGeometry.ring(buffer, cam, g.x, g.y + FLOOR_CLEAR, g.z,
                r * (1.2f + 2.4f * (1f - bodyGlow)), 0.34f, YELLOW_CORE, 0.45f * bodyGlow * fade, 26);
    }

    // ----------------------------- dark pass -----------------------------

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Every part of the cloud shares one alpha and one front offset per frame, so the columns
        // and the shelf fade and move together.
        float a = wallAlpha(t);
        if (a <= 0.02f) {
            return;
        }
        double offset = frontOffset(t);
        drawColumns(fog, cam, t, offset, a);
        drawShelf(fog, cam, t, offset, a);
    }

    private void drawColumns(VertexConsumer fog, Vec3 cam, float t, double offset, float a) {
        double top = wallHeight * 0.58;
        for (int i = 0; i < COLUMNS; i++) {
            // The columns spread evenly from u = -0.8 to u = 0.8, which for 5 columns is -0.8,
            // -0.4, 0, 0.4, 0.8. They sit a quarter depth behind the front.
            double u = -0.8 + 1.6 * i / (double) (COLUMNS - 1);
            double lean = Math.sin(t * 0.2 + i * 1.9) * 0.26;
            Vec3 foot = frontPoint(u, offset - depth * 0.25).add(0, 0.04, 0);
            Vec3 head = frontPoint(u + 0.03 * lean, offset - depth * 0.25).add(0, top + 0.12, 0);
            // The radius breathes by ±10% of 14% of halfWidth. Each column is phased by its index,
            // so they do not pulse in step.
            float r = (float) (halfWidth * 0.14 * (1.0 + 0.1 * Math.sin(t * 0.3 + i * 2.1)));
            FxGeometry.cylinder(fog, cam, foot, head, r * 0.62f, r, COLUMN_SIDES, STORM_DEEP, STORM, 0.66f * a, 0.34f * a);
        }
    }

    private void drawShelf(VertexConsumer fog, Vec3 cam, float t, double offset, float a) {
        double base = wallHeight * 0.56;
        // Each panel hangs from base and extends by lip, stretched by up to ±14% along the span
        // and over time, so the shelf edge undulates.
        double lip = wallHeight * 0.44;
        Vec3 prev = frontPoint(-1, offset + shelfJut);
        for (int i = 1; i <= SHELF_PANELS; i++) {
            double u = -1 + 2 * i / (double) SHELF_PANELS;
            // The jut is full shelfJut at the middle and 55% of it at the ends. The panel's first
            // point is at u = -1 with full shelfJut, so the first panel starts slightly ahead of
            // the curve.
            double jut = shelfJut * (0.55 + 0.45 * (1.0 - u * u));
            Vec3 next = frontPoint(u, offset + jut);
            FxGeometry.wall(fog, cam, prev.add(0, base, 0), next.add(0, base, 0),
                    (float) (lip * (1 + 0.14f * Math.sin(u * 2.6 + t * 0.22))), STORM, STORM_DEEP, 0.55f * a, 0.1f * a);
            prev = next;
        }
        // top slab: a bank of shadow above the shelf, so the wall reads as storm mass
        double y = base + 0.02;
        // The slab corners follow the same jut curve as the panels, so the slab covers the shelf
        // top from its lip back to half the depth.
        for (int i = 0; i < SHELF_PANELS; i++) {
            double u0 = -1 + 2 * i / (double) SHELF_PANELS;
            double u1 = -1 + 2 * (i + 1) / (double) SHELF_PANELS;
            Vec3 f0 = frontPoint(u0, offset + shelfJut * (0.55 + 0.45 * (1.0 - u0 * u0)));
            Vec3 f1 = frontPoint(u1, offset + shelfJut * (0.55 + 0.45 * (1.0 - u1 * u1)));
            Vec3 b0 = frontPoint(u0, offset - depth * 0.5);
            Vec3 b1 = frontPoint(u1, offset - depth * 0.5);
            FxGeometry.quadShaded(fog, cam,
                    f0.x, f0.y + y, f0.z, STORM_DEEP, 0.52f * a,
                    f1.x, f1.y + y, f1.z, STORM_DEEP, 0.52f * a,
                    b1.x, b1.y + y, b1.z, STORM, 0.22f * a,
                    b0.x, b0.y + y, b0.z, STORM, 0.22f * a);
        }
    }
}
