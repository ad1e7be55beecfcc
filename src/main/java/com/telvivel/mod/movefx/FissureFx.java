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
 * Fissure: a slam at the source's feet drives a crack along the ground past the target. The
 * crack grinds open into a chasm, the target is swallowed, then the two halves grind shut,
 * meet along a glowing seam and throw a dust wall off both banks.
 */
final class FissureFx extends AbstractMoveFx {

    private static final int STONE = 0xFF6A6259;
    private static final int STONE_LIT = 0xFF8E8479;
    private static final int STONE_DARK = 0xFF352F29;
    private static final int CHASM_RIM = 0xFF17140F;
    private static final int CHASM_DEEP = 0xFF070605;
    private static final int CHASM_BLACK = 0xFF000000;
    private static final int FAR_GLOW = 0xFFB2470C;
    private static final int FAR_EMBER = 0xFFE8701A;
    private static final int DUST = 0xFF6B6057;
    private static final int DUST_PALE = 0xFF8E8275;

    /** Beats are given for a move of this many ticks and scaled to the actual duration. */
    private static final int NOMINAL = 56;
    private static final int SLAM_N = 5;        // slam lands
    private static final int RUN_END_N = 18;    // crack reaches the end of its run; the grind-apart begins
    private static final int GAPE_END_N = 32;   // gape fully open
    private static final int FALL_N = 32;       // target is swallowed
    private static final int SWALLOW_END_N = 42;// swallow done
    /**
     * The close begins before SWALLOW_END_N, so the halves start sliding back while the swallow is
     * still draining.
     */
    private static final int CLOSE_N = 38;      // halves start sliding back
    private static final int MEET_N = 44;       // halves meet

    /** How far the run carries on past the target, as a multiple of the distance to it. */
    private static final double OVERRUN = 1.55;

    private final int slamTick = beat(SLAM_N);
    /**
     * Each later beat is clamped to a minimum gap after the one it depends on, so short durations
     * keep the phases in order and every window has at least a few ticks.
     */
    private final int runEnd = Math.max(slamTick + 4, beat(RUN_END_N));
    private final int gapeEnd = Math.max(runEnd + 5, beat(GAPE_END_N));
    private final int fallTick = Math.max(runEnd + 4, beat(FALL_N));
    private final int swallowEnd = Math.max(fallTick + 5, beat(SWALLOW_END_N));
    /**
     * The close never starts sooner than four ticks after the fall. At nominal timing, 38 is well
     * after the gape finishes at 32.
     */
    private final int closeStart = Math.max(fallTick + 4, beat(CLOSE_N));
    private final int meetTick = Math.max(closeStart + 4, beat(MEET_N));
    /**
     * The dust wall lasts at least 6 ticks, even when the meet falls at or after the end of the
     * duration.
     */
    private int dustTicks() { return Math.max(6, duration - meetTick); }
    /**
     * Beats scale by rounding, and every beat is at least 1. For a 28-tick move the slam lands at
     * round(2.5) = 3 and the run ends at 9. The integer product nominal * duration is formed
     * before the float division.
     */
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) NOMINAL)); }

    /** Lengthwise spans along the run — the crack and ridge both step in these. */
    private static final int SPANS = 22;

    // Nested shaft layers, each a little higher than the last: width fraction, shade, opacity.
    private static final double[] SHAFT_STEPS = {1.00, 0.64, 0.30};
    private static final int[] SHAFT_SHADES = {STONE_DARK, CHASM_RIM, CHASM_BLACK};
    private static final float[] SHAFT_ALPHA = {0.92F, 0.96F, 0.99F};

    /** Lip rise at full gape and full width. */
    private static final double LIP_RISE = 0.42;
    /** Lip band width beyond the shaft edge. */
    private static final double LIP_WIDTH = 0.95;

    /** Most rubble pieces kept in flight while the target is poured in. */
    private static final int RUBBLE_MAX = 10;

    private static final double SHAFT_BASE = 0.040;
    private static final double SHAFT_LAYER = 0.030;
    private static final double LIP_RIM_Y = 0.060;
    private static final double SEAM_Y = 0.050;
    private static final double THREAD_Y = 0.120;

    private Vec3 origin;
    private Vec3 axis;    // origin -> target, flattened and normalised
    private Vec3 lateral; // horizontal, perpendicular to axis
    private double floorY;

    // Decided in layout().
    private double runLength;
    private double gateU;
    private double maxHalf;

    // One-shot flags.
    private boolean opened;   // grind-apart sounds fired
    private boolean fell;     // swallow burst fired
    private boolean parted;   // closing sounds fired
    private boolean met;      // meeting burst fired

    private float seamGlow;   // meeting seam glow, decaying each tick

    private static final class Rubble {
        Vec3 pos, prev, vel;
        float hx, hy, hz;
        long seed;
        double yaw, spin;
    }

    private final List<Rubble> rubble = new ArrayList<>();

    FissureFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        layout();
    }

    /** Until the slam lands, the run is laid out again toward where the target now is. */
    @Override
    protected void onMissed() {
        // After the slam the run stays fixed, so a target that dodges late does not drag the chasm
        // along with it.
        if (age <= slamTick) layout();
    }

    /* ---------------------------------------------------------------- geometry */

    private void layout() {
        // The floor is the lower of the target's feet and 1.2 below the source, so the crack never
        // floats above either of them.
        floorY = Math.min(targetBox.minY, source.y - 1.20);
        origin = new Vec3(source.x, floorY, source.z);
        Vec3 flat = new Vec3(targetCenter.x - origin.x, 0.0, targetCenter.z - origin.z);
        // Runs are at least 4 long. A target closer than 4 still gets a 4-block span, so the gate
        // then sits 4 blocks out and not at the target.
        double span = Math.max(4.0, flat.length());
        // If the target is straight above or below the origin, the flat offset is near zero and +X
        // is used so that normalize has a direction to work with.
        axis = flat.lengthSqr() > 1.0E-6 ? flat.normalize() : new Vec3(1, 0, 0);
        lateral = new Vec3(-axis.z, 0.0, axis.x);
        // Because runLength is always span * 1.55, gateU is always 1 / 1.55 ≈ 0.645. For a target
        // 10 away, the run is 15.5 long and the gate sits 10 down it.
        runLength = span * OVERRUN;
        gateU = span / runLength;
        // The full half-width is 0.85 of the target's box size, taking that size as at least 1.2,
        // and is never below 1.0.
        maxHalf = Math.max(1.0, Math.max(targetBox.getSize(), 1.2) * 0.85);
    }

    private static float clamp01(float k) { return k < 0.0F ? 0.0F : k > 1.0F ? 1.0F : k; }
    private static float ease(float k) { float c = clamp01(k); return c * c * (3.0F - 2.0F * c); }

    /** How far down the run the head has travelled: zero through the rear and the slam, then
     * it eases off to the far end by the end of the run. */
    private float reachAt(float t) {
        if (t <= slamTick) return 0.0F;
        return ease((t - slamTick) / (float) (runEnd - slamTick));
    }

    /** Shaft opening as a fraction of full width: shut through the run, easing open, held wide,
     * then easing shut by the meet. */
    private float gapeAt(float t) {
        // The checks go in phase order. When gapeEnd is later than closeStart, the closing branch
        // is never reached before gapeEnd.
        if (t <= runEnd) return 0.0F;                                        // not open yet
        if (t < gapeEnd) return ease((t - runEnd) / (float) (gapeEnd - runEnd)); // grinds apart
        if (t < closeStart) return 1.0F;                                     // wide and stable
        if (t < meetTick) return 1.0F - ease((t - closeStart) / (float) (meetTick - closeStart));
        return 0.0F;                                                         // shut
    }

    /** Swallow strength: eases in over four ticks after the fall, then drains until
     * swallowEnd. */
    private float swallowAt(float t) {
        if (t < fallTick) return 0.0F;
        if (t < fallTick + 4) return ease((t - fallTick) / 4.0F);
        // The drain divisor is at least 4, which keeps the division finite when swallowEnd sits
        // right at fallTick + 4.
        return Math.max(0.0F, 1.0F - (t - fallTick - 4.0F) / Math.max(4, swallowEnd - fallTick - 4));
    }

    /** Half-width envelope along the run: rises linearly to full width at the target, then
     * tapers quadratically to nothing at the run's end. */
    private double widthProfile(double u) {
        if (u <= gateU) {
            // At u = 0 the width is 0.16 and at the gate it is 1.0. Past the gate it falls off as
            // (1 - k)^2, so it reaches 0 at u = 1.
            return 0.16 + 0.84 * (u / gateU);
        }
        double k = (u - gateU) / (1.0 - gateU);
        return (1.0 - k) * (1.0 - k);
    }

    private double half(double u, float t) {
        double bulge = 1.0 + 0.55 * swallowAt(t) * Math.exp(-sq((u - gateU) * 6.0)); // swallow throat around the target
        // With the gape at zero the crack is still 10% of full width, giving a hairline while the
        // head runs. The bulge adds up to 55% at the gate at full swallow and fades within about a
        // sixth of the run on either side.
        return maxHalf * widthProfile(u) * (0.10 + 0.90 * gapeAt(t)) * bulge;
    }

    private Vec3 along(double u) { return origin.add(axis.scale(runLength * u)); }

    /** Where the crack head is. */
    private Vec3 head(float t) { return along(reachAt(t)); }

    /* ------------------------------------------------------------ sim lifecycle */

    @Override
    protected void onTick() {
        // At 0.965 per tick, the seam glow falls from 1.0 to the 0.03 draw cutoff in roughly 98
        // ticks.
        seamGlow *= 0.965F;

        // --- Rear -> slam -> run.
        if (age <= slamTick) {
            // During the rear, the layout is rebuilt every tick so the crack aims at the target's
            // current position when the slam lands.
            layout();
            rear();
        } else if (age <= runEnd) {
            run();
        }
        if (age > runEnd && age < gapeEnd) grindApart(); // halves part

        // --- Swallow -> pour -> close -> meet.
        if (age == fallTick && !fell) swallow();
        if (age > fallTick && age <= swallowEnd) pour();
        if (age >= closeStart && !parted) shut();
        if (age > closeStart && age < meetTick) grindTogether();
        if (age >= meetTick && !met) grindMeet();

        // Settling scrape after the halves meet.
        if (age > meetTick && age % 4 == 0) {
            sound(along(0.50), SoundEvents.TUFF_BREAK, 0.28F, 0.75F + rnd.nextFloat() * 0.25F);
        }

        advanceRubble();
    }

    /** Wind-up before the slam. */
    private void rear() {
        // The gather grows from 0.55 to full strength by the slam tick.
        gatherSelf(0.55F + 0.45F * (age / (float) slamTick));
        if (age == 1) {
            sound(origin, SoundEvents.GRAVEL_BREAK, 0.55F, 0.72F);
            sound(origin, SoundEvents.ROOTED_DIRT_BREAK, 0.45F, 0.58F);
        }
        if (age == slamTick) drive();
    }

    /** The slam lands and the crack is born: stomp, heavy impact sounds, a ground shake and a
     * ring of dust kicked out around the origin. */
    private void drive() {
        crushSelf();
        stompSelf(0.0F);
        sound(origin, SoundEvents.ANVIL_LAND, 1.0F, 0.60F);
        sound(origin, SoundEvents.DEEPSLATE_BREAK, 1.0F, 0.74F);
        sound(origin, SoundEvents.STONE_BREAK, 0.8F, 0.88F);
        traumaNear(0.42F, 38.0);
        // Slam dust kicked out around the feet.
        for (int i = 0; i < 14; i++) {
            Vec3 out = new Vec3(rnd.nextDouble() - 0.5, 0, rnd.nextDouble() - 0.5);
            // A zero random direction cannot be normalised, so the puff goes out along the axis
            // instead.
            out = out.lengthSqr() < 1.0E-6 ? axis : out.normalize();
            puff(origin.add(out.scale(0.40)).add(0, 0.06, 0),
                out.scale(0.07 + rnd.nextDouble() * 0.05).add(0, 0.045, 0),
                26 + rnd.nextInt(12), 0.34F, 0.05F, DUST, 0.34F);
        }
    }

    /** The crack runs: bracing, a growing ground shake, dust kicked up around the head and
     * grinding sounds along the way. */
    private void run() {
        braceSelf(0.8F);
        float k = reachAt(age);
        traumaNear(0.05F + 0.09F * k, 38.0); // the ground rolling while the crack runs
        Vec3 at = head(age);
        // Dust kicked up around the head every tick.
        for (int i = 0; i < 4; i++) {
            Vec3 out = lateral.scale((rnd.nextDouble() - 0.5) * 1.4)
                .add(axis.scale(rnd.nextDouble() * 0.6));
            puff(at.add(out).add(0, 0.07, 0),
                out.normalize().scale(0.045).add(0, 0.055, 0),
                24 + rnd.nextInt(12), 0.30F, 0.045F, DUST, 0.30F);
        }
        if (age % 2 == 0) {
            sound(at, SoundEvents.TUFF_BREAK, 0.45F, 0.70F + k * 0.50F);
        }
        if (age % 5 == 0) {
            sound(at, SoundEvents.STONE_BREAK, 0.60F, 0.78F + k * 0.22F);
        }
    }

    /** The chasm opens: once, the parting sounds and a ground shake fire; while it widens, dust
     * puffs off both lips and gravel grinds along the run. */
    private void grindApart() {
        if (!opened) {
            opened = true;
            sound(along(gateU), SoundEvents.DEEPSLATE_PLACE, 0.9F, 0.62F);
            sound(along(1.0), SoundEvents.STONE_FALL, 0.85F, 0.78F); // far end settling
            sound(origin, SoundEvents.GRINDSTONE_USE, 0.95F, 1.15F);
            traumaNear(0.38F, 40.0); // the parting chasm rolls the ground
        }
        braceSelf(0.6F);
        traumaNear(0.10F, 38.0);
        // Dust off the widening lips.
        for (int s = -1; s <= 1; s += 2) {
            double u = 0.12 + rnd.nextDouble() * 0.85;
            Vec3 lip = along(u).add(lateral.scale(s * half(u, age)));
            puff(lip.add(0, 0.10, 0),
                lateral.scale(s * 0.035).add(0, 0.055, 0),
                26 + rnd.nextInt(12), 0.36F, 0.05F, DUST, 0.32F);
        }
        if (age % 4 == 0) sound(along(rnd.nextDouble()), SoundEvents.GRAVEL_BREAK, 0.50F, 0.72F);
    }

    /** The target drops in: heavy impact sounds, a big shake, the target crumples face down,
     * rubble is thrown up and dust and embers rise around it. */
    private void swallow() {
        fell = true;
        sound(ground(), SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 0.55F);
        sound(ground(), SoundEvents.ANVIL_LAND, 0.9F, 0.68F);
        sound(ground(), SoundEvents.STONE_FALL, 1.0F, 0.90F);
        sound(ground(), SoundEvents.GENERIC_BIG_FALL, 0.8F, 0.78F);
        traumaNear(0.95F, 44.0);
        strikeTarget(1.8F, React.CRUMPLE);
        faceplantTarget(4.0F);
        for (int i = 0; i < 10; i++) spawnRubble();
        // Dust plume around the target.
        for (int i = 0; i < 18; i++) {
            Vec3 at = ground().add(lateral.scale((rnd.nextDouble() - 0.5) * maxHalf * 2.0))
                .add(axis.scale((rnd.nextDouble() - 0.5) * maxHalf * 2.0)).add(0, 0.15, 0);
            puff(at, new Vec3(0, 0.09 + rnd.nextDouble() * 0.05, 0).add(jitter(0.04)),
                32 + rnd.nextInt(14), 0.52F, 0.075F, DUST_PALE, 0.40F);
        }
        // Embers rising out of the chasm around the target.
        for (int i = 0; i < 10; i++) {
            Vec3 at = ground().add(jitter(maxHalf * 0.6)).add(0, 0.05, 0);
            mote(at, new Vec3(0, 0.05 + rnd.nextDouble() * 0.05, 0).add(jitter(0.02)),
                18 + rnd.nextInt(10), 0.06F, FAR_EMBER, FAR_GLOW, -0.002F, 0.96F);
        }
    }

    private void pour() {
        pressTarget(0.50F);
        // Gravel keeps falling while the target sinks.
        if (age % 3 == 0) {
            sound(ground(), SoundEvents.GRAVEL_BREAK, 0.50F, 0.85F + rnd.nextFloat() * 0.30F);
            // New rubble is added only while fewer than RUBBLE_MAX pieces are in flight. The
            // initial burst in swallow adds ten without checking this cap.
            if (rubble.size() < RUBBLE_MAX) spawnRubble();
        }
        // Dust rising around the target while it goes under.
        if (age % 2 == 0) {
            Vec3 at = ground().add(jitter(maxHalf * 0.9)).add(0, THREAD_Y, 0);
            puff(at, new Vec3(0, 0.05, 0).add(jitter(0.02)), 24 + rnd.nextInt(10), 0.34F, 0.05F, DUST, 0.30F);
        }
    }

    /** The halves start sliding back together. */
    private void shut() {
        parted = true;
        sound(origin, SoundEvents.GRINDSTONE_USE, 1.0F, 0.80F);
        sound(along(gateU), SoundEvents.STONE_FALL, 0.80F, 0.62F);
    }

    /** While the halves close: a light shake, and every third tick a grinding sound and a dust
     * puff somewhere along the run. */
    private void grindTogether() {
        traumaNear(0.12F, 36.0);
        if (age % 3 == 0) {
            double u = rnd.nextDouble();
            sound(along(u), SoundEvents.TUFF_BREAK, 0.40F, 0.80F + rnd.nextFloat() * 0.35F);
            Vec3 at = along(u).add(lateral.scale((rnd.nextDouble() - 0.5) * maxHalf));
            puff(at.add(0, 0.08, 0), new Vec3(0, 0.05, 0), 24 + rnd.nextInt(10), 0.34F, 0.05F, DUST, 0.28F);
        }
    }

    private void grindMeet() {
        met = true;
        seamGlow = 1.0F;
        sound(along(gateU), SoundEvents.ANVIL_LAND, 1.0F, 0.56F);
        sound(along(gateU), SoundEvents.DEEPSLATE_BREAK, 1.0F, 0.70F);
        sound(origin, SoundEvents.STONE_BREAK, 0.80F, 0.58F);
        traumaNear(0.45F, 40.0);
        // Dust rolls up along the seam as the halves touch.
        for (int i = 0; i < 20; i++) {
            double u = rnd.nextDouble();
            Vec3 at = along(u).add(lateral.scale((rnd.nextDouble() - 0.5) * 0.8)).add(0, 0.10, 0);
            puff(at, lateral.scale((rnd.nextDouble() - 0.5) * 0.10).add(0, 0.07, 0),
                30 + rnd.nextInt(14), 0.46F, 0.07F, DUST_PALE, 0.38F);
        }
    }

    /** A tumbling boulder thrown up out of the chasm near the target; it is gone once it falls
     * back to the floor. */
    private void spawnRubble() {
        Rubble r = new Rubble();
        // The rubble spawns within ±0.08 of the gate along the run and within ±0.6 of maxHalf
        // sideways.
        double u = gateU + (rnd.nextDouble() - 0.5) * 0.16; // thrown up near the target
        r.pos = along(u).add(lateral.scale((rnd.nextDouble() - 0.5) * maxHalf * 1.2))
            .add(0, 0.35, 0);
        r.prev = r.pos;
        r.vel = lateral.scale((rnd.nextDouble() - 0.5) * 0.05).add(axis.scale((rnd.nextDouble() - 0.5) * 0.05))
            .add(0, 0.05 + rnd.nextDouble() * 0.05, 0);
        float size = (float) (maxHalf * (0.14 + rnd.nextDouble() * 0.16));
        r.hx = size * (0.8F + rnd.nextFloat() * 0.5F);
        r.hy = size * (0.6F + rnd.nextFloat() * 0.5F);
        r.hz = size * (0.8F + rnd.nextFloat() * 0.5F);
        r.seed = rnd.nextLong();
        r.yaw = rnd.nextDouble() * Math.PI * 2.0;
        r.spin = (rnd.nextDouble() - 0.5) * 0.35;
        rubble.add(r);
    }

    private void advanceRubble() {
        Iterator<Rubble> it = rubble.iterator();
        while (it.hasNext()) {
            Rubble r = it.next();
            r.prev = r.pos;
            // Gravity takes 0.042 per tick. A piece leaves 0.35 above the floor with upward speed
            // between 0.05 and 0.10, so it stays in flight for a number of ticks before landing.
            r.vel = r.vel.subtract(0, 0.042, 0);
            r.pos = r.pos.add(r.vel);
            r.yaw += r.spin;
            // Removal goes through the iterator so the list can shrink safely while it is being
            // walked.
            if (r.pos.y <= floorY + 0.03) it.remove(); // gone once it is back on the floor
        }
    }

    private static double sq(double x) { return x * x; }

    /* ================================================================ rendering */

    /**
     * The glowing parts: the thread of light deep in the open chasm, the stone shards and dust
     * puff at the running head, and the seam glow after the halves meet.
     */
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        float reach = reachAt(t);
        // Nothing is drawn before the slam, since the reach is zero up to that point.
        if (reach <= 0.0F) return;

        // A thin flickering glow along the floor of the open chasm.
        float g = gapeAt(t);
        // The glow along the chasm floor appears only once the gape is more than half open.
        if (g > 0.5F) {
            double y = floorY + THREAD_Y;
            for (int i = 0; i < SPANS; i++) {
                double u0 = i / (double) SPANS;
                // Spans beyond the head are skipped, and the last drawn span is cut short at the
                // head.
                if (u0 >= reach) break; // span not reached yet
                double u1 = Math.min((i + 1) / (double) SPANS, reach);
                Vec3 a = along(u0), b = along(u1);
                double w0 = half(u0, t) * 0.060, w1 = half(u1, t) * 0.060;
                Vec3 la = lateral.scale(w0), lb = lateral.scale(w1);
                float glow = 0.12F * g * fade * (0.75F + 0.25F * (float) Math.sin(t * 0.2 + i));
                FxGeometry.quadShaded(buffer, cam,
                    a.x - la.x, y, a.z - la.z, FAR_GLOW, glow,
                    a.x + la.x, y, a.z + la.z, FAR_GLOW, glow,
                    b.x + lb.x, y, b.z + lb.z, FAR_EMBER, glow * 0.70F,
                    b.x - lb.x, y, b.z - lb.z, FAR_EMBER, glow * 0.70F);
            }
        }

        // --- The running head: two stone shards up from the crack edges and a dust puff,
        // fading out just after the run ends.
        if (t <= runEnd + 1 && t > slamTick && !dying) {
            Vec3 at = head(t);
            // The shards and puff at the head fade to nothing over the two ticks after the run
            // ends.
            float sharp = 1.0F - clamp01((t - runEnd) / 2.0F);
            double lift = maxHalf * 0.25;
            for (int s = -1; s <= 1; s += 2) {
                Vec3 base = at.add(lateral.scale(s * 0.15)).add(0, lift, 0);
                Vec3 tip = at.add(lateral.scale(s * maxHalf * 0.60)).add(0, lift + 0.5, 0);
                FxGeometry.shard(buffer, cam, base, tip, (float) (maxHalf * 0.18),
                    STONE_LIT, STONE, 0.85F * sharp * fade);
            }
            FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y + 0.06, at.z,
                0.12F, STONE_LIT, STONE, 0.12F * sharp * fade, 7);
        }

        // --- Seam glow along the whole run after the halves meet.
        if (seamGlow > 0.03F) {
            double y = floorY + THREAD_Y - 0.04;
            for (int i = 0; i < SPANS; i++) {
                double u0 = i / (double) SPANS, u1 = (i + 1) / (double) SPANS;
                Vec3 a = along(u0), b = along(u1);
                // Each glow span takes the width profile at its midpoint, so both ends of a span
                // have the same width.
                double w = 0.055 * widthProfile((u0 + u1) * 0.5) + 0.020;
                Vec3 la = lateral.scale(w), lb = lateral.scale(w);
                float al = 0.30F * seamGlow * fade;
                FxGeometry.quadShaded(buffer, cam,
                    a.x - la.x, y, a.z - la.z, FAR_GLOW, al, a.x + la.x, y, a.z + la.z, FAR_GLOW, al,
                    b.x + lb.x, y, b.z + lb.z, FAR_GLOW, al, b.x - lb.x, y, b.z - lb.z, FAR_GLOW, al);
            }
        }
    }

    /**
     * The dark pass, drawn in order: shaft, lips, head dust, swallow throat, rubble, dust wall,
     * seam.
     */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
                              Vector3f camUp, float t) {
        float reach = reachAt(t);
        if (reach <= 0.0F) return;
        renderShaft(fog, cam, t, reach);
        renderLips(fog, cam, t, reach);
        renderHeadDust(fog, cam, camLeft, camUp, t);
        renderSwallow(fog, cam, t);
        renderRubble(fog, cam, t);
        renderDustWall(fog, cam, t);
        renderSeam(fog, cam, t);
    }

    /** The chasm itself: nested layers, narrower and darker as they rise, up to the reached
     * part of the run. */
    private void renderShaft(VertexConsumer fog, Vec3 cam, float t, float reach) {
        float g = gapeAt(t);
        // Once the chasm has shut after the meet, the shaft is skipped and only the seam is drawn.
        if (t >= meetTick && g <= 0.001F) return; // shut and flat: only the seam remains
        // The shaft is already at 35% opacity while it is shut, so the hairline crack shows during
        // the run.
        float alpha = Math.min(1.0F, 0.35F + g) * fade;
        for (int step = 0; step < SHAFT_STEPS.length; step++) {
            double k = SHAFT_STEPS[step];
            // Each layer is raised SHAFT_LAYER above the previous one, so the narrower, darker
            // layers sit on top of the wider ones.
            double y = floorY + SHAFT_BASE + step * SHAFT_LAYER;
            for (int i = 0; i < SPANS; i++) {
                double u0 = i / (double) SPANS;
                if (u0 >= reach) break;
                double u1 = Math.min((i + 1) / (double) SPANS, reach);
                Vec3 a = along(u0), b = along(u1);
                Vec3 la = lateral.scale(half(u0, t) * k);
                Vec3 lb = lateral.scale(half(u1, t) * k);
                FxGeometry.quadFace(fog, cam,
                    a.x - la.x, y, a.z - la.z, a.x + la.x, y, a.z + la.z,
                    b.x + lb.x, y, b.z + lb.z, b.x - lb.x, y, b.z - lb.z,
                    SHAFT_SHADES[step], SHAFT_ALPHA[step] * alpha);
            }
        }
    }

    /** Raised stone lips on both sides of the opening: a lit crest sloping down to the ground,
     * with an inner wall from the shaft edge up to the crest. */
    private void renderLips(VertexConsumer fog, Vec3 cam, float t, float reach) {
        float g = gapeAt(t);
        // The lips are skipped until the gape is just past zero. Their rise scales with both the
        // gape and the width profile, so they flatten toward the run's ends.
        if (g <= 0.02F) return;
        float alpha = 0.96F * fade;
        for (int i = 0; i < SPANS; i++) {
            double u0 = i / (double) SPANS;
            if (u0 >= reach) break;
            double u1 = Math.min((i + 1) / (double) SPANS, reach);
            Vec3 a = along(u0), b = along(u1);
            double h0 = half(u0, t), h1 = half(u1, t);
            double rise0 = LIP_RISE * g * widthProfile(u0), rise1 = LIP_RISE * g * widthProfile(u1);
            for (int s = -1; s <= 1; s += 2) {
                Vec3 in0 = a.add(lateral.scale(h0 * s)), in1 = b.add(lateral.scale(h1 * s));
                Vec3 out0 = a.add(lateral.scale((h0 + LIP_WIDTH) * s));
                Vec3 out1 = b.add(lateral.scale((h1 + LIP_WIDTH) * s));
                // Crest ridge lit, outer edge down to the ground.
                FxGeometry.quadShaded(fog, cam,
                    in0.x, floorY + LIP_RIM_Y + rise0, in0.z, STONE_LIT, alpha,
                    in1.x, floorY + LIP_RIM_Y + rise1, in1.z, STONE_LIT, alpha,
                    out1.x, floorY + 0.015, out1.z, STONE_DARK, alpha,
                    out0.x, floorY + 0.015, out0.z, STONE_DARK, alpha);
                // Inner rim wall: shaft edge to ridge.
                FxGeometry.wall(fog, cam,
                    new Vec3(in0.x, floorY + LIP_RIM_Y, in0.z),
                    new Vec3(in1.x, floorY + LIP_RIM_Y, in1.z),
                    (float) Math.max(rise0, rise1), CHASM_DEEP, STONE, alpha, alpha);
            }
        }
    }

    private void renderHeadDust(VertexConsumer fog, Vec3 cam, Vector3f camLeft,
                                Vector3f camUp, float t) {
        // The dust wake is drawn only between the slam and one tick after the run ends, matching
        // the head shards in renderCore.
        if (t <= slamTick || t > runEnd + 1) return; // only while the head runs
        float sharp = 1.0F - clamp01((t - runEnd) / 2.0F);
        if (sharp <= 0.02F) return;
        Vec3 at = head(t);
        // A short dust wake laid behind the head.
        double back = maxHalf * 0.9;
        Vec3 tail = at.subtract(axis.scale(back));
        Vec3 mid = at.subtract(axis.scale(back * 0.5));
        for (int s = -1; s <= 1; s += 2) {
            Vec3 p0 = new Vec3(tail.x, floorY + 0.03, tail.z).add(lateral.scale(s * 0.10));
            Vec3 p1 = new Vec3(mid.x, floorY + 0.03, mid.z).add(lateral.scale(s * 0.22));
            Vec3 p2 = new Vec3(at.x, floorY + 0.03, at.z).add(lateral.scale(s * 0.34));
            FxGeometry.wall(fog, cam, p0, p1, (float) (maxHalf * 0.34 * sharp), DUST, DUST_PALE, 0.38F * sharp * fade, 0.0F);
            FxGeometry.wall(fog, cam, p1, p2, (float) (maxHalf * 0.50 * sharp), DUST, DUST_PALE, 0.44F * sharp * fade, 0.0F);
            // Dust curling up above the wake, highest at the head.
            Vec3[] curl = new Vec3[] {
                p0.add(0, maxHalf * 0.30, 0),
                p1.add(0, maxHalf * 0.46, 0),
                p2.add(0, maxHalf * 0.62, 0),
            };
            FxGeometry.ribbon(fog, cam, camLeft, camUp, curl,
                (float) (maxHalf * 0.26), (float) (maxHalf * 0.07), DUST_PALE, DUST, 0.28F * sharp * fade, 0.0F);
        }
    }

    /** A dark throat rising around the target's feet, with a black disc beneath it. */
    private void renderSwallow(VertexConsumer fog, Vec3 cam, float t) {
        float s = swallowAt(t);
        // Nothing is drawn at the target's position when it has been missed.
        if (s <= 0.03F || missed) return;
        double r = Math.max(0.6, targetBox.getSize() * 0.55);
        Vec3 feet = new Vec3(targetCenter.x, floorY + 0.14, targetCenter.z);
        double h = Math.max(0.35, targetBox.getYsize() * 0.3) * s;
        FxGeometry.cylinder(fog, cam, feet, feet.add(0, h, 0), (float) r, (float) (r * 0.82), 12,
            CHASM_BLACK, CHASM_RIM, 0.92F * fade, 0.42F * fade);
        FxGeometry.disc(fog, cam, feet.add(0, 0.01, 0), new Vec3(0, 1, 0), (float) r, 14,
            CHASM_BLACK, CHASM_DEEP, 0.95F * fade, 0.85F * fade);
    }

    /** The thrown rubble, interpolated between ticks. */
    private void renderRubble(VertexConsumer fog, Vec3 cam, float t) {
        if (rubble.isEmpty()) return;
        // The partial tick is clamped to 0..1, so the rubble is drawn between its previous and
        // current tick positions.
        float partial = Math.max(0.0F, Math.min(1.0F, t - age));
        for (Rubble r : rubble) {
            Vec3 at = r.prev.lerp(r.pos, partial);
            FxGeometry.boulder(fog, cam, at, r.hx, r.hy, r.hz, 0.38F, r.seed, r.yaw + r.spin * partial,
                STONE, STONE_DARK, 0.95F * fade);
        }
    }

    /** After the meet: dust walls pushed outward from the seam on both sides, rising quickly and
     * then sinking and fading out. */
    private void renderDustWall(VertexConsumer fog, Vec3 cam, float t) {
        float k = (t - meetTick) / dustTicks();
        // The dust wall is drawn only after the meet and before dustTicks have passed.
        if (k <= 0.0F || k >= 1.0F) return;
        // The height rises linearly over the first quarter, then shrinks by the factor (1 - 0.7k).
        // At k = 0.5 it is 1.9 * 0.65 ≈ 1.24.
        float height = (float) (1.9 * (k < 0.25F ? (k / 0.25F) : 1.0F) * (1.0F - k * 0.7F));
        float alpha = 0.55F * (1.0F - k) * fade;
        // How far the walls have been pushed out from the seam.
        double push = 0.5 + k * maxHalf * 2.2;
        for (int i = 0; i < SPANS; i++) {
            double u0 = i / (double) SPANS, u1 = (i + 1) / (double) SPANS;
            double w0 = widthProfile(u0), w1 = widthProfile(u1);
            // Spans where the profile is below 0.08 at both ends, near the far tip of the run, are
            // skipped.
            if (w0 < 0.08 && w1 < 0.08) continue;
            for (int s = -1; s <= 1; s += 2) {
                Vec3 p0 = along(u0).add(lateral.scale(push * w0 * s));
                Vec3 p1 = along(u1).add(lateral.scale(push * w1 * s));
                Vec3 a = new Vec3(p0.x, floorY + 0.03, p0.z), b = new Vec3(p1.x, floorY + 0.03, p1.z);
                FxGeometry.wall(fog, cam, a, b, height * (float) Math.max(w0, w1),
                    DUST, DUST_PALE, alpha, alpha * 0.15F);
            }
        }
    }

    /** The closed seam left on the ground after the meet. */
    private void renderSeam(VertexConsumer fog, Vec3 cam, float t) {
        // The seam is drawn from the meet onward, over the whole run, whatever the reach.
        if (t < meetTick) return;
        double y = floorY + SEAM_Y;
        float alpha = 0.72F * fade;
        for (int i = 0; i < SPANS; i++) {
            double u0 = i / (double) SPANS, u1 = (i + 1) / (double) SPANS;
            Vec3 a = along(u0), b = along(u1);
            // The seam has a floor width of 0.020, so it still shows at the far tip where the
            // profile reaches zero.
            double w0 = 0.070 * widthProfile(u0) + 0.020, w1 = 0.070 * widthProfile(u1) + 0.020;
            Vec3 la = lateral.scale(w0), lb = lateral.scale(w1);
            FxGeometry.quadFace(fog, cam,
                a.x - la.x, y, a.z - la.z, a.x + la.x, y, a.z + la.z,
                b.x + lb.x, y, b.z + lb.z, b.x - lb.x, y, b.z - lb.z, CHASM_DEEP, alpha);
        }
    }
}
