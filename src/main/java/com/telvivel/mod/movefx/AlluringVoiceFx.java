package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Alluring Voice — a pink strand sings out from the user, winds into a ring around the target, then cinches tight,
 * curdling from pink to acid green, strikes the target and slowly unwinds.
 * <ul>
 *   <li><b>Sing out</b> — a meandering strand streams from the singer to the loop's entry point, with harp chimes.</li>
 *   <li><b>Winding</b> — the strand's head sweeps around the target, closing a loop at about head height.</li>
 *   <li><b>Cinch</b> — the loop tightens, nips inward at eight pinches and thickens; at the cinch beat the target
 *       is struck and a burst of motes flies off the loop.</li>
 *   <li><b>Unwind</b> — the loop loosens and fades while motes drift down from it.</li>
 * </ul>
 */
final class AlluringVoiceFx extends AbstractMoveFx {
    private static final int SOFT_PINK = 0xFFFFA6D6;
    private static final int ROSE = 0xFFFF62AE;
    private static final int CREAM = 0xFFFFF2DE;
    private static final int ACID = 0xFFB6EE4C;
    private static final int BILE = 0xFF6EA724;

    private static final int NOMINAL_TICKS = 50;       // the geometry's beats, specified at 50 ticks
    private static final int SING_END_N = 16;          // the strand streams out to the loop latch
    private static final int WIND_END_N = 30;          // the head sweeps around the target into a closed loop
    private static final int CINCH_START_N = 30;       // the loop begins to tighten
    private static final int CINCH_N = 36;             // the loop is flush to the body
    private static final int CINCH_END_N = 40;         // the garrotte eases off
    private static final int UNWIND_END_N = 50;

    private static final int TRAVEL_SEGMENTS = 26;
    private static final int LOOP_SEGMENTS = 32;
    private static final float MEANDER_TURNS = 2.6F;   // the flung strand's serpentine flourishes
    private static final float MEANDER_AMP = 0.21F;    // the flourishes' width, as a fraction of the throw
    private static final int PINCHES = 8;              // inward nips around the tightening loop
    private static final float PINCH_DEPTH = 0.24F;    // how far the pinches nip inward, of the loop radius
    private static final int TUBE_SIDES = 6;
    private static final float GARROTTE = 1.8F;        // how much thicker the loop runs at the worst of it
    private static final double FLOOR_CLEARANCE = 0.3;

    private final int singEnd;
    private final int windEnd;
    private final int cinchStart;
    private final int cinch;
    private final int cinchEnd;
    private final int unwindEnd;

    private boolean cinched;

    AlluringVoiceFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        singEnd = scaled(SING_END_N);
        // Kept at least one tick past singEnd so the turn() divisor (windEnd - singEnd) is never
        // zero.
        windEnd = Math.max(singEnd + 1, scaled(WIND_END_N));
        cinchStart = Math.max(windEnd, scaled(CINCH_START_N));
        // Clamped to duration - 2 so the cinch beat, where the target is struck, lands before the
        // effect ends even on short durations. The Math.max calls keep every phase boundary
        // strictly after the one before, so each divisor such as (cinch - cinchStart) is at least
        // 1.
        cinch = Math.max(cinchStart + 1, Math.min(scaled(CINCH_N), duration - 2));
        cinchEnd = Math.max(cinch + 1, scaled(CINCH_END_N));
        // Two ticks past cinchEnd so the unwind has room, and tailFade and tightness never divide
        // by zero.
        unwindEnd = Math.max(cinchEnd + 2, scaled(UNWIND_END_N));
    }

    private int scaled(int nominalTick) {
        // Maps a beat given on the 50-tick timeline onto the real duration, for example 36 at 100
        // ticks gives 72 and 16 at 25 ticks gives 8. The result is never below 1.
        return Math.max(1, Math.round(nominalTick * duration / (float) NOMINAL_TICKS));
    }

    private static float ease(float k) {
        k = k < 0 ? 0 : k > 1 ? 1 : k;
        return k * k * (3 - 2 * k);
    }

    /** The loop sits at about head height on the target. */
    private Vec3 loopCenter() {
        return new Vec3(targetCenter.x, targetBox.minY + targetBox.getYsize() * 0.55D, targetCenter.z);
    }

    /** 1 = loose open ring, shrinking toward the flush noose during the cinch, then loosening again. */
    private float tightness(float t) {
        if (t <= cinchStart) return 1.0F;
        if (t <= cinchEnd) {
            // Between cinch and cinchEnd the ease input passes 1 and is clamped, so the radius
            // holds at 0.62 until the unwind starts.
            return 1.0F - 0.38F * ease((t - cinchStart) / (cinch - cinchStart));
        }
        // Starts at 0.62, which matches the held cinch value, and rises to 1.42, so the loop ends
        // looser than it was when open.
        return 0.62F + 0.80F * ease((t - cinchEnd) / (unwindEnd - cinchEnd));
    }

    /** The loop radius around the target, never tighter than just outside its box. */
    private float loopRadius(float t) {
        float half = (float) Math.max(targetBox.getXsize(), targetBox.getZsize()) * 0.5F;
        float open = half + 0.55F;     // clearly wraps the target
        float close = half + 0.18F;    // still outside the box, flush to the body
        // The floor at close keeps the loop outside the target's box however small tightness gets.
        return Math.max(close, open * tightness(t));
    }

    /** Gathering strength of the eight pinches; fades after the cinch so the noose rounds out again. */
    private float pinchDepth(float t) {
        if (t <= cinchStart) return 0.0F;
        if (t <= cinchEnd) return PINCH_DEPTH * ease((t - cinchStart) / (cinch - cinchStart));
        // After cinchEnd the pinches fade linearly over a fixed 8 ticks, whatever the duration.
        return PINCH_DEPTH * Math.max(0.0F, 1.0F - (t - cinchEnd) / 8.0F);
    }

    /** Loop thickening — eases UP into the garrotte and back down as it fades off. */
    private float garrotte(float t) {
        if (t <= cinchStart) return 1.0F;
        if (t <= cinchEnd) return 1.0F + (GARROTTE - 1.0F) * ease((t - cinchStart) / (cinch - cinchStart));
        return GARROTTE - (GARROTTE - 1.0F) * ease((t - cinchEnd) / (unwindEnd - cinchEnd));
    }

    /** Baseline strand width, scaled by the target's size. */
    private float strandWidth() {
        return (float) Math.max(0.24D, targetBox.getSize() * 0.15D);
    }

    /** Curdling progress from pink to bile through the cinch. */
    private float curdle(float t) {
        // This is unclamped before cinchStart, but ease() clamps its input, so the colour stays
        // pure pink there and fully green from cinch onward.
        return ease((t - cinchStart) / (cinch - cinchStart));
    }

    /** Pink silk curdling toward acid green. */
    private int strandColor(float t) {
        return FxGeometry.lerpColor(SOFT_PINK, ACID, curdle(t));
    }

    /** Deeper tone of the strand, rose curdling toward bile. */
    private int strandDeep(float t) {
        return FxGeometry.lerpColor(ROSE, BILE, curdle(t));
    }

    /** Horizontal-only aim — the loop stays level; it never tips with a pitched aim. */
    private Vec3 flatAim() {
        Vec3 flat = new Vec3(dir.x, 0.0D, dir.z);
        // A straight up or down aim has no horizontal part, so +X is used instead of normalizing a
        // near-zero vector.
        return flat.lengthSqr() < 1.0E-6D ? new Vec3(1.0D, 0.0D, 0.0D) : flat.normalize();
    }

    /** Point on the loop centred at {@code loopCenter}, at angle {@code a} and time {@code t}; gently bobbing,
     *  and pinched inward when tight. */
    private Vec3 loopPoint(double a, float t) {
        Vec3 c = loopCenter();
        float r = loopRadius(t);
        // cos(a * PINCHES) peaks eight times around the loop, so r shrinks by the full pinch depth
        // at those angles and stays untouched halfway between them.
        r *= 1.0F - pinchDepth(t) * 0.5F * (1.0F + (float) Math.cos(a * PINCHES));
        // The loop lies in the plane spanned by this side vector and the flat aim, so a = 0 points
        // sideways and a = PI/2 points forward.
        Vec3 side = aroundAim(0.0D);
        Vec3 fwd = flatAim();
        double y = c.y + Math.sin(a * 2.0D + t * 0.09D) * r * 0.12D;
        return new Vec3(c.x + side.x * Math.cos(a) * r + fwd.x * Math.sin(a) * r, y,
            c.z + side.z * Math.cos(a) * r + fwd.z * Math.sin(a) * r);
    }

    /** Where the strand latches onto the loop. */
    private Vec3 loopEntry(float t) {
        return loopPoint(0.0D, t);
    }

    /**
     * A point along the flung strand at {@code s∈[0,1]}: the straight line from the singer to the loop latch,
     * bowed out side to side and up and down so it reads as a throw, not a laser. Never below the floor clearance
     * above the target's feet.
     */
    private Vec3 songPoint(double s, float t) {
        Vec3 from = source;
        Vec3 to = loopEntry(t);
        Vec3 base = from.add(to.subtract(from).scale(s));
        // The throw length is floored at 1.5 so a singer standing close to the target still gets
        // visible flourishes.
        double span = Math.max(1.5D, from.distanceTo(to));
        // sin(s * PI) is zero at both ends, so the meander never moves the source point or the
        // latch point.
        double amp = MEANDER_AMP * span * Math.sin(s * Math.PI);
        double phase = t * 0.10D;      // time-offset so the meander stays alive
        Vec3 side = aroundAim(0.0D);
        double lateral = Math.sin(s * MEANDER_TURNS * Math.PI + phase) * amp;
        double rise = Math.cos(s * MEANDER_TURNS * Math.PI * 0.6D + phase) * amp * 0.45D;
        // The strand is lifted to stay above the floor clearance over the target's feet.
        double y = Math.max(targetBox.minY + FLOOR_CLEARANCE, base.y + rise);
        return new Vec3(base.x + side.x * lateral, y, base.z + side.z * lateral);
    }

    /** Normalized travel-out progress during the sing phase. */
    private float travel(float t) {
        // singEnd is at least 1, so this division is always defined.
        return Math.min(1.0F, Math.max(0.0F, t / singEnd));
    }

    /** Normalized sweep progress while the strand winds into the encircling loop. */
    private float turn(float t) {
        return Math.min(1.0F, Math.max(0.0F, (t - singEnd) / (windEnd - singEnd)));
    }

    /**
     * The tail stays full through the cinch, then falls linearly to zero at unwindEnd.
     */
    private float tailFade(float t) {
        if (t <= cinchEnd) return 1.0F;
        return Math.max(0.0F, 1.0F - (t - cinchEnd) / (unwindEnd - cinchEnd));
    }

    @Override
    protected void onTick() {
        if (age == 1) {
            // Runs once on the first tick. The self-channel lasts 8 ticks past the sing phase,
            // which carries it into the wind.
            channelSelf(singEnd + 8.0F);
            swaySelf(4, 6.0F);
            sound(source, SoundEvents.AMETHYST_BLOCK_CHIME, 0.85F, 1.0F);
            sound(source, SoundEvents.NOTE_BLOCK_HARP.value(), 0.70F, 1.2F);
        }

        // ---- SING OUT: motes streaming with the strand's head, harp chimes along the way. ----
        if (age <= singEnd) {
            float t = age;
            Vec3 head = songPoint(travel(t), t);
            for (int i = 0; i < 3; i++) {
                mote(head.add(jitter(0.14D)), jitter(0.020D).add(0.0D, 0.015D, 0.0D),
                    12 + rnd.nextInt(6), 0.055F * scale, CREAM, SOFT_PINK, -0.002F, 0.95F);
            }
            if (age % 4 == 0) {
                // Pitch climbs 0.035 per tick, for example 1.19 at tick 4 and 1.61 at tick 16.
                sound(source, SoundEvents.NOTE_BLOCK_HARP.value(), 0.45F, 1.05F + age * 0.035F);
            }
            if (age == 8) {
                sound(head, SoundEvents.ALLAY_ITEM_GIVEN, 0.70F, 1.15F);
            }
            // Each phase returns early, so a tick only ever runs one phase's particles and sounds.
            return;
        }

        // ---- WIND: flute notes as the loop closes around the target. ----
        if (age <= windEnd) {
            float t = age;
            Vec3 at = loopPoint(turn(t) * Math.PI * 2.0D, t);
            for (int i = 0; i < 2; i++) {
                mote(at.add(jitter(0.12D)), jitter(0.015D), 14, 0.050F * scale,
                    CREAM, ROSE, -0.002F, 0.95F);
            }
            if (age % 5 == 0) {
                sound(at, SoundEvents.NOTE_BLOCK_FLUTE.value(), 0.50F, 1.35F);
            }
            if (age == singEnd + 1) {
                sound(loopCenter(), SoundEvents.NOTE_BLOCK_HARP.value(), 0.6F, 1.55F);
            }
            return;
        }

        // ---- CINCH: the loop tightens, and at the cinch beat strikes the target. ----
        if (age <= cinchEnd) {
            float t = age;
            if (age == cinchStart + 1) {
                sound(loopCenter(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.6F, 0.9F);
            }
            for (int i = 0; i < 3; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0D;
                Vec3 at = loopPoint(a, t);
                // Motes are pushed outward from the loop centre with a slight lift.
                mote(at, at.subtract(loopCenter()).normalize().scale(0.05D).add(0.0D, 0.02D, 0.0D),
                    12, 0.055F * scale, ACID, BILE, -0.002F, 0.94F);
            }
            // The flag keeps the strike and the burst to a single firing, even if this tick is
            // ever processed again.
            if (age == cinch && !cinched) {
                cinched = true;
                Vec3 c = loopCenter();
                sound(c, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 1.0F, 0.5F);
                sound(c, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.9F, 0.6F);
                sound(c, SoundEvents.SPLASH_POTION_BREAK, 0.8F, 0.7F);
                traumaNear(0.75F, 26.0D);
                strikeTarget(1.4F, React.WOOZY);
                for (int i = 0; i < 26; i++) {
                    double a = rnd.nextDouble() * Math.PI * 2.0D;
                    Vec3 at = loopPoint(a, t);
                    mote(at, at.subtract(c).normalize().scale(0.12D + rnd.nextDouble() * 0.16D)
                        .add(0.0D, 0.05D, 0.0D), 18 + rnd.nextInt(10), 0.07F * scale,
                        rnd.nextBoolean() ? ACID : CREAM, BILE, 0.004F, 0.95F);
                }
            }
            return;
        }

        // ---- UNWIND: the loop loosens, with falling harp notes and motes drifting down. ----
        if (age % 4 == 0) {
            // Pitch falls 0.06 per tick after cinchEnd and is floored at 0.55.
            sound(loopCenter(), SoundEvents.NOTE_BLOCK_HARP.value(), 0.35F, Math.max(0.55F, 1.2F - (age - cinchEnd) * 0.06F));
        }
        for (int i = 0; i < 2; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0D;
            Vec3 at = loopPoint(a, age);
            mote(at, new Vec3(0.0D, -0.035D, 0.0D).add(jitter(0.012D)), 22 + rnd.nextInt(10),
                0.05F * scale, CREAM, ACID, 0.002F, 0.97F);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float tail = tailFade(t);
        float sung = travel(t);
        float wound = turn(t);

        // --- The strand out to the loop, with a glowing head while it travels. ---
        if (sung > 0.02F && tail > 0.02F) {
            Vec3[] pts = new Vec3[TRAVEL_SEGMENTS + 1];
            for (int i = 0; i <= TRAVEL_SEGMENTS; i++) {
                // Only the part of the strand that has already been thrown is built, so the last
                // point is its current head.
                pts[i] = songPoint(sung * i / (double) TRAVEL_SEGMENTS, t);
            }
            float w = strandWidth() * 0.85F * (1.0F + 0.3F * (float) Math.sin(t * 0.18D)) * scale;
            strand(buffer, cam, camLeft, camUp, pts, w, t, 0.55F * tail * fade);
            // The glowing head is dropped once the strand reaches the latch.
            if (sung < 0.999F) {
                Vec3 head = pts[TRAVEL_SEGMENTS];
                FxGeometry.sphereBand(buffer, cam, head, new Vec3(0.0D, 1.0D, 0.0D), 0.22F * scale,
                    -1.5708F, 1.5708F, 3, 9, strandColor(t), CREAM, 0.4F * fade, 0.6F * fade);
            }
        }

        // --- The encircling loop: grown from the closing sweep, thickening during the cinch. ---
        if (wound > 0.01F) {
            // At least 2 segments are used, so the loop polyline always has 3 points.
            int segs = Math.max(2, Math.round(LOOP_SEGMENTS * wound));
            Vec3[] pts = new Vec3[segs + 1];
            for (int i = 0; i <= segs; i++) {
                // The sweep starts at a = 0, the same point where the strand latches, so the two
                // stay joined.
                pts[i] = loopPoint(wound * Math.PI * 2.0D * i / segs, t);
            }
            float w = strandWidth() * garrotte(t) * scale;
            strand(buffer, cam, camLeft, camUp, pts, w, t, 0.62F * fade);
        }

        // the pinches of the noose — inward-pointing shards around the rim, receding after the cinch
        float bite = pinchDepth(t);
        if (bite > 0.005F) {
            Vec3 c = loopCenter();
            float lr = loopRadius(t);
            // bite / PINCH_DEPTH is the pinch strength from 0 to 1, so at full strength the shards
            // reach 45% of the radius inward.
            float drive = lr * 0.45F * bite / PINCH_DEPTH;
            for (int i = 0; i < PINCHES; i++) {
                Vec3 p = loopPoint(i * Math.PI * 2.0D / PINCHES, t);
                Vec3 inward = c.subtract(p);
                // This skips a pinch point that sits on the centre, where normalize would be
                // undefined.
                if (inward.lengthSqr() < 1.0E-6D) continue;
                Vec3 tip = p.add(inward.normalize().scale(drive));
                FxGeometry.shard(buffer, cam, p, tip, lr * 0.16F, ACID, BILE, 0.8F * fade);
            }
        }

        // --- The cinch: a camera-facing ring shrinking onto the loop. ---
        if (t >= cinch && t <= cinch + 3.0F) {
            float k = ease((t - cinch) / 3.0F);
            float lr = loopRadius(t);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, loopCenter(),
                lr * (1.6F - 0.7F * k), 0.14F * scale, ACID, 0.6F * (1.0F - k) * fade, 28);
        }
    }

    /** A strand: a wide soft ribbon over a tapering six-sided tube, plus a slim bright core ribbon. */
    private void strand(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
        Vec3[] pts, float width, float t, float alpha) {
        int warm = strandColor(t);
        int deep = strandDeep(t);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, width * 1.9F, width * 1.2F, warm, deep, alpha * 0.45F, alpha * 0.30F);
        for (int i = 0; i < pts.length - 1; i++) {
            // The tube tapers linearly to 75% of its width at the far end.
            float k0 = (float) i / (pts.length - 1);
            float k1 = (float) (i + 1) / (pts.length - 1);
            FxGeometry.cylinder(buffer, cam, pts[i], pts[i + 1],
                width * 0.5F * (1.0F - k0 * 0.25F), width * 0.5F * (1.0F - k1 * 0.25F),
                TUBE_SIDES, warm, deep, alpha, alpha * 0.85F);
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, width * 0.30F, width * 0.18F, CREAM, CREAM, alpha * 1.1F, alpha * 0.7F);
    }
}
