/*
 * Plays the Coaching move as a timed effect in four phases: a figure is traced at the caster,
 * flies to the target, is retraced there while two bands climb the body, then burns away. The
 * constructor turns a nominal 46-tick timeline into phase ticks that keep minimum gaps. onTick
 * emits sounds and particle motes for whichever phase age falls in, returning early so only one
 * phase runs. The render methods rebuild the geometry each frame from the same phase ticks. State
 * that onTick sets (the frozen frame, launch point and decaying flash levels) is shared with
 * rendering through corner() and anchor().
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Coaching — a seven-corner figure is traced out in front of the caster, flies onto the
 * target and is retraced there while two coloured bands climb the target's body and
 * burst at its crown. Afterwards the figure burns away from both ends.
 */
final class CoachingFx extends AbstractMoveFx {
    private static final int HOT_ORANGE = 0xFFFF7A1E;
    private static final int EMBER = 0xFFFFC46A;
    private static final int WHITE = 0xFFFFF6E8;
    private static final int ATK_RED = 0xFFFF4B4B;
    private static final int DEF_BLUE = 0xFF54A8FF;
    private static final int DEEP = 0xFF8A2F00;

    /** Nominal 46-tick timeline (length-scaled at runtime). */
    private static final int NOMINAL = 46;
    /**
     * Nominal phase ends: drill to 16, flight to 30, retrace to 40, burn-out to 46.
     */
    private static final int DRILL_END = 16;
    private static final int CROSS_END = 30;
    private static final int REPEAT_END = 40;
    private static final int END = 46;

    /** Figure corners in units of the span around the anchor: +x right, +y up, +z forward. */
    private static final float[][] FIGURE = {
        {-0.50f, -0.40f, 0.10f},
        {0.00f, -0.68f, 0.25f},
        {0.55f, -0.28f, 0.10f},
        {0.38f, 0.42f, -0.05f},
        {-0.28f, 0.58f, 0.05f},
        {-0.12f, 0.06f, 0.30f},
        {0.42f, 0.02f, 1.05f}
    };
    private static final int CORNERS = 7;
    /**
     * Segments between consecutive FIGURE rows, so corner indices run 0..LEGS.
     */
    private static final int LEGS = 6;
    private static final int TUBE_SIDES = 6;
    private static final int JOINT_SIDES = 6;

    private static final int BAND_SEGS = 16;
    private static final int BAND_TUBE = 3;
    private static final float BAND_CLIMB_NOMINAL = 10f;
    /** The second band starts two ticks after the first. */
    private static final int BAND_STAGGER = 2;

    /** Minimum ticks for the figure to burn away after the repeat. */
    private static final int BREAK_TICKS = 4;
    /**
     * Ticks the flight wake trails behind the figure.
     */
    private static final float WAKE_LAG = 3.5f;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Phase ends in real ticks, fixed at construction and read by both onTick and rendering.
     */
    private final int drillEnd;
    private final int crossEnd;
    private final int repeatEnd;
    private final int endTick;
    private final float bandClimb;

    /**
     * Stays null until the hand-off, so anchor() keeps returning chest() before then.
     */
    private Vec3 launch; //where the figure leaves the caster
    /**
     * Placeholder frame, overwritten once at the hand-off so the figure stops turning with the
     * caster.
     */
    private Vec3 frozenRight = new Vec3(1, 0, 0);
    private Vec3 frozenFwd = new Vec3(0, 0, 1);
    private float frozenSpan = 1f;
    private boolean sent;
    private boolean landed;

    /**
     * Corners already announced in the drill and the retrace, so each corner sounds once even if
     * several are passed in one tick.
     */
    private int counted;
    private int echoed;
    /**
     * Flash levels set to 1 at hand-off and landing, then decayed each tick.
     */
    private float handOff;
    private float landFlash;

    CoachingFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.drillEnd = beat(DRILL_END);
        // Each later boundary keeps a minimum gap after the previous one. With duration 46 the
        // phases end at 16, 30, 42 and 46. With duration 23 they end at 8, 15, 27 and 31, so a
        // short duration runs past its own length.
        this.crossEnd = Math.max(drillEnd + LEGS, beat(CROSS_END));
        this.repeatEnd = Math.max(crossEnd + 2 + 10, beat(REPEAT_END));
        this.endTick = Math.max(repeatEnd + BREAK_TICKS, beat(END));
        // Climb length per band, in ticks, at least 5. Both examples above give 10.
        this.bandClimb = Math.max(5f, repeatEnd - crossEnd - 2);
    }

    private int beat(int nominal) {
        // Scales a nominal tick to the actual duration, never below 1. For example 16 * 23 / 46 =
        // 8.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float f) {
        return f < 0 ? 0 : (f > 1 ? 1 : f);
    }

    /** Figure extent for this target, clamped to a readable range. */
    private float span() {
        // The larger of box width and height times 0.7, held within 0.85 to 1.6. A box 1.8 tall
        // gives 1.26.
        return (float) Math.min(1.6, Math.max(0.85, Math.max(targetBox.getXsize(), targetBox.getYsize()) * 0.7));
    }

    private Vec3 chest() {
        // A point 0.3 ahead of the source along dir and 0.12 lower, passed through orbAnchor.
        return orbAnchor(source.add(dir.scale(0.3)).subtract(0, 0.12, 0));
    }

    private Vec3 floor() {
        return new Vec3(targetCenter.x, targetBox.minY, targetCenter.z);
    }

    /** Where the figure settles on the target's body. */
    private Vec3 seat() {
        return targetCenter.add(0, targetBox.getYsize() * 0.1, 0);
    }

    /** Centre of the figure at {@code t}. */
    private Vec3 anchor(float t) {
        // Stays at the chest through the drill, and also whenever the hand-off hasn't happened
        // yet.
        if (t <= drillEnd || launch == null) return chest();
        if (t >= crossEnd) return seat();
        float k = clamp01((t - drillEnd) / Math.max(1, crossEnd - drillEnd));
        // Smoothstep easing k*k*(3-2k) from launch to the seat. k = 0.25 gives 0.156, so the
        // flight starts and ends slowly.
        Vec3 fly = launch.lerp(seat(), k * k * (3 - 2 * k));
        return fly;
    }

    /** World position of glyph corner {@code i} for the figure seated at {@code t}. */
    private Vec3 corner(int i, float t) {
        Vec3 base = anchor(t);
        // Before the hand-off the frame follows the live dir. After it, the frozen values apply.
        Vec3 right = sent ? frozenRight : sideways();
        Vec3 fwd = sent ? frozenFwd : new Vec3(dir.x, 0, dir.z).normalize();
        float s = sent ? frozenSpan : span();
        float[] p = FIGURE[i];
        Vec3 at = base.add(right.scale(p[0] * s))
            .add(UP.scale(p[1] * s))
            .add(fwd.scale(p[2] * s));
        // The floor clamp applies only after the hand-off, when the figure is placed on the
        // target.
        if (sent) {
            //never trace below the target's floor
            double floorY = floor().y + 0.1;
            if (at.y < floorY) at = new Vec3(at.x, floorY, at.z);
        }
        return at;
    }

    private Vec3 sideways() {
        Vec3 s = new Vec3(-dir.z, 0, dir.x);
        // Horizontal perpendicular to dir. If dir is vertical its horizontal part is zero, so +x
        // is used instead.
        return s.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : s.normalize();
    }

    /** Position of the tracing head (corner index + fraction) between {@code from} and {@code to}. */
    private float headAt(float from, float to, float t) {
        // Maps t in [from, to] linearly onto 0..LEGS. From 0 to 16 at t = 8 this gives 3.0, which
        // is corner 3. Max(1, ...) avoids dividing by zero.
        float k = clamp01((t - from) / Math.max(1f, to - from));
        return LEGS * k;
    }

    private Vec3 along(float idx, float t) {
        // The index is capped at LEGS-1, so idx 6 reads leg 5 with k = 1 and returns the last
        // corner instead of indexing past FIGURE.
        int i = Math.min(LEGS - 1, (int) idx);
        float k = clamp01(idx - i);
        return corner(i, t).lerp(corner(i + 1, t), k);
    }

    @Override
    protected void onTick() {
        // The multipliers decay geometrically. 0.82 per tick falls to about 0.14 after 10 ticks.
        handOff *= 0.82f;
        landFlash *= 0.86f;

        //chime as each band reaches the crown
        for (int b = 0; b < 2; b++) {
            // Fires only on the tick bandK crosses 1, which makes it one chime per band.
            if (bandK(b, age) >= 1f && bandK(b, age - 1) < 1f) {
                sound(crown(), b == 0 ? SoundEvents.PLAYER_LEVELUP : SoundEvents.EXPERIENCE_ORB_PICKUP,
                    0.35f, b == 0 ? 1.45f : 1.15f);
            }
        }

        if (age <= drillEnd) {
            //the drill — each corner is tapped out as the head reaches it
            braceSelf(0.35f + 0.45f * ((float) age / drillEnd));
            if (age == 1) {
                channelSelf(drillEnd);
                sound(source, SoundEvents.ARMOR_EQUIP_IRON.value(), 0.42f, 1.3f);
                sound(source, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.3f, 1.2f);
            }
            int head = (int) headAt(0, drillEnd, age);
            // Corner 0 is never announced because counted is incremented before use. Only corners
            // 1..6 sound, and the last one gets the heavier hit.
            while (counted < head && counted < LEGS) {
                counted++;
                Vec3 at = corner(counted, age);
                if (counted == LEGS) {
                    thrustSelf(0f);
                    sound(at, SoundEvents.PLAYER_ATTACK_STRONG, 0.5f, 1.15f);
                    sound(at, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.38f, 0.95f);
                    traumaNear(0.08f, 14);
                } else {
                    // Pitch climbs with each corner, from 1.27 at corner 1 to 1.75 at corner 5.
                    sound(at, SoundEvents.PLAYER_ATTACK_SWEEP, 0.28f, 1.15f + counted * 0.12f);
                }
                for (int i = 0; i < 4; i++) {
                    mote(at.add(jitter(0.1)), jitter(0.05), 9 + rnd.nextInt(5), 0.045f, EMBER, HOT_ORANGE, 0.003f, 0.94f);
                }
            }
            // Returns early so the flight logic can't run during the drill.
            return;
        }

        // One-time hand-off. It captures the launch point, frame and span that corner() uses from
        // here on.
        if (!sent) {
            sent = true;
            handOff = 1f;
            launch = chest();
            frozenRight = sideways();
            Vec3 f = new Vec3(dir.x, 0, dir.z);
            // Same zero-length guard as sideways(), falling back to +z.
            frozenFwd = f.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : f.normalize();
            frozenSpan = span();
            sound(launch, SoundEvents.WIND_CHARGE_THROW, 0.45f, 1.3f);
            sound(launch, SoundEvents.NOTE_BLOCK_BELL.value(), 0.35f, 1.55f);
        }

        if (age <= crossEnd) {
            //the figure flies to the target
            Vec3 at = along(3f, age);
            if (age % 4 == 0) sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.14f,
                1.2f + 0.5f * clamp01((float) (age - drillEnd) / (crossEnd - drillEnd)));
            for (int i = 0; i < 2; i++) {
                mote(along(rnd.nextFloat() * LEGS, age).add(jitter(0.08)),
                    dir.scale(-0.02).add(jitter(0.012)), 8 + rnd.nextInt(4), 0.042f, HOT_ORANGE, DEEP, 0f, 0.95f);
            }
            return;
        }

        if (age <= repeatEnd) {
            //the figure is retraced on the target while the bands climb
            if (!landed) {
                landed = true;
                landFlash = 1f;
                sound(seat(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.38f, 0.85f);
                sound(seat(), SoundEvents.ARMOR_EQUIP_IRON.value(), 0.4f, 1.05f);
                sound(seat(), SoundEvents.EXPERIENCE_ORB_PICKUP, 0.35f, 1.2f);
                traumaNear(0.06f, 14);
            }
            // Same catch-up counting as the drill, over the retrace window.
            int head = (int) headAt(crossEnd, repeatEnd, age);
            while (echoed < head && echoed < LEGS) {
                echoed++;
                //one bell per leg
                sound(corner(echoed, age), SoundEvents.NOTE_BLOCK_BELL.value(), 0.2f, 1.05f + echoed * 0.14f);
            }
            for (int b = 0; b < 2; b++) {
                float k = bandK(b, age);
                // While a band is climbing, motes are emitted every other tick in its colour.
                if (k > 0 && k < 1f && age % 2 == 0) {
                    mote(bandCenter(b, age).add(jitter(bandRadius() * 0.8)),
                        new Vec3(0, 0.03, 0).add(jitter(0.012)), 12 + rnd.nextInt(5),
                        0.042f, b == 0 ? ATK_RED : DEF_BLUE, WHITE, -0.001f, 0.96f);
                }
            }
            return;
        }

        //burn-out
        if (age == repeatEnd + 1) {
            sound(seat(), SoundEvents.FIRE_EXTINGUISH, 0.3f, 1.4f);
            sound(seat(), SoundEvents.NOTE_BLOCK_BIT.value(), 0.2f, 0.9f);
        }
        if (age % 2 == 0) {
            mote(along(rnd.nextFloat() * LEGS, age), new Vec3(0, 0.03, 0).add(jitter(0.02)),
                14 + rnd.nextInt(8), 0.04f, EMBER, HOT_ORANGE, -0.002f, 0.96f);
        }
    }

    private float bandK(int b, float t) {
        // Band b starts 2*b ticks after crossEnd. With crossEnd 30 and bandClimb 10, band 0 is
        // halfway at 35 and band 1 tops out at 42.
        float from = crossEnd + b * BAND_STAGGER;
        return clamp01((t - from) / bandClimb);
    }

    private float bandRadius() {
        // At least 0.45, otherwise 0.62 times the wider horizontal side of the box.
        return (float) Math.max(0.45, Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.62);
    }

    /** Top centre of the target's box. */
    private Vec3 crown() {
        return new Vec3(targetCenter.x, targetBox.maxY, targetCenter.z);
    }

    private Vec3 bandCenter(int b, float t) {
        // Rises from 0.06 above the floor to 1.02 times the box height, just past the crown.
        return floor().add(0, 0.06 + targetBox.getYsize() * 1.02 * bandK(b, t), 0);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Drawn in a fixed order, with the wake first and the bands last.
        drawWake(buffer, cam, t);
        drawFigure(buffer, cam, camLeft, camUp, t);
        drawHead(buffer, cam, camLeft, camUp, t);
        drawBands(buffer, cam, t);
    }

    private float revealed(float t) {
        if (t <= drillEnd) return headAt(0, drillEnd, t);
        // After the drill every leg counts as revealed. Cutting the figure away is left to burn().
        return LEGS; //the whole figure after the drill
    }

    private float burn(float t) {
        // 0 up to repeatEnd, then rises linearly to 1 at endTick. With 42 and 46, t = 44 gives
        // 0.5.
        return t <= repeatEnd ? 0f : clamp01((t - repeatEnd) / Math.max(1, endTick - repeatEnd));
    }

    /** The traced legs — deep outer tube, hot rail, glowing joints at each corner. */
    private void drawFigure(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float shown = revealed(t);
        if (shown <= 0.01f) return;
        float eat = burn(t);
        //tube thickness scaled to the figure
        float gauge = frozenSpan > 0f && sent ? frozenSpan * 0.075f : span() * 0.075f;
        float flash = handOff + landFlash;
        // The flash whitens the rail, capped at 85% white.
        int body = FxGeometry.lerpColor(HOT_ORANGE, WHITE, Math.min(0.85f, flash));
        float alpha = (1f - eat) * fade;
        if (alpha <= 0.02f) return;

        for (int l = 0; l < LEGS; l++) {
            if (shown <= l) break;
            float end = Math.min(l + 1f, shown);
            // Burn trims both ends at once. At eat 0.5 the visible range is 1.5..4.5, and at eat 1
            // it shrinks to nothing at 3.
            float from = Math.max((float) l, LEGS * eat * 0.5f);
            float to = Math.min(end, LEGS - LEGS * eat * 0.5f);
            // Skips legs that are not revealed yet or are wholly burnt.
            if (to <= from) continue;
            Vec3 a = along(from, t);
            Vec3 b = along(to, t);
            //outer glow, then the rail
            FxGeometry.cylinder(buffer, cam, a, b, gauge * 1.7f, gauge * 1.7f, TUBE_SIDES, DEEP, HOT_ORANGE, 0.22f * alpha, 0.22f * alpha);
            FxGeometry.cylinder(buffer, cam, a, b, gauge, gauge, TUBE_SIDES, body, body, 0.85f * alpha, 0.85f * alpha);
            //a shard marks the direction of travel at the start of each leg
            Vec3 tan = b.subtract(a);
            // Draws the shard only when the leg is still drawn from its own start corner.
            if (tan.lengthSqr() > 1.0e-6 && from <= l + 0.02f) {
                Vec3 n = tan.normalize();
                Vec3 mid = a.add(n.scale(tan.length() * 0.35));
                FxGeometry.shard(buffer, cam, mid.subtract(n.scale(gauge * 2.2)), mid.add(n.scale(gauge * 3.4)),
                    gauge * 1.9f, EMBER, WHITE, 0.8f * alpha);
            }
        }
        for (int i = 0; i <= LEGS; i++) {
            if (shown < i - 0.02f) break;
            // Joints follow the same reveal and burn window as the legs.
            if (i < LEGS * eat * 0.5f || i > LEGS - LEGS * eat * 0.5f) continue;
            Vec3 c = corner(i, t);
            FxGeometry.sphereBand(buffer, cam, c, UP, gauge * 1.55f, -1.5f, 1.5f, 2, TUBE_SIDES,
                HOT_ORANGE, WHITE, 0.55f * alpha, 0.85f * alpha);
        }
        if (flash > 0.04f) {
            // The ring widens as the flash fades, from 0.7 span at flash 1 to 2.1 span at 0.
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, anchor(t),
                frozenSpan * (0.7f + (1f - Math.min(1f, flash)) * 1.4f), gauge * 1.2f, WHITE,
                0.45f * Math.min(1f, flash) * fade, 24);
        }
    }

    /** A faint copy of the figure trailing 3.5 ticks behind during the flight. */
    private void drawWake(VertexConsumer buffer, Vec3 cam, float t) {
        // Shown only from the hand-off until 3 ticks after landing, and not while the effect is
        // dying.
        if (!sent || t <= drillEnd || t > crossEnd + 3 || dying) return;
        float back = t - WAKE_LAG;
        // Nothing is drawn until the lagged time has left the drill.
        if (back <= drillEnd) return;
        float gauge = frozenSpan * 0.055f;
        for (int l = 0; l < LEGS; l++) {
            FxGeometry.cylinder(buffer, cam, corner(l, back), corner(l + 1, back), gauge, gauge, 4, DEEP, HOT_ORANGE, 0.22f * fade, 0.22f * fade);
        }
    }

    /** The tracing head — a glowing nib, with a short tail while retracing. */
    private void drawHead(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        boolean drilling = t <= drillEnd;
        boolean repeating = t > crossEnd && t <= repeatEnd;
        if (!drilling && !repeating) return;
        float idx = drilling ? headAt(0, drillEnd, t) : headAt(crossEnd, repeatEnd, t);
        // No nib once the trace reaches the last corner.
        if (idx >= LEGS) return; //fully traced
        Vec3 at = along(idx, t);
        int hot = drilling ? HOT_ORANGE : WHITE;
        // The nib is larger during the drill than during the retrace.
        float r = (sent ? frozenSpan : span()) * (drilling ? 0.13f : 0.1f);
        //the tip — a glowing nib
        FxGeometry.sphereBand(buffer, cam, at, UP, r, -1.5f, 1.5f, JOINT_SIDES / 2, 8, WHITE, hot, 0.95f * fade, 0.75f * fade);
        FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z, r * 3f, hot, EMBER, 0.24f * fade, 10);
        if (repeating) {
            //a short trailing shaft behind the nib
            float from = Math.max(0f, idx - 1.6f);
            Vec3 tailA = along(from, t);
            FxGeometry.cylinder(buffer, cam, tailA, at, r * 0.55f, r * 0.75f, 5, WHITE, WHITE, 0.35f * fade, 0.9f * fade);
        }
    }

    /** Two bands climbing the target, each bursting into a pair of shards at the crown. */
    private void drawBands(VertexConsumer buffer, Vec3 cam, float t) {
        for (int b = 0; b < 2; b++) {
            float k = bandK(b, t);
            // Bands stay hidden until they start.
            if (k <= 0) continue;
            int color = b == 0 ? ATK_RED : DEF_BLUE;
            float r = bandRadius() * (1.02f + 0.1f * (float) Math.sin(t * 0.3 + b));
            if (k < 1f) {
                //band still climbing
                Vec3 at = bandCenter(b, t);
                hoop(buffer, cam, at, r, r * 0.055f, color, WHITE, 0.8f * fade);
                hoop(buffer, cam, at, r * 1.16f, r * 0.028f, color, color, 0.28f * fade);
                continue;
            }
            // After reaching the crown the band opens over 4 ticks into two shards, then
            // disappears.
            float open = clamp01((t - (crossEnd + b * BAND_STAGGER + bandClimb)) / 4f);
            if (open >= 1f) continue;
            Vec3 c = crown().add(0, r * 0.15, 0);
            Vec3 side = sideways();
            for (int s = -1; s <= 1; s += 2) {
                // The shards spread sideways and upward and thin out as open approaches 1.
                Vec3 tip = c.add(side.scale(s * r * (0.5 + open * 1.1))).add(0, r * (0.5 + open * 0.9), 0);
                FxGeometry.shard(buffer, cam, c, tip, r * 0.14f * (1f - open), color, WHITE, (1f - open) * 0.85f * fade);
            }
        }
    }

    /** A horizontal hoop built from short tube segments. */
    private static void hoop(VertexConsumer buffer, Vec3 cam, Vec3 at, float radius, float gauge, int outer, int inner, float alpha) {
        // Skips hoops too faint or too small to draw.
        if (alpha <= 0.02f || radius <= 0.03f) return;
        Vec3 prev = at.add(radius, 0, 0);
        for (int i = 1; i <= BAND_SEGS; i++) {
            double a = (Math.PI * 2 * i) / BAND_SEGS;
            // 16 steps of 22.5 degrees. The last point repeats the first and closes the loop.
            Vec3 next = at.add(Math.cos(a) * radius, 0, Math.sin(a) * radius);
            FxGeometry.cylinder(buffer, cam, prev, next, gauge, gauge, BAND_TUBE, outer, inner, alpha, alpha * 0.65f);
            prev = next;
        }
    }
}
