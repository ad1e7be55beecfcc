/*
 * Plays a timed stench effect: onTick advances the simulation once per tick, and renderCore and
 * renderDark draw from the state it leaves behind. The constructor computes every phase boundary
 * once, by scaling an 84-tick plan to the real duration and forcing the beats into increasing
 * order. onTick then throws lumps, moves the gas cloud, spawns bubbles and hits the target at
 * those ticks. The lump and bubble lists, the cloud opacity, blastGlow and the blown flag are the
 * state shared by both halves. Rendering uses the fractional time t, while simulation steps on the
 * integer age.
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
 * MALODOROUS GMAX — a stench attack. Lumps and puffs of gas erupt from the user and rain down
 * toward the target, leaving stains where they land. A gas dome then travels from the user to the
 * target and engulfs it, with stink lines and rising bubbles; the target retches on the beat until
 * a stench blast goes off, after which it is left reeking for the rest of the effect.
 */
final class GmaxMalodorFx extends AbstractMoveFx {

    // palette
    private static final int OLIVE = 0xFF6B7A22;
    private static final int OLIVE_DARK = 0xFF39411A;
    private static final int BROWN = 0xFF4A3520;
    private static final int MUCK = 0xFF241B10;
    private static final int GAS = 0xFF7D9A2E;
    private static final int SICK_GREEN = 0xFF9ED43A;
    private static final int YELLOW_GREEN = 0xFFDCEA55;

    // ---- beat plan (nominal ticks) ----
    private static final int GEYSER_END = 14;
    /**
     * At nominal length, ticks 1 through 14 ask for two throws each. Stretched durations lengthen
     * the geyser and can reach MAX_LUMPS, at which point erupt recycles landed lumps.
     */
    private static final int LUMPS_PER_TICK = 2;
    private static final int MAX_LUMPS = 30;
    /**
     * This is a raw tick count that beat() never scales, so the cloud crosses in 12 ticks at any
     * duration.
     */
    private static final int CLOUD_TRAVEL = 12;
    private static final int ENGULF_TICK = 26;
    private static final int CLOUD_FULL = 36;
    private static final int MAX_BUBBLES = 14;
    private static final int BUBBLE_LIFE = 18;
    private static final int[] RETCH_TICKS = {38, 44};
    private static final int BLAST_TICK = 48;
    private static final int BLAST_LIFE = 14;
    private static final int STENCH_START = 52;

    // ---- geometry ----
    private static final int USER_LINES = 6;
    private static final int TARGET_LINES = 8;
    private static final int REFUSE_LINES = 2;
    private static final int LINE_POINTS = 7;
    private static final int STAIN_SIDES = 10;
    private static final int STAIN_GROW = 6;
    /**
     * Length of the plan the nominal beat ticks are written against. beat() rescales each of them
     * by duration / NOMINAL.
     */
    private static final int NOMINAL = 84;
    private static final int DOME_RINGS = 5;
    private static final int DOME_SIDES = 20;
    /**
     * Latitude in radians where the outer dome cap is cut off. renderDome lowers the sphere centre
     * by r·sin of this angle so that the cut edge sits at the cloud's foot.
     */
    private static final float DOME_LAT = 0.22f;
    private static final int BLOB_RINGS = 2;
    private static final int BLOB_SIDES = 6;

    /**
     * Subtracted from the vertical velocity each tick, before the 0.99 drag is applied.
     */
    private static final float LUMP_GRAVITY = 0.042f;

    /**
     * pos and prev are the positions after and before the last tick, so rendering can interpolate
     * between them. landedAt is the tick the lump settled, which times its stain's growth.
     */
    private static final class Lump {
        Vec3 pos, prev;
        Vec3 vel;
        float radius;
        float hx, hy, hz;      // boulder semi-axes (ignored for bags)
        long seed;
        double yaw, spin;
        boolean bag;
        boolean landed;
        int landedAt;
        int shade;
    }

    /**
     * born is the spawn tick. It drives both the pop time and the rim growth.
     */
    private static final class Bubble {
        Vec3 at;
        Vec3 vel;
        float radius;
        int born;
    }

    private final List<Lump> lumps = new ArrayList<>();
    private final List<Bubble> bubbles = new ArrayList<>();
    /**
     * Unit horizontal direction from the user's feet to the target's ground point. lateral is this
     * direction turned 90° about the vertical, as (-z, 0, x).
     */
    private final Vec3 axis;
    private final Vec3 lateral;
    private final double groundY;

    /**
     * Phase ticks, already scaled to the duration and strictly ordered.
     */
    private final int geyserEnd, cloudStart, engulfTick, cloudFull;
    private final int[] retchBeats;
    private final int blastTick, stenchStart;

    /**
     * Opacity factor for the dome, from 0 to 1. It climbs during travel and hold, then sinks
     * toward a 0.25 floor in the aftermath.
     */
    private float cloud;
    /**
     * Set to 1 at the blast and multiplied by 0.87 every tick. The blast rings expand as it falls.
     */
    private float blastGlow;
    /**
     * Ensures the blast fires at most once.
     */
    private boolean blown;

    GmaxMalodorFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // The target's floor height is also used as the user's ground, so the user's feet are
        // projected onto this level.
        groundY = targetBox.minY;
        Vec3 feet = new Vec3(source.x, groundY, source.z);
        Vec3 run = ground().subtract(feet);
        Vec3 flat = new Vec3(run.x, 0, run.z);
        // Falls back to +x when the user is within 0.001 blocks horizontally of the target
        // (squared length 1e-6), where normalising would fail.
        this.axis = flat.lengthSqr() > 1.0e-6 ? flat.normalize() : new Vec3(1, 0, 0);
        this.lateral = new Vec3(-axis.z, 0, axis.x);

        // Each later beat is pushed at least 2 ticks past the previous one (the engulf at least
        // 4), so very short effects keep their order. With duration 21, engulf is max(4+4, 7) = 8,
        // the retches are 10 and 12, the blast is max(14, 12) = 14, and the stench starts at 16.
        geyserEnd = beat(GEYSER_END);
        cloudStart = geyserEnd;
        engulfTick = Math.max(cloudStart + 4, beat(ENGULF_TICK));
        cloudFull = Math.max(engulfTick + 2, beat(CLOUD_FULL));
        retchBeats = new int[RETCH_TICKS.length];
        // last carries the previous beat forward, so each retch is clamped against the one before
        // it and the blast against the final retch.
        int last = engulfTick;
        for (int i = 0; i < RETCH_TICKS.length; i++) {
            last = Math.max(last + 2, beat(RETCH_TICKS[i]));
            retchBeats[i] = last;
        }
        blastTick = Math.max(last + 2, beat(BLAST_TICK));
        stenchStart = Math.max(blastTick + 2, beat(STENCH_START));
    }

    /**
     * Computes round(nominal·duration/84), but never less than 1. With duration 42, beat(14) = 7
     * and beat(48) = 24.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    /**
     * Largest horizontal extent of the target's box, but never less than 1 block.
     */
    private double bodyW() {
        return Math.max(1.0, Math.max(targetBox.getXsize(), targetBox.getZsize()));
    }

    /**
     * Height of the target's box, but never less than 1.5 blocks.
     */
    private double bodyH() {
        return Math.max(1.5, targetBox.getYsize());
    }

    private Vec3 userFeet() {
        return new Vec3(source.x, groundY, source.z);
    }

    /**
     * The aftermath lasts at least 16 ticks, even when that runs past duration − 2.
     */
    private int stenchEnd() {
        return Math.max(stenchStart + 16, duration - 2);
    }

    /**
     * Applies a smoothstep k²(3 − 2k) to the travel progress. The foot stays at the user's feet
     * before cloudStart and rests on the target's ground after 12 ticks. At cloudStart + 6, k =
     * 0.5 and the foot is halfway.
     */
    private Vec3 cloudFoot(float t) {
        float k = Math.max(0f, Math.min(1f, (t - cloudStart) / (float) CLOUD_TRAVEL));
        float ease = k * k * (3f - 2f * k);
        return userFeet().lerp(ground(), ease);
    }

    /**
     * The base radius is the larger of 5 or 1.9·bodyW. It grows from 40% to 100% between
     * cloudStart and cloudFull and breathes ±5%. The constructor keeps cloudFull at least 6 ticks
     * after cloudStart, so the division is never by zero. With bodyW 1 the dome starts near 2
     * blocks and ends near 5.
     */
    private float domeRadius(float t) {
        float grow = Math.max(0f, Math.min(1f, (t - cloudStart) / (float) (cloudFull - cloudStart)));
        float breathe = 1f + 0.05f * (float) Math.sin(t * 0.13);
        return (float) (Math.max(5.0, bodyW() * 1.9) * (0.4f + 0.6f * grow) * breathe);
    }

    // ---- behaviour ------------------------------------------------------------------------

    /** Throws one lump from the user toward the target, spinning in flight; when full, a landed lump makes room. */
    private void erupt() {
        // When the list is full, the earliest-added landed lump is removed. If nothing has landed
        // yet, this throw is skipped.
        if (lumps.size() >= MAX_LUMPS) {
            int drop = -1;
            for (int i = 0; i < lumps.size(); i++) {
                if (lumps.get(i).landed) { drop = i; break; }
            }
            if (drop < 0) return;
            lumps.remove(drop);
        }
        Lump l = new Lump();
        l.bag = rnd.nextBoolean();
        // Thrown from 0.3 above the source, with up to 0.4 jitter.
        l.pos = source.add(jitter(0.4)).add(0, 0.3, 0);
        l.prev = l.pos;
        // Per-tick launch velocity: 0.16–0.46 forward along the axis, ±0.15 sideways and 0.52–0.82
        // upward.
        double throwOut = 0.16 + rnd.nextDouble() * 0.30;
        l.vel = axis.scale(throwOut).add(lateral.scale((rnd.nextDouble() - 0.5) * 0.30))
                .add(0, 0.52 + rnd.nextDouble() * 0.30, 0);
        // The radius is 7–15% of bodyW. The boulder semi-axes scale it by 0.9–1.5, 0.7–1.3 and
        // 0.9–1.5.
        l.radius = (float) (bodyW() * (0.07 + rnd.nextDouble() * 0.08));
        l.hx = l.radius * (0.9f + rnd.nextFloat() * 0.6f);
        l.hy = l.radius * (0.7f + rnd.nextFloat() * 0.6f);
        l.hz = l.radius * (0.9f + rnd.nextFloat() * 0.6f);
        l.seed = rnd.nextLong();
        l.yaw = rnd.nextDouble() * Math.PI * 2.0;
        l.spin = (rnd.nextDouble() - 0.5) * 0.3;
        // Mixes MUCK 30–90% of the way toward dark olive for bags or brown for boulders.
        l.shade = FxGeometry.lerpColor(MUCK, l.bag ? OLIVE_DARK : BROWN, 0.3f + rnd.nextFloat() * 0.6f);
        lumps.add(l);
    }

    /** Lumps fall under gravity; on landing they settle, may make a sound, and release a puff of gas. */
    private void advanceLumps() {
        for (Lump l : lumps) {
            // Landed lumps stop updating. Their prev is stale, which is why renderLumps draws them
            // at pos.
            if (l.landed) continue;
            // Saved before the move so the renderer can interpolate across this tick.
            l.prev = l.pos;
            l.vel = l.vel.add(0, -LUMP_GRAVITY, 0).scale(0.99);
            l.pos = l.pos.add(l.vel);
            l.yaw += l.spin;
            // The lump lands once its centre drops to 0.6 radius above the ground. It is then
            // snapped to 0.7 radius above, and the tick is recorded for its stain.
            if (l.pos.y > groundY + l.radius * 0.6) continue;
            l.landed = true;
            l.landedAt = age;
            l.pos = new Vec3(l.pos.x, groundY + l.radius * 0.7, l.pos.z);
            // Only about half the landings play a sound, which thins out the clatter.
            if (rnd.nextInt(2) == 0) {
                sound(l.pos, l.bag ? SoundEvents.SLIME_SQUISH : SoundEvents.GRAVEL_BREAK,
                        0.6f, 0.7f + rnd.nextFloat() * 0.4f);
            }
            puff(l.pos.add(0, 0.2, 0), new Vec3(0, 0.03, 0).add(jitter(0.02)),
                    24 + rnd.nextInt(10), 0.35f, 0.04f, OLIVE_DARK, 0.30f);
            for (int i = 0; i < 2; i++) {
                mote(l.pos.add(0, 0.2, 0), jitter(0.06).add(0, 0.04, 0),
                        12, 0.05f, SICK_GREEN, GAS, 0.006f, 0.94f);
            }
        }
    }

    @Override
    protected void onTick() {
        // Decays before anything else, so the blast's value of 1 survives until the next tick. It
        // first drops below renderBlast's 0.03 cutoff 26 decays later (0.87^26 ≈ 0.027).
        blastGlow *= 0.87f;

        // One-time opening cues on the first tick.
        if (age == 1) {
            channelSelf(stenchStart);
            sound(source, SoundEvents.PLAYER_BURP, 1.0f, 0.45f);
            sound(source, SoundEvents.SLIME_SQUISH, 1.0f, 0.4f);
            sound(source, SoundEvents.ROOTED_DIRT_BREAK, 0.9f, 0.5f);
            traumaNear(0.14f, 28);
        }

        // ---- REVEAL: a continuous geyser of lumps and gas from the user ----
        if (age <= geyserEnd) {
            // Runs every tick from the start through geyserEnd, with sounds on every 3rd and 5th
            // tick.
            gatherSelf(0.6f);
            for (int i = 0; i < LUMPS_PER_TICK; i++) erupt();
            if (age % 3 == 0) {
                sound(source, SoundEvents.SLIME_SQUISH, 0.45f, 0.5f + rnd.nextFloat() * 0.3f);
            }
            if (age % 5 == 0) {
                sound(source, SoundEvents.BREWING_STAND_BREW, 0.6f, 0.6f);
            }
            for (int i = 0; i < 2; i++) {
                puff(source.add(jitter(0.6)).add(0, 0.4, 0),
                        new Vec3(0, 0.06, 0).add(jitter(0.03)),
                        22 + rnd.nextInt(10), 0.4f, 0.05f, OLIVE_DARK, 0.30f);
            }
        }

        // ---- the cloud travels from the user's feet to the target ----
        if (age == cloudStart) {
            // cloudStart equals geyserEnd, so this tick also runs the last geyser step.
            thrustSelf(0f);
            sound(userFeet(), SoundEvents.BREWING_STAND_BREW, 1.0f, 0.5f);
            sound(userFeet(), SoundEvents.FIRE_EXTINGUISH, 1.0f, 0.4f);
            sound(userFeet(), SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT, 0.9f, 0.5f);
        }
        // The cloud runs through travel and hold. It gains 0.06 opacity per tick, reaching 1 after
        // 17 ticks.
        if (age >= cloudStart && age < stenchStart) {
            cloud = Math.min(1f, cloud + 0.06f);
            Vec3 foot = cloudFoot(age);
            float r = domeRadius(age);
            if (age % 2 == 0) {
                for (int i = 0; i < 2; i++) {
                    double a = rnd.nextDouble() * Math.PI * 2.0;
                    // Taking the square root of a uniform value spreads the puffs evenly over the
                    // disc of radius 0.9r instead of crowding its centre.
                    double d = Math.sqrt(rnd.nextDouble()) * r * 0.9;
                    Vec3 at = foot.add(Math.cos(a) * d, 0.15 + rnd.nextDouble() * bodyH() * 0.4, Math.sin(a) * d);
                    puff(at, new Vec3(Math.cos(a) * 0.012, 0.014, Math.sin(a) * 0.012).add(jitter(0.008)),
                            18 + rnd.nextInt(8), 0.75f, 0.05f, OLIVE_DARK, 0.26f * cloud);
                }
            }
            if (age % 6 == 0) {
                sound(foot, SoundEvents.FIRE_EXTINGUISH, 0.45f, 0.35f + rnd.nextFloat() * 0.2f);
            }
            // New bubbles are refused while 14 are alive, and the slots free up as they pop.
            if (age % 2 == 0 && bubbles.size() < MAX_BUBBLES) {
                spawnBubble(foot, r);
            }
        }

        // ---- ENGULF: the cloud reaches the target ----
        if (age == engulfTick) {
            sound(targetCenter, SoundEvents.SLIME_SQUISH, 1.0f, 0.35f);
            sound(targetCenter, SoundEvents.BREWING_STAND_BREW, 0.9f, 0.4f);
            traumaNear(0.18f, 30);
        }
        // ---- HOLD: target pressed in place ----
        if (age > engulfTick && age < stenchStart) {
            // Holds the target between the engulf and the aftermath.
            pressTarget(0.6f);
        }

        // ---- RETCH on the beat ----
        for (int i = 0; i < retchBeats.length; i++) {
            // The retch index raises the slime pitch for each retch: 0.6, then 0.75.
            if (age == retchBeats[i]) {
                strikeTarget(0.6f, React.CRUMPLE);
                traumaNear(0.15f, 26);
                sound(targetCenter, SoundEvents.SLIME_ATTACK, 0.8f, 0.6f + i * 0.15f);
                sound(targetCenter, SoundEvents.PLAYER_ATTACK_STRONG, 0.7f, 0.7f);
                for (int k = 0; k < 10; k++) {
                    // Ten motes burst outward, each with an extra 0.1 upward kick.
                    Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).normalize();
                    mote(onTargetBody(), out.scale(0.12 + rnd.nextDouble() * 0.16).add(0, 0.1, 0),
                            14 + rnd.nextInt(8), 0.07f, SICK_GREEN, GAS, 0.012f, 0.95f);
                }
            }
        }

        // ---- STENCH BLAST ----
        if (age == blastTick && !blown) {
            // The equality test and the blown flag together keep the blast to one firing.
            blown = true;
            blastGlow = 1f;
            strikeTarget(1.3f, React.WOOZY);
            traumaNear(0.6f, 36);
            sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.65f);
            sound(targetCenter, SoundEvents.SPLASH_POTION_BREAK, 1.0f, 0.7f);
            sound(targetCenter, SoundEvents.PLAYER_BURP, 0.9f, 0.35f);
            sound(targetCenter, SoundEvents.FIRE_EXTINGUISH, 1.0f, 0.5f);
            // Forty jittered motes, split randomly between two greens, plus 14 gas puffs around
            // the body.
            for (int i = 0; i < 40; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.5)).normalize();
                mote(onTargetBody(), out.scale(0.24 + rnd.nextDouble() * 0.34).add(0, 0.12, 0),
                        18 + rnd.nextInt(12), 0.09f, rnd.nextBoolean() ? YELLOW_GREEN : SICK_GREEN,
                        GAS, 0.018f, 0.95f);
            }
            for (int i = 0; i < 14; i++) {
                puff(targetCenter.add(jitter(bodyW() * 0.8)), jitter(0.06).add(0, 0.03, 0),
                        30 + rnd.nextInt(14), 0.6f, 0.07f, OLIVE_DARK, 0.38f);
            }
        }

        // ---- AFTERMATH: the target keeps reeking ----
        if (age == stenchStart) {
            sound(targetCenter, SoundEvents.FIRE_EXTINGUISH, 0.7f, 0.55f);
            sound(targetCenter, SoundEvents.BREWING_STAND_BREW, 0.6f, 0.7f);
        }
        if (age >= stenchStart && age < stenchEnd()) {
            // Falls by 0.012 per tick to a 0.25 floor, so the dome lingers faintly. From 1 the
            // floor is reached after about 63 ticks.
            cloud = Math.max(0.25f, cloud - 0.012f);
            pressTarget(0.25f);
            if (age % 3 == 0) {
                Vec3 at = onTargetBody();
                mote(at, new Vec3(0, 0.07 + rnd.nextDouble() * 0.05, 0).add(jitter(0.02)),
                        18 + rnd.nextInt(10), 0.05f, SICK_GREEN, GAS, -0.002f, 0.97f);
            }
            if (age % 4 == 0) {
                puff(targetCenter.add(jitter(bodyW() * 0.6)),
                        new Vec3(0, 0.03, 0).add(jitter(0.015)),
                        30 + rnd.nextInt(12), 0.5f, 0.045f, OLIVE_DARK, 0.22f);
            }
            if (age % 11 == 0) {
                sound(targetCenter, SoundEvents.FIRE_EXTINGUISH, 0.3f, 0.4f + rnd.nextFloat() * 0.2f);
            }
            if (age % 5 == 0 && bubbles.size() < MAX_BUBBLES) {
                // Aftermath bubbles rise around the target's ground within 0.7 of the current dome
                // radius.
                spawnBubble(ground(), domeRadius(age) * 0.7f);
            }
        }

        // Runs in every phase, so late lumps still land and live bubbles still pop after spawning
        // stops.
        advanceLumps();
        advanceBubbles();
    }

    /** A bubble spawns somewhere within the given radius and rises. */
    private void spawnBubble(Vec3 foot, float radius) {
        // Bubbles are placed evenly over a disc of 0.8·radius, 0.2 above the foot. The upward
        // speed is chosen so a bubble climbs 35–80% of bodyH over its 18-tick life. The radius is
        // 6–15% of bodyW.
        Bubble b = new Bubble();
        double a = rnd.nextDouble() * Math.PI * 2.0;
        double d = Math.sqrt(rnd.nextDouble()) * radius * 0.8;
        b.at = foot.add(Math.cos(a) * d, 0.2, Math.sin(a) * d);
        b.radius = (float) (bodyW() * (0.06 + rnd.nextDouble() * 0.09));
        b.vel = new Vec3((rnd.nextDouble() - 0.5) * 0.02,
                bodyH() * (0.35 + rnd.nextDouble() * 0.45) / (double) BUBBLE_LIFE,
                (rnd.nextDouble() - 0.5) * 0.02);
        b.born = age;
        bubbles.add(b);
    }

    /** Bubbles rise and pop once they reach BUBBLE_LIFE ticks. */
    private void advanceBubbles() {
        // Each bubble moves before its age check, so it also moves on the tick it pops. Removal
        // goes through the iterator so the list can shrink during the loop.
        Iterator<Bubble> it = bubbles.iterator();
        while (it.hasNext()) {
            Bubble b = it.next();
            b.at = b.at.add(b.vel);
            if (age - b.born < BUBBLE_LIFE) continue;
            // Each pop plays a sound and throws four motes from the bubble's top.
            sound(b.at, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.55f, 0.8f + rnd.nextFloat() * 0.5f);
            for (int i = 0; i < 4; i++) {
                mote(b.at.add(0, b.radius, 0), jitter(0.08).add(0, 0.05, 0),
                        10, 0.05f, YELLOW_GREEN, SICK_GREEN, 0.004f, 0.94f);
            }
            it.remove();
        }
    }

    // ---- rendering ------------------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // Stink lines come first and the blast rings last in this pass.
        renderStinkLines(c, cam, left, up, t);
        renderStainRims(c, cam, t);
        renderBubbleRims(c, cam, t);
        renderDomeRim(c, cam, t);
        renderBlast(c, cam, left, up, t);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // These go to the fog consumer: stains, lump bodies, the dome and the blast bloom.
        renderStains(fog, cam, t);
        renderLumps(fog, cam, t);
        renderDome(fog, cam, t);
        renderBlastBloom(fog, cam, t);
    }

    /** Landed lumps leave expanding dark stains on the ground. */
    private void renderStains(VertexConsumer fog, Vec3 cam, float t) {
        // Each stain grows linearly over STAIN_GROW ticks after landing and is skipped below 2%.
        // Three ticks after landing, grow = 0.5 and the disc radius is 1.1·l.radius.
        Vec3 up = new Vec3(0, 1, 0);
        for (Lump l : lumps) {
            if (!l.landed) continue;
            float grow = Math.min(1f, (t - l.landedAt) / (float) STAIN_GROW);
            if (grow <= 0.02f) continue;
            FxGeometry.disc(fog, cam, new Vec3(l.pos.x, groundY + 0.03, l.pos.z), up,
                    l.radius * 2.2f * grow, STAIN_SIDES, MUCK, OLIVE_DARK, 0.5f * grow * fade, 0.1f * grow * fade);
        }
    }

    /** A sick green rim pulses around each stain. */
    private void renderStainRims(VertexConsumer c, Vec3 cam, float t) {
        // The pulse oscillates between 0.15 and 0.35 and is scaled by each stain's growth.
        float pulse = 0.25f + 0.1f * (float) Math.sin(t * 0.2);
        for (Lump l : lumps) {
            if (!l.landed) continue;
            float grow = Math.min(1f, (t - l.landedAt) / (float) STAIN_GROW);
            if (grow <= 0.02f) continue;
            FxGeometry.ring(c, cam, l.pos.x, groundY + 0.05, l.pos.z, l.radius * 2.2f * grow,
                    0.14f, SICK_GREEN, pulse * grow * fade, 12);
        }
    }

    /** Picks one landed lump, moving on to the next every five ticks. */
    private Lump reekingLump(float t) {
        // Cycles through the landed lumps in list order, moving on every 5 ticks. It returns null
        // when none have landed. With 3 landed at t = 17, pick = 3 % 3 = 0, the first one.
        int landed = 0;
        for (Lump l : lumps) if (l.landed) landed++;
        if (landed == 0) return null;
        int pick = (int) (t / 5f) % landed;
        for (Lump l : lumps) {
            if (!l.landed) continue;
            if (pick-- == 0) return l;
        }
        return null;
    }

    /** Flying and landed lumps: bags as wobbling spheres, the rest as boulders. */
    private void renderLumps(VertexConsumer fog, Vec3 cam, float t) {
        // The fractional tick past age, clamped to 0..1. It is used to interpolate flying lumps
        // and boulder spin.
        float partial = Math.max(0f, Math.min(1f, t - age));
        for (Lump l : lumps) {
            Vec3 at = l.landed ? l.pos : l.prev.lerp(l.pos, partial);
            float alpha = 0.95f * fade;
            if (l.bag) {
                // Flying bags wobble ±18%, with a per-lump phase of seed % 5 (which ranges −4..4
                // because the seed can be negative). Landed bags are drawn fixed at 1.05.
                float squash = l.landed ? 1.05f : 1f + 0.18f * (float) Math.sin(t * 0.5 + l.seed % 5L);
                FxGeometry.sphereBand(fog, cam, at, new Vec3(0, 1, 0), l.radius * squash,
                        -(float) (Math.PI / 2.0), (float) (Math.PI / 2.0), BLOB_RINGS, BLOB_SIDES,
                        MUCK, l.shade, alpha, alpha);
                continue;
            }
            // The boulder's yaw is interpolated by adding the partial tick's share of its spin.
            FxGeometry.boulder(fog, cam, at, l.hx, l.hy, l.hz, 0.4f, l.seed, l.yaw + l.spin * partial,
                    l.shade, MUCK, alpha);
        }
    }

    /** Stink lines rising from the user, the target and one landed lump. */
    private void renderStinkLines(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float t) {
        // from the user during the reveal
        if (t < cloudStart + 8) {
            // Fades in over 4 ticks and out over the 8 ticks after geyserEnd. The guard t <
            // cloudStart + 8 ends exactly where this alpha reaches 0.
            float alpha = Math.min(1f, t / 4f) * Math.max(0f, 1f - Math.max(0f, t - geyserEnd) / 8f);
            drawLines(c, cam, left, up, t, source.subtract(0, 0.4, 0), USER_LINES,
                    (float) bodyH() * 0.8f, alpha * 0.8f, 0, bodyW() * 0.45);
        }
        // from the target once engulfed
        if (t >= engulfTick) {
            // Fades in over 8 ticks after the engulf and out over the 8 ticks before stenchEnd.
            float alpha = Math.min(1f, (t - engulfTick) / 8f)
                    * Math.max(0f, 1f - Math.max(0f, t - (stenchEnd() - 8)) / 8f);
            drawLines(c, cam, left, up, t, targetCenter, TARGET_LINES,
                    (float) bodyH() * 0.9f, alpha * 0.9f, 31, bodyW() * 0.45);
        }
        // from a landed lump during the aftermath
        if (t >= stenchStart) {
            Lump l = reekingLump(t);
            if (l != null) {
                float alpha = Math.max(0f, 1f - Math.max(0f, t - (stenchEnd() - 8)) / 8f);
                // Passing (int)(t/5) as the index shifts the lines' angle and phase whenever
                // reekingLump moves to another lump.
                drawLines(c, cam, left, up, t, new Vec3(l.pos.x, groundY, l.pos.z), REFUSE_LINES,
                        (float) bodyH() * 0.3f, alpha * 0.7f, (int) (t / 5f), l.radius * 1.6);
            }
        }
    }

    /** Wavy stink lines: side-to-side waves growing with height, swaying along the axis. */
    private void drawLines(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float t,
                           Vec3 base, int count, float height, float alpha, int index, double width) {
        // Near-invisible sets are skipped entirely.
        if (alpha <= 0.02f) return;
        Vec3[] pts = new Vec3[LINE_POINTS];
        for (int i = 0; i < count; i++) {
            // The feet are spread evenly around a circle of radius width, rotated by 0.21 radians
            // per index step.
            double a = i * (Math.PI * 2.0 / count) + index * 0.21;
            Vec3 foot = base.add(Math.cos(a) * width, 0, Math.sin(a) * width);
            double phase = i * 1.7 + index;
            for (int k = 0; k < LINE_POINTS; k++) {
                double u = k / (double) (LINE_POINTS - 1);
                // u runs 0 to 1 over the 7 points. The sideways swing grows from 0.3 to 1.3 times
                // 0.55·width toward the top, while a slower cosine sways the line along the axis.
                double wave = Math.sin(t * 0.26 + phase + u * 4.2) * width * 0.55 * (0.3 + u);
                pts[k] = foot.add(lateral.scale(wave))
                        .add(axis.scale(Math.cos(t * 0.19 + phase + u * 3.1) * width * 0.3))
                        .add(0, height * u, 0);
            }
            FxGeometry.ribbon(c, cam, left, up, pts, (float) (width * 0.34), 0.04f,
                    GAS, SICK_GREEN, 0.55f * alpha * fade, 0f);
        }
    }

    /** Each bubble: a bright band around its equator plus a faint inner sphere. */
    private void renderBubbleRims(VertexConsumer c, Vec3 cam, float t) {
        for (Bubble b : bubbles) {
            // The band grows from half to full radius across the bubble's life. The band alpha
            // drops to 60% by the pop.
            float k = Math.min(1f, (t - b.born) / (float) BUBBLE_LIFE);
            if (k < 0f) continue;
            float r = b.radius * (0.5f + 0.5f * k);
            // equatorial band
            FxGeometry.sphereBand(c, cam, b.at, new Vec3(0, 1, 0), r * 1.04f, -0.3f, 0.3f, 1, 7,
                    YELLOW_GREEN, SICK_GREEN, 0.5f * (1f - k * 0.4f) * fade, 0.2f * fade);
            // inner sphere
            FxGeometry.sphereBand(c, cam, b.at, new Vec3(0, 1, 0), r * 0.65f,
                    -(float) (Math.PI / 2.0), (float) (Math.PI / 2.0), 2, BLOB_SIDES,
                    GAS, SICK_GREEN, 0.14f * fade, 0.22f * fade);
        }
    }

    /** Two nested dome caps over the cloud's foot. */
    private void renderDome(VertexConsumer fog, Vec3 cam, float t) {
        // Skipped while the cloud is still nearly transparent.
        if (cloud <= 0.02f) return;
        Vec3 foot = cloudFoot(t);
        float r = domeRadius(t);
        Vec3 up = new Vec3(0, 1, 0);
        // Lowered so that the outer cap's edge at latitude DOME_LAT lands exactly on the foot
        // height. The inner cap starts at 0.34 with a smaller radius, so its edge floats above the
        // ground.
        Vec3 center = foot.subtract(0, r * Math.sin(DOME_LAT), 0);
        float a = cloud * fade;
        FxGeometry.sphereBand(fog, cam, center, up, r,
                DOME_LAT, (float) (Math.PI / 2.0), DOME_RINGS, DOME_SIDES,
                OLIVE, GAS, 0.42f * a, 0.16f * a);
        FxGeometry.sphereBand(fog, cam, center, up, r * 0.72f,
                0.34f, (float) (Math.PI / 2.0), 3, 14,
                OLIVE_DARK, OLIVE, 0.34f * a, 0.12f * a);
    }

    /** A sick green ring pulses at the dome's base. */
    private void renderDomeRim(VertexConsumer c, Vec3 cam, float t) {
        if (cloud <= 0.02f) return;
        Vec3 foot = cloudFoot(t);
        // r·cos(DOME_LAT) is the horizontal radius of the outer cap's base, so the ring traces the
        // dome's edge.
        float rim = (float) (domeRadius(t) * Math.cos(DOME_LAT));
        float pulse = 0.55f + 0.45f * (float) Math.sin(t * 0.18);
        FxGeometry.ring(c, cam, foot.x, foot.y + 0.06, foot.z, rim, 0.45f,
                SICK_GREEN, 0.34f * cloud * pulse * fade, 32);
        FxGeometry.ring(c, cam, foot.x, foot.y + 0.07, foot.z, rim * 0.62f, 0.25f,
                GAS, 0.22f * cloud * fade, 24);
    }

    /** A ground ring and two camera-facing rings expand as the blast glow fades. */
    private void renderBlast(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float t) {
        if (blastGlow <= 0.03f) return;
        // spread = 1 − glow, so the rings widen as the glow fades. At glow 0.5 the ground ring's
        // radius is 0.8·bodyW + 6.
        float f = blastGlow;
        float spread = 1f - f;
        FxGeometry.ring(c, cam, ground().x, groundY + 0.07, ground().z,
                (float) (bodyW() * 0.8 + spread * 12.0), 0.8f, SICK_GREEN, 0.6f * f * fade, DOME_SIDES * 2);
        // The segment counts come from DOME_SIDES: 40 for the ground ring, then 32 and 24 for the
        // camera rings.
        MoveFxDraw.camRing(c, cam, left, up, targetCenter,
                (float) (bodyW() * 0.7 + spread * 5.5), 0.3f, YELLOW_GREEN, 0.6f * f * fade, DOME_SIDES * 8 / 5);
        MoveFxDraw.camRing(c, cam, left, up, targetCenter,
                (float) (bodyW() * 0.4 + spread * 3.2), 0.18f, GAS, 0.5f * f * fade, DOME_SIDES * 6 / 5);
    }

    /** A dark sphere that grows and rises from the target, fading over BLAST_LIFE ticks. */
    private void renderBlastBloom(VertexConsumer fog, Vec3 cam, float t) {
        if (!blown) return;
        // k runs from 0 to 1 over the 14 ticks after the blast. Across that span the sphere grows
        // from 0.5 to 1.4 bodyW and rises by 0.35 bodyH.
        float k = (t - blastTick) / (float) BLAST_LIFE;
        if (k < 0f || k > 1f) return;
        float r = (float) (bodyW() * (0.5 + k * 0.9));
        Vec3 at = targetCenter.add(0, k * bodyH() * 0.35, 0);
        // DOME_SIDES·7/10 gives 14 sides. Both alphas fall linearly to zero as k reaches 1.
        FxGeometry.sphereBand(fog, cam, at, new Vec3(0, 1, 0), r, -(float) (Math.PI / 2.0),
                (float) (Math.PI / 2.0), 3, DOME_SIDES * 7 / 10, MUCK, OLIVE_DARK,
                0.55f * (1f - k) * fade, 0.3f * (1f - k) * fade);
    }
}
