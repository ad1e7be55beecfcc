package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Bone rush: after a short gather at the caster's feet, five earth ridges race
 * along the ground to the target, each ending in a spike that erupts under it.
 *
 * - glowing seams, trails and impact rings (core pass);
 * - the ridges, the spikes and the broken chips (dark/fog pass);
 * - chips break off each spike, fall, bounce and settle.
 */
final class BoneRushFx extends AbstractMoveFx {

    // --- earth + bone palette -----------------------------------------------
    private static final int EARTH = 0xFF7A5630;        // packed dirt face
    private static final int DARK_EARTH = 0xFF3A2A18;   // headwall + shadow side
    private static final int STONE = 0xFF6E655A;        // underside grit
    private static final int DUST = 0xFF9C8767;         // turned earth kicked up
    private static final int PALE_DUST = 0xFFD8C39B;    // pale shard chips
    private static final int SEAM = 0xFFC08A3C;         // glowing seam edge

    // animation beats are authored for this nominal length and scale with the
    // configured duration
    private static final int NOMINAL_TICKS = 50;
    private static final int SET_NOMINAL = 8;            // gather beat
    private static final int LAST_NOMINAL = 32;          // last run launched
    private static final int RUN_NOMINAL = 3;            // each run streaks in this long
    private static final int CRUMBLE_NOMINAL = 14;       // ridge fades after its spike
    private static final int STRIKES = 5;
    private static final float SWING_CONTACT = 0.6F;
    private static final int NODES = 9;
    private static final int CHIPS_PER_HIT = 4;
    private static final int RAM_RISE_NOMINAL = 2;
    private static final int RAM_HOLD_NOMINAL = 7;
    private static final float HIT_POWER = 0.42F;
    private static final float LAST_POWER = 0.95F;
    private static final float HIT_TRAUMA = 0.13F;
    private static final float LAST_TRAUMA = 0.4F;
    private static final double TRAUMA_RANGE = 28.0;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** One ridge lane racing from the caster to the target. */
    private static final class Run {
        int index;          // 0..4; the last one hits hardest
        int born;
        int landed = -1;    // tick the spike fired
        Vec3[] path;        // ground polyline from caster to target
        Vec3 lat;           // horizontal unit across the rush
    }

    /** One erupting spike. */
    private static final class Ram {
        Vec3 base;          // ground point at the target's feet
        Vec3 tip;           // apex above the target
        int born;
        int rise;
        int hold;
        int crumble;
        boolean big;
    }

    /** A broken earth chip that falls, tumbles and settles. */
    private static final class Chip {
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        Vec3 axis;      // long axis, unit
        Vec3 roll;      // unit, perpendicular to axis (tumble phase / width dir)
        double len;
        double wide;
        double floor = Double.NaN;
        boolean resting;
    }

    private final List<Run> runs = new ArrayList<>();
    private final List<Ram> rams = new ArrayList<>();
    private final List<Chip> chips = new ArrayList<>();

    private final int setEnd;
    private final float period;
    private final int runTicks;
    private final int crumbleTicks;
    private final int riseTicks;
    private final int holdTicks;

    private final int[] launchAt = new int[STRIKES];

    /** 0..1: brightness of the seam ring around the caster. */
    private float seam;
    private int landsThisTick;

    BoneRushFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        setEnd = beat(SET_NOMINAL);
        runTicks = Math.max(2, beat(RUN_NOMINAL));
        crumbleTicks = Math.max(4, beat(CRUMBLE_NOMINAL));
        riseTicks = Math.max(1, beat(RAM_RISE_NOMINAL));
        holdTicks = Math.max(2, beat(RAM_HOLD_NOMINAL));

        // five runs spread evenly after the gather, each launched at the
        // swing-contact point of its slot
        period = Math.max(3f, (beat(LAST_NOMINAL) - setEnd) / (float) (STRIKES - 1));
        for (int i = 0; i < STRIKES; i++) {
            // Each launch sits 60% into its slot. At 50 ticks the five runs launch on ticks 12,
            // 18, 24, 30 and 36.
            launchAt[i] = setEnd + Math.round(i * period + period * SWING_CONTACT);
        }
    }

    /**
     * Scales a nominal beat to the configured duration and never returns less than 1. At 100
     * ticks, the gather beat of 8 becomes 16.
     */
    private int beat(int nominal) {
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL_TICKS));
    }

    private static float clamp01(float f) {
        return f < 0f ? 0f : (f > 1f ? 1f : f);
    }

    // --- geometry helpers ---------------------------------------------------

    private static double span(AABB b) {
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    private double userReach() {
        AABB b = posedUserBox();
        if (b == null) {
            // Without a posed box, a box 1.2 wide and 1.8 tall around the source gives a reach of
            // 0.9.
            b = new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.6, 0.6));
        }
        return span(b) * 0.5;
    }

    private AABB victimBox() {
        AABB posed = posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    /** Horizontal forward along the cast direction. */
    private Vec3 flat() {
        Vec3 d = new Vec3(dir.x, 0, dir.z);
        // If the cast direction is vertical, there is no horizontal part, so +X is used instead.
        return d.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : d.normalize();
    }

    /**
     * Per tick: seam decay, gather, launches on their beats, run advance and landing, chip
     * physics, then ambient lane dust.
     */
    @Override
    protected void onTick() {
        // Reset each tick so advanceChips plays at most two bounce sounds per tick, however many
        // chips land together.
        landsThisTick = 0;

        // the seam flares with each run, then slowly bleeds out
        if (age > setEnd) {
            // After the gather, the seam drops 0.045 per tick, about 23 ticks from full to zero.
            // Each launch sets it back to 1.
            seam = Math.max(0f, seam - 0.045f);
        }

        if (age == 1) {
            // dry earth groaning underfoot
            sound(casterGround(), SoundEvents.ROOTED_DIRT_BREAK, 0.55f, 0.7f);
            sound(casterGround(), SoundEvents.GRAVEL_BREAK, 0.45f, 0.6f);
        }

        // gather: the seam builds up and dust creeps out around the caster
        if (age <= setEnd) {
            // During the gather, brightness ramps linearly from 0 to 1 at setEnd.
            seam = clamp01(age / (float) Math.max(1, setEnd));
            if (age % 2 == 0) {
                Vec3 feet = casterGround();
                double r = userReach() * 0.7;
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                Vec3 at = groundAt(feet.x + out.x * r, feet.z + out.z * r);
                puff(at.add(0, 0.05, 0), out.scale(0.025).add(0, 0.03, 0), 18, 0.2f, 0.03f, DUST, 0.22f,
                        0.01f, 0.93f);
            }
        }
        if (age == setEnd) {
            swaySelf(STRIKES, period);
        }

        // launch each run on its beat
        for (int i = 0; i < STRIKES; i++) {
            if (age == launchAt[i]) {
                launch(i);
            }
        }

        // race every live run forward; the ridge blooms behind the head
        for (Run r : runs) {
            if (r.landed >= 0) {
                continue;
            }
            advanceRun(r);
            // A run lands exactly runTicks after launch. Its spike fires once, and landed >= 0
            // keeps it from being advanced again.
            if (age - r.born >= runTicks) {
                r.landed = age;
                ram(r);
            }
        }

        advanceChips();

        // the lanes keep crumbling behind the runs
        if (age > launchAt[0] && age % 3 == 0 && !runs.isEmpty()) {
            Run r = runs.get(rnd.nextInt(runs.size()));
            if (r.path != null) {
                // Picks a node in 1..NODES, skipping the point at the caster's feet.
                Vec3 at = r.path[1 + rnd.nextInt(NODES - 1)];
                puff(at.add(0, 0.08, 0), new Vec3(0, 0.022, 0).add(jitter(0.012)),
                        20 + rnd.nextInt(8), 0.2f, 0.032f, DUST, 0.18f, 0.008f, 0.94f);
            }
        }
    }

    // --- launch -------------------------------------------------------------

    private void launch(int index) {
        Vec3 from = casterGround();
        Vec3 to = groundAt(targetCenter.x, targetCenter.z);

        Vec3 along = flat();
        // Rotating the forward vector 90 degrees in the ground plane gives the sideways unit.
        Vec3 lat = new Vec3(-along.z, 0, along.x);
        // alternate runs bow to opposite sides
        double bow = userReach() * 0.45 * (index % 2 == 0 ? 1 : -1);

        Run r = new Run();
        r.index = index;
        r.born = age;
        r.lat = lat;
        // NODES + 1 points make NODES segments. The head index stays in 1..NODES, so path[head]
        // and path[n - 1] are always in range.
        r.path = new Vec3[NODES + 1];
        for (int n = 0; n <= NODES; n++) {
            double k = n / (double) NODES;
            // sin(PI * k) is zero at both ends, so each bowed lane still starts at the caster and
            // ends at the target. It swells most at the midpoint.
            double sway = Math.sin(Math.PI * k) * bow;
            double x = from.x + (to.x - from.x) * k + lat.x * sway;
            double z = from.z + (to.z - from.z) * k + lat.z * sway;
            r.path[n] = groundAt(x, z).add(0, 0.03, 0); // lifted just off the ground
        }
        runs.add(r);
        seam = 1f;

        // the lane tears open at the caster
        sound(from, SoundEvents.ROOTED_DIRT_BREAK, 0.55f, 0.75f + rnd.nextFloat() * 0.2f);
        sound(from, SoundEvents.GRAVEL_BREAK, 0.5f, 0.7f + rnd.nextFloat() * 0.25f);
        for (int i = 0; i < 4; i++) {
            mote(from.add(jitter(userReach() * 0.35)).add(0, 0.1, 0),
                    along.scale(0.05).add(jitter(0.04)).add(0, 0.07, 0),
                    10 + rnd.nextInt(6), 0.045f * scale, PALE_DUST, SEAM, 0.022f, 0.94f);
        }
    }

    private void advanceRun(Run r) {
        float p = clamp01((age - r.born) / (float) runTicks);
        int head = Math.min(NODES, Math.max(1, Math.round(p * NODES)));
        Vec3 at = r.path[head];
        Vec3 out = r.lat;

        // scraping tear tracking the ridge as it heaves up behind the head
        for (int i = 0; i < 3; i++) {
            Vec3 side = out.scale((rnd.nextDouble() - 0.5) * ridgeWide() * 2.2);
            puff(at.add(side).add(0, 0.07, 0), side.normalize().scale(0.03).add(0, 0.045, 0),
                    16 + rnd.nextInt(8), 0.22f, 0.035f, DUST, 0.26f, 0.012f, 0.93f);
        }
        for (int i = 0; i < 2; i++) {
            mote(at.add(jitter(ridgeWide())).add(0, ridgeHigh() * 0.8, 0),
                    jitter(0.05).add(0, 0.1, 0), 10 + rnd.nextInt(6),
                    0.04f * scale, PALE_DUST, SEAM, 0.028f, 0.94f);
        }
    }

    private double ridgeWide() {
        return userReach() * 0.26;
    }

    private double ridgeHigh() {
        return userReach() * 0.34;
    }

    // --- the spike ----------------------------------------------------------

    private void ram(Run r) {
        // Only the fifth run is the big hit. It gets a taller spike, twice the chips, knockdown,
        // heavier trauma and extra sounds.
        boolean big = r.index == STRIKES - 1;
        AABB box = victimBox();
        Vec3 base = groundAt(targetCenter.x, targetCenter.z);
        // The spike is at least 1.6 ridge heights tall, even under a short target.
        double height = Math.max(ridgeHigh() * 1.6, box.getYsize() * (big ? 0.72 : 0.5));
        Ram ram = new Ram();
        ram.base = base;
        // The tip leans back toward the caster by a fraction of the ridge width.
        ram.tip = base.add(0, height, 0).subtract(flat().scale(ridgeWide() * 0.4));
        ram.born = age;
        ram.big = big;

        // Spike timing is squeezed to fit what is left of the effect. With the default 50 ticks,
        // the last run launches at 36 and lands at 39. That gives left = max(7, 11) = 11, hold =
        // min(7, max(2, 6)) = 6 and crumble = min(14, max(3, 3)) = 3, so the spike is gone by tick
        // 50.
        int left = Math.max(riseTicks + 5, duration - age);
        ram.rise = riseTicks;
        // The hold leaves at least three ticks for the crumble, but never drops below two.
        ram.hold = Math.min(holdTicks, Math.max(2, left - riseTicks - 3));
        // The floor of 3 can push the crumble past the end of the effect when little time is left.
        ram.crumble = Math.min(crumbleTicks, Math.max(3, left - riseTicks - ram.hold));
        rams.add(ram);

        // spike through the target at its feet
        strikeTarget(big ? LAST_POWER : HIT_POWER, big ? React.KNOCKDOWN : React.SNAP);
        traumaNear(big ? LAST_TRAUMA : HIT_TRAUMA, TRAUMA_RANGE);

        sound(base, SoundEvents.BONE_BLOCK_BREAK, big ? 0.9f : 0.65f, big ? 0.6f : 0.85f + rnd.nextFloat() * 0.25f);
        sound(base, SoundEvents.STONE_BREAK, big ? 0.85f : 0.55f, big ? 0.55f : 0.8f);
        sound(base, SoundEvents.ROOTED_DIRT_BREAK, 0.5f, 0.65f + rnd.nextFloat() * 0.2f);
        if (big) {
            sound(base, SoundEvents.DEEPSLATE_BREAK, 0.8f, 0.55f);
            sound(base, SoundEvents.GENERIC_EXPLODE.value(), 0.55f, 0.8f);
        } else {
            sound(base, SoundEvents.ANVIL_LAND, 0.28f, 1.3f + rnd.nextFloat() * 0.25f);
        }

        int chipCount = big ? 8 : CHIPS_PER_HIT;
        for (int i = 0; i < chipCount; i++) {
            Chip c = new Chip();
            c.pos = ram.tip.add(jitter(ridgeWide() * 0.6));
            c.prev = c.pos;
            c.vel = aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.07 + rnd.nextDouble() * 0.07)
                    .add(0, 0.1 + rnd.nextDouble() * 0.1, 0);
            c.axis = jitter(1.0).normalize();
            c.roll = perp(c.axis);
            c.len = ridgeWide() * (0.45 + rnd.nextDouble() * 0.45);
            c.wide = c.len * 0.32;
            chips.add(c);
        }
        for (int i = 0; i < (big ? 16 : 9); i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(0, 0.35, 0).normalize();
            mote(ram.tip.add(jitter(ridgeWide() * 0.5)), out.scale(0.08 + rnd.nextDouble() * (big ? 0.24 : 0.14)),
                    14 + rnd.nextInt(10), 0.05f * scale, rnd.nextInt(3) == 0 ? SEAM : PALE_DUST, DUST, 0.026f, 0.94f);
        }

        // the impact throws out a low collar of dust and grit
        for (int i = 0; i < (big ? 11 : 6); i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            double rad = ridgeWide() * (1.5 + rnd.nextDouble() * 2.0);
            Vec3 floor = groundAt(base.x + out.x * rad, base.z + out.z * rad);
            puff(floor.add(0, 0.05, 0), out.scale(0.035 + rnd.nextDouble() * 0.03).add(0, 0.025, 0),
                    22 + rnd.nextInt(10), 0.26f, 0.045f, DUST, 0.3f, 0.014f, 0.93f);
        }
    }

    // --- chips --------------------------------------------------------------

    private void advanceChips() {
        for (Chip c : chips) {
            // prev is updated even for resting chips, so render interpolation between prev and pos
            // does not smear them.
            c.prev = c.pos;
            if (c.resting) {
                continue;
            }
            c.vel = c.vel.add(0, -0.034, 0).scale(0.984);
            // The floor is sampled once, on the first tick the chip falls, and kept from then on.
            // Until then the floor is NaN and the rest height is minus infinity, so a rising chip
            // is never clamped.
            if (Double.isNaN(c.floor) && c.vel.y < 0) {
                c.floor = groundAt(c.pos.x, c.pos.z).y;
            }
            Vec3 next = c.pos.add(c.vel);
            // The chip rests at floor plus its width, so the shard lies on the ground instead of
            // sinking into it.
            double rest = Double.isNaN(c.floor) ? Double.NEGATIVE_INFINITY : c.floor + c.wide;
            if (next.y <= rest) {
                next = new Vec3(next.x, rest, next.z);
                // Three outcomes on contact. A fast drop bounces, keeping 28% of the vertical
                // speed and 45% of the horizontal speed. A slow contact slides with 60% friction.
                // Once nearly still, the chip rests for good.
                if (c.vel.y < -0.1) {
                    c.vel = new Vec3(c.vel.x * 0.45, -c.vel.y * 0.28, c.vel.z * 0.45);
                    // Only the first two landings in a tick make a sound. Every landing still
                    // throws dust.
                    if (landsThisTick < 2) {
                        landsThisTick++;
                        sound(next, SoundEvents.STONE_HIT, 0.3f, 0.75f + rnd.nextFloat() * 0.35f);
                    }
                    puff(next.add(0, 0.04, 0), jitter(0.02), 14, 0.16f, 0.028f, DUST, 0.22f, 0.01f, 0.93f);
                } else if (c.vel.horizontalDistanceSqr() > 0.0001) {
                    c.vel = new Vec3(c.vel.x * 0.6, 0, c.vel.z * 0.6);
                } else {
                    c.resting = true;
                    c.vel = Vec3.ZERO;
                    // a fallen chip lies flat
                    Vec3 lay = new Vec3(c.axis.x, 0, c.axis.z);
                    // A chip falling straight down has no horizontal axis left, so it lies along
                    // the cast direction instead.
                    c.axis = lay.lengthSqr() < 1.0e-6 ? flat() : lay.normalize();
                    c.roll = UP;
                }
            }
            c.pos = next;

            if (!c.resting && c.vel.lengthSqr() > 1.0e-6) {
                // tumble: the long axis slews toward travel, twisting as it goes
                c.axis = c.axis.scale(0.74).add(c.vel.normalize().scale(0.26)).normalize();
                // Removes the roll's component along the new axis so roll stays perpendicular to
                // it. perp is the fallback when the two become parallel.
                Vec3 ref = c.roll.subtract(c.axis.scale(c.roll.dot(c.axis)));
                c.roll = ref.lengthSqr() > 1.0e-6 ? ref.normalize() : perp(c.axis);
            }
        }
    }

    private static Vec3 perp(Vec3 a) {
        // UP is the reference unless the axis is nearly vertical, where the cross product would
        // vanish.
        Vec3 r = Math.abs(a.y) < 0.9 ? UP : new Vec3(1, 0, 0);
        Vec3 u = a.cross(r);
        return u.lengthSqr() < 1.0e-9 ? new Vec3(1, 0, 0) : u.normalize();
    }

    // --- renderers ----------------------------------------------------------

    /** Life envelope of a lane's ridge: full while it races, then bled away. */
    private float runLife(Run r, float t) {
        if (r.landed < 0) {
            return 1f;
        }
        // The ridge bleeds out linearly over crumbleTicks after its spike fires.
        return 1f - clamp01((t - r.landed) / (float) crumbleTicks);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // the glowing seam ring on the ground around the caster
        if (seam > 0.03f) {
            Vec3 feet = casterGround();
            float r = (float) (userReach() * 0.85);
            FxGeometry.ring(buffer, cam, feet.x, feet.y + 0.04, feet.z, r, r * 0.3f, SEAM, 0.28f * seam * fade, 24);
        }

        // glowing trail along the run head, bleeding away once struck
        for (Run r : runs) {
            if (r.path == null) {
                continue;
            }
            float life = runLife(r, t);
            if (life <= 0.03f) {
                continue;
            }
            float p = clamp01((t - r.born) / (float) runTicks);
            int head = Math.min(NODES, Math.max(1, Math.round(p * NODES)));
            // At most the last four segments behind the head glow. Their alpha steps 0.25, 0.5,
            // 0.75 and 1 toward the head.
            for (int n = Math.max(1, head - 3); n <= head; n++) {
                float k = 1f - (head - n) / 4f;
                Vec3 a = r.path[n - 1];
                Vec3 b = r.path[n];
                Vec3 crest = b.add(0, ridgeHigh() * 0.9, 0);
                FxGeometry.segment(buffer, cam, camLeft, camUp, a.add(0, ridgeHigh() * 0.7, 0), crest,
                        (float) ridgeWide() * 0.3f, SEAM, 0.45f * k * life * fade);
            }
        }

        // impact flash: a disc and ring at the spike's tip, fading while it holds
        for (Ram ram : rams) {
            // The flash fades over rise plus hold, before the spike starts to crumble.
            float k = 1f - clamp01((t - ram.born) / (float) (ram.rise + ram.hold));
            if (k <= 0.03f) {
                continue;
            }
            Vec3 axis = ram.tip.subtract(ram.base);
            if (axis.lengthSqr() < 1.0e-6) {
                continue;
            }
            Vec3 up = axis.normalize();
            // The flash radius grows from half to 1.5 times its base as it fades.
            float r = (float) (ridgeWide() * (ram.big ? 1.7 : 1.1) * (0.5f + (1f - k)));
            FxGeometry.disc(buffer, cam, ram.tip, up, r, 12, PALE_DUST, SEAM, 0.4f * k * k * fade, 0f);
            FxGeometry.ringDir(buffer, cam, ram.tip.x, ram.tip.y, ram.tip.z, up, r * 1.25f, r * 0.18f,
                    SEAM, 0.45f * k * fade, 20);
        }

        // during the strikes: edge glow along the caster, trying one side, then the other
        if (hasHands() && age >= setEnd && age <= launchAt[STRIKES - 1] + 2 && !dying) {
            float w = (float) (userReach() * 0.16);
            float a = 0.6f * fade;
            if (!edgeFlow(buffer, cam, camLeft, camUp, 1, 260L, w, PALE_DUST, SEAM, a)) {
                edgeFlow(buffer, cam, camLeft, camUp, -1, 260L, w, PALE_DUST, SEAM, a);
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderRidges(fog, cam, t);
        renderRams(fog, cam, t);
        renderChips(fog, cam, t);
    }

    /** The rush lane as live earth: a crest of dirt banked along the lane. */
    private void renderRidges(VertexConsumer fog, Vec3 cam, float t) {
        for (Run r : runs) {
            if (r.path == null) {
                continue;
            }
            float life = runLife(r, t);
            if (life <= 0.03f) {
                continue;
            }
            float p = clamp01((t - r.born) / (float) runTicks);
            int head = Math.min(NODES, Math.max(1, Math.round(p * NODES)));
            float a = 0.92f * life * fade;
            for (int n = 0; n < head; n++) {
                float k0 = shape(n, head);
                float k1 = shape(n + 1, head);
                Vec3 offA = r.lat.scale(ridgeWide() * k0);
                Vec3 offB = r.lat.scale(ridgeWide() * k1);
                Vec3 riseA = new Vec3(0, ridgeHigh() * k0 * life, 0);
                Vec3 riseB = new Vec3(0, ridgeHigh() * k1 * life, 0);
                FxGeometry.ridgeSpan(fog, cam, r.path[n], r.path[n + 1], offA, offB,
                        riseA, riseB, EARTH, DARK_EARTH, a, a);
            }
        }
    }

    /** Ridge profile along the run: lower at both ends, highest mid-way. */
    private static float shape(int n, int head) {
        // With at most one segment built, a flat mid height is used, because the sine profile
        // would collapse to its end value.
        if (head <= 1) {
            return 0.5f;
        }
        float k = n / (float) head;
        // k reaches 1 at the head, so the ridge drops to 35% there and at the caster.
        return 0.35f + 0.65f * (float) Math.sin(Math.PI * Math.min(1.0, k));
    }

    private void renderRams(VertexConsumer fog, Vec3 cam, float t) {
        for (Ram ram : rams) {
            float age0 = t - ram.born;
            // ram.rise is at least 1, so the division is safe. The spike grows over the rise,
            // holds full, then sinks over the crumble.
            float rise = clamp01(age0 / ram.rise);
            float fall = clamp01((age0 - ram.rise - ram.hold) / (float) ram.crumble);
            float k = rise * (1f - fall);
            if (k <= 0.03f) {
                continue;
            }
            // The spike grows and shrinks along its own axis by moving the tip; the base stays
            // fixed.
            Vec3 tip = ram.base.lerp(ram.tip, k);
            float w = (float) (ridgeWide() * (ram.big ? 1.5 : 1.0));
            // dark body, then a thinner, paler inner shard
            FxGeometry.shard(fog, cam, ram.base, tip, w, UP, DARK_EARTH, STONE, 0.95f * fade);
            FxGeometry.shard(fog, cam, ram.base.add(0, 0.02, 0), ram.base.lerp(tip, 0.82), w * 0.55f,
                    UP, EARTH, PALE_DUST, 0.85f * fade);
        }
    }

    private void renderChips(VertexConsumer fog, Vec3 cam, float t) {
        if (chips.isEmpty()) {
            return;
        }
        // t minus the whole tick is the partial tick, used to smooth chips between their previous
        // and current positions.
        float partial = clamp01(t - age);
        float a = 0.92f * fade;
        for (Chip c : chips) {
            Vec3 at = c.prev.lerp(c.pos, partial);
            Vec3 half = c.axis.scale(c.len * 0.5);
            FxGeometry.shard(fog, cam, at.subtract(half), at.add(half), (float) c.wide,
                    c.roll, DARK_EARTH, STONE, a);
        }
    }
}
