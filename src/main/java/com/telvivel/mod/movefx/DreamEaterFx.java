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
 * Dream Eater — a violet cord runs from the caster to the foe's head. Dream shapes (stars, rings,
 * fish) are drawn off the foe and glide down the cord into the caster, who swells with a golden
 * glow as each one is eaten, until the cord snaps apart at its middle.
 */
final class DreamEaterFx extends AbstractMoveFx {

    private static final int CORD_VIOLET = 0xFF8A4CFF;
    private static final int DEEP_VIOLET = 0xFF3B1470;
    private static final int PALE_VIOLET = 0xFFC9BCFF;
    private static final int DREAM_WHITE = 0xFFEDE6FF;
    private static final int GOLD = 0xFFFFD27A;
    private static final int WARM = 0xFFFFF0C0;
    private static final int HEAVY_AIR = 0xFF241636;

    // -- timeline (ticks) --
    private static final int DRAW_TICK = 16;
    private static final int SNAP_TICK = 48;
    private static final int MOVE_END = 56;

    private static final int DREAMS = 7;
    private static final int DREAM_STEP = 3;
    private static final int TRAVEL = 12;        // ticks for a spirit to drift in
    private static final int HEAVY_DREAM = 3;    // the foe jolts when this dream is drawn

    private static final int KIND_STAR = 0;
    private static final int KIND_RING = 1;
    private static final int KIND_FISH = 2;
    private static final int[] KIND_CYCLE = {KIND_STAR, KIND_RING, KIND_FISH};

    // -- cord shape --
    private static final int CORD_POINTS = 14;
    private static final double SAG = 0.13;        // catenary belly, fraction of distance
    private static final double CORD_CLEARANCE = 0.45; // lift of the cord's floor above the foe's feet

    private static final int RING_SEGMENTS = 8;
    private static final int STAR_ARMS = 6;
    private static final int SLEEVE_SIDES = 5;
    private static final int FISH_SIDES = 6;

    private static final float POLE = 1.5708f;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static final class Dream {
        int kind;
        int born;
        double spin;
        double tilt;
        boolean fed;
    }

    private final List<Dream> dreams = new ArrayList<>();

    private final int drawAt;
    private final int snapAt;
    private final int heavyAt;

    /** Tether intensity (violet) — the cord brightens as it pulls tight. */
    private float tether;
    /** Feed intensity (gold) — how much has been eaten; drives the body swell. */
    private float feed;
    /** Transient hot flare on a fed spirit — rides on top of {@link #feed}. */
    private float flare;
    private int eaten;
    private boolean snapped;
    /** 0 → cord solid; 1 → cord has parted into two free ends. */
    private float breakOpen;

    DreamEaterFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Strike point in ticks: 16 if the move is long enough, else duration - 36, never before
        // tick 6. For example, duration 56 gives 16 and duration 40 gives 6.
        drawAt = Math.min(DRAW_TICK, Math.max(6, duration - 36));
        // Snap waits until the last dream has arrived: its birth at drawAt +
        // (DREAMS-1)*DREAM_STEP, plus TRAVEL. With drawAt 16 that is 16 + 18 + 12 = 46. It is
        // raised to the move end minus 8 (48 for duration ≥ 56) and capped at SNAP_TICK. Since
        // drawAt ≤ 16, the cap never cuts off an arrival.
        snapAt = Math.min(SNAP_TICK, Math.max(drawAt + (DREAMS - 1) * DREAM_STEP + TRAVEL,
                Math.min(duration, MOVE_END) - 8)); // after the last dream has arrived
        // The jolt lands on the tick the dream with index HEAVY_DREAM (the fourth) is born, e.g.
        // 16 + 9 = 25.
        heavyAt = drawAt + HEAVY_DREAM * DREAM_STEP;
    }

    // -- geometry ----------------------------------------------------------------------------

    /** Body span — the foe's size, floored so a tiny mob is still worth dreaming about. */
    private double span() {
        // A floor of 0.9 keeps dreams and cord widths readable on small mobs.
        return Math.max(0.9, targetBox.getSize());
    }

    /** Scaled height of the caster above the foe's feet, floored at 1. */
    private double casterSpan() {
        // Height of the source above the foe's ground, times 1.4. For example, 1.2 blocks up gives
        // 1.68. The floor of 1 keeps the glow visible when the caster is level with or below the
        // foe.
        return Math.max(1.0, (source.y - fieldY()) * 1.4);
    }

    /** Ground level under the foe — the bottom of its box. */
    private double fieldY() {
        return targetBox.minY;
    }

    /** Where the hooked spirit sits — on the head end of the cord. */
    private Vec3 head() {
        // 12% of the foe's height below the top of its box.
        return new Vec3(targetCenter.x, targetBox.maxY - targetBox.getYsize() * 0.12, targetCenter.z);
    }

    /**
     * A point along the catenary cord at {@code u∈[0,1]} (0 = the caster, 1 = the foe's head).
     * The cord sags in an arc between the ends but is held above a floor near the foe's feet.
     */
    private Vec3 cordPoint(double u) {
        Vec3 a = source;
        Vec3 b = head();
        // The sag is zero at both ends because sin(0) = sin(π) = 0, and deepest at the middle. For
        // example, a 10-block cord bellies up to 1.3 below the straight line.
        double sag = Math.sin(Math.PI * u) * a.distanceTo(b) * SAG;
        double y = a.y + (b.y - a.y) * u - sag;
        // Keep the belly from dropping to the ground.
        double floor = Math.min(fieldY(), Math.min(a.y, b.y) - 0.1) + CORD_CLEARANCE;
        return new Vec3(a.x + (b.x - a.x) * u, Math.max(y, floor), a.z + (b.z - a.z) * u);
    }

    /** Half-open width at the break parameter — 0 at the middle while the cord is whole. */
    private double breakSpan() {
        // breakOpen runs 0 to 1, so the gap is 0 to 0.5 on each side of u = 0.5. At 1 both runs
        // shrink to zero length and are skipped.
        return breakOpen * 0.5;
    }

    /** Where the caster's feet are taken to be — below the source, never under the foe's ground. */
    private Vec3 casterFeet() {
        // source.y - 0.7 × casterSpan, but never below the foe's ground. With the 1.2 example the
        // feet land at about 0.02 above the ground.
        return new Vec3(source.x, Math.max(fieldY(), source.y - casterSpan() * 0.7), source.z);
    }

    // -- tick --------------------------------------------------------------------------------

    @Override
    protected void onTick() {
        if (age == 1) {
            // The channel lasts until 6 ticks before the move end, capped by MOVE_END.
            channelSelf(Math.min(duration, MOVE_END) - 6.0f);
            sound(source, SoundEvents.SOUL_ESCAPE.value(), 0.7f, 0.8f);
            sound(head(), SoundEvents.BEACON_POWER_SELECT, 0.5f, 0.5f);
        }
        // Reaches 1 after 12 ticks (11 × 0.09 = 0.99). Every cord and glyph alpha scales by it, so
        // they fade in over that time.
        tether = Math.min(1, tether + 0.09f);

        // Dark haze drifting along the cord.
        if (age % 2 == 0) {
            double u = rnd.nextDouble();
            puff(cordPoint(u).add(jitter(0.2)), jitter(0.012).add(0, 0.008, 0),
                    26 + rnd.nextInt(12), 0.28f, 0.015f, HEAVY_AIR, 0.26f);
        }

        // Decays about 18% per tick, so a flare falls under 0.4 within five ticks of a feeding.
        flare *= 0.82f;

        if (age >= drawAt) drawAct();
        if (age >= snapAt) snapAct();
    }

    private void drawAct() {
        // Dreams due by now: one at drawAt, then one every DREAM_STEP ticks, at most DREAMS. For
        // example, age drawAt + 7 gives 3.
        int wanted = Math.min(DREAMS, 1 + (age - drawAt) / DREAM_STEP);
        // A while loop, so a skipped tick still spawns every missed dream. Each one's birth comes
        // from its index, not from age, so all dreams stay on the DREAM_STEP grid.
        while (dreams.size() < wanted) {
            Dream d = new Dream();
            // Kinds repeat star, ring, fish, so seven dreams run S R F S R F S.
            d.kind = KIND_CYCLE[dreams.size() % KIND_CYCLE.length];
            d.born = drawAt + dreams.size() * DREAM_STEP;
            d.spin = rnd.nextDouble() * Math.PI * 2;
            d.tilt = (rnd.nextDouble() * 0.9) - 0.45;
            dreams.add(d);
            sound(head(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.5f, 0.6f + dreams.size() * 0.09f);
            sound(head(), SoundEvents.ALLAY_ITEM_GIVEN, 0.35f, 0.7f);
            // A twist of violet wakes at the head.
            for (int i = 0; i < 6; i++) {
                mote(head().add(jitter(span() * 0.25)), new Vec3(0, 0.04, 0).add(jitter(0.03)),
                        12 + rnd.nextInt(6), 0.05f, PALE_VIOLET, DEEP_VIOLET, -0.002f, 0.94f);
            }
        }

        // The foe is held in place until the cord snaps.
        if (age < snapAt) pressTarget(0.55f);

        // Partway through the draw the foe is jolted, dazed, and a shock goes out.
        if (age == heavyAt) {
            strikeTarget(1.3f, React.WOOZY);
            traumaNear(0.6f, 26.0);
            sound(head(), SoundEvents.PHANTOM_BITE, 0.8f, 0.6f);
            sound(head(), SoundEvents.AMETHYST_CLUSTER_BREAK, 0.7f, 0.7f);
            sound(head(), SoundEvents.SCULK_CATALYST_BLOOM, 0.6f, 0.9f);
            for (int i = 0; i < 14; i++) {
                mote(head().add(jitter(span() * 0.4)), jitter(0.06).add(0, 0.03, 0),
                        16 + rnd.nextInt(8), 0.06f, DREAM_WHITE, CORD_VIOLET, 0.004f, 0.94f);
            }
        }

        // Each spirit feeds the caster when it reaches them.
        for (Dream d : dreams) {
            // A dream is eaten exactly TRAVEL ticks after birth, and only once because of the fed
            // flag. That is the same moment renderCore's glide reaches u = 0.
            if (!d.fed && age - d.born >= TRAVEL) {
                d.fed = true;
                eaten++;
                // Feed climbs in steps of 1/7 and reaches 1 only when all DREAMS are eaten.
                feed = Math.min(1, eaten / (float) DREAMS);
                flare = 1f;
                sound(source, SoundEvents.ITEM_PICKUP, 0.6f, 0.9f + eaten * 0.07f);
                sound(source, SoundEvents.NOTE_BLOCK_PLING.value(), 0.45f, 0.8f + eaten * 0.1f);
                for (int i = 0; i < 10; i++) {
                    mote(source.add(jitter(span() * 0.3)), jitter(0.05).add(0, 0.02, 0),
                            12 + rnd.nextInt(8), 0.06f, WARM, GOLD, -0.002f, 0.93f);
                }
            }
        }
    }

    private void snapAct() {
        if (!snapped) {
            snapped = true;
            // The cord snaps at its middle.
            sound(cordPoint(0.5), SoundEvents.CHAIN_BREAK, 0.7f, 1.3f);
            sound(source, SoundEvents.BEACON_DEACTIVATE, 0.5f, 1.4f);
            for (int i = 0; i < 12; i++) {
                mote(cordPoint(0.4 + rnd.nextDouble() * 0.2), jitter(0.07),
                        14 + rnd.nextInt(8), 0.055f, CORD_VIOLET, DEEP_VIOLET, 0.003f, 0.93f);
            }
        }
        // Reaches 1 after 8 ticks (7 × 0.14 = 0.98). The runs drop out once they are shorter than
        // 0.02.
        breakOpen = Math.min(1, breakOpen + 0.14f);
    }

    // -- render ------------------------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float s = (float) span();
        double open = breakSpan();

        // -------- the cord, bright opaque --------
        drawCordRun(buffer, cam, camLeft, camUp, 0, 0.5 - open, s);
        drawCordRun(buffer, cam, camLeft, camUp, 0.5 + open, 1, s);

        // -------- the dreams --------
        for (Dream d : dreams) {
            // t is the partial-tick render time, so life is fractional and the glide is smooth
            // between ticks. Eaten dreams are no longer drawn.
            float life = t - d.born;
            if (life < 0 || d.fed) continue;

            // Travel: spawn at the head, glide down to the caster.
            float k = Math.min(1, life / (float) TRAVEL);
            // k goes 0 to 1 over TRAVEL ticks, which moves u from the head (1) to the caster (0).
            double u = 1.0 - k;                     // 1 = spawn (head), 0 = caster
            Vec3 at = cordPoint(u).add(0, s * 0.10 + Math.sin(life * 0.5 + d.spin) * s * 0.05, 0);
            // Shapes grow from nothing over their first DREAM_STEP ticks, matching the spawn
            // spacing.
            float in = Math.min(1, life / (float) DREAM_STEP);
            float sz = s * 0.30f * in;
            double spin = d.spin + life * 0.18;

            switch (d.kind) {
                case KIND_STAR -> drawStar(buffer, cam, at, sz, spin, d.tilt, 0.85f * in * fade);
                case KIND_RING -> drawRing(buffer, cam, at, sz, spin, d.tilt, 0.85f * in * fade);
                default -> drawFish(buffer, cam, at, sz, spin, d.tilt, 0.85f * in * fade);
            }
            FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z, sz * 1.9f,
                    DREAM_WHITE, PALE_VIOLET, 0.28f * in * fade, 10);
        }

        // -------- the foe: a violet glyph over the head, fading as its dreams are eaten --------
        float loose = 1.0f - 0.5f * (eaten / (float) DREAMS);
        Vec3 h = head();
        FxGeometry.glyph(buffer, cam, h.x, h.y + s * 0.18, h.z, s * (0.42f + 0.10f * (1.0f - loose)),
                6, s * 0.09f, t * 0.05, CORD_VIOLET, 0.42f * tether * loose * fade, true);
        FxGeometry.disc(buffer, cam, h.add(0, s * 0.16, 0), UP, s * 0.34f * 1.0f, 12,
                PALE_VIOLET, DEEP_VIOLET, 0.20f * tether * fade, 0.0f);

        // -------- the caster: a golden glow of what has been taken --------
        if (feed > 0.02f) {
            float cs = (float) casterSpan();
            Vec3 feet = casterFeet();
            Vec3 c = feet.add(0, casterSpan() * 0.55, 0);
            // Swells as the feed builds.
            FxGeometry.sphereBand(buffer, cam, c, UP, cs * (0.45f + 0.20f * feed),
                    -POLE, POLE, 3, 12, GOLD, WARM, (0.10f + 0.10f * feed + 0.20f * flare) * fade,
                    (0.05f + 0.08f * feed + 0.16f * flare) * fade);
            // Gold rings sinking down around the caster.
            for (int i = 0; i < 3; i++) {
                // Each ring is a third of a cycle behind the last, and one cycle takes 20 ticks.
                // Alpha falls to zero as a ring reaches the bottom, so the wrap back to the top
                // does not show.
                float drop = (t * 0.05f + i / 3f) % 1f;
                double y = feet.y + (1.0 - drop) * casterSpan() * 1.5;
                FxGeometry.ring(buffer, cam, feet.x, y, feet.z, cs * (0.5f + 0.35f * drop),
                        cs * 0.14f, GOLD, 0.34f * feed * (1f - drop) * fade, 24);
            }
            // A glow pooled at the caster's feet.
            FxGeometry.disc(buffer, cam, feet.add(0, 0.05, 0), UP, cs * (0.8f + 0.5f * feed),
                    14, WARM, GOLD, 0.24f * feed * fade, 0.0f);
        }
    }

    // ----------------------------------------------------------------------------------------
    // The cord: a ribbon with a thinner bright strand riding along it.
    // ----------------------------------------------------------------------------------------

    private void drawCordRun(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                             double from, double to, float s) {
        // Skips runs that have collapsed to near zero length, such as the whole cord once
        // breakOpen reaches 1.
        if (to - from < 0.02) return;
        Vec3[] pts = new Vec3[CORD_POINTS];
        for (int i = 0; i < CORD_POINTS; i++) {
            // Dividing by CORD_POINTS - 1 puts the first and last points exactly on from and to.
            pts[i] = cordPoint(from + (to - from) * i / (double) (CORD_POINTS - 1));
        }
        // Base ribbon, thinning as the cord parts.
        float thin = 1 - breakOpen * 0.6f;
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                s * 0.16f * thin, s * 0.16f * thin, CORD_VIOLET, DEEP_VIOLET,
                0.55f * tether * fade, 0.40f * tether * fade);
        // Living strand: a thinner bright core riding the same run.
        for (int i = 0; i < CORD_POINTS - 1; i++) {
            FxGeometry.segment(buffer, cam, camLeft, camUp, pts[i], pts[i + 1], s * 0.05f * thin,
                    PALE_VIOLET, 0.7f * tether * fade);
        }
    }

    // ----------------------------------------------------------------------------------------
    // Dream shapes — each in its own spinning, tilted frame.
    // ----------------------------------------------------------------------------------------

    /** Orthonormal frame {right, up', fwd} for a dream spinning about the vertical axis. */
    private static Vec3[] frameOf(double spin, double tilt) {
        Vec3 ax = new Vec3(Math.cos(spin), 0, Math.sin(spin));   // "right"
        Vec3 az = new Vec3(-Math.sin(spin), 0, Math.cos(spin));   // "fwd"
        double c = Math.cos(tilt), sn = Math.sin(tilt);
        // ay and az2 are fwd and up rotated by tilt about the right axis. They stay unit length
        // and perpendicular to ax, so the frame stays orthonormal.
        Vec3 ay = new Vec3(az.x * sn, c, az.z * sn);              // "up'"
        Vec3 az2 = new Vec3(az.x * c, -sn, az.z * c);             // tilted fwd
        return new Vec3[]{ax, ay, az2};
    }

    private void drawStar(VertexConsumer buffer, Vec3 cam, Vec3 at, float size, double spin,
                          double tilt, float alpha) {
        Vec3[] f = frameOf(spin, tilt);
        // Six arms, one along each direction of every frame axis.
        for (int i = 0; i < STAR_ARMS; i++) {
            // i / 2 maps arms 0-1 to f[0], 2-3 to f[1] and 4-5 to f[2]. Even i points along the
            // axis and odd i points opposite, so STAR_ARMS must stay 6.
            Vec3 axis = f[i / 2];                    // pairs: right, up, fwd
            Vec3 arm = (i % 2 == 0) ? axis : axis.scale(-1);
            FxGeometry.shard(buffer, cam, at, at.add(arm.scale(size)), size * 0.26f,
                    PALE_VIOLET, DREAM_WHITE, alpha);
        }
    }

    private void drawRing(VertexConsumer buffer, Vec3 cam, Vec3 at, float size, double spin,
                          double tilt, float alpha) {
        Vec3[] f = frameOf(spin, tilt);              // f[0] = "right" (ring radius), f[2] = fwd
        // A ring drawn in the plane spanned by the radius axis (f[0]) and fwd (f[2]).
        Vec3 prev = at.add(f[0].scale(size));
        // Starts at angle 0, which is prev, and ends at 2π, back at prev, so the loop closes.
        for (int i = 1; i <= RING_SEGMENTS; i++) {
            double a = (i / (double) RING_SEGMENTS) * Math.PI * 2;
            Vec3 next = at.add(f[0].scale(Math.cos(a) * size)).add(f[2].scale(Math.sin(a) * size));
            FxGeometry.cylinder(buffer, cam, prev, next, size * 0.18f, size * 0.18f,
                    4, DREAM_WHITE, PALE_VIOLET, alpha, alpha * 0.8f);
            prev = next;
        }
    }

    private void drawFish(VertexConsumer buffer, Vec3 cam, Vec3 at, float size, double spin,
                          double tilt, float alpha) {
        Vec3[] f = frameOf(spin, tilt);
        // The fish points along f[0], the frame's right axis, so it swims round as spin turns.
        Vec3 fwd = f[0];
        Vec3 up = f[1];
        Vec3 nose = at.add(fwd.scale(size * 1.0));
        Vec3 waist = at.add(fwd.scale(size * 0.15));
        Vec3 tailBase = at.subtract(fwd.scale(size * 0.75));
        // Two tapered bodies: nose→waist (widening), waist→tail (narrowing).
        FxGeometry.cylinder(buffer, cam, nose, waist, 0.0f, size * 0.34f, FISH_SIDES,
                DREAM_WHITE, PALE_VIOLET, alpha, alpha);
        FxGeometry.cylinder(buffer, cam, waist, tailBase, size * 0.34f, size * 0.10f, FISH_SIDES,
                PALE_VIOLET, DREAM_WHITE, alpha, alpha * 0.85f);
        // Forked tail: two shards fanning out from the tail.
        FxGeometry.shard(buffer, cam, tailBase, tailBase.subtract(fwd.scale(size * 0.45)).add(up.scale(size * 0.40)),
                size * 0.12f, DREAM_WHITE, PALE_VIOLET, alpha * 0.9f);
        FxGeometry.shard(buffer, cam, tailBase, tailBase.subtract(fwd.scale(size * 0.45)).subtract(up.scale(size * 0.40)),
                size * 0.12f, DREAM_WHITE, PALE_VIOLET, alpha * 0.9f);
    }

    // ----------------------------------------------------------------------------------------
    // Light-blocking layer: a dark sleeve around the cord, split where the cord parts.
    // ----------------------------------------------------------------------------------------

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The dark sleeve waits until the tether has started to show.
        if (tether <= 0.05f) return;
        double open = breakSpan();
        drawSleeve(fog, cam, 0, 0.5 - open);
        drawSleeve(fog, cam, 0.5 + open, 1);
    }

    private void drawSleeve(VertexConsumer fog, Vec3 cam, double from, double to) {
        if (to - from < 0.02) return;
        float s = (float) span();
        // It thins more than the bright ribbon, which narrows by only 0.6.
        float thin = 1 - breakOpen * 0.7f;
        int steps = CORD_POINTS - 1;
        Vec3 prev = cordPoint(from);
        for (int i = 1; i <= steps; i++) {
            Vec3 next = cordPoint(from + (to - from) * i / steps);
            FxGeometry.cylinder(fog, cam, prev, next, s * 0.30f * thin, s * 0.30f * thin,
                    SLEEVE_SIDES, HEAVY_AIR, HEAVY_AIR, 0.16f * tether * fade, 0.16f * tether * fade);
            prev = next;
        }
    }
}
