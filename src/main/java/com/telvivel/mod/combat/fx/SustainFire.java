package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The three fire kits: eternal pyre, heat shroud and warmth.
 */
final class SustainFire {
    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final float TAU = (float) (Math.PI * 2);
    /**
     * This is the distance from the middle of an unseen body inside which the char is not drawn.
     */
    private static final float CLEAR_OF_OWN_EYES = 1.5F;

    private static final int LOG_FRESH = 0xFF7A1A0C;    // just laid down
    private static final int LOG_BURNING = 0xFFE2581C;  // stoked
    private static final int LOG_GRAIN = 0xFFFFB347;
    private static final int LOG_SEAM = 0xFFFFC24A;     // the crack along the log
    private static final int PYRE_WHITE = 0xFFFFF1D2;
    private static final int PYRE_GOLD = 0xFFFFC04A;
    private static final int PYRE_ORANGE = 0xFFF27530;
    private static final int PYRE_CRIMSON = 0xFFC8261A;
    private static final int COAL_HOT = 0xFFFF8A2E;
    private static final int COAL_DEEP = 0xFF9A1E10;

    private static final int PYRE_LAYERS = 4;        // the crib climbs at most four courses high
    private static final float PYRE_FEED = 12.0F;    // ticks between fresh logs
    private static final float PYRE_DROP = 0.35F;    // fraction of a feed a fresh log spends falling
    /**
     * This is the minimum half-width of the crib when the body is unseen.
     */
    private static final float PYRE_OWN_HALF = 1.7F; // unseen forms keep their fire clear of the eyes
    private static final int PYRE_SPARKS = 7;

    private static final int CRUST_DULL = 0xFF8A1C0E;   // an unmarked shell of lava
    private static final int CRUST_EMBER = 0xFFF0661E;  // the ember beneath the crust
    private static final int CRUST_GOLD = 0xFFFFB648;
    private static final int CRUST_WHITE = 0xFFFFF0D0;  // the white heat at the core
    private static final int FLARE_WHITE = 0xFFFFF4DC;
    private static final int FLARE_GOLD = 0xFFFFC85A;
    private static final int FLARE_ORANGE = 0xFFF5802E;
    private static final int FLARE_RED = 0xFFC92A16;
    private static final int CHAR_EMBER = 0xFFFF7A26;   // glowing cracks eating into the foe
    private static final int CHAR_DEEP = 0xFF7A140A;

    private static final int FISSURES = 6;
    private static final int FISSURE_NODES = 7;
    private static final int FLARES = 5;
    private static final int BURN_NODES = 12;
    /**
     * When the body is seen, the ring starts just outside the body instead.
     */
    private static final float FLARE_OWN_NEAR = 1.6F;   // unseen forms keep every flare this far out
    private static final float FLARE_OWN_HIGH = 0.85F;

    private static final int HEARTH_WHITE = 0xFFFFF7E6;
    private static final int HEARTH_GOLD = 0xFFFFD47E;
    private static final int HEARTH_PEACH = 0xFFFFA866;
    private static final int HEARTH_ROSE = 0xFFF0704A;
    private static final int HEARTH_COAL = 0xFFFF8C3A;

    private static final float MEND_EVERY = 20.0F;      // ticks between mends
    private static final int MENDS = 4;
    private static final float WASH_TICKS = 12.0F;
    private static final int WASH_TONGUES = 5;
    private static final int WASH_NODES = 6;

    private static final float HEARTH_OWN_OUT = 1.7F;
    private static final float HEARTH_OWN_LOW = 0.3F;
    /**
     * The angle is in radians.
     */
    private static final double HEARTH_OWN_TURN = 0.55; // ~31°

    /** World id → {@code [first seen, last seen]}: the warmth's private clock per flame. */
    private static final Map<Integer, float[]> WARMTH_SEEN = new HashMap<>();

    private SustainFire() {
    }

    // =======================================================================
    //  ETERNAL PYRE
    // =======================================================================

    static void eternalPyre(SustainFrame frame) {
        Entity entity = frame.body();
        Vec3 at = frame.at();
        float width = Math.max(0.6F, entity.getBbWidth());
        // Grow is 1 for widths up to 0.6 and scales linearly after that. It caps at 3 once the
        // width reaches 1.8, so huge bodies don't get a huge pyre.
        float grow = Math.min(3.0F, width / 0.6F);
        boolean seen = frame.bodyShown();
        float half = width * 0.5F + 0.5F * grow;
        if (!seen) {
            // When the body is unseen, this is the camera's own body, so the crib is widened to at
            // least 1.7 to keep the logs out of view.
            half = Math.max(half, PYRE_OWN_HALF);
        }
        float log = 0.10F * grow;
        float course = log * 1.84F;
        double ring = half * 1.45D + 1.0D;
        // The cull box must reach above the full crib of four courses plus the tallest flame,
        // which is about 2*grow.
        double rise = PYRE_LAYERS * course + 2.0D * grow;
        if (!FxGeometry.visible(at.x - ring, at.y - 2.0D, at.z - ring,
                at.x + ring, at.y + rise + 1.0D, at.z + ring)) {
            return;
        }

        float clock = frame.clock();
        float shrink = frame.ending();
        float intensity = frame.strength();
        float heat = 1.0F - 0.65F * shrink;
        double floor = SustainKit.groundNear(frame.level(), at.x, at.y, at.z);
        // If no ground is found, the pyre sits at the body's own height.
        if (Double.isNaN(floor)) {
            floor = at.y;
        }

        // When the pyre is not ending, gone is Float.MAX_VALUE, so every log counts as fed.
        // Otherwise gone estimates the tick when stoking stopped, taking 40 ticks per unit of
        // ending. For example, clock 100 with ending 0.5 gives gone 80. A fully ended pyre is
        // pulled back a further 8 ticks as strength drops.
        float gone = shrink <= 0.0F ? Float.MAX_VALUE
                : clock - shrink * 40.0F - (shrink >= 1.0F ? 8.0F * (1.0F - intensity) : 0.0F);
        int newest = Mth.floor(clock / PYRE_FEED);
        float newestLanded = newest * PYRE_FEED;
        // The heap is stoked only if the newest log began falling before gone. Stoke then decays
        // with a 2.5-tick time constant after the log lands, giving 1 at landing and about 0.37 at
        // 2.5 ticks after.
        float stoke = newestLanded - PYRE_DROP * PYRE_FEED <= gone
                ? (float) Math.exp(-(clock - newestLanded) / 2.5F) : 0.0F;

        double top = pyreCrib(frame, at, floor, half, log, course, grow, clock, newest, gone,
                intensity, heat, shrink);
        if (seen) {
            // the bed of coals the heap rests on
            FxGeometry.disc(frame.b(), frame.cam(), new Vec3(at.x, floor + 0.03D, at.z), UP,
                    half * 1.12F, 16, COAL_HOT, COAL_DEEP,
                    (0.5F + 0.25F * stoke) * intensity * heat, 0.08F * intensity);
        }
        pyreFlames(frame, at, floor, top, half, log, course, grow, clock, intensity, heat, stoke, seen);
        pyreSparks(frame, at, top, half, grow, clock, intensity, heat, stoke, seen);
    }

    /** Stacks the log courses, the freshest falling onto the heap; returns the top of the heap. */
    private static double pyreCrib(SustainFrame frame, Vec3 at, double floor, float half, float log,
                                   float course, float grow, float clock, int newest, float gone,
                                   float intensity, float heat, float shrink) {
        double top = floor + log;
        float over = 0.14F * grow; // logs overhang the crib's corners
        float thin = 1.0F - 0.35F * shrink; // a burning out pyre's logs run slim
        float crack = smooth(shrink);
        // The courses run from newest-3 up to newest+1. The extra one at newest+1 is the next log,
        // which may already be falling. For example, at clock 33, newest is 2, so j runs -1..3.
        // Log 3 lands at 36 with s = -0.25, so it is drawn mid-fall, since falling starts at 36 -
        // 0.35*12 = 31.8.
        for (int j = newest - PYRE_LAYERS + 1; j <= newest + 1; j += 1) {
            float landed = j * PYRE_FEED;
            if (landed - PYRE_DROP * PYRE_FEED > gone) {
                // This must match the stoke test in eternalPyre, so that a log drawn as fresh also
                // brightens the flames.
                continue; // fed after the fire stopped being stoked
            }
            float s = (clock - landed) / PYRE_FEED;
            // The valid range is -0.35 <= s < 4. Negative s means the log is still falling, and s
            // of 4 or more means it has burnt away under the heap.
            if (s < -PYRE_DROP || s >= PYRE_LAYERS) {
                continue;
            }
            float alpha = intensity;
            double y;
            if (s < 0.0F) { // still falling onto the heap
                float fall = -s / PYRE_DROP;
                // The fall offset is quadratic in the remaining fall. A log 0.35 feed out starts
                // 0.7*grow above the top course and eases down onto it.
                y = floor + log + (PYRE_LAYERS - 1.0F) * course + 0.7D * grow * fall * fall;
                alpha *= 1.0F - 0.6F * fall;
            } else {
                y = floor + log + (PYRE_LAYERS - 1.0F - s) * course;
                if (s > PYRE_LAYERS - 1.0F) {
                    // For s in (3, 4), alpha ramps from 1 to 0 as the bottom course sinks.
                    alpha *= PYRE_LAYERS - s; // the bottom course dies sinking into the coals
                }
                top = Math.max(top, y + log);
            }
            if (alpha < 0.02F) {
                continue;
            }
            float burn = Mth.clamp(s / (PYRE_LAYERS - 1.0F), 0.0F, 1.0F) * heat;
            // The low bit works for negative j too: -1 & 1 is 1. Courses therefore keep
            // alternating between X and Z as newest passes through zero.
            boolean alongX = (j & 1) == 0; // each course lies across the one under it
            for (int side = -1; side <= 1; side += 2) {
                double off = side * (half - log);
                Vec3 startPt;
                Vec3 endPt;
                if (alongX) {
                    startPt = new Vec3(at.x - half - over, y, at.z + off);
                    endPt = new Vec3(at.x + half + over, y, at.z + off);
                } else {
                    startPt = new Vec3(at.x + off, y, at.z - half - over);
                    endPt = new Vec3(at.x + off, y, at.z + half + over);
                }
                // The seed is j*2 plus 0 or 1 for the side, so each log of each course gets its
                // own hash stream.
                int seed = j * 2 + (side + 1) / 2;
                float sag = crack * log * (1.6F + 1.4F * SustainKit.hash(seed, 0, 71));
                burningLog(frame, startPt, endPt, log * thin, sag, burn, grow, seed, alpha);
            }
        }
        return top;
    }

    /** One burning log: two sagging halves, end grain caps and a glowing seam on top. */
    private static void burningLog(SustainFrame frame, Vec3 startPt, Vec3 endPt, float radius, float sag,
                                   float burn, float grow, int seed, float alpha) {
        VertexConsumer buf = frame.b();
        Vec3 cam = frame.cam();
        Vec3 mid = startPt.add(endPt).scale(0.5D).subtract(0.0D, sag, 0.0D);
        int endColor = FxGeometry.lerpColor(LOG_FRESH, LOG_BURNING, burn * 0.7F);
        int core = FxGeometry.lerpColor(LOG_FRESH, LOG_BURNING, 0.35F + 0.65F * burn);
        FxGeometry.cylinder(buf, cam, startPt, mid, radius, radius * 0.9F, 6,
                endColor, core, 0.85F * alpha, 0.9F * alpha);
        FxGeometry.cylinder(buf, cam, mid, endPt, radius * 0.9F, radius, 6,
                core, endColor, 0.9F * alpha, 0.85F * alpha);
        Vec3 axis = endPt.subtract(startPt);
        // end grain: brightens as the log burns
        int grain = FxGeometry.lerpColor(LOG_BURNING, LOG_GRAIN, 0.4F + 0.6F * burn);
        FxGeometry.disc(buf, cam, startPt, axis, radius * 0.95F, 7, grain, endColor,
                0.9F * alpha, 0.6F * alpha);
        FxGeometry.disc(buf, cam, endPt, axis, radius * 0.95F, 7, grain, endColor,
                0.9F * alpha, 0.6F * alpha);
        double lift = radius * 0.85D;
        Vec3 across = new Vec3(-axis.z, 0.0D, axis.x).normalize().scale(radius * 0.35D);
        float jag = SustainKit.hash(seed, 1, 72) - 0.5F;
        Vec3[] seam = {startPt.lerp(mid, 0.15D).add(0.0D, lift, 0.0D),
                mid.add(across.scale(jag * 2.0F)).add(0.0D, lift, 0.0D),
                mid.lerp(endPt, 0.85D).add(0.0D, lift, 0.0D)};
        // the seam opens and whitens as the log sags
        float open = Mth.clamp(sag / Math.max(1.0e-4F, radius), 0.0F, 1.0F);
        int[] colors = {LOG_SEAM, FxGeometry.lerpColor(LOG_SEAM, PYRE_WHITE, Math.max(burn, open)),
                LOG_SEAM};
        float[] widths = {0.030F * grow, (0.05F + 0.04F * open) * grow, 0.030F * grow};
        float[] alphas = {0.5F * alpha, (0.75F + 0.25F * open) * alpha, 0.5F * alpha};
        FxGeometry.strand(buf, cam, frame.L(), frame.U(), seam, widths, colors, alphas);
    }

    /** Tall flames from the crib's corners and low flames along its sides. */
    private static void pyreFlames(SustainFrame frame, Vec3 at, double floor, double top, float half,
                                   float log, float course, float grow, float clock, float intensity,
                                   float heat, float stoke, boolean seen) {
        VertexConsumer buf = frame.b();
        float rise = (1.0F + 0.4F * stoke) * (0.35F + 0.65F * heat) * (seen ? 1.0F : 0.75F);
        // The diagonal of a square of half-width half is half*sqrt(2). The factor 0.92 sets the
        // lobes slightly in from the true corners.
        double corner = half * Math.sqrt(2.0D) * 0.92D; // lobes rise from the crib's corners
        for (int c = 0; c < 4; c += 1) {
            double angle = Math.PI * 0.25D + c * Math.PI * 0.5D;
            double cx = Math.cos(angle);
            double cz = Math.sin(angle);
            float beat = 0.82F + 0.18F * Mth.sin(clock * 0.43F + c * 1.9F);
            float height = (1.0F + 0.35F * SustainKit.hash(c, 0, 73)) * grow * beat * rise;
            FxGeometry.flameLick(buf, frame.cam(), frame.L(), frame.U(),
                    at.x + cx * corner, top - log * 0.4D, at.z + cz * corner, height, 0.42F * grow,
                    (float) (cx * height * 0.18D), (float) (cz * height * 0.18D),
                    PYRE_WHITE, PYRE_GOLD, PYRE_CRIMSON, 0.88F * intensity, clock * 0.6F + c * 2.3F, 7);
        }
        // low flames along the crib's sides
        double low = Math.min(floor + log + course, top - log);
        for (int s = 0; s < 4; s += 1) {
            double angle = s * Math.PI * 0.5D;
            double cx = Math.cos(angle);
            double cz = Math.sin(angle);
            float beat = 0.75F + 0.25F * Mth.sin(clock * 0.51F + s * 2.7F);
            float height = 0.8F * grow * beat * rise;
            FxGeometry.flameLick(buf, frame.cam(), frame.L(), frame.U(),
                    at.x + cx * (half + log), low, at.z + cz * (half + log), height, 0.36F * grow,
                    (float) (cx * height * 0.5D), (float) (cz * height * 0.5D),
                    PYRE_GOLD, PYRE_ORANGE, PYRE_CRIMSON, 0.78F * intensity, clock * 0.55F + s * 1.7F, 6);
        }
    }

    /** Embers rising off the heap: gold at their birth, crimson before they go dark. */
    private static void pyreSparks(SustainFrame frame, Vec3 at, double top, float half, float grow,
                                   float clock, float intensity, float heat, float stoke, boolean seen) {
        float inner = seen ? half * 0.3F : half * 0.95F; // unseen bodies keep the sparks off their eyes
        float outer = seen ? half : half * 1.1F;
        for (int k = 0; k < PYRE_SPARKS; k += 1) {
            // The periods are 26 + (k*5 % 11). For k = 0..6 that is 26, 31, 36, 30, 35, 29, 34, so
            // the sparks drift out of step. The hashes are keyed by cycle, so each spark takes a
            // fresh path on every cycle.
            float turn = (clock + k * 6.1F) / (26.0F + (k * 5 % 11));
            int cycle = Mth.floor(turn);
            float t = turn - cycle;
            // Stoke can push the brightness above 1, so alpha is capped at 1.
            float alpha = Math.min(1.0F, 0.9F * (1.0F - t) * intensity * heat * (1.0F + 0.6F * stoke));
            if (alpha < 0.02F) {
                continue;
            }
            float r = inner + (outer - inner) * SustainKit.hash(k, cycle, 74);
            double angle = SustainKit.hash(k, cycle, 75) * TAU + t * 1.2D;
            double y = top + t * (1.4D + 0.9D * SustainKit.hash(k, cycle, 76)) * grow;
            FxGeometry.spark(frame.b(), frame.cam(), frame.L(), frame.U(),
                    at.x + Math.cos(angle) * r, y, at.z + Math.sin(angle) * r,
                    (0.04F + 0.03F * SustainKit.hash(k, cycle, 77)) * grow,
                    PYRE_GOLD, PYRE_CRIMSON, alpha);
        }
    }

    // =======================================================================
    //  HEAT SHROUD
    // =======================================================================

    static void heatShroud(SustainFrame frame) {
        Entity entity = frame.body();
        Vec3 at = frame.at();
        float width = Math.max(0.6F, entity.getBbWidth());
        float tall = Math.max(0.6F, entity.getBbHeight());
        float grow = Math.min(3.0F, width / 0.6F);
        boolean seen = frame.bodyShown();
        float near = seen ? width * 0.5F + 0.35F * grow : FLARE_OWN_NEAR;
        float far = near + (0.9F * grow);

        LivingEntity foe = striker(frame);
        // the cull box covers the flare fringe and, when there is a foe, the charring on it
        double ring = far + 1.0D;
        double bottom = at.y - 1.0D;
        double top = at.y + tall + 2.0D * grow;
        if (foe != null) {
            // The foe's horizontal distance is taken on the larger axis, then widened by its
            // width. This keeps the charring on the foe inside the cull box.
            ring = Math.max(ring, Math.max(Math.abs(foe.getX() - at.x), Math.abs(foe.getZ() - at.z))
                    + foe.getBbWidth() + 1.0D);
            bottom = Math.min(bottom, foe.getY() - 0.5D);
            top = Math.max(top, foe.getY() + foe.getBbHeight() + 0.5D);
        }
        if (!FxGeometry.visible(at.x - ring, bottom, at.z - ring, at.x + ring, top, at.z + ring)) {
            return;
        }
        float clock = frame.clock();
        float shrink = frame.ending();
        float intensity = frame.strength();
        float hit = struck(frame); // 1 the blow felt just now → 0 it has faded
        float breath = (float) Math.exp(-frame.sincePulse() / 3.5F); // glow after each pulse

        Vec3 toward = null; // the struck side of the shell
        if (foe != null) {
            Vec3 dir = new Vec3(foe.getX() - at.x, 0.0D, foe.getZ() - at.z);
            // Guards the normalize: a foe standing exactly on the body gives no struck side.
            if (dir.lengthSqr() > 1.0e-6D) {
                toward = dir.normalize();
            }
        }
        if (seen) {
            shroudCrust(frame, at, width, tall, grow, clock, intensity, shrink, breath, toward, hit);
        }
        shroudFlareUps(frame, at, tall, near, far, grow, clock, intensity, shrink, seen);
        if (foe != null) {
            shroudCharring(frame, at, tall, foe, hit, clock);
        }
    }

    /**
     * The crust: glowing fissures climbing the shell, brightest on the struck side, with a hot plate
     * and puff where the blow landed.
     */
    private static void shroudCrust(SustainFrame frame, Vec3 at, float width, float tall, float grow,
                                    float clock, float intensity, float shrink, float breath, Vec3 toward,
                                    float hit) {
        Entity entity = frame.body();
        float pt = frame.partialTick();
        float degrees = entity instanceof LivingEntity living
                ? Mth.rotLerp(pt, living.yBodyRotO, living.yBodyRot)
                : Mth.rotLerp(pt, entity.yRotO, entity.getYRot());
        double yaw = Math.toRadians(degrees);
        float r = width * 0.5F + 0.04F * grow;
        // a burning-out shroud crusts over from the top down
        float hotTo = 1.05F - 1.15F * smooth(shrink);

        // each fissure gets a bridge to its neighbour and one short spur, both built from its own nodes
        for (int i = 0; i < FISSURES; i += 1) {
            double[] heads = new double[FISSURE_NODES];
            float[] ups = new float[FISSURE_NODES];
            float[] share = new float[FISSURE_NODES];
            for (int j = 0; j < FISSURE_NODES; j += 1) {
                heads[j] = crackHeading(i, j, yaw);
                ups[j] = crackHeight(j);
                share[j] = (j == 0 || j == FISSURE_NODES - 1) ? 0.45F : 1.0F; // ends thinner
            }
            crack(frame, at, r, tall, grow, heads, ups, share, clock, intensity, breath, hit, toward,
                    hotTo, true);
            // bridge: a short crack over to the next fissure
            {
                // The bridge starts at node j0, which is 1, 3 or 5. Its far end uses node j0+1, at
                // most 6, which stays inside FISSURE_NODES.
                int j0 = 1 + (i % 3) * 2;
                double from = crackHeading(i, j0, yaw);
                double to = crackHeading((i + 1) % FISSURES, j0 + 1, yaw)
                        + (i + 1 == FISSURES ? TAU : 0.0D);
                float uFrom = crackHeight(j0);
                float uTo = crackHeight(j0 + 1);
                double aMid = (from + to) * 0.5D + 0.16D * (SustainKit.hash(i, j0, 93) - 0.5D);
                float uMid = (uFrom + uTo) * 0.5F + 0.06F * (SustainKit.hash(i, j0, 94) - 0.5F);
                crack(frame, at, r, tall, grow, new double[]{from, aMid, to},
                        new float[]{uFrom, uMid, uTo}, new float[]{0.85F, 0.75F, 0.85F},
                        clock, intensity, breath, hit, toward, hotTo, false);
            }
            // spur: a short tapering split turning off the stem
            {
                // The spur starts at node 2 or 4, alternating by fissure.
                int jf = 2 + (i % 2) * 2;
                double af = crackHeading(i, jf, yaw);
                float uf = crackHeight(jf);
                // The turn is always negative, so every spur curls the same way around the shell.
                double turn = -(0.36D + 0.2D * SustainKit.hash(i, jf, 95));
                float climb = 0.05F + 0.05F * SustainKit.hash(i, jf, 96);
                crack(frame, at, r, tall, grow,
                        new double[]{af, af + turn * 0.5D, af + turn},
                        new float[]{uf, uf + climb * 0.6F, uf + climb},
                        new float[]{0.8F, 0.55F, 0.25F}, clock, intensity, breath, hit, toward, hotTo, false);
            }
        }
        if (toward != null && hit > 0.02F) {
            double out = r + 0.03D * grow; // the plate sits right on the shell
            Vec3 spot = new Vec3(at.x + toward.x * out, at.y + tall * 0.55D, at.z + toward.z * out);
            FxGeometry.plate(frame.b(), frame.cam(), spot, toward, UP, (0.12F + 0.10F * hit) * grow,
                    0.05F * grow, 0.01F * grow, 7, CRUST_GOLD, CRUST_WHITE, 0.95F * hit * intensity);
            FxGeometry.puff(frame.b(), frame.cam(), frame.L(), frame.U(), spot.x, spot.y, spot.z,
                    0.42F * grow, CRUST_WHITE, CRUST_EMBER, 0.40F * hit * intensity, 14);
        }
    }

    /**
     * One crack, laid along its headings: dull crust → ember → gold → white-hot toward the struck
     * side, cooling where the crust has closed.
     */
    private static void crack(SustainFrame frame, Vec3 at, float r, float tall, float grow,
                              double[] heads, float[] ups, float[] share, float clock, float intensity,
                              float breath, float hit, Vec3 toward, float hotTo, boolean halo) {
        int n = heads.length;
        Vec3[] pts = new Vec3[n];
        float[] widths = new float[n];
        int[] colors = new int[n];
        float[] alphas = new float[n];
        for (int k = 0; k < n; k += 1) {
            // Cool reaches 1 at 0.18 of the height above hotTo. A node at or below hotTo stays
            // fully hot.
            float cool = Mth.clamp((ups[k] - hotTo) / 0.18F, 0.0F, 1.0F);
            float glow = crackGlow(heads[k], ups[k], clock, breath, hit, toward, cool);
            pts[k] = new Vec3(at.x + Math.cos(heads[k]) * r, at.y + ups[k] * tall,
                    at.z + Math.sin(heads[k]) * r);
            widths[k] = (0.07F + 0.05F * glow) * grow * (1.0F - 0.55F * cool) * share[k];
            colors[k] = crackColor(glow);
            alphas[k] = Math.min(1.0F, 0.62F + 0.38F * glow) * intensity * (1.0F - 0.45F * cool);
        }
        if (halo) {
            float[] haloWidths = new float[n];
            float[] haloAlphas = new float[n];
            // The halo is drawn before the core strand, so the bright core lands on top of its
            // bloom.
            for (int k = 0; k < n; k += 1) { // same points and colors, wide-and-faint for the bloom
                haloWidths[k] = widths[k] * 3.0F;
                haloAlphas[k] = alphas[k] * 0.4F;
            }
            FxGeometry.softStrand(frame.b(), frame.cam(), frame.L(), frame.U(), pts, haloWidths,
                    colors, haloAlphas);
        }
        FxGeometry.strand(frame.b(), frame.cam(), frame.L(), frame.U(), pts, widths, colors, alphas);
    }

    /** A fissure node's heading around the shell: the fissure's base angle plus a jagged wobble. */
    private static double crackHeading(int i, int j, double yaw) {
        double a0 = i * (TAU / FISSURES) + 0.5D * (SustainKit.hash(i, 0, 91) - 0.5D);
        return yaw + a0 + 0.36D * (SustainKit.hash(i, j, 92) - 0.5D)
                + 0.2D * Math.sin(crackHeight(j) * 6.5D + i * 1.7D);
    }

    /** Height fraction of node j along a fissure. */
    private static float crackHeight(int j) {
        // Nodes run from a height fraction of 0.06 at j=0 to 0.86 at j=6.
        return 0.06F + 0.8F * j / (float) (FISSURE_NODES - 1);
    }

    /** 0 the sealed crust → 1 the white-hot depths, slow churn and breath, the struck side flaring on a hit. */
    private static float crackGlow(double heading, float u, float clock, float breath, float hit,
                                   Vec3 toward, float cool) {
        float side = toward == null ? 0.0F
                : (float) Math.max(0.0D, Math.cos(heading) * toward.x + Math.sin(heading) * toward.z);
        float churn = 0.5F + 0.5F * Mth.sin(clock * 0.16F - u * 5.0F + (float) heading * 2.0F);
        return (0.45F + 0.30F * churn + 0.35F * breath + 0.30F * hit + 0.90F * side * hit)
                * (1.0F - 0.8F * cool);
    }

    private static int crackColor(float glow) {
        // The breakpoints are at 0.55 and 0.95. Below 0.55 the crack goes from dull crust to
        // ember, then to gold, then on toward white.
        if (glow < 0.55F) {
            return FxGeometry.lerpColor(CRUST_DULL, CRUST_EMBER, glow / 0.55F);
        }
        if (glow < 0.95F) {
            return FxGeometry.lerpColor(CRUST_EMBER, CRUST_GOLD, (glow - 0.55F) / 0.4F);
        }
        return FxGeometry.lerpColor(CRUST_GOLD, CRUST_WHITE, (glow - 0.95F) / 0.4F);
    }

    /**
     * Flare-ups: small fireballs catching on staggered cycles around the body and rising as they
     * fade. As the shroud ends, more of them fail to catch.
     */
    private static void shroudFlareUps(SustainFrame frame, Vec3 at, float tall, float near, float far,
                                       float grow, float clock, float intensity, float shrink,
                                       boolean seen) {
        VertexConsumer buf = frame.b();
        Vec3 cam = frame.cam();
        for (int k = 0; k < FLARES; k += 1) {
            float period = 24.0F + (k * 7 % 11); // staggered cycles that rarely share a beat
            float turn = (clock + k * 9.1F) / period;
            int cycle = Mth.floor(turn);
            float t = turn - cycle;
            // This approximates the ending value at the moment the flare caught, at 1 per 40
            // ticks, the same rate used by gone. The catch test is hashed per cycle, so a flare
            // that fails stays out for its whole cycle instead of flickering.
            float endingAtCatch = Math.max(0.0F, shrink - t * period / 40.0F);
            if (SustainKit.hash(k, cycle, 97) < endingAtCatch * 0.75F) {
                continue; // this one didn't catch
            }
            float catching = smooth(t / 0.18F);
            // The flare fades in over the first 18% of its cycle and out over the last 55%.
            float alpha = catching * (1.0F - smooth((t - 0.45F) / 0.55F)) * intensity;
            if (alpha < 0.02F) {
                continue;
            }
            double angle = SustainKit.hash(k, cycle, 98) * TAU;
            float r = near + (far - near) * SustainKit.hash(k, cycle, 99);
            float lift = seen ? tall * (0.15F + 0.65F * SustainKit.hash(k, cycle, 100))
                    : 0.15F + (FLARE_OWN_HIGH - 0.15F) * SustainKit.hash(k, cycle, 100);
            double rise = t * (seen ? 0.55D : 0.35D) * grow;
            Vec3 center = new Vec3(at.x + Math.cos(angle) * r, at.y + lift + rise, at.z + Math.sin(angle) * r);
            float size = (0.17F + 0.10F * SustainKit.hash(k, cycle, 101)) * grow
                    * (0.55F + 0.45F * catching) * (1.0F - 0.35F * t);
            int core = FxGeometry.lerpColor(FLARE_WHITE, FLARE_GOLD, t);
            int rim = FxGeometry.lerpColor(FLARE_GOLD, FLARE_ORANGE, t);
            FxGeometry.sphereBand(buf, cam, center, UP, size, -Mth.HALF_PI, Mth.HALF_PI, 3, 9,
                    rim, core, 0.9F * alpha, 0.9F * alpha);
            float tongue = (0.42F + 0.22F * SustainKit.hash(k, cycle, 102)) * grow * (seen ? 1.0F : 0.75F)
                    * (0.6F + 0.4F * catching);
            for (int m = 0; m < 3; m += 1) {
                double am = angle + (m - 1) * 2.1D;
                double ox = Math.cos(am) * size * 0.55D;
                double oz = Math.sin(am) * size * 0.55D;
                float h = tongue * (m == 1 ? 1.0F : 0.72F);
                FxGeometry.flameLick(buf, cam, frame.L(), frame.U(), center.x + ox,
                        center.y + size * 0.3D, center.z + oz, h, size * 1.3F,
                        (float) (ox * 1.2D), (float) (oz * 1.2D),
                        FLARE_WHITE, FLARE_ORANGE, FLARE_RED, 0.85F * alpha, clock * 0.7F + k * 2.3F + m * 1.9F, 6);
            }
            FxGeometry.puff(buf, cam, frame.L(), frame.U(), center.x, center.y, center.z, size * 2.8F,
                    FLARE_GOLD, FLARE_RED, 0.32F * alpha, 12);
        }
    }

    /**
     * Charring: a scorch mark on the foe's side facing the body, with veins and a glowing border
     * that spread as the hit fades, and a bright sear right after the hit.
     */
    private static void shroudCharring(SustainFrame frame, Vec3 at, float tall, LivingEntity foe,
                                       float hit, float clock) {
        Vec3 feet = foe.getPosition(frame.partialTick());
        float wide = Math.max(0.5F, foe.getBbWidth());
        float high = Math.max(0.5F, foe.getBbHeight());
        float size = Math.min(3.0F, wide / 0.6F);
        double facing = Math.atan2(at.z - feet.z, at.x - feet.x); // heading from the foe toward the body
        // The mark's height follows the body's middle but is held between 25% and 80% of the foe's
        // height.
        double level = Mth.clamp(at.y + tall * 0.5D, feet.y + high * 0.25D, feet.y + high * 0.8D);
        float round = wide * 0.5F + 0.03F * size;
        Vec3 touch = charOnFoe(feet, round, facing, level); // where the wound meets the hide
        // The distance to the unseen body's middle must be at least 1.5, or the char would sit in
        // front of the camera.
        if (!frame.bodyShown() && touch.distanceTo(at.add(0.0D, tall * 0.5D, 0.0D)) < CLEAR_OF_OWN_EYES) {
            return; // keep the char off the camera of an unseen body
        }
        float spent = 1.0F - hit;
        // Alpha stays full until spent reaches 0.65, then fades to 0 at spent 1, when the hurt
        // time runs out.
        float alpha = frame.strength() * (1.0F - smooth((spent - 0.65F) / 0.35F)); // dies as the strike cools
        if (alpha < 0.02F) {
            return;
        }
        VertexConsumer buf = frame.b();
        Vec3 cam = frame.cam();

        // The char is fully spread once 70% of the hurt time has passed.
        float spread = smooth(spent / 0.7F); // the char spreads as the hit fades
        if (spread > 0.05F) {
            // The angular span is capped at 1.3 rad so the mark never wraps far around a thin foe.
            double spanA = Math.min(1.3D, 0.36D * size / round) * spread; // angular span on the foe's circle
            double spanY = Math.min(high * 0.3D, 0.45D * size) * spread;
            int seed = foe.getId();
            // a dark char blot at the wound
            FxGeometry.puff(buf, cam, frame.L(), frame.U(), touch.x, touch.y, touch.z,
                    (float) Math.max(spanA * round, spanY) * 1.1F, CHAR_DEEP, CHAR_DEEP,
                    0.40F * alpha, 14);
            for (int c = 0; c < 3; c += 1) { // three veins running out from the wound
                // The three veins are spaced a third of a turn apart, each nudged by up to 0.8
                // rad. Keying on the foe id keeps the pattern steady from frame to frame.
                double th = c * ((float) (Math.PI * 2) / 3.0F) + SustainKit.hash(seed, c, 103) * 0.8D;
                Vec3[] vein = new Vec3[3];
                for (int n = 0; n < 3; n += 1) { // the middle node bends a touch off the heading
                    double out = 0.12D + 0.3D * n;
                    double bend = n == 1 ? 0.5D * (SustainKit.hash(seed, c, 104) - 0.5D) : 0.0D;
                    vein[n] = charOnFoe(feet, round, facing + Math.cos(th + bend) * spanA * out,
                            level + Math.sin(th + bend) * spanY * out);
                }
                FxGeometry.ribbon(buf, cam, frame.L(), frame.U(), vein, 0.07F * size, 0.03F * size,
                        CHAR_EMBER, CHAR_DEEP, 0.80F * alpha, 0.55F * alpha);
            }

            // the glowing border: a closed ring whose outline wobbles over time
            Vec3[] edge = new Vec3[13];
            float[] widths = new float[13];
            float[] haloWidths = new float[13];
            int[] colors = new int[13];
            float[] alphas = new float[13];
            float[] haloAlphas = new float[13];
            // Thirteen points go in twelve node angles. The last point repeats the first so the
            // strand closes.
            for (int m = 0; m <= 12; m += 1) { // index 12 repeats 0 to close the ring
                int k = m % 12;
                double th = k * (TAU / BURN_NODES);
                double lobe = 0.78D + 0.15D * Math.sin(th * 3.0D + seed)
                        + 0.07D * Math.sin(th * 5.0D + seed * 0.7D + clock * 0.35D);
                edge[m] = charOnFoe(feet, round, facing + Math.cos(th) * spanA * lobe,
                        level + Math.sin(th) * spanY * lobe);
                float flick = 0.5F + 0.5F * Mth.sin(clock * 0.9F + k * 1.7F);
                widths[m] = (0.07F + 0.04F * flick) * size;
                haloWidths[m] = widths[m] * 2.6F;
                colors[m] = FxGeometry.lerpColor(CHAR_EMBER, FLARE_WHITE, 0.2F + 0.4F * flick * hit);
                alphas[m] = 0.95F * alpha;
                haloAlphas[m] = 0.42F * alpha;
            }
            FxGeometry.softStrand(buf, cam, frame.L(), frame.U(), edge, haloWidths, colors, haloAlphas);
            FxGeometry.strand(buf, cam, frame.L(), frame.U(), edge, widths, colors, alphas);
        }

        // The sear fades out over the first 35% of the hurt time.
        float sear = 1.0F - smooth(spent / 0.35F); // a bright sear right after the hit
        if (sear > 0.02F) {
            FxGeometry.sphereBand(buf, cam, touch, UP, (0.06F + 0.06F * sear) * size, -Mth.HALF_PI,
                    Mth.HALF_PI, 3, 8, FLARE_GOLD, FLARE_WHITE, 0.95F * sear * alpha, 0.95F * sear * alpha);
        }
    }

    /** A point on the foe's cylinder: `round` out from the feet at `heading`, at height `y`. */
    private static Vec3 charOnFoe(Vec3 feet, float round, double heading, double y) {
        return new Vec3(feet.x + Math.cos(heading) * round, y, feet.z + Math.sin(heading) * round);
    }

    // =======================================================================
    //  WARMTH
    // =======================================================================

    static void warmth(SustainFrame frame) {
        float age = warmthAge(frame);
        Entity entity = frame.body();
        Vec3 at = frame.at();
        float width = Math.max(0.6F, entity.getBbWidth());
        float tall = Math.max(0.6F, entity.getBbHeight());
        float grow = Math.min(3.0F, width / 0.6F);
        boolean seen = frame.bodyShown();
        float clock = frame.clock();
        float pt = frame.partialTick();

        // An unseen body uses its view yaw rather than its body yaw, turned a further 0.55 rad so
        // the hearth stays off to the side.
        float degrees = seen && entity instanceof LivingEntity living
                ? Mth.rotLerp(pt, living.yBodyRotO, living.yBodyRot)
                : Mth.rotLerp(pt, entity.yRotO, entity.getYRot());
        double yaw = Math.toRadians(degrees) + (seen ? 0.0D : HEARTH_OWN_TURN);
        // A yaw of 0 faces +Z and a yaw of 90° faces -X.
        Vec3 fwd = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw)); // Minecraft's own forward vector
        double bob = 0.05D * grow * Mth.sin(clock * 0.11F); // a slow gentle bob
        float out = seen ? width * 0.5F + 0.42F * grow : HEARTH_OWN_OUT;
        Vec3 hearth = seen
                ? at.add(fwd.scale(out)).add(0.0D, tall * 0.42D + bob, 0.0D)
                : at.add(fwd.scale(out)).add(0.0D, HEARTH_OWN_LOW + bob, 0.0D); // kept low, out of the view

        // the cull box covers the warm pool on the ground and the hearth in front of the body
        float pool = width * 0.5F + 0.75F * grow;
        double span = Math.max(pool, out + 0.6F * grow) + 1.0D;
        double pit = at.y - 2.0D;
        if (!FxGeometry.visible(at.x - span, pit, at.z - span,
                at.x + span, at.y + tall + 2.0D, at.z + span)) {
            return;
        }

        float ending = frame.ending();
        float intensity = frame.strength();
        // uneven flicker from two beating sines
        float flutter = 0.5F + 0.5F * Mth.sin(clock * 1.7F) * Mth.sin(clock * 0.77F + 1.1F);
        // Gutter is 1 while not ending. At full ending it drops to between 0.4 and 0.64, depending
        // on flutter.
        float gutter = 1.0F - 0.6F * ending * (0.6F + 0.4F * flutter);
        Vec3 middle = at.add(0.0D, tall * 0.5D, 0.0D);

        float lean = 0.0F;  // how far the flame leans toward the body
        float bloom = 0.0F;
        for (int k = 1; k <= MENDS; k += 1) {
            // Mends fall at ages 20, 40, 60 and 80, and each wash lasts 12 ticks. For example, age
            // 45 gives v = 5/12 ≈ 0.42 for the second mend. After the fourth mend, no more washes
            // come until the clock restarts.
            float v = (age - k * MEND_EVERY) / WASH_TICKS; // every mend gets its own wash of light
            if (v < 0.0F || v >= 1.0F) {
                continue;
            }
            // Lean peaks at v = 0.3125, where v*1.6 is 0.5, and is back to 0 from v = 0.625 on.
            // Overlapping washes take the maximum, not the sum.
            lean = Math.max(lean, Mth.sin(Mth.PI * Math.min(1.0F, v * 1.6F)));
            bloom = Math.max(bloom, 1.0F - v);
            if (seen) {
                warmthWash(frame, at, hearth, width, tall, grow, v, intensity);
            }
        }

        if (seen) {
            // the warm pool on the ground
            double ground = SustainKit.groundNear(frame.level(), at.x, at.y, at.z);
            double floor = Double.isNaN(ground) ? at.y : ground;
            float coals = 0.5F + 0.5F * Mth.sin(clock * 0.9F + 0.6F * Mth.sin(clock * 0.37F));
            FxGeometry.disc(frame.b(), frame.cam(), new Vec3(at.x, floor + 0.03D, at.z), UP,
                    pool * (0.94F + 0.06F * coals), 18, HEARTH_GOLD, HEARTH_PEACH,
                    (0.36F + 0.12F * coals + 0.3F * bloom) * intensity * gutter, 0.0F);
        }

        hearthFlame(frame, hearth, middle, grow, clock, intensity, ending, gutter * (seen ? 1.0F : 0.8F),
                lean, bloom);
    }

    /**
     * The hearth: three coal plates under a small flame with two flanking flames and a soft glow.
     * Mends make the flame taller and lean it toward the body.
     */
    private static void hearthFlame(SustainFrame frame, Vec3 hearth, Vec3 middle, float grow, float clock,
                                    float intensity, float ending, float gutter, float lean, float bloom) {
        VertexConsumer buf = frame.b();
        Vec3 cam = frame.cam();
        Vec3 in = new Vec3(middle.x - hearth.x, 0.0D, middle.z - hearth.z);
        in = in.lengthSqr() < 1.0e-6D ? Vec3.ZERO : in.normalize();
        Vec3 across = new Vec3(-in.z, 0.0D, in.x);

        // A fresh mend can lift the coals back toward their hot colours while the flame is ending.
        // The min caps glow at 1.
        float glow = Math.min(1.0F, 1.0F - 0.7F * ending + 0.5F * bloom);
        int coalRim = FxGeometry.lerpColor(HEARTH_ROSE, HEARTH_COAL, glow);
        int coalCore = FxGeometry.lerpColor(HEARTH_GOLD, HEARTH_WHITE, glow);
        for (int c = 0; c < 3; c += 1) {
            double angle = c * ((float) (Math.PI * 2) / 3.0F) + 0.4D; // three coals in a triangle
            Vec3 pos = hearth.add(Math.cos(angle) * 0.075D * grow, -0.02D * grow * c,
                    Math.sin(angle) * 0.075D * grow);
            Vec3 axis = new Vec3(Math.cos(angle) * 0.6D, 1.0D, Math.sin(angle) * 0.6D); // leans outward
            FxGeometry.plate(buf, cam, pos, axis, across, 0.085F * grow, 0.05F * grow, 0.03F * grow, 6,
                    coalRim, coalCore, 0.92F * intensity);
        }

        float breath = 0.88F + 0.12F * Mth.sin(clock * 0.23F);
        float lift = (1.0F + 0.35F * bloom + 0.25F * lean) * gutter * breath;
        float main = 0.72F * grow * lift;
        FxGeometry.flameLick(buf, cam, frame.L(), frame.U(), hearth.x, hearth.y + 0.03D * grow, hearth.z,
                main, 0.34F * grow, (float) (in.x * main * 0.55D * lean), (float) (in.z * main * 0.55D * lean),
                HEARTH_WHITE, HEARTH_GOLD, HEARTH_ROSE, 0.86F * intensity, clock * 0.45F, 7);
        for (int s = -1; s <= 1; s += 2) { // two smaller flames flanking it
            float h = 0.46F * grow * lift * (0.9F + 0.1F * Mth.sin(clock * 0.6F + s));
            Vec3 foot = hearth.add(across.scale(s * 0.08D * grow));
            FxGeometry.flameLick(buf, cam, frame.L(), frame.U(), foot.x, foot.y, foot.z, h, 0.24F * grow,
                    (float) (across.x * s * h * 0.3D + in.x * h * 0.5D * lean),
                    (float) (across.z * s * h * 0.3D + in.z * h * 0.5D * lean),
                    HEARTH_GOLD, HEARTH_PEACH, HEARTH_ROSE, 0.78F * intensity,
                    clock * 0.55F + s * 1.9F, 6);
        }
        FxGeometry.puff(buf, cam, frame.L(), frame.U(), hearth.x, hearth.y + main * 0.35D, hearth.z,
                (0.42F + 0.18F * bloom) * grow, HEARTH_GOLD, HEARTH_PEACH,
                (0.30F + 0.25F * bloom) * intensity * gutter, 14); // soft glow around the flame
    }

    /**
     * One mend's wash: soft tongues of warm light climbing the body on the hearth's side, fanned
     * across it, the middle ones rising first.
     */
    private static void warmthWash(SustainFrame frame, Vec3 at, Vec3 hearth, float width, float tall,
                                   float grow, float v, float intensity) {
        double facing = Math.atan2(hearth.z - at.z, hearth.x - at.x); // centred on the hearth's side
        float r = width * 0.5F + 0.05F * grow;
        float climb = smooth(v / 0.55F);
        float fade = 1.0F - smooth((v - 0.5F) / 0.5F);
        // These arrays are shared by every tongue. Each tongue rewrites all WASH_NODES entries
        // before its strand is drawn.
        Vec3[] pts = new Vec3[WASH_NODES];
        float[] widths = new float[WASH_NODES];
        int[] colors = new int[WASH_NODES];
        float[] alphas = new float[WASH_NODES];
        for (int s = 0; s < WASH_TONGUES; s += 1) {
            // With five tongues, k takes the values -1, -0.5, 0, 0.5 and 1.
            float k = s / (float) (WASH_TONGUES - 1) * 2.0F - 1.0F; // -1..1 across the fan
            float outer = Math.abs(k);
            float lag = 0.3F * (1.0F - outer);
            // The middle tongue lags by 0.3 and the outer ones not at all. Dividing by 1 - lag
            // still brings every tongue to full reach when climb reaches 1.
            float reach = Mth.clamp((climb - lag) / (1.0F - lag), 0.0F, 1.0F);
            if (reach < 0.03F) {
                continue;
            }
            float top = reach * (0.6F + 0.24F * (1.0F - outer));
            for (int j = 0; j < WASH_NODES; j += 1) {
                float t = j / (float) (WASH_NODES - 1);
                double angle = facing + k * (0.95D + 0.35D * t * t);
                pts[j] = new Vec3(at.x + Math.cos(angle) * r, at.y + top * t * tall,
                        at.z + Math.sin(angle) * r);
                widths[j] = (0.24F - 0.10F * t) * grow;
                colors[j] = t < 0.6F
                        ? FxGeometry.lerpColor(HEARTH_ROSE, HEARTH_GOLD, t / 0.6F)
                        : FxGeometry.lerpColor(HEARTH_GOLD, HEARTH_WHITE, (t - 0.6F) / 0.4F);
                alphas[j] = (0.5F + 0.45F * t) * fade * intensity;
            }
            FxGeometry.softStrand(frame.b(), frame.cam(), frame.L(), frame.U(), pts, widths, colors, alphas);
        }
    }

    /** Ticks since this flame was first seen without a gap — the warmth's own clock. */
    private static float warmthAge(SustainFrame frame) {
        float clock = frame.clock();
        int id = frame.body().getId();
        float[] seen = WARMTH_SEEN.get(id);
        // The clock restarts when this id is new, when the frame clock went backwards, or when the
        // flame went unseen for more than 24 ticks. A restarted flame has age 0, so its first mend
        // wash comes 20 ticks later.
        if (seen == null || clock < seen[1] || clock - seen[1] > 24.0F) {
            // The map is pruned only once it holds more than 32 ids. Pruning drops entries whose
            // clock went backwards or that were last seen over 40 ticks ago. It runs before the
            // put, so the entry about to be stored is never dropped.
            if (WARMTH_SEEN.size() > 32) {
                WARMTH_SEEN.values().removeIf(v -> clock < v[1] || clock - v[1] > 40.0F);
            }
            seen = new float[]{clock, clock};
            WARMTH_SEEN.put(id, seen);
        }
        // The last-seen time is refreshed on every call, including the call that created the
        // entry. This is how a gap of 24 ticks or less keeps the same first-seen time.
        seen[1] = clock;
        return clock - seen[0];
    }

    // =======================================================================
    //  SHARED HELPERS
    // =======================================================================

    /** 1 the blow this moment → 0 it has faded; 0 when the body isn't hurt. */
    private static float struck(SustainFrame frame) {
        if (frame.body() instanceof LivingEntity living && living.hurtTime > 0) {
            // Hurt time counts down, so subtracting the partial tick smooths the decay between
            // ticks. The max of 1 guards a hurt duration of 0.
            return Mth.clamp((living.hurtTime - frame.partialTick()) / Math.max(1, living.hurtDuration),
                    0.0F, 1.0F);
        }
        return 0.0F;
    }

    /**
     * The living, non-player entity that directly dealt the last hit while the body is still hurt,
     * if it is alive and not the body itself.
     */
    private static LivingEntity striker(SustainFrame frame) {
        if (!(frame.body() instanceof LivingEntity living) || living.hurtTime <= 0) {
            return null;
        }
        DamageSource source = living.getLastDamageSource();
        if (source == null) {
            return null;
        }
        if (source.getDirectEntity() instanceof LivingEntity foe
                && !(foe instanceof Player) && foe != living && foe.isAlive()) {
            return foe;
        }
        return null;
    }

    /** Smoothstep of t clamped to 0..1. */
    private static float smooth(float t) {
        t = Mth.clamp(t, 0.0F, 1.0F);
        // Smoothstep returns 0 for t <= 0 and 1 for t >= 1, with a flat start and end in between.
        return t * t * (3.0F - 2.0F * t);
    }

}
