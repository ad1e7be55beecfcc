package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.pokemon.type.Type;
import com.pixelmonmod.pixelmon.entities.pixelmon.AbstractBaseEntity;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.combat.fx.FxStyle;

import java.util.Locale;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A pane of glass rises in front of the caster, reads the opponent's type and
 * brings it home to the caster.
 *
 * <p>Five movements: the pane rises, the opponent's reflection prints across it
 * as bars stroked onto a blank panel, the pane turns half a turn, it converges
 * back into the caster, then the caster glows in the taken type's colors.</p>
 */
final class ReflectTypeFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int GLASS = 0xFFD8E4F2;   // the untouched pane's edge
    private static final int SILVER = 0xFFCBD9E8;  // the cast blank, before the typing lands

    // ---- Beat map (ticks, scaled to this move's configured duration) ----
    private static final int NOMINAL = 50;
    private static final int LOOK_END_N = 10;   // conjure
    private static final int READ_END_N = 26;   // study
    private static final int TURN_END_N = 34;   // turn
    private static final int TAKE_END_N = 44;    // own it
    // 44→50: hold.
    private static final int END_N = 50;

    // ---- Geometry ----
    private static final int BARS = 7;
    private static final int SHELL_SIDES = 14;
    private static final int RING_SEGMENTS = 28;
    private static final double PANE_STANDOFF = 1.15; // pane this many reaches off the caster
    private static final double SHELL_SWELL = 1.06;   // the taken shell grows this much past the skin
    private static final double LIFT = 0.05;          // the shell rests just off the ground

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    private final int lookEnd;
    private final int readEnd;
    private final int turnEnd;
    private final int takeEnd;
    private final int endTick;

    /** The foe's primary type drives the pane's tint and the shell it becomes. */
    private FxStyle taken = FxStyle.of("normal");
    private FxStyle second = taken;

    private boolean typed;
    private boolean reading, turning, taking, held;
    private float takeFlash;

    ReflectTypeFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.lookEnd = Math.max(3, beat(LOOK_END_N));
        // Each beat is held at least a minimum gap past the one before it, so a very short
        // duration still leaves room for every bar to print and for each phase to last a few
        // ticks. The read phase gets BARS + 2 ticks past the conjure.
        this.readEnd = Math.max(lookEnd + BARS + 2, beat(READ_END_N));
        this.turnEnd = Math.max(readEnd + 4, beat(TURN_END_N));
        this.takeEnd = Math.max(turnEnd + 4, beat(TAKE_END_N));
        this.endTick = Math.max(takeEnd + 2, beat(END_N));
    }

    /**
     * Scales a nominal tick onto the configured duration. With a 100-tick duration, READ_END_N of
     * 26 maps to round(26 * 100 / 50) = 52. The result is never below 1.
     */
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * (float) duration / NOMINAL)); }

    private static float clamp01(float v) { return v < 0f ? 0f : (v > 1f ? 1f : v); }
    private static float smooth(float t) { t = clamp01(t); return t * t * (3f - 2f * t); }

    /** Rotates {@code v} about the Y axis by {@code a} radians. */
    private static Vec3 rotY(Vec3 v, double a) {
        double c = Math.cos(a), s = Math.sin(a);
        return new Vec3(v.x * c - v.z * s, v.y, v.x * s + v.z * c);
    }

    // ------------------------------------------------------------------ lifecycle

    /** The foe's type, read from its actual form; the default style stands until then. */
    private void readTyping() {
        // Once a typing has been read, or a read has failed, the form is never queried again.
        if (typed) return;
        Entity t = targetEntity();
        if (!(t instanceof AbstractBaseEntity mon)) return;
        try {
            Pokemon pokemon = mon.getPokemon();
            if (pokemon == null) return;
            int n = 0;
            for (Holder<Type> holder : pokemon.getForm().getTypes()) {
                String name = holder.value().name().getString().toLowerCase(Locale.ROOT);
                FxStyle style = FxStyle.of(name);
                // The first type fills both styles, so a single-typed foe uses the same style for
                // the pane's frame and its tint.
                if (n == 0) { taken = style; second = style; } else second = style;
                if (++n == 2) break; // two readings is the most the pane draws
            }
            // A form that lists no types leaves typed false, so the read is tried again next tick
            // and the "normal" style stays until then.
            typed = n > 0;
        } catch (Throwable t2) {
            typed = true; // never re-read a form that would not answer
        }
    }

    // ------------------------------------------------------------------ derived frames

    /** The caster's posed box, or a box around the source point when there is none. */
    private AABB caster() {
        AABB b = posedUserBox();
        // The fallback box is one block wide and hangs from half a block above the source to a
        // full block below it.
        return b != null ? b : new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
    }

    /** The caster's profile radius — every distance in the move measures from here. */
    private double reach() {
        AABB b = caster();
        // Half the larger horizontal side of the caster's box. A 0.6 by 0.8 box gives a reach of
        // 0.4.
        return Math.max(b.getXsize(), b.getZsize()) * 0.5;
    }

    /** The target's posed box, falling back to its plain box. */
    private AABB reflected() {
        AABB b = posedTargetBox();
        return b != null ? b : targetBox;
    }

    /** The horizontal heading; falls back to +X when the direction has no horizontal part. */
    private Vec3 flat() {
        Vec3 f = new Vec3(dir.x, 0.0, dir.z);
        // A heading that is straight up or straight down has no usable horizontal part, and
        // normalizing it would divide by nearly zero.
        return f.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : f.normalize();
    }

    /** Half the pane's face along its own plane — built to the caster, not the foe. */
    private float paneHalfW() {
        AABB b = caster();
        // A wide but short caster still gets a pane at least 0.3 of its height across each half.
        return (float) Math.max(reach() * 0.65, b.getYsize() * 0.3);
    }

    private float paneHalfH() {
        // The height never falls under 0.9 of the half-width, so a squat caster's pane is never
        // thinner than it is wide.
        return (float) Math.max(caster().getYsize() * 0.45, paneHalfW() * 0.9);
    }

    // ------------------------------------------------------------------ curves

    private float rise(float t) { return smooth(t / lookEnd); }

    private float readK(float t) {
        // The divisor is at least 1, so equal beats cannot divide by zero.
        return clamp01((t - lookEnd) / Math.max(1, readEnd - lookEnd));
    }

    private double yaw(float t) {
        if (t <= readEnd) return 0.0;
        // Eases from 0 to pi across the turn and stays at pi after it, leaving the pane facing
        // back toward the caster.
        return Math.PI * smooth((t - readEnd) / Math.max(1, turnEnd - readEnd));
    }

    private float takeK(float t) {
        return clamp01((t - turnEnd) / Math.max(1, takeEnd - turnEnd));
    }

    /** The pane's horizontal axis across its face, rotated by the turn angle. */
    private Vec3 paneSide(float t) { return rotY(new Vec3(-flat().z, 0.0, flat().x), yaw(t)); }

    private Vec3 paneCenter(float t) {
        Vec3 c = caster().getCenter();
        // The pane's center sits in front of the caster by its standoff plus 15% of the pane's
        // half-width, so a wide pane clears the caster's body.
        Vec3 stand = c.add(flat().scale(reach() * PANE_STANDOFF + paneHalfW() * 0.15));
        float k = takeK(t);
        // Squaring k makes the pane start its flight home slowly and speed up as it nears the
        // caster.
        return k <= 0f ? stand : stand.lerp(c, k * k);
    }

    /**
     * The width closes fully over the take while the height only drops to 40%, so the pane narrows
     * into a sliver as it flies in.
     */
    private float halfW(float t) { return paneHalfW() * rise(t) * (1f - takeK(t)); }

    private float halfH(float t) { return paneHalfH() * rise(t) * (1f - 0.6f * takeK(t)); }

    /** The opponent's height-to-width ratio, at least 0.25. */
    private double aspect() {
        AABB r = reflected();
        // The 0.001 floor keeps a target with a zero-width box from dividing by zero.
        double w = Math.max(0.001, Math.max(r.getXsize(), r.getZsize()));
        return Math.max(0.25, r.getYsize() / w);
    }

    /** The printed image's greatest span, held inside the pane. */
    private double imageSpan(float t) {
        // The image's height is capped by both the pane's height and its width scaled by the foe's
        // aspect, so a tall foe fits the pane's height and a wide foe fits its width.
        return Math.min(halfH(t) * 1.8, (halfW(t) * 1.6) * aspect());
    }

    /** Bar {@code i}'s half-width across the pane's face — widest at the middle bar. */
    private double barHalf(int i, float t) {
        double k = i / (double) (BARS - 1);
        // Dividing by the aspect turns the height span back into a width. Bar widths follow a sine
        // from 0.45 at the end bars to 1.0 at the middle bar, which with seven bars is bar 3.
        return (imageSpan(t) / aspect()) * 0.5 * (0.45 + 0.55 * Math.sin(Math.PI * k));
    }

    // ------------------------------------------------------------------ emission

    @Override
    protected void onTick() {
        // This runs before anything else in the tick, so the styles picked for this tick's motes
        // come from the foe's type as soon as the form can answer.
        readTyping();
        // The flash decays every tick, to about 0.22 after ten ticks, and it is drawn only while
        // it stays above 0.03.
        takeFlash *= 0.86f;

        if (age == 1) {
            // The caster is channelled through the end of the take, not through the hold.
            channelSelf(takeEnd);
            sound(paneCenter(age), SoundEvents.GLASS_PLACE, 0.5f, 1.35f);
            sound(paneCenter(age), SoundEvents.AMETHYST_BLOCK_PLACE, 0.4f, 1.6f);
        }

        // Nothing is emitted while the pane rises. The later phases switch on age alone.
        if (age <= lookEnd) return;
        if (age <= readEnd) read();
        else if (age <= turnEnd) turn();
        else if (age <= takeEnd) take();
        else hold();
    }

    /** Motes stream from the target onto the pane while it is read. */
    private void read() {
        if (!reading) {
            reading = true;
            sound(paneCenter(age), SoundEvents.BEACON_POWER_SELECT, 0.4f, 1.3f);
        }
        Vec3 c = paneCenter(age);
        Vec3 s = paneSide(age);
        float hw = halfW(age);
        float hh = halfH(age);
        for (int i = 0; i < 3; i++) {
            Vec3 from = onTargetBody();
            Vec3 to = c.add(s.scale((rnd.nextDouble() - 0.5) * 2.0 * hw * 0.8))
                    .add(0.0, (rnd.nextDouble() - 0.5) * 2.0 * hh * 0.8, 0.0);
            Vec3 run = to.subtract(from);
            double dist = run.length();
            // A mote that starts on the pane itself would have no direction to travel in.
            if (dist < 1.0E-3) continue;
            double speed = 0.18 + rnd.nextDouble() * 0.06;
            // The mote's life is just long enough to reach the pane at its speed, capped at 30
            // ticks.
            mote(from, run.scale(speed / dist), Math.min(30, (int) Math.ceil(dist / speed)),
                    0.045f * scale, taken.core(), taken.glow(), 0f, 1f);
        }
        if (age % 3 == 0) {
            // The pitch climbs from 1.3 to 1.9 as the read progresses.
            sound(c, SoundEvents.NOTE_BLOCK_BIT.value(), 0.16f, 1.3f + readK(age) * 0.6f);
        }
    }

    /** The pane swings half a turn, shedding sparks from its edges. */
    private void turn() {
        if (!turning) {
            turning = true;
            sound(paneCenter(age), SoundEvents.AMETHYST_BLOCK_CHIME, 0.4f, 1.2f);
            sound(paneCenter(age), SoundEvents.GLASS_PLACE, 0.3f, 1.7f);
        }
        if (age % 2 == 0) {
            Vec3 c = paneCenter(age);
            Vec3 s = paneSide(age);
            // Slivers at the edges are all the pane is left to say.
            Vec3 edge = c.add(s.scale(rnd.nextBoolean() ? halfW(age) : -halfW(age)))
                    .add(0.0, (rnd.nextDouble() - 0.5) * 2.0 * halfH(age), 0.0);
            mote(edge, jitter(0.015), 8, 0.035f * scale, WHITE, GLASS, 0f, 0.92f);
        }
    }

    /** The pane flies home into the caster, flashing when the take completes. */
    private void take() {
        if (!taking) {
            taking = true;
            sound(paneCenter(age), SoundEvents.COPPER_BULB_TURN_ON, 0.5f, 1.1f);
            sound(paneCenter(age), SoundEvents.NOTE_BLOCK_CHIME.value(), 0.45f, 1.3f);
        }
        Vec3 c = paneCenter(age);
        Vec3 s = paneSide(age);
        for (int i = 0; i < 3; i++) {
            Vec3 from = c.add(s.scale((rnd.nextDouble() - 0.5) * 2.0 * halfW(age)))
                    .add(0.0, (rnd.nextDouble() - 0.5) * 2.0 * halfH(age), 0.0);
            Vec3 to = onCasterBody();
            Vec3 run = to.subtract(from);
            double dist = run.length();
            if (dist < 1.0E-3) continue;
            double speed = 0.14 + rnd.nextDouble() * 0.05;
            mote(from, run.scale(speed / dist), Math.min(24, (int) Math.ceil(dist / speed)),
                    0.045f * scale, taken.core(), taken.accent(), 0f, 1f);
        }

        // This fires only on the exact final tick of the take. With the beats as set, that tick
        // always reaches take().
        if (age == takeEnd) {
            takeFlash = 1f;
            sound(caster().getCenter(), SoundEvents.PLAYER_LEVELUP, 0.45f, 1.5f);
            sound(caster().getCenter(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.5f, 1.4f);
            traumaNear(0.06f, 16.0);
        }
    }

    private void hold() {
        if (!held) {
            held = true;
            sound(caster().getCenter(), SoundEvents.NOTE_BLOCK_PLING.value(), 0.4f, 1.2f);
        }
        // Motes stop at endTick, while the hold sound and the drawn shell continue for as long as
        // the effect lives.
        if (age % 2 == 0 && age <= endTick) {
            mote(onCasterBody(), new Vec3(0.0, 0.025, 0.0).add(jitter(0.01)),
                    12 + rnd.nextInt(6), 0.035f * scale, taken.core(), taken.glow(), -0.001f, 0.96f);
        }
    }

    // ------------------------------------------------------------------ rendering

    @Override
    protected void renderCore(VertexConsumer b, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The pane is drawn only until the take ends, which is when its width reaches zero.
        if (t < takeEnd) {
            drawPane(b, cam, camLeft, camUp, t);
            drawReflection(b, cam, camLeft, camUp, t);
        }
        drawTaken(b, cam, t);
    }

    /** The pane itself: a shaded rectangle sized to the caster, with a frame around it. */
    private void drawPane(VertexConsumer b, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float hw = halfW(t);
        float hh = halfH(t);
        // A pane that has just begun to rise, or has almost closed, is skipped, so no degenerate
        // quads are drawn.
        if (hw <= 0.01f || hh <= 0.01f) return;
        Vec3 c = paneCenter(t);
        Vec3 s = paneSide(t);
        Vec3 bl = c.subtract(s.scale(hw)).subtract(0.0, hh, 0.0);
        Vec3 br = c.add(s.scale(hw)).subtract(0.0, hh, 0.0);
        Vec3 tr = c.add(s.scale(hw)).add(0.0, hh, 0.0);
        Vec3 tl = c.subtract(s.scale(hw)).add(0.0, hh, 0.0);

        // Drawn in both windings so the pane shows from either side.
        float tint = readK(t) * 0.6f;
        int low = FxGeometry.lerpColor(GLASS, taken.glow(), tint);
        int high = FxGeometry.lerpColor(WHITE, taken.core(), tint);
        float a = (0.07f + 0.05f * readK(t)) * fade;
        FxGeometry.quadShaded(b, cam,
                bl.x, bl.y, bl.z, low, a,
                br.x, br.y, br.z, low, a,
                tr.x, tr.y, tr.z, high, a * 0.6f,
                tl.x, tl.y, tl.z, high, a * 0.6f);
        FxGeometry.quadShaded(b, cam,
                tl.x, tl.y, tl.z, high, a * 0.6f,
                tr.x, tr.y, tr.z, high, a * 0.6f,
                br.x, br.y, br.z, low, a,
                bl.x, bl.y, bl.z, low, a);

        // The frame's four edges.
        float gauge = (float) (reach() * 0.06 + 0.01);
        // The frame uses the second type's accent, so a dual type shows on the pane's frame.
        int frame = FxGeometry.lerpColor(SILVER, second.accent(), tint);
        float fa = 0.55f * fade;
        FxGeometry.segment(b, cam, camLeft, camUp, bl, br, gauge, frame, fa);
        FxGeometry.segment(b, cam, camLeft, camUp, br, tr, gauge, frame, fa);
        FxGeometry.segment(b, cam, camLeft, camUp, tr, tl, gauge, frame, fa);
        FxGeometry.segment(b, cam, camLeft, camUp, tl, bl, gauge, frame, fa);
    }

    /** Seven bars printed one by one as the foe is read, with a cursor line during the read. */
    private void drawReflection(VertexConsumer b, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float k = readK(t);
        if (k <= 0.01f) return;
        Vec3 c = paneCenter(t);
        Vec3 s = paneSide(t);
        double span = imageSpan(t);
        double bottom = c.y - span * 0.5;
        float gauge = (float) ((span / BARS) * 0.7);
        // The progress is spread over the seven bars. Each bar grows in over its own seventh of
        // the read, from the bottom up.
        float laid = k * BARS;
        for (int i = 0; i < BARS; i++) {
            float in = clamp01(laid - i);
            if (in <= 0.02f) continue;
            // The bars span the full image height, so the first bar sits at the bottom edge and
            // the last at the top edge.
            double y = bottom + span * (i / (double) (BARS - 1));
            double half = barHalf(i, t) * in;
            Vec3 a = new Vec3(c.x, y, c.z).subtract(s.scale(half));
            Vec3 b0 = new Vec3(c.x, y, c.z).add(s.scale(half));
            int color = FxGeometry.lerpColor(taken.core(), taken.glow(), i / (float) (BARS - 1));
            FxGeometry.segment(b, cam, camLeft, camUp, a, b0, gauge, color, 0.62f * in * fade);
            FxGeometry.segment(b, cam, camLeft, camUp, a, b0, gauge * 0.35f, taken.accent(), 0.45f * in * fade);
        }
        // The cursor line at the current read height:
        if (t <= readEnd) {
            double y = bottom + span * k;
            float hw = halfW(t);
            Vec3 a = new Vec3(c.x, y, c.z).subtract(s.scale(hw));
            Vec3 b0 = new Vec3(c.x, y, c.z).add(s.scale(hw));
            FxGeometry.segment(b, cam, camLeft, camUp, a, b0, gauge * 0.5f, WHITE, 0.85f * fade);
        }
    }

    /** A shell and ground ring in the taken type's colors around the caster, plus a flash at the take. */
    private void drawTaken(VertexConsumer b, Vec3 cam, float t) {
        float k = takeK(t);
        // The shell appears only once the take has begun and then stays drawn through the hold at
        // its full k of 1.
        if (k <= 0.02f) return;
        AABB bx = caster();
        Vec3 c = bx.getCenter();
        float r = (float) (reach() * SHELL_SWELL);
        float breath = 0.85f + 0.15f * (float) Math.sin(t * 0.22);
        Vec3 foot = new Vec3(c.x, bx.minY + LIFT, c.z);
        Vec3 crown = new Vec3(c.x, bx.maxY, c.z);
        FxGeometry.cylinder(b, cam, foot, crown, r, r * 0.98f, SHELL_SIDES, taken.glow(), taken.core(),
                0.10f * k * breath * fade, 0.16f * k * breath * fade);
        Vec3 g = casterGround().add(0.0, LIFT, 0.0);
        FxGeometry.ring(b, cam, g.x, g.y, g.z, r * 1.2f, r * 0.14f, taken.core(), 0.3f * k * breath * fade, RING_SEGMENTS);

        if (takeFlash > 0.03f) {
            // The push runs from 0 toward 1 as the flash fades, so the flash band and ring expand
            // outward while they dim.
            float push = 1f - takeFlash;
            FxGeometry.sphereBand(b, cam, c, UP, (float) (r * (1.1 + 1.6 * push)),
                    -1.25f, 1.25f, 4, 14, taken.glow(), taken.accent(),
                    0.28f * takeFlash * fade, 0.14f * takeFlash * fade);
            FxGeometry.ring(b, cam, g.x, g.y, g.z, r * (1.3f + push * 1.8f), r * 0.2f,
                    taken.accent(), 0.45f * takeFlash * fade, RING_SEGMENTS);
        }
    }
}
