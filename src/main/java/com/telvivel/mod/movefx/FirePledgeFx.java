/*
 * Plays a three-act flame effect on a tick clock: a rune seal kindles under the source, a flame
 * lane runs across the ground from the seal to the target, and a fire column erupts where the lane
 * ends. onTick fires sounds, particles and the hit on integer ages, choosing the act from the
 * scaled boundaries pledgeEnd, travelEnd and columnEnd. The render methods redraw everything each
 * frame from a fractional time t against the same boundaries. onTick moves ventAt with the target
 * until the one-time strike sets struck, after which runTo, drawColumn and renderDark all use the
 * frozen vent; crustGlow, set at the strike, drives the shockwave rings.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Fire pledge: a burning rune seal under the user, a flame lane running from the seal to the
 * target, and a fire column erupting beneath the target once the lane arrives.
 */
final class FirePledgeFx extends AbstractMoveFx {

    private static final int WHITE_HOT = 0xFFFFF3D2;
    private static final int GOLD = 0xFFFFC23A;
    private static final int ORANGE = 0xFFFF7010;
    private static final int DEEP_RED = 0xFFB92206;
    private static final int EMBER = 0xFF6D1403;
    private static final int SCORCH = 0xFF180F09;
    private static final int SOOT = 0xFF3B332B;
    private static final int ASH_PALE = 0xFF6A5E51;

    /**
     * The act ticks below are written for a 52-tick effect; beat rescales them to the real
     * duration, e.g. duration 26 turns PLEDGE_END 16 into round(16*26/52) = 8.
     */
    private static final int NOMINAL = 52;
    private static final int PLEDGE_END = 16;
    private static final int TRAVEL_END = 26;
    private static final int COLUMN_END = 40;
    private static final int RUNES = 9;
    /**
     * Ticks a rune takes in runeLit to go from dark to full brightness after its catch tick.
     */
    private static final float RUNE_CATCH = 5f;
    private static final int RUNE_BARS = 3;
    private static final float BAR_WIDTH = 0.14f;
    private static final int SEAL_CURTAIN = 24;
    private static final int LANE_PANELS = 12;
    private static final int LANE_LICKS = 5;
    private static final float LANE_HALF = 0.42f;
    private static final int COLUMN_RISE = 5;
    private static final int COLUMN_BLADES = 4;
    private static final int COLUMN_CROWN = 7;
    private static final int COLUMN_BANDS = 3;

    private final Vec3 sealAt;
    private final double floorY;
    private final float sealRadius;
    // the seal's rune facings and the lick offsets, fixed per instance
    private final double[] runeFacing = new double[RUNES];
    private final double[] lickOffset = new double[LANE_LICKS]; // -0.5..0.5 across the flow
    // act boundaries scaled to the effect's duration
    private final int pledgeEnd;
    private final int travelEnd;
    private final int columnEnd;
    private final float runeStep;
    // the vent follows the target until the eruption strikes, then stays put
    private Vec3 ventAt;
    private boolean struck;
    /**
     * Set to 1 at the strike and multiplied by 0.93 every tick, so it drops below drawColumn's
     * 0.03 cutoff after about 49 ticks and the shockwave rings stop.
     */
    private float crustGlow;

    FirePledgeFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // The seal takes the source's x and z but the target box's floor height, so the seal, lane
        // and column all sit on one ground level.
        this.floorY = targetBox.minY;
        this.sealAt = new Vec3(source.x, floorY, source.z);
        this.ventAt = ground();
        // Radius is 0.9 of the source's height above that floor, at least 1.6: a source 2.0 above
        // the floor gives 1.8, one at or below the floor gives 1.6.
        this.sealRadius = (float) Math.max(1.6, (source.y - floorY) * 0.9);
        this.pledgeEnd = beat(PLEDGE_END);
        // The max floors keep at least 4 travel ticks and 8 column ticks when beat rounds short
        // durations together. With duration 10: pledgeEnd 3, travelEnd max(7, 5) = 7, columnEnd
        // max(15, 8) = 15, which is past the duration.
        this.travelEnd = Math.max(pledgeEnd + 4, beat(TRAVEL_END));
        this.columnEnd = Math.max(travelEnd + 8, beat(COLUMN_END));
        // Spreads the nine catch ticks from tick 2 to pledgeEnd - 2: pledgeEnd 16 gives a step of
        // 12/8 = 1.5, so rune 8 catches at tick 14. The 0.5 floor keeps the catches apart when
        // pledgeEnd is tiny.
        this.runeStep = Math.max(0.5f, (pledgeEnd - 4) / (float) (RUNES - 1));
        // A private generator, drawn from once here, fills the two arrays at construction, so rune
        // layout and lick placement stay the same on every frame.
        Random seeded = new Random(rnd.nextLong());
        // Facings are 40° apart, each nudged by up to ±0.15 radians.
        for (int i = 0; i < RUNES; i++) runeFacing[i] = i * (Math.PI * 2 / RUNES) + (seeded.nextDouble() - 0.5) * 0.30;
        for (int i = 0; i < LANE_LICKS; i++) lickOffset[i] = seeded.nextDouble() - 0.5;
    }

    private int beat(int ticks) {
        // Never returns less than 1, which keeps the t / pledgeEnd division in renderDark defined.
        return Math.max(1, Math.round(ticks * duration / (float) NOMINAL));
    }

    /**
     * Both sizes are floored at 1 so a small target still gets a column of readable width and
     * height.
     */
    private double bodyW() { return Math.max(1.0, targetBox.getSize()); }
    private double bodyH() { return Math.max(1.0, targetBox.getYsize()); }

    private static float clamp01(float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }

    /** Where the lane runs to: the target's ground point while the lane travels, then the vent. */
    private Vec3 runTo() {
        // Before travelEnd the lane chases the target's current ground point on every call;
        // afterwards it ends at ventAt, which onTick stops moving at the strike.
        return age < travelEnd ? ground() : ventAt;
    }

    /** Horizontal direction from the seal toward the lane's end, +X when the two coincide. */
    private Vec3 runAxis() {
        Vec3 flat = new Vec3(runTo().x - sealAt.x, 0, runTo().z - sealAt.z);
        // The +X fallback avoids normalizing a zero vector when the target stands right on the
        // seal.
        return flat.lengthSqr() > 1.0e-6 ? flat.normalize() : new Vec3(1, 0, 0);
    }

    private double runSpan() {
        // The 1.5 floor keeps a visible lane even when the target is at the seal.
        return Math.max(1.5, runTo().subtract(sealAt).horizontalDistance());
    }

    /** 0 while waiting at the seal, 0→1 as flame runs along the lane across the travel window. */
    private float runProgress(float t) {
        if (t <= pledgeEnd) return 0f;
        // With pledgeEnd 16 and travelEnd 26, t = 21 gives (21 - 16) / 10 = 0.5, so the head is
        // halfway along.
        return clamp01((t - pledgeEnd) / (travelEnd - pledgeEnd));
    }

    /** One rune's brightness: kindling at its catch tick, spent after the column ends. */
    private float runeLit(int i, float t) {
        // Rune i starts at tick 2 + i*runeStep and is full RUNE_CATCH ticks later; after columnEnd
        // the runes go out over 7 ticks, each starting 0.7 tick after the previous one. Rune 0 at
        // t = 4.5 gives 0.5 * (1 - 0) = 0.5.
        float on = clamp01((t - (2f + i * runeStep)) / RUNE_CATCH);
        float off = clamp01((t - (columnEnd + i * 0.7f)) / 7f);
        return on * (1f - off);
    }

    /** The column's standing amount: rises after the lane arrives, sinks away after columnEnd. */
    private float columnStand(float t) {
        if (t < travelEnd) return 0f;
        float up = clamp01((t - travelEnd) / COLUMN_RISE);
        // The fall window is what is left of the duration, at least 4 ticks. Squaring it makes the
        // column sink slowly at first, e.g. halfway through the window it still stands at 0.75.
        float down = clamp01((t - columnEnd) / Math.max(4, duration - columnEnd));
        return up * (1f - down * down);
    }

    private double columnHeight() {
        return Math.max(4.5, bodyH() * 4.2);
    }

    @Override
    protected void onTick() {
        // Decays before the branches run, so the strike tick's reset to 1.0 is what the next
        // frames see.
        crustGlow *= 0.93f;
        // the vent tracks the target until the strike
        if (!struck) ventAt = ground();
        if (age <= pledgeEnd) {
            // One-time opening on the first tick: the channel is held until 4 ticks after the lane
            // arrives.
            if (age == 1) {
                stompSelf(1.0f);
                channelSelf(travelEnd + 4f);
                sound(sealAt, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 1.0f, 0.5f);
                sound(sealAt, SoundEvents.GRAVEL_BREAK, 0.9f, 0.45f);
                sound(sealAt, SoundEvents.FIRECHARGE_USE, 0.8f, 0.7f);
                traumaNear(0.22f, 26.0);
                for (int i = 0; i < 10; i++) {
                    double ang = rnd.nextDouble() * Math.PI * 2.0;
                    Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                    puff(sealAt.add(out.scale(sealRadius * 0.4)).add(0, 0.12, 0),
                            out.scale(0.05).add(0, 0.04, 0), 22 + rnd.nextInt(10), 0.30f, 0.04f, SOOT, 0.28f);
                }
            }
            // Gather strength ramps from about 0.5 to 0.9 at pledgeEnd.
            gatherSelf(0.5f + 0.4f * ((float) age / pledgeEnd));
            // the runes catch fire one after another
            for (int i = 0; i < RUNES; i++) {
                // Rounded because age is an integer; runeLit uses the exact step, so a rune's
                // burst can lead or trail its glow by under half a tick.
                int catchAt = 2 + Math.round(i * runeStep);
                if (age == catchAt) {
                    Vec3 at = runeAt(i);
                    sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.55f, 0.9f + i * 0.11f);
                    sound(at, SoundEvents.LAVA_POP, 0.5f, 1.1f + i * 0.05f);
                    for (int k = 0; k < 3; k++) {
                        mote(at.add(jitter(0.16)).add(0, 0.06, 0),
                                new Vec3(0, 0.07 + rnd.nextDouble() * 0.05, 0).add(jitter(0.03)),
                                12 + rnd.nextInt(6), 0.05f * scale, GOLD, ORANGE, -0.003f, 0.95f);
                    }
                }
            }
            // smoke lifting off a random rune
            if (age % 3 == 0) {
                Vec3 at = runeAt(rnd.nextInt(RUNES));
                sound(at, SoundEvents.LAVA_POP, 0.35f, 0.8f + rnd.nextFloat() * 0.5f);
                puff(at.add(0, 0.1, 0), new Vec3(0, 0.035, 0).add(jitter(0.015)),
                        22 + rnd.nextInt(10), 0.24f, 0.035f, SOOT, 0.2f);
            }
            // Light shake on every pledge tick, on top of the opening thump.
            traumaNear(0.06f, 24.0);
        } else if (age <= travelEnd) {
            // One-time launch cues on the first travel tick.
            if (age == pledgeEnd + 1) {
                thrustSelf(0.0f);
                sound(sealAt, SoundEvents.FIRECHARGE_USE, 1.0f, 0.55f);
                sound(sealAt, SoundEvents.BLAZE_SHOOT, 0.85f, 0.6f);
                sound(sealAt, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.7f, 0.5f);
                traumaNear(0.12f, 26.0);
            }
            braceSelf(0.8f);
            // Uses the integer age; the drawn head follows fractional t, so the two line up at
            // tick boundaries.
            Vec3 head = laneHead(age);
            if (age % 2 == 0) sound(head, SoundEvents.LAVA_POP, 0.55f, 0.6f + rnd.nextFloat() * 0.3f);
            if (age % 4 == 1) sound(head, SoundEvents.BLAZE_SHOOT, 0.45f, 0.85f);
            // embers and smoke at the lane's head
            for (int i = 0; i < 4; i++) {
                mote(head.add(jitter(0.28)).add(0, 0.08, 0),
                        new Vec3(0, 0.10 + rnd.nextDouble() * 0.09, 0).add(jitter(0.05)),
                        12 + rnd.nextInt(8), 0.06f * scale, rnd.nextBoolean() ? WHITE_HOT : GOLD, ORANGE, -0.004f, 0.95f);
            }
            puff(head.add(jitter(0.3)).add(0, 0.15, 0), new Vec3(0, 0.05, 0).add(jitter(0.02)),
                    24 + rnd.nextInt(12), 0.30f, 0.045f, SOOT, 0.26f);
            traumaNear(0.03f, 26.0);
        } else if (!struck) {
            // the eruption strikes once and locks the vent in place
            struck = true;
            ventAt = ground();
            crustGlow = 1.0f;
            sound(ventAt, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.45f);
            sound(ventAt, SoundEvents.FIRECHARGE_USE, 1.0f, 0.50f);
            sound(ventAt, SoundEvents.BLAZE_SHOOT, 0.95f, 0.50f);
            sound(ventAt, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.80f, 0.55f);
            sound(ventAt, SoundEvents.FIRE_AMBIENT, 0.7f, 0.6f);
            traumaNear(0.8f, 40.0);
            // The file's one strikeTarget call, issued on the strike tick.
            strikeTarget(1.5f, React.SCORCH);
            // eruption breakout burst
            for (int i = 0; i < 34; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2.0).add(jitter(0.5)).normalize();
                // Bursts start anywhere from 0.25 up to one body height above the vent, with an
                // upward kick of 0.30 to 0.60 on top of the outward speed.
                mote(ventAt.add(0, 0.25 + rnd.nextDouble() * bodyH(), 0), out.scale(0.14 + rnd.nextDouble() * 0.22)
                                .add(0, 0.30 + rnd.nextDouble() * 0.30, 0),
                        18 + rnd.nextInt(14), (0.08f + rnd.nextFloat() * 0.05f) * scale,
                        rnd.nextInt(3) == 0 ? WHITE_HOT : GOLD, ORANGE, 0.012f, 0.96f);
            }
            for (int i = 0; i < 12; i++) {
                puff(ventAt.add(jitter(bodyW() * 0.8)).add(0, 0.3, 0),
                        new Vec3(0, 0.10, 0).add(jitter(0.05)),
                        32 + rnd.nextInt(16), 0.48f, 0.06f, SOOT, 0.36f);
            }
        } else if (age <= columnEnd) {
            // Runs from the tick after the strike through columnEnd.
            pressTarget(0.6f);
            if (age % 3 == 0) {
                sound(ventAt.add(0, columnHeight() * 0.35, 0), SoundEvents.LAVA_POP, 0.45f, 0.5f + rnd.nextFloat() * 0.3f);
            }
            if (age % 5 == 0) {
                sound(ventAt, SoundEvents.TUFF_BREAK, 0.45f, 0.5f + rnd.nextFloat() * 0.25f);
            }
            for (int i = 0; i < 3; i++) {
                double ang = rnd.nextDouble() * Math.PI * 2.0;
                // Embers rise from a ring 0.3 to 0.9 body widths around the vent.
                double r = bodyW() * (0.3 + rnd.nextDouble() * 0.6);
                mote(ventAt.add(Math.cos(ang) * r, 0.2, Math.sin(ang) * r),
                        new Vec3(0, 0.22 + rnd.nextDouble() * 0.16, 0).add(jitter(0.04)),
                        16 + rnd.nextInt(10), 0.06f * scale, GOLD, DEEP_RED, -0.006f, 0.96f);
            }
            if (age % 2 == 0) {
                mote(onTargetBody(), jitter(0.05).add(0, 0.05, 0),
                        10, 0.05f * scale, ORANGE, DEEP_RED, -0.004f, 0.94f);
            }
            traumaNear(0.05f, 30.0);
        } else {
            // Covers every tick after columnEnd until the effect ends; the sound cues play only on
            // its first tick.
            if (age == columnEnd + 1) {
                sound(ventAt, SoundEvents.FIRE_EXTINGUISH, 0.9f, 0.75f);
                sound(ventAt, SoundEvents.STONE_BREAK, 0.7f, 0.5f);
            }
            // smoke and ash as the vent and the runes cool
            if (age % 3 == 0) {
                puff(ventAt.add(jitter(bodyW() * 0.7)).add(0, 0.25, 0), new Vec3(0, 0.07, 0).add(jitter(0.03)),
                        30 + rnd.nextInt(14), 0.40f, 0.055f, rnd.nextBoolean() ? SOOT : ASH_PALE, 0.30f);
            }
            if (age % 4 == 1) {
                Vec3 at = runeAt(rnd.nextInt(RUNES));
                sound(at, SoundEvents.LAVA_EXTINGUISH, 0.4f, 0.8f + rnd.nextFloat() * 0.3f);
                puff(at.add(0, 0.12, 0), new Vec3(0, 0.04, 0).add(jitter(0.02)),
                        24 + rnd.nextInt(10), 0.26f, 0.04f, SOOT, 0.22f);
            }
        }
    }

    /** A rune's position on the seal's rim. */
    private Vec3 runeAt(int i) {
        double a = runeFacing[i];
        return sealAt.add(Math.cos(a) * sealRadius, 0.03, Math.sin(a) * sealRadius);
    }

    private Vec3 laneHead(float t) {
        // Same formula as the drawn lane's end, using the lane's horizontal axis and the current
        // fraction of the span.
        return sealAt.add(runAxis().scale(runSpan() * runProgress(t))).add(0, 0.05, 0);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Drawn in this order each frame: the seal, then the lane over the ground, then the
        // column.
        drawSeal(buffer, cam, camLeft, camUp, t);
        drawLane(buffer, cam, camLeft, camUp, t);
        drawColumn(buffer, cam, camLeft, camUp, t);
    }

    /** The seal: two rim rings, a flickering flame curtain around the rim, and each lit rune
     *  drawn flat on the ground, standing upright above it, and with a flame lick. */
    private void drawSeal(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Average brightness over all nine runes: three fully lit and six dark gives 1/3. When the
        // average is 0.02 or less, nothing of the seal is drawn, including runes that are
        // individually slightly lit.
        float lit = 0f;
        for (int i = 0; i < RUNES; i++) lit += runeLit(i, t);
        lit /= RUNES;
        if (lit <= 0.02f) return;
        FxGeometry.ring(buffer, cam, sealAt.x, floorY + 0.04, sealAt.z,
                sealRadius, 0.18f * scale, ORANGE, 0.55f * lit * fade, 40);
        FxGeometry.ring(buffer, cam, sealAt.x, floorY + 0.05, sealAt.z,
                sealRadius * 0.72f, 0.09f * scale, GOLD, 0.35f * lit * fade, 32);
        // The curtain walks 24 segments of 15° around the rim, carrying prev forward so
        // neighbouring walls share endpoints; the last segment, at 2π, closes back on the start.
        Vec3 prev = MoveFxDraw.onFlatRing(new Vec3(sealAt.x, floorY + 0.05, sealAt.z), sealRadius, 0.0);
        for (int seg = 1; seg <= SEAL_CURTAIN; seg++) {
            double ang = seg * (Math.PI * 2 / SEAL_CURTAIN);
            Vec3 next = MoveFxDraw.onFlatRing(new Vec3(sealAt.x, floorY + 0.05, sealAt.z), sealRadius, ang);
            // The wall height is 0.35 * lit * bodyH scaled by a factor that flickers between 0.64
            // and 1.0, with each segment out of phase by 0.8 radians.
            float h = 0.35f * lit * (float) bodyH() * (0.82f + 0.18f * (float) Math.sin(t * 0.4 + seg * 0.8));
            FxGeometry.wall(buffer, cam, prev, next, h,
                    DEEP_RED, GOLD, 0.62f * lit * fade, 0.30f * lit * fade);
            prev = next;
        }
        Vec3 up = new Vec3(0, 1, 0);
        // A horizontal vector perpendicular to dir gives the standing runes their facing; +Z is
        // used when dir has no horizontal part.
        Vec3 across = new Vec3(-dir.z, 0, dir.x);
        across = across.lengthSqr() > 1.0e-6 ? across.normalize() : new Vec3(0, 0, 1);
        for (int i = 0; i < RUNES; i++) {
            float k = runeLit(i, t);
            if (k <= 0.02f) continue;
            Vec3 at = runeAt(i);
            double facing = runeFacing[i];
            // u points outward from the seal's center toward the rune, and v runs along the rim,
            // so each flat rune lies radially.
            Vec3 u = new Vec3(Math.cos(facing), 0, Math.sin(facing));
            Vec3 v = new Vec3(-u.z, 0, u.x);
            // The blend factor swings between 0.05 and 0.75, so runes pulse from deep red toward
            // white but never fully white.
            int hot = FxGeometry.lerpColor(DEEP_RED, WHITE_HOT, 0.4f + 0.35f * (float) Math.sin(t * 0.3 + i));
            float size = (float) (sealRadius * 0.42);
            drawRune(buffer, cam, at, u, v, size, hot, 0.85f * k * fade);
            float standing = (float) (sealRadius * 0.9);
            Vec3 mid = at.add(0, standing * 0.55, 0); // a second rune standing upright above the first
            drawRune(buffer, cam, mid, across, up, standing * 0.5f, hot, 0.8f * k * fade);
            FxGeometry.flameLick(buffer, cam, camLeft, camUp,
                    at.x, at.y + 0.03, at.z, 1.6f * k * size, 0.13f * scale,
                    (float) (u.x * 0.15), (float) (u.z * 0.15), DEEP_RED, ORANGE, GOLD, 0.6f * k * fade, t * 0.4f + i * 1.7f, 5);
        }
    }

    /** One rune as three fixed bars in the plane spanned by u and v. */
    private void drawRune(VertexConsumer buffer, Vec3 cam, Vec3 at, Vec3 u, Vec3 v,
                          float size, int color, float alpha) {
        // Bar endpoints in units of size along u and v: a horizontal stroke, a vertical stroke
        // right of center, and a diagonal rising from the left end.
        double[][] bars = {{-0.55, 0.0, 0.55, 0.0}, {0.3, -0.5, 0.3, 0.5}, {-0.55, 0.0, -0.15, 0.55}};
        for (int i = 0; i < RUNE_BARS; i++) {
            // Bar thickness works out to 0.28 of size.
            drawBar(buffer, cam, at, u, v, bars[i][0] * size, bars[i][1] * size,
                    bars[i][2] * size, bars[i][3] * size, BAR_WIDTH * size / 0.5f, color, alpha);
        }
    }

    private void drawBar(VertexConsumer buffer, Vec3 cam, Vec3 at, Vec3 u, Vec3 v,
                         double su, double sv, double eu, double ev, float thick,
                         int color, float alpha) {
        double dx = eu - su, dv = ev - sv;
        double len = Math.sqrt(dx * dx + dv * dv);
        if (len < 1.0e-5) return;
        Vec3 a = at.add(u.scale(su)).add(v.scale(sv));
        Vec3 b = at.add(u.scale(eu)).add(v.scale(ev));
        // Rotating the bar's (u, v) direction a quarter turn gives its in-plane sideways vector,
        // scaled to half the thickness.
        Vec3 side = u.scale(-dv / len).add(v.scale(dx / len)).scale(thick * 0.5);
        // The corners go around the quad (a0, a1, b0, b1) rather than across it; the end corners
        // get 75% alpha so each bar dims toward its end.
        Vec3 a0 = a.subtract(side), a1 = a.add(side), b0 = b.add(side), b1 = b.subtract(side);
        FxGeometry.quadShaded(buffer, cam,
                a0.x, a0.y, a0.z, color, alpha,
                a1.x, a1.y, a1.z, color, alpha,
                b0.x, b0.y, b0.z, color, alpha * 0.75f,
                b1.x, b1.y, b1.z, color, alpha * 0.75f);
    }

    /** The lane: a strip widening and heating from deep red at the seal to white at the head,
     *  flame licks along the flow, and a white-hot head while the lane travels. Cools away
     *  after columnEnd. */
    private void drawLane(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float run = runProgress(t);
        if (run <= 0.01f) return;
        // Full through columnEnd, then falls linearly to 0 over 10 ticks; the lane is skipped from
        // then on.
        float cool = t <= columnEnd ? 1f : Math.max(0f, 1f - (t - columnEnd) / 10f);
        if (cool <= 0.02f) return;
        Vec3 ax = runAxis();
        Vec3 side = new Vec3(-ax.z, 0, ax.x);
        // The lane's current drawn length; the panels and licks all place themselves along this
        // span.
        double span = runSpan() * run;
        double y = floorY + 0.045; // just above the dark lane decal
        for (int i = 0; i < LANE_PANELS; i++) {
            double f0 = span * i / LANE_PANELS, f1 = span * (i + 1) / LANE_PANELS;
            // k runs from 0 at the seal to 1 at the head. Width grows from 0.55 to 1.0 of the half
            // width, and color uses k², so the midpoint is only 25% of the way to white.
            float k0 = (float) (i / (double) LANE_PANELS), k1 = (float) ((i + 1) / (double) LANE_PANELS);
            Vec3 a = sealAt.add(ax.scale(f0)), b = sealAt.add(ax.scale(f1));
            double w0 = LANE_HALF * scale * (0.55 + 0.45 * k0), w1 = LANE_HALF * scale * (0.55 + 0.45 * k1);
            int c0 = FxGeometry.lerpColor(DEEP_RED, WHITE_HOT, k0 * k0);
            int c1 = FxGeometry.lerpColor(DEEP_RED, WHITE_HOT, k1 * k1);
            float a0 = 0.7f * cool * fade * (0.45f + 0.55f * k0), a1 = 0.7f * cool * fade * (0.45f + 0.55f * k1);
            FxGeometry.quadShaded(buffer, cam,
                    a.x - side.x * w0, y, a.z - side.z * w0, c0, a0,
                    a.x + side.x * w0, y, a.z + side.z * w0, c0, a0,
                    b.x + side.x * w1, y, b.z + side.z * w1, c1, a1,
                    b.x - side.x * w1, y, b.z - side.z * w1, c1, a1);
        }
        for (int i = 0; i < LANE_LICKS; i++) {
            double f = span * ((i + 0.5) / LANE_LICKS);
            // Licks sit at the centers of five equal stretches, pushed sideways by up to half of
            // LANE_HALF, an offset that is not multiplied by scale.
            Vec3 at = sealAt.add(ax.scale(f)).add(side.scale(lickOffset[i] * LANE_HALF));
            // Lick height grows from 0.7 at the seal to 1.6 at the head; the 0.5 floor guards the
            // division on a very short lane.
            float k = (float) (f / Math.max(0.5, span));
            FxGeometry.flameLick(buffer, cam, camLeft, camUp,
                    at.x, floorY + 0.04, at.z, (float) (0.7 + 0.9 * k), 0.20f * scale,
                    (float) (ax.x * 0.35), (float) (ax.z * 0.35), DEEP_RED, ORANGE, GOLD, 0.62f * cool * fade, t * 0.45f + i * 2.3f, 6);
        }
        // the head glows white until shortly after the lane arrives
        Vec3 head = sealAt.add(ax.scale(span)).add(0, 0.05, 0);
        // The head disc and flare stay until two ticks after travelEnd, then the lane keeps only
        // its strip and licks.
        if (t <= travelEnd + 2) {
            FxGeometry.disc(buffer, cam, head, new Vec3(0, 1, 0), (float) (LANE_HALF * 2.2 * scale), 14,
                    WHITE_HOT, ORANGE, 0.75f * cool * fade, 0.05f * cool * fade);
            FxGeometry.flameLick(buffer, cam, camLeft, camUp,
                    head.x, head.y, head.z, 1.5f, 0.32f * scale,
                    (float) (ax.x * 0.5), (float) (ax.z * 0.5), ORANGE, GOLD, WHITE_HOT, 0.85f * cool * fade, t * 0.6f, 7);
        }
    }

    /** The column: blades rising from the vent, a core cylinder, ring bands, a spinning crown
     *  with a puff at the top, a glowing floor disc, and a shockwave ring after the strike. */
    private void drawColumn(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float stand = columnStand(t);
        if (stand <= 0.02f) return;
        // Height grows with the standing amount; radius is 0.85 body widths.
        double h = columnHeight() * stand;
        double r = bodyW() * 0.85;
        Vec3 foot = new Vec3(ventAt.x, floorY + 0.05, ventAt.z);
        Vec3 top = foot.add(0, h, 0);
        // blades rising from the vent at quarter turns, an outer and an inner layer
        for (int i = 0; i < COLUMN_BLADES; i++) {
            // Blades stand on the four diagonals (45°, 135°, 225°, 315°) and all meet at the top
            // point.
            double ang = i * (Math.PI / 2) + Math.PI / 4;
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            FxGeometry.shard(buffer, cam, foot.add(out.scale(bodyW() * 0.30)), top,
                    (float) (bodyW() * 0.55), DEEP_RED, WHITE_HOT, 0.52f * fade);
            FxGeometry.shard(buffer, cam, foot.add(out.scale(bodyW() * 0.18)).add(0, 0.04, 0), top,
                    (float) (bodyW() * 0.30), EMBER, GOLD, 0.34f * fade);
        }
        FxGeometry.cylinder(buffer, cam, foot, top, (float) (r * 0.22), 0f,
                10, GOLD, WHITE_HOT, 0.70f * fade, 0.16f * fade);
        // three pulsing ring bands climbing the column, each narrower than the last
        for (int band = 0; band < COLUMN_BANDS; band++) {
            // Bands sit at 25%, 55% and 85% of the current height.
            double bandY = h * (0.25 + 0.30 * band);
            // Each band lags the one below by 1.15 radians, so the pulse appears to climb; the
            // clamp holds a band dark while the sine is below about -0.54.
            float pulse = clamp01(0.35f + 0.65f * (float) Math.sin((t - travelEnd) * 0.55 - band * 1.15));
            int bc = FxGeometry.lerpColor(DEEP_RED, GOLD, pulse);
            FxGeometry.ring(buffer, cam, foot.x, foot.y + bandY, foot.z,
                    (float) (r * (1.0 - 0.22 * band)), 0.34f * scale, bc, (0.45f + 0.35f * pulse) * stand * fade, 26);
        }
        for (int i = 0; i < COLUMN_CROWN; i++) {
            // The crown turns 0.09 radians per tick in the negative direction.
            double ang = i * (Math.PI * 2 / COLUMN_CROWN) - t * 0.09;
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            Vec3 base = top.add(out.scale(r * 0.24));
            Vec3 tip = top.add(out.scale(r * 1.5)).add(0, h * 0.14, 0);
            FxGeometry.shard(buffer, cam, base, tip, (float) (r * 0.16),
                    ORANGE, WHITE_HOT, 0.6f * fade);
        }
        FxGeometry.puff(buffer, cam, camLeft, camUp, top.x, top.y, top.z,
                (float) (r * 1.3), WHITE_HOT, ORANGE, 0.40f * fade, 12);
        FxGeometry.disc(buffer, cam, foot.add(0, 0.02, 0), new Vec3(0, 1, 0), (float) (r * 1.5), 20,
                WHITE_HOT, DEEP_RED, 0.42f * stand * fade, 0.04f * stand * fade);
        // shockwave rings spreading out as the strike's glow fades
        if (crustGlow > 0.03f) {
            // The ground ring grows from 1.2r outward by up to 7.5 as crustGlow decays, and fades
            // with it.
            FxGeometry.ring(buffer, cam, foot.x, foot.y + 0.03, foot.z,
                    (float) (r * 1.2 + (1f - crustGlow) * 7.5), 0.55f * scale,
                    ORANGE, 0.55f * crustGlow * fade, 34);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter,
                    (float) (bodyW() * 0.8 + (1f - crustGlow) * 4.0), 0.22f * scale,
                    GOLD, 0.45f * crustGlow * fade, 26);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The scorch fades in across the pledge act.
        float ink = Math.min(1f, t / pledgeEnd);
        if (ink <= 0.02f) return;
        // scorch marks under the seal, along the lane and, once cooled, at the vent
        FxGeometry.ring(fog, cam, sealAt.x, floorY + 0.02, sealAt.z, sealRadius,
                0.42f * scale, SCORCH, 0.55f * ink * fade, 36);
        float run = runProgress(t);
        if (run > 0.01f) {
            Vec3 ax = runAxis();
            Vec3 side = new Vec3(-ax.z, 0, ax.x);
            double span = runSpan() * run;
            double y = floorY + 0.02;
            for (int i = 0; i < LANE_PANELS; i++) {
                Vec3 a = sealAt.add(ax.scale(span * i / LANE_PANELS));
                Vec3 b = sealAt.add(ax.scale(span * (i + 1) / LANE_PANELS));
                // The dark strip is a constant 1.35 times the glowing lane's widest half width, so
                // it frames the tapered glow laid 0.025 above it.
                double w = LANE_HALF * scale * 1.35;
                FxGeometry.quadFace(fog, cam,
                        a.x - side.x * w, y, a.z - side.z * w,
                        a.x + side.x * w, y, a.z + side.z * w,
                        b.x + side.x * w, y, b.z + side.z * w,
                        b.x - side.x * w, y, b.z - side.z * w,
                        SCORCH, 0.5f * fade);
            }
        }
        // The vent's crust darkens over 8 ticks after columnEnd, as the column sinks.
        float crust = clamp01((t - columnEnd) / 8f);
        if (crust > 0.02f) {
            FxGeometry.disc(fog, cam, new Vec3(ventAt.x, floorY + 0.03, ventAt.z), new Vec3(0, 1, 0),
                    (float) (bodyW() * 1.1), 18, SCORCH, SOOT, 0.72f * crust * fade, 0.10f * crust * fade);
        }
    }
}
