/*
 * Plays a self-centred move effect whose phases are written against a 50-tick timeline and
 * rescaled by beat() to the real duration: coloured rings climb the body, stakes drop and drive in
 * around the pen, the pen seals, the user plants, and then a quieter aftermath runs. onTick
 * advances the shared state (stakesDriven, each Post's home flag, shut, lineRun, planted, flare)
 * and emits sounds and particles, returning early so only one phase runs per tick. The render
 * methods read that state together with the frame time t to draw rings, the pen line and stake
 * heads in renderCore and the stake bodies in renderDark. flare is set to 1 at the seal and at the
 * plant and decays every tick, brightening both the stacked rings and the pen line.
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

/**
 * No Retreat!
 *
 * <p>Five coloured rings climb the user's body one after another and stack above the feet. Twelve dark stakes
 * then drop from above and drive into a ring around the body. Once every stake is home, a red line closes
 * around the pen, the stacked rings settle down into collars and the user plants with a stomp. Afterwards the
 * stake heads keep glowing and shedding motes until the move ends.
 */
final class NoRetreatFx extends AbstractSelfFx {

    /**
     * Indexed by ring number, so ring i always uses STAT[i]; the tick code also cycles these by
     * age % RINGS and k % RINGS.
     */
    private static final int[] STAT = {0xFFFF7A3C, 0xFFFFD34A, 0xFF6ED2FF, 0xFFB98CFF, 0xFF7BF08A};
    private static final int WHITE = 0xFFFBFDFF;
    private static final int STAKE = 0xFF191412;
    private static final int STAKE_DEEP = 0xFF070505;
    private static final int LINE_RED = 0xFFFF2A22;
    private static final int LINE_DEEP = 0xFF7A0F0C;
    private static final int GRIT = 0xFF483C30;

    /**
     * The tick constants from here to MOVE_END are positions on an AUTHORED-tick timeline and are
     * only used through beat(), so with a 50-tick duration they are the literal ticks.
     */
    private static final int AUTHORED = 50;
    private static final int RAISE_STEP = 3;
    private static final int RAISE_CLIMB = 10;
    private static final int RAISE_END = 16;
    private static final int PEN_START = 16;
    private static final int PEN_END = 30;
    private static final int STAKES = 12;
    private static final int DRIVE_TICKS = 4;
    private static final int BRACE_START = 30;
    private static final int PLANT_TICK = 36;
    private static final int BRACE_END = 42;
    private static final int MOVE_END = 50;

    private static final int RINGS = 5;
    private static final int HOOP_SEGS = 16;
    private static final int HOOP_SIDES = 4;
    private static final int DISC_SIDES = 18;
    private static final int LINE_SEGS = 30;

    /** Radius of the stake ring as a multiple of the waist. */
    private static final double PEN_SPREAD = 1.45;
    /** Base lean of a stake toward the pen centre, as horizontal offset per unit of stake height. */
    private static final double LEAN = 0.16;
    /** Rendered stake height as a fraction of the body. */
    private static final double STAKE_HEIGHT = 0.85;
    /** How far above home a stake starts, in body heights, before driving down. */
    private static final double STAKE_DROP = 3.2;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** One threshold stake. */
    private static final class Post {
        /**
         * Angle of the stake around the pen, in radians; stakes sit 2π/12 (30°) apart.
         */
        double yaw;
        /**
         * LEAN scaled by a random factor in 0.8..1.2, so each stake leans between 0.128 and 0.192
         * units inward per unit of height.
         */
        double tilt;
        /**
         * Tick at which this stake starts falling; it lands DRIVE_TICKS later, when drivePost
         * marks it home.
         */
        int driven;
        float thickness;
        /**
         * Set only by drivePost; gates the head glow and the dark base patch.
         */
        boolean home;
    }

    /**
     * Filled in index order with nondecreasing driven ticks, which the while loops in onTick rely
     * on to drive stakes strictly in list order.
     */
    private final List<Post> posts = new ArrayList<>();
    private final int[] raiseTick = new int[RINGS];
    private final int raiseEnd;
    private final int penStart;
    private final int penEnd;
    private final int braceStart;
    private final int plantTick;
    private final int braceEnd;
    private final int moveEnd;

    /**
     * Only used as the inward direction when a stake foot sits on the pen centre.
     */
    private Vec3 face = new Vec3(0, 0, 1);
    /**
     * Count of stakes already driven home and also the index of the next stake to drive.
     */
    private int stakesDriven;
    /**
     * Fraction 0..1 of the pen line drawn; stays 0 until the pen seals.
     */
    private float lineRun;
    private float flare;
    private boolean shut;
    private boolean planted;

    NoRetreatFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        // Rings start three authored ticks apart; with a 50-tick duration ring i starts at 1, 4,
        // 7, 10, 13.
        for (int i = 0; i < RINGS; i++) raiseTick[i] = beat(1 + i * RAISE_STEP);
        raiseEnd = beat(RAISE_END);
        penStart = beat(PEN_START);
        // Each later tick is pushed back far enough to keep the phases ordered with gaps; with
        // duration 50, penStart is 16 and penEnd becomes max(16+12+4, 30) = 32, so braceStart is
        // 32, plantTick 36, braceEnd 42 and moveEnd 50.
        penEnd = Math.max(penStart + STAKES + DRIVE_TICKS, beat(PEN_END));
        braceStart = Math.max(penEnd, beat(BRACE_START));
        plantTick = Math.max(braceStart + 2, beat(PLANT_TICK));
        braceEnd = Math.max(plantTick + 2, beat(BRACE_END));
        // Capped by duration, so the aftermath motes and dirt sounds never run past the fx's own
        // lifetime.
        moveEnd = Math.min(duration, Math.max(braceEnd + 4, beat(MOVE_END)));

        for (int i = 0; i < STAKES; i++) {
            Post p = new Post();
            p.yaw = (Math.PI * 2 / STAKES) * i;
            p.tilt = LEAN * (0.8 + rnd.nextDouble() * 0.4);
            // Spreads drop starts evenly from penStart to penEnd - DRIVE_TICKS; with penStart 16
            // and penEnd 32, stake 1 starts at 16 + round(12/11) = 17 and stake 11 at 28, landing
            // exactly at penEnd.
            p.driven = penStart + (int) Math.round(i * (penEnd - DRIVE_TICKS - penStart) / (double) (STAKES - 1));
            p.thickness = 0.055f + rnd.nextFloat() * 0.022f;
            posts.add(p);
        }
    }

    /** Map an authored beat (AUTHORED total) to a tick inside this fx's duration. */
    private int beat(int authored) {
        // Rescales by duration/AUTHORED and never returns below 1; with duration 100, beat(16) =
        // 32.
        return Math.max(1, Math.round(duration * authored / (float) AUTHORED));
    }

    /** Follow the user's facing direction. */
    private void updateFace() {
        Entity u = targetEntity();
        if (u == null) return;
        double yaw = Math.toRadians(u.getYRot());
        // Converts yaw to a horizontal unit vector with yaw 0 facing +Z; yaw 90° gives (-1, 0, 0).
        Vec3 f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        if (f.lengthSqr() > 1.0E-6) face = f.normalize();
    }

    private static float clamp01(float f) {
        return f < 0 ? 0 : f > 1 ? 1 : f;
    }

    private static float ease(float f) {
        float c = clamp01(f);
        return c * c * (3 - 2 * c);
    }

    private float waist() {
        // Half-width from the larger horizontal size times 0.55, floored at 0.35; a 0.6-wide body
        // gives 0.33, so 0.35 is used.
        return (float) Math.max(0.35, Math.max(body().getXsize(), body().getZsize()) * 0.55);
    }

    private float penRadius() {
        // With the minimum waist of 0.35 this is 0.35 × 1.45 + 0.25 ≈ 0.76 blocks.
        return (float) (waist() * PEN_SPREAD + 0.25);
    }

    private double stakeHeight() {
        return Math.max(0.7, height() * STAKE_HEIGHT);
    }

    /** 0..1 climb progress of ring {@code i}. */
    private float climb(int i, float t) {
        // Reaches 1 exactly RAISE_CLIMB ticks after the ring's raise tick; negative before it,
        // clamped to 0.
        return clamp01((t - raiseTick[i]) / (float) RAISE_CLIMB);
    }

    /** Where stacked ring {@code i} holds over the feet, descending as bracing starts. */
    private Vec3 parked(int i, float t) {
        Vec3 c = center();
        double tower = height() * (1.1 + 0.13 * i);
        double collar = height() * (0.3 + 0.13 * i);
        // Smoothstep from 0 at braceStart to 1 at plantTick; the constructor keeps that span at
        // least 2 ticks, so the division is safe.
        double k = t <= braceStart ? 0 : ease((t - braceStart) / (float) (plantTick - braceStart));
        return new Vec3(c.x, feet().y + tower + (collar - tower) * k, c.z);
    }

    /** Radius of parked ring {@code i}; the taper evens out as the stack settles into collars. */
    private float parkedRadius(int i, float t) {
        double k = t <= braceStart ? 0 : ease((t - braceStart) / (float) (plantTick - braceStart));
        // Stacked rings narrow upward, from 0.92 waist for ring 0 to 0.68 for ring 4, then all
        // widen to 1.16 waist as collars.
        double tower = waist() * (0.92 - 0.06 * i);
        double collar = waist() * 1.16;
        return (float) (tower + (collar - tower) * k);
    }

    /** A flat horizontal hoop around {@code centre}, built from short tube segments. */
    private void hoop(VertexConsumer buffer, Vec3 cam, Vec3 centre, float radius, float tube, int colorA, int colorB, float alpha) {
        // Starts at angle 0 and finishes at 2π, so the last segment closes back onto the first
        // point.
        Vec3 prev = centre.add(radius, 0, 0);
        for (int i = 1; i <= HOOP_SEGS; i++) {
            double a = (Math.PI * 2 / HOOP_SEGS) * i;
            Vec3 next = centre.add(Math.cos(a) * radius, 0, Math.sin(a) * radius);
            FxGeometry.cylinder(buffer, cam, prev, next, tube, tube, HOOP_SIDES, colorA, colorB, alpha, alpha * 0.7f);
            prev = next;
        }
    }

    private Vec3 postFoot(Post p) {
        // Foot sits 0.02 above the feet level on the pen circle at the stake's yaw.
        return MoveFxDraw.onFlatRing(new Vec3(center().x, feet().y + 0.02, center().z), penRadius(), p.yaw);
    }

    private Vec3 postHead(Post p, float t) {
        Vec3 foot = postFoot(p);
        Vec3 inward = new Vec3(center().x - foot.x, 0, center().z - foot.z);
        // Points the lean toward the pen centre, falling back to the facing when the foot lies on
        // the centre.
        inward = inward.lengthSqr() < 1.0E-6 ? face : inward.normalize();
        double h = stakeHeight();
        float drive = clamp01((t - p.driven) / (float) DRIVE_TICKS);
        // Drop offset eases from STAKE_DROP body heights down to 0 over DRIVE_TICKS; for a
        // 1.8-tall body a stake starts 5.76 blocks above home.
        double above = STAKE_DROP * height() * (1f - ease(drive));
        return foot.add(inward.scale(h * p.tilt)).add(0, h + above, 0);
    }

    private Vec3 postBase(Post p, float t) {
        Vec3 foot = postFoot(p);
        float drive = clamp01((t - p.driven) / (float) DRIVE_TICKS);
        double above = STAKE_DROP * height() * (1f - ease(drive));
        // Uses the same drop as postHead so base and head fall together and the stake keeps its
        // shape while driving.
        return foot.add(0, above, 0);
    }

    // ---- simulation ----

    @Override
    protected void onTick() {
        updateFace();
        // Exponential fade per tick: from 1, flare falls to about 0.22 after 10 ticks and below
        // the 0.05 draw threshold after 20.
        flare *= 0.86f;

        if (age == 1) {
            channelSelf(braceEnd);
            sound(center(), SoundEvents.BEACON_ACTIVATE, 0.55f, 1.35f);
            sound(feet(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.45f, 1.2f);
        }

        // Raising: rings climb the body one after another.
        for (int i = 0; i < RINGS; i++) {
            // Exact tick match, so each ring fires once; rings whose raise ticks coincide at short
            // durations all fire on the same tick.
            if (age == raiseTick[i]) {
                gatherSelf(0.7f);
                sound(feet(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.42f, 1f + i * 0.17f);
                sound(center(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.26f, 1.1f + i * 0.14f);
                for (int k = 0; k < 6; k++) {
                    double a = rnd.nextDouble() * Math.PI * 2;
                    Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                    mote(feet().add(out.scale(waist() * 0.9)).add(0, 0.06, 0),
                            out.scale(0.02).add(0, 0.09 + rnd.nextDouble() * 0.05, 0),
                            14 + rnd.nextInt(8), 0.05f * scale, STAT[i], WHITE, -0.003f, 0.96f);
                }
            }
        }
        for (int i = 0; i < RINGS; i++) {
            // Fires as ring i finishes its climb and hands over from drawRaising to drawStack.
            if (age == raiseTick[i] + RAISE_CLIMB) {
                sound(head(), SoundEvents.NOTE_BLOCK_CHIME.value(), 0.4f, 1.1f + i * 0.16f);
                sound(head(), SoundEvents.COPPER_BULB_TURN_ON, 0.24f, 1.4f);
                flare = Math.max(flare, 0.55f);
            }
        }
        if (age <= raiseEnd) {
            if (age % 3 == 0) {
                mote(onBody(), new Vec3(0, 0.07 + rnd.nextDouble() * 0.04, 0).add(jitter(0.015)),
                        14 + rnd.nextInt(6), 0.04f * scale, STAT[age % RINGS], WHITE, -0.002f, 0.97f);
            }
            // Returning here keeps the pen and later phases from starting until raiseEnd has
            // passed.
            return;
        }

        // Threshold pen: stakes drive in around the body.
        if (age <= penEnd) {
            braceSelf(0.35f);
            // Drives every stake whose landing tick has passed, in list order, so several can land
            // on one tick if ticks were skipped.
            while (stakesDriven < STAKES && age >= posts.get(stakesDriven).driven + DRIVE_TICKS) {
                drivePost(posts.get(stakesDriven));
                stakesDriven++;
            }
            return;
        }
        // Repeats the catch-up after penEnd so no stake is left undriven before the seal.
        while (stakesDriven < STAKES && age >= posts.get(stakesDriven).driven + DRIVE_TICKS) {
            drivePost(posts.get(stakesDriven));
            stakesDriven++;
        }
        // Holds the seal back and keeps the light brace while any stake is still out.
        if (stakesDriven < STAKES) {
            braceSelf(0.35f);
            return;
        }

        // Vow sealed.
        if (!shut) {
            // Latched so the seal sounds, shake and flare fire once even though this code runs
            // every later tick.
            shut = true;
            flare = 1f;
            sound(feet(), SoundEvents.IRON_DOOR_CLOSE, 0.7f, 0.6f);
            sound(feet(), SoundEvents.ANVIL_LAND, 0.55f, 0.75f);
            sound(feet(), SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.7f, 0.5f);
            traumaNear(0.2f, 18);
        }
        // Grows 0.22 per tick, so the pen line closes fully in five ticks (0.22 × 5 = 1.1, capped
        // at 1).
        lineRun = Math.min(1f, lineRun + 0.22f);

        if (age <= braceEnd) {
            braceSelf(0.95f);
            // plantTick is at least 2 ticks before braceEnd, so this tick is always reached inside
            // the brace phase; planted guards against a repeat.
            if (age == plantTick && !planted) {
                planted = true;
                flare = 1f;
                stompSelf(0f);
                sound(feet(), SoundEvents.MACE_SMASH_GROUND, 0.6f, 0.8f);
                sound(center(), SoundEvents.PLAYER_ATTACK_STRONG, 0.5f, 0.7f);
                sound(center(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.5f, 0.6f);
                traumaNear(0.18f, 16);
                // Plant: a burst of motes from the body and dust around the feet.
                for (int k = 0; k < 18; k++) {
                    mote(onBody(), jitter(1.0).normalize().scale(0.06 + rnd.nextDouble() * 0.06),
                            14 + rnd.nextInt(8), 0.05f * scale, STAT[k % RINGS], WHITE, 0.004f, 0.95f);
                }
                for (int k = 0; k < 6; k++) {
                    double a = rnd.nextDouble() * Math.PI * 2;
                    puff(feet().add(Math.cos(a) * waist(), 0.06, Math.sin(a) * waist()),
                            new Vec3(Math.cos(a) * 0.03, 0.018, Math.sin(a) * 0.03),
                            18 + rnd.nextInt(8), 0.2f, 0.024f, GRIT, 0.2f);
                }
            }
            if (age % 5 == 0) {
                // Every fifth tick a faint knock comes from the stake at index age % 12, walking
                // around the pen.
                sound(postFoot(posts.get(age % STAKES)), SoundEvents.WOOD_PLACE, 0.18f, 0.55f + rnd.nextFloat() * 0.15f);
            }
            return;
        }

        // Aftermath: light bracing, occasional dirt sounds and motes rising from the stake heads.
        braceSelf(0.25f);
        // Both aftermath emissions stop at moveEnd, while the light brace continues for any
        // remaining ticks.
        if (age < moveEnd && age % 6 == 0) {
            sound(feet(), SoundEvents.ROOTED_DIRT_PLACE, 0.16f, 0.6f);
        }
        if (age < moveEnd && age % 4 == 0) {
            int i = rnd.nextInt(STAKES);
            mote(postHead(posts.get(i), age), new Vec3(0, 0.015, 0).add(jitter(0.008)),
                    14 + rnd.nextInt(6), 0.035f * scale, LINE_RED, LINE_DEEP, -0.001f, 0.97f);
        }
    }

    private void drivePost(Post p) {
        p.home = true;
        Vec3 foot = postFoot(p);
        sound(foot, SoundEvents.WOOD_PLACE, 0.5f, 0.6f + rnd.nextFloat() * 0.18f);
        sound(foot, SoundEvents.ROOTED_DIRT_PLACE, 0.35f, 0.7f);
        // stakesDriven has not been incremented yet, so stakes 0, 3, 6 and 9 get the extra drum.
        if (stakesDriven % 3 == 0) sound(foot, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.4f, 0.6f);
        traumaNear(0.05f, 14);
        for (int k = 0; k < 5; k++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            puff(foot.add(out.scale(0.14)).add(0, 0.05, 0),
                    out.scale(0.025 + rnd.nextDouble() * 0.02).add(0, 0.018, 0),
                    16 + rnd.nextInt(8), 0.16f, 0.024f, GRIT, 0.24f);
            mote(foot.add(0, 0.06, 0), out.scale(0.04).add(0, 0.05, 0),
                    10 + rnd.nextInt(5), 0.035f * scale, LINE_RED, LINE_DEEP, 0.01f, 0.93f);
        }
    }

    // ---- rendering ----

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawRaising(buffer, cam, t);
        drawStack(buffer, cam, camLeft, camUp, t);
        drawLine(buffer, cam, t);
        drawPostHeads(buffer, cam, t);
    }

    private void drawRaising(VertexConsumer buffer, Vec3 cam, float t) {
        Vec3 c = center();
        for (int i = 0; i < RINGS; i++) {
            float k = climb(i, t);
            // Draws only mid-climb; rings not yet started or already stacked are left to
            // drawStack.
            if (k <= 0f || k >= 1f) continue;
            double y = feet().y + 0.05 + k * height() * 1.05;
            float r = waist() * (1.22f - 0.34f * k);
            // Sine envelope that peaks near k = 0.43 and returns to 0 by k ≈ 0.87, so the climbing
            // ring fades out before it appears in the stack.
            float alpha = (float) Math.sin(Math.min(1f, k * 1.15f) * Math.PI) * 0.9f * fade;
            if (alpha <= 0.02f) continue;
            Vec3 at = new Vec3(c.x, y, c.z);
            hoop(buffer, cam, at, r, waist() * 0.075f, STAT[i], WHITE, alpha);
            FxGeometry.disc(buffer, cam, at, UP, r * 0.94f, DISC_SIDES, STAT[i], WHITE, alpha * 0.16f, 0f);
        }
    }

    private void drawStack(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        for (int i = 0; i < RINGS; i++) {
            // A ring joins the stack only once its climb is complete, and then stays there for the
            // rest of the effect.
            if (climb(i, t) < 1f) continue;
            Vec3 at = parked(i, t);
            float r = parkedRadius(i, t);
            // Slow pulse between 0.6 and 1.0, phase-shifted by ring index so the rings do not
            // throb in unison.
            float breath = 0.8f + 0.2f * (float) Math.sin(t * 0.32 + i);
            float alpha = (0.55f + 0.35f * flare) * breath * fade;
            hoop(buffer, cam, at, r, waist() * 0.065f, STAT[i], WHITE, alpha);
            FxGeometry.disc(buffer, cam, at.add(0, waist() * 0.02, 0), UP, r * 0.9f,
                    DISC_SIDES, STAT[i], WHITE, alpha * 0.3f, 0f);
            if (flare > 0.05f) {
                // The camera-facing ring grows from 1.1 to 1.9 times the hoop radius while flare
                // is high and fades as it decays.
                MoveFxDraw.camRing(buffer, cam, camLeft, camUp, at, r * (1.1f + flare * 0.8f),
                        0.05f * scale, WHITE, 0.45f * flare * fade, DISC_SIDES);
            }
        }
    }

    private void drawLine(VertexConsumer buffer, Vec3 cam, float t) {
        if (lineRun <= 0.02f) return;
        Vec3 f = feet();
        // Full strength until braceEnd, then eases down to 0.4 by moveEnd, which shrinks the pulse
        // amplitude from 0.35 to 0.14.
        float settle = t <= braceEnd ? 1f
                : 1f - 0.6f * clamp01((t - braceEnd) / (float) Math.max(1, moveEnd - braceEnd));
        // The red outer arc and the white inner arc both sweep 2π × lineRun, so the line grows
        // around the pen as lineRun rises.
        float pulse = 0.65f + 0.35f * settle * (float) Math.sin(t * 0.22);
        float alpha = (0.55f + 0.35f * flare) * pulse * fade;
        // Red line around the pen, a thin white inner line, and a widening flare ring.
        FxGeometry.ringArc(buffer, cam, f.x, f.y + 0.035, f.z, penRadius(), 0.11f * scale,
                0, Math.PI * 2 * lineRun, LINE_RED, alpha, LINE_SEGS);
        FxGeometry.ringArc(buffer, cam, f.x, f.y + 0.05, f.z, penRadius() * 0.97f, 0.04f * scale,
                0, Math.PI * 2 * lineRun, WHITE, alpha * 0.35f, LINE_SEGS);
        if (flare > 0.05f) {
            // Flare ring starts at the pen radius when flare is 1 and widens toward 1.8 times the
            // radius as flare decays.
            FxGeometry.ring(buffer, cam, f.x, f.y + 0.06, f.z, penRadius() * (1f + (1f - flare) * 0.8f),
                    0.22f * scale, LINE_RED, 0.5f * flare * fade, LINE_SEGS);
        }
    }

    /** A glowing cap on each driven stake. */
    private void drawPostHeads(VertexConsumer buffer, Vec3 cam, float t) {
        for (Post p : posts) {
            if (!p.home) continue;
            Vec3 head = postHead(p, t);
            // Glow swings between 0.2 and 0.7, offset by three times the yaw so neighbouring heads
            // pulse out of step.
            float glow = 0.45f + 0.25f * (float) Math.sin(t * 0.25 + p.yaw * 3);
            FxGeometry.disc(buffer, cam, head.add(0, 0.02, 0), UP, p.thickness * 1.6f,
                    8, LINE_RED, LINE_DEEP, glow * fade, 0f);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.02f) return;
        float alpha = 0.95f * fade;
        for (Post p : posts) {
            // A stake is drawn from its drop start, so it is visible falling for DRIVE_TICKS
            // before it lands.
            if (t < p.driven) continue;
            Vec3 base = postBase(p, t);
            Vec3 head = postHead(p, t);
            // Stake body: a tapered shaft topped by a pointed shard, with a dark patch at the base once home.
            FxGeometry.cylinder(fog, cam, base, head.lerp(base, 0.22), p.thickness * 1.25f,
                    p.thickness, 6, STAKE_DEEP, STAKE, alpha, alpha * 0.95f);
            // The point spans the top 30% of the stake and overlaps the top of the shaft, which
            // ends 22% below the head, so no gap shows.
            FxGeometry.shard(fog, cam, head.lerp(base, 0.3), head, p.thickness * 1.15f, STAKE, STAKE_DEEP, alpha);
            // The dark ground patch appears only after drivePost has marked the stake home.
            if (p.home) {
                FxGeometry.disc(fog, cam, base.add(0, 0.015, 0), UP, p.thickness * 3.2f,
                        8, STAKE_DEEP, GRIT, alpha * 0.55f, 0f);
            }
        }
    }
}
