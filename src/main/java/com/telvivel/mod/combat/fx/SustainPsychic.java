/*
 * Draws five psychic sustain effects, each a package-private static entry point that takes one
 * SustainFrame and emits its geometry through FxGeometry. Every entry point reads position, body,
 * clock, strength, ending and pulse timing from the frame, and returns early when
 * FxGeometry.visible rejects its bounding box. It then picks a third- or first-person layout from
 * f.bodyShown(). The class keeps no mutable state: per-element variation comes from
 * SustainKit.hash calls seeded by indices, entity ids and fixed salts, and no random source is
 * used. The shared helpers at the bottom supply easing, angle wrapping, interpolated yaw and
 * hurt-time readings (struck, striker, blowFrom), which the precognition and barrier effects react
 * to.
 */
package com.telvivel.mod.combat.fx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Psychic sustain effects: {@link #precognition}, {@link #dominate}, {@link #transcendence},
 * {@link #barrierField} and {@link #mindFracture}.
 */
final class SustainPsychic {

    /**
     * Holder of static drawing routines only; no instances are made.
     */
    private SustainPsychic() {}

    // -- precognition --------------------------------------------------------------------------

    private static final int VISIONS = 3;
    /**
     * Length of one vision cycle in clock units. Each vision is offset by a third of a cycle, so
     * at clock 14 the three visions sit at p = 0.5, 0.833 and 1.167.
     */
    private static final float VISION_TICKS = 28f;
    /**
     * Marks within a cycle fraction q. The path reveals over the first 0.28, the pane swings over
     * during the first 0.30, and the dart flies from 0.20 to 0.76. The impact shards and pane
     * flare use the remaining 0.24.
     */
    private static final float GLIMPSE = 0.28f;
    private static final float PANE_MOVE = 0.30f;
    private static final float LAUNCH = 0.20f;
    private static final float MEET = 0.76f;
    /**
     * Extra distance past the pane shell where a path starts, multiplied per cycle by 0.85 plus
     * 0.30 times a hash.
     */
    private static final float VISION_REACH = 3.2f;
    private static final int PATH_NODES = 11;
    private static final int PANE_NODES = 9;
    private static final int GLASS = 0xFFF2D4FF;
    private static final int GLASS_DEEP = 0xFF9E7BE8;
    private static final int RIM = 0xFFFFF4FC;
    private static final int VISION = 0xFF9C7CFF;
    private static final int VISION_DEEP = 0xFF5B3FC4;
    private static final int VISION_EDGE = 0xFFE4DAFF;
    private static final int PATH = 0xFFB9A4FF;
    private static final int REBOUND = 0xFFFF5FAE;
    private static final int REBOUND_CORE = 0xFFFFE2F1;

    // -- dominate ------------------------------------------------------------------------------

    private static final float DOMINION = 8f;
    /**
     * Cap on held enemies; the rest are ignored even when in range.
     */
    private static final int MAX_MINDS = 8;
    /**
     * Evenly spaced bearings for strings. A bearing is skipped when a held enemy lies within half
     * a spacing of it.
     */
    private static final int LINES = 7;
    private static final int LINE_NODES = 12;
    /**
     * The surge value is sincePulse divided by this, so the surge reaches the far end of a string
     * six units after a pulse.
     */
    private static final float SURGE_TICKS = 6f;
    /**
     * Height of a hook's eye above the ground found under it.
     */
    private static final float HOOK_EYE = 1.05f;
    private static final int CONTROL = 0xFFE5579F;
    private static final int CONTROL_DEEP = 0xFF8E2468;
    private static final int CONTROL_TRIM = 0xFFFFC8E4;
    private static final int STRING = 0xFFFF62AE;
    private static final int STRING_DEEP = 0xFFB02A78;
    private static final int STRING_CORE = 0xFFFFE4F2;
    private static final int THREAD = 0xFFFF9FD0;
    private static final int KNOT = 0xFFFFEAF5;
    private static final int HOOK = 0xFFF26DB4;

    // -- transcendence -------------------------------------------------------------------------

    private static final int INFINITY_NODES = 36;
    /**
     * Clock units per comet lap around the ground figure and the nimbus.
     */
    private static final float LOOP_TICKS = 44f;
    private static final int TAIL_NODES = 9;
    private static final float TAIL_SPAN = 0.12f;
    private static final int NIMBUS_NODES = 25;
    /**
     * Half-size of the cube searched for recently hurt entities.
     */
    private static final double ECHO_REACH = 14;
    /**
     * Counts only victims that pass every filter in echoCuts, not every entity found.
     */
    private static final int MAX_ECHO_CUTS = 6;
    private static final int CUT_NODES = 9;
    private static final int ASTRAL = 0xFF9A6BFF;
    private static final int ASTRAL_CORE = 0xFFF6EEFF;
    private static final int COMET = 0xFFFFF6FC;
    private static final int COMET_GLOW = 0xFFFF7FCB;
    private static final int TWIN = 0xFFEADFFF;
    private static final int TWIN_GLOW = 0xFFA77BFF;

    // -- barrierField --------------------------------------------------------------------------

    private static final int STASIS_BUBBLES = 5;
    private static final float BUD_TICKS = 8f;
    private static final int SWIRL_NODES = 7;
    /**
     * Flakes per popping bubble. The flake hash index is index * 8 + k, so up to 8 flakes per
     * bubble get distinct seeds.
     */
    private static final int POP_FLAKES = 5;
    private static final int STASIS_FILM = 0xFF9FE4FF;
    private static final int STASIS_ROSE = 0xFFFF8CD0;
    private static final int STASIS_DEEP = 0xFF7440D2;
    private static final int STASIS_CORE = 0xFFFFF0F8;
    private static final int STASIS_GLINT = 0xFFFFF7FC;
    private static final int FROZEN_BLOW = 0xFFFF4FA8;

    // -- mindFracture --------------------------------------------------------------------------

    private static final int SPLIT_RINGS = 3;
    private static final int SPLIT_SIDES = 12;
    /**
     * Cracks per shell half. half() numbers cracks j + side * 3, which stays distinct for both
     * halves only while this is 3.
     */
    private static final int CRAZE_LINES = 3;
    private static final int CRAZE_NODES = 5;
    private static final int FAULT_NODES = 7;
    private static final int GLASS_SHARDS = 7;
    private static final int MIND_GLASS = 0xFFBFD9FF;
    private static final int MIND_LILAC = 0xFFCDAEFF;
    private static final int MIND_CORE = 0xFFFFF3FB;
    private static final int MIND_VIOLET = 0xFF8C52F2;
    private static final int MIND_DEEP = 0xFF4A2CA6;

    /**
     * Float copies of the circle constants, for Mth.sin and the float-valued sphereBand limits.
     */
    private static final float PI = (float) Math.PI;
    private static final float TAU = PI * 2f;
    private static final float HALF_PI = PI * 0.5f;
    /**
     * Shared vertical axis for sphere bands, flake curls and disc normals.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** Horizontal distance from the wearer inside which first-person strokes are faded out. */
    private static final float CLEAR_OF_OWN_EYES = 1.5f;

    /**
     * Three visions wander in toward the wearer and meet glass panes standing around them; a
     * recent attacker gets a rebound shot fired back at it.
     */
    static void precognition(SustainFrame f) {
        Vec3 at = f.at();
        Entity body = f.body();
        // Floored at 0.6 so narrow bodies still get scale 1 and a shell of at least 0.9.
        float width = Math.max(0.6f, body.getBbWidth());
        float height = body.getBbHeight();
        boolean bodyShown = f.bodyShown();

        // The panes stand just outside the wearer's own box.
        double shell = bodyShown ? width * 0.5 + 0.6 : 1.8;
        // Culling half-size: shell plus VISION_REACH plus a 1.5 margin. A 0.9 shell gives 5.6.
        double reach = shell + VISION_REACH + 1.5;
        if (!FxGeometry.visible(at.x - reach, at.y - 1.5, at.z - reach,
                at.x + reach, at.y + height + 2.0, at.z + reach)) return;

        float time = f.clock();
        float life = f.ending();
        // Product of two sines at unrelated rates, mapped into 0..1. At ending 1 and look 1,
        // strength drops to 45 percent, and it varies irregularly between that and full.
        float look = 0.5f + 0.5f * Mth.sin(time * 2.4f) * Mth.sin(time * 0.83f + 0.6f);
        float strength = f.strength() * (1f - 0.55f * life * look);    // flickers while ending

        // Visual size factor between 1 and 3 (width is already at least 0.6). It widens strokes
        // through its square root.
        float scale = Math.min(3f, width / 0.6f);
        // Example: height 1.8 gives a pane 1.44 tall and 0.432 wide. First person uses a fixed 0.8
        // tall pane.
        float paneHeight = bodyShown ? Math.max(1f, height * 0.8f) : 0.8f;
        float paneWidth = paneHeight * 0.3f;
        // Third-person pane centre sits at 55 percent of the body height, but never lower than
        // half the pane plus 0.05, so the pane's bottom tip clears the feet. Height 1.8 gives
        // max(0.99, 0.77) = 0.99.
        double paneY = at.y + (bodyShown ? Math.max(height * 0.55f, paneHeight * 0.5f + 0.05f)
                : height * 0.28f);
        // Adding a quarter turn makes (cos, sin) of the angle equal the game's horizontal facing
        // vector.
        double heading = viewYaw(body, f.partialTick()) + Math.PI / 2;

        for (int v = 0; v < VISIONS; v++) {
            // Example at time 35 for vision 1: p = 1.25 + 0.333 = 1.583, so cycle 1 and q = 0.583.
            // The integer cycle reseeds the vision's bearing and jitter each lap.
            float p = time / VISION_TICKS + v / (float) VISIONS;
            int cycle = Mth.floor(p);
            float q = p - cycle;
            double angle = visionAngle(v, cycle, bodyShown, heading, time);
            // The previous cycle's bearing is where the old vision met its pane. Starting the
            // swing from there keeps the pane from jumping when a new cycle begins.
            double prev = visionAngle(v, cycle - 1, bodyShown, heading, time);
            // The pane swings over from the previous bearing early in each cycle.
            double lockAngle = prev + wrap(angle - prev) * ease(Math.min(1f, q / PANE_MOVE));
            // Both are zero before MEET. After it, launch rises linearly to 1 at cycle end and
            // focus decays from 1: at q = 0.88, launch is 0.5 and focus is exp(-2.5), about 0.08,
            // so the pane flares briefly on impact.
            float launch = q < MEET ? 0f : (q - MEET) / (1f - MEET);
            float focus = q < MEET ? 0f : (float) Math.exp(-launch * 5.0);
            // The meeting height is jittered per cycle only in third person. In first person the
            // path always ends at pane centre height.
            double targetY = paneY + (bodyShown
                    ? (SustainKit.hash(v, cycle, 43) - 0.5f) * paneHeight * 0.4f : 0f);

            // The vision fades to half strength at full ending, while the pane receives the raw
            // strength and life and handles its own fading.
            vision(f, at, angle, shell, targetY, q, launch, v, cycle, scale, strength * (1f - 0.5f * life));
            pane(f, at, lockAngle, shell, paneY, paneHeight, paneWidth, focus, strength, life, v);
        }

        // A rebound is drawn only while the wearer's hurt animation runs and the direct damager is
        // a living enemy.
        LivingEntity striker = striker(f);
        if (striker != null) {
            rebound(f, at, striker, shell, paneY, paneHeight, paneWidth, struck(f), strength, life);
        }
    }

    // Spread evenly around the wearer in third person; fanned ahead of the view in first person.
    private static double visionAngle(int v, int cycle, boolean bodyShown, double heading, float time) {
        // Third person puts the three visions 120 degrees apart, with per-cycle jitter and a slow
        // drift. First person centres them on the view: vision 0 at -0.7 rad, 1 on the heading and
        // 2 at +0.7 rad, with smaller jitter.
        float seed = SustainKit.hash(v, cycle, 41) - 0.5f;
        return bodyShown
                ? v * (TAU / VISIONS) + seed * 1.7 + time * 0.004
                : heading + (v - 1) * 0.7 + seed * 0.45;
    }

    /** A dashed path that draws in toward the pane, an arrowhead that travels it, and a burst of
     *  shards where it meets the pane. */
    private static void vision(SustainFrame f, Vec3 at, double angle, double shell,
                               double paneY, float q, float launch, int v, int cycle, float scale, float life) {
        // Everything in the vision fades out over the post-impact part of the cycle as launch goes
        // to 1.
        float gone = 1f - launch;
        if (life * gone < 0.02f) return;
        // f is the outward bearing and s is the same bearing turned a quarter turn horizontally,
        // used for the sideways bow.
        double fx = Math.cos(angle);
        double fz = Math.sin(angle);
        double sx = -fz;
        double sz = fx;
        double start = shell + VISION_REACH * (0.85f + 0.30f * SustainKit.hash(v, cycle, 44));
        double side = (SustainKit.hash(v, cycle, 45) - 0.35f) * 1.4f;   // height offset at the far end
        double arc = (SustainKit.hash(v, cycle, 46) - 0.5f) * 1.6f;     // sideways bow of the path
        // The reveal completes once q reaches GLIMPSE; before that only the pane end of the path
        // is drawn.
        float progress = Math.min(1f, q / GLIMPSE);
        // Advances once every 2.5 clock units, shifting the dash pattern by one segment each step.
        int tick = Mth.floor(f.clock() * 0.4f);
        float thick = 0.14f * Mth.sqrt(scale);

        Vec3[] points = new Vec3[PATH_NODES];
        float[] widths = new float[PATH_NODES];
        int[] colours = new int[PATH_NODES];
        float[] alphas = new float[PATH_NODES];
        boolean[] segOn = new boolean[PATH_NODES - 1];
        for (int i = 0; i < PATH_NODES; i++) {
            float t = i / (float) (PATH_NODES - 1);
            points[i] = along(at, fx, fz, sx, sz, start, shell, paneY, side, arc, t);
            widths[i] = thick;
            colours[i] = FxGeometry.lerpColor(PATH, VISION_EDGE, t);
            // The path reveals itself from the pane end outward.
            alphas[i] = 0.62f * life * gone * Mth.clamp((t - 1f + progress) / 0.12f, 0f, 1f);
            // One segment in three is off. floorMod keeps the remainder non-negative once tick
            // exceeds i.
            if (i < PATH_NODES - 1) segOn[i] = Math.floorMod(i - tick, 3) != 0;   // dashes creep along
        }
        FxGeometry.softStrandSpans(f.b(), f.cam(), f.L(), f.U(), points, widths, colours, alphas, segOn);

        // The dart appears only after LAUNCH; until then just the dashed path is drawn.
        if (q < LAUNCH) return;
        // travel runs 0..1 between LAUNCH and MEET; the quadratic ease maps travel 0.5 to go 0.75.
        float travel = Math.min(1f, (q - LAUNCH) / (MEET - LAUNCH));
        float go = 1f - (1f - travel) * (1f - travel);   // eased so it bursts off the start
        Vec3 head = along(at, fx, fz, sx, sz, start, shell, paneY, side, arc, go);
        // Sampling 0.05 further back along the path gives the direction of motion. At go = 0 both
        // samples coincide, so a tiny length falls back to the inward bearing.
        Vec3 prevHead = along(at, fx, fz, sx, sz, start, shell, paneY, side, arc, Math.max(0f, go - 0.05f));
        Vec3 dart = head.subtract(prevHead);
        double dartLen = dart.length();
        Vec3 forward = dartLen < 1e-4 ? new Vec3(-fx, 0, -fz) : dart.scale(1.0 / dartLen);

        float scl = Mth.sqrt(scale);
        if (q < MEET) {
            // The dart fades in over the first fifth of its flight.
            float la = 0.82f * life * Math.min(1f, travel * 5f);
            Vec3 tail = head.subtract(forward.scale(0.95f * scl));
            Vec3 fold = tail.add(head).scale(0.5);
            FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), fold.x, fold.y, fold.z,
                    0.45f * scl, VISION, VISION_DEEP, 0.30f * la, 12);
            // Offset on the side the path bows toward, handed to fang with the tail and head.
            Vec3 weave = new Vec3(sx, 0, sz).scale(arc > 0 ? 0.1 : -0.1);
            FxGeometry.fang(f.b(), f.cam(), tail, head, weave, 0.17f * scl, VISION, la);
            return;
        }
        // Impact: three shards thrown back off the pane.
        float la = 0.75f * life * gone;
        for (int s = 0; s < 3; s++) {
            double spread = (s - 1) * 0.55;
            Vec3 out = new Vec3(-forward.x + sx * spread, -forward.y + (s == 1 ? 0.45 : -0.15),
                    -forward.z + sz * spread).normalize();
            Vec3 from = head.add(out.scale((0.15 + 0.85 * launch) * scl));
            FxGeometry.shard(f.b(), f.cam(), from,
                    from.add(out.scale(0.30 * scl * gone)), 0.07f * scl, VISION_DEEP, VISION_EDGE, la);
        }
    }

    /**
     * Point on the path at t: t = 0 is the start distance with the far-end height offset, t = 1 is
     * the shell at paneY. At t = 0.5 the distance is halfway, the sideways bow is at its full arc,
     * and the height offset is side times 0.25.
     */
    private static Vec3 along(Vec3 at, double fx, double fz, double sx, double sz, double start,
                              double shell, double paneY, double side, double arc, float t) {
        double dist = start + (shell - start) * t;
        double wave = arc * Mth.sin(PI * t);   // bows out to one side and back in
        double y = paneY + side * (1f - t) * (1f - t);
        return new Vec3(at.x + fx * dist + sx * wave, y, at.z + fz * dist + sz * wave);
    }

    /** One lens-shaped glass pane with glowing rims and a gleam sweeping across it; the rims
     *  crack away as the effect ends. */
    private static void pane(SustainFrame f, Vec3 at, double angle, double shell,
                             double paneY, float paneHeight, float paneWidth,
                             float focus, float strength, float life, int v) {
        // across is horizontal and perpendicular to the bearing, so the pane stands upright,
        // facing the wearer.
        double fx = Math.cos(angle);
        double fz = Math.sin(angle);
        Vec3 across = new Vec3(-fz, 0, fx);
        Vec3 at2 = new Vec3(at.x + fx * shell, paneY, at.z + fz * shell);
        float spread = f.bodyShown() ? 0.6f : 0.46f;
        // Example: third person, strength 1, focus 1, life 0 gives 0.6 * 1.7 = 1.02, capped at 1.
        // Full ending halves the opacity.
        float opacity = Math.min(1f, spread * strength * (1f + 0.7f * focus) * (1f - 0.5f * life));
        // Rim thickness scales with pane height but never drops below 0.10.
        float frame = Math.max(0.10f, paneHeight * 0.075f);

        Vec3[] sheet = new Vec3[PANE_NODES];
        Vec3[] sweep = new Vec3[PANE_NODES];
        float[] half = new float[PANE_NODES];
        int[] bodyCol = new int[PANE_NODES];
        float[] bodyA = new float[PANE_NODES];
        Vec3[] railL = new Vec3[PANE_NODES];
        Vec3[] railR = new Vec3[PANE_NODES];
        float[] railW = new float[PANE_NODES];
        float[] glow = new float[PANE_NODES];
        int[] frameCol = new int[PANE_NODES];
        float[] frameA = new float[PANE_NODES];
        float[] glowA = new float[PANE_NODES];
        // Nodes run bottom to top. The lens profile sets each node's half-width, giving the pane
        // its pointed tips.
        for (int j = 0; j < PANE_NODES; j++) {
            float u = j / (float) (PANE_NODES - 1);
            float lens = paneWidth * paneLens(u);
            Vec3 base = at2.add(0, paneHeight * (u - 0.5f), 0);
            sheet[j] = base;
            sweep[j] = across;
            half[j] = lens;
            bodyCol[j] = FxGeometry.lerpColor(GLASS_DEEP, GLASS, arch(u));
            bodyA[j] = opacity;
            railL[j] = base.add(across.scale(-lens));
            railR[j] = base.add(across.scale(lens));
            // Rim nodes drop out one by one as the effect ends.
            boolean cracked = SustainKit.hash(j, v, 51) < life * 0.85f;
            railW[j] = frame * (1f + 0.6f * focus);
            glow[j] = frame * 3.0f * (1f + 0.5f * focus);
            frameCol[j] = FxGeometry.lerpColor(GLASS, RIM, 0.5f + 0.5f * focus);
            frameA[j] = cracked ? 0f : 0.92f * strength;
            glowA[j] = cracked ? 0f : 0.42f * strength * (1f + 0.8f * focus);
        }
        // The body sheet is drawn first, then the wide glow rails, then the thin core rails on
        // top.
        FxGeometry.sheet(f.b(), f.cam(), sheet, sweep, half, bodyCol, bodyA);
        FxGeometry.softStrand(f.b(), f.cam(), f.L(), f.U(), railL, glow, frameCol, glowA);
        FxGeometry.softStrand(f.b(), f.cam(), f.L(), f.U(), railR, glow, frameCol, glowA);
        FxGeometry.strand(f.b(), f.cam(), f.L(), f.U(), railL, railW, frameCol, frameA);
        FxGeometry.strand(f.b(), f.cam(), f.L(), f.U(), railR, railW, frameCol, frameA);

        // A reflection sweeping tip to tip across the glass.
        float g = Mth.frac(f.clock() * 0.025f + v * 0.37f);
        // Width follows the lens profile, so the gleam stays inside the pane outline.
        float w = paneWidth * paneLens(g) * 0.8f;
        // Zero at both tips through arch, and gone entirely at full ending.
        float reflect = 0.7f * strength * arch(g) * (1f - life);
        double drift = paneHeight * 0.06;
        float gRad = frame * 0.6f;
        Vec3 g1 = at2.add(across.scale(-w)).add(0, paneHeight * (g - 0.5f) - drift, 0);
        Vec3 g2 = at2.add(across.scale(w)).add(0, paneHeight * (g - 0.5f) + drift, 0);
        FxGeometry.strand(f.b(), f.cam(), f.L(), f.U(), new Vec3[]{g1, g2},
                new float[]{gRad, gRad}, new int[]{RIM, RIM}, new float[]{reflect, reflect});
    }

    /** Half-width profile of the pane: full at the middle, zero at both tips. */
    private static float paneLens(float u) {
        // Half-circle profile: u = 0.5 gives 1 and u = 0.25 gives sqrt(0.75), about 0.87. The max
        // guards the square root against rounding just past the tips.
        float x = 2f * u - 1f;
        return (float) Math.sqrt(Math.max(0f, 1f - x * x));
    }

    /** A bolt fired back from a pane at the foe that struck the wearer, bursting where it lands. */
    private static void rebound(SustainFrame f, Vec3 at, LivingEntity striker, double shell,
                                double paneY, float paneHeight, float paneWidth,
                                float struck, float strength, float life) {
        // struck returns 0 when no hurt animation is running.
        if (struck <= 0) return;
        // Aim point at 55 percent of the foe's height.
        Vec3 foe = striker.getPosition(f.partialTick()).add(0, striker.getBbHeight() * 0.55, 0);
        double dx = foe.x - at.x;
        double dz = foe.z - at.z;
        double angle = Math.atan2(dz, dx);
        // Capped at 60 percent of the horizontal distance, so the pane stays between wearer and
        // foe. A foe 1 block away with a 0.9 shell puts it at 0.6.
        double from = Math.min(shell, Math.sqrt(dx * dx + dz * dz) * 0.6);
        Vec3 source;
        // In first person the shell is 1.8, so a pane is used only when the foe is at least 2.5
        // blocks away horizontally.
        if (f.bodyShown() || from >= CLEAR_OF_OWN_EYES) {
            // The hurt share doubles as focus. Index 3 gives this pane crack hashes distinct from
            // the vision panes 0 to 2.
            pane(f, at, angle, from, paneY, paneHeight, paneWidth, struck, strength, life, 3);
            source = new Vec3(at.x + Math.cos(angle) * from, paneY, at.z + Math.sin(angle) * from);
        } else {
            // Too close to the camera for a pane: the shot drops onto the foe from above instead.
            source = foe.add(0, 1.8, 0);
        }
        Vec3 leg = foe.subtract(source);
        double span = leg.length();
        // Too short to orient a shot; nothing is drawn.
        if (span < 0.4) return;
        Vec3 dir = leg.scale(1.0 / span);
        // travel counts up as the hurt animation runs out. The bolt flies during the first 40
        // percent, then settle falls from 1 to 0: travel 0.7 gives settle 0.5.
        float travel = 1f - struck;
        float shot = ease(Math.min(1f, travel / 0.4f));
        float settle = travel < 0.4f ? 0f : 1f - (travel - 0.4f) / 0.6f;
        float alpha = 0.95f * strength * (travel < 0.4f ? 1f : settle);
        Vec3 end = source.add(leg.scale(shot));
        // After landing, the head sits just past the aim point, on the far side of the foe.
        Vec3 tip = travel < 0.4f ? end : foe.add(dir.scale(0.2));

        // Three-node trail whose source alpha is 0, so it fades in from the pane.
        Vec3[] flight = new Vec3[]{source, source.add(end.subtract(source).scale(0.5)), end};
        FxGeometry.softStrand(f.b(), f.cam(), f.L(), f.U(), flight,
                new float[]{0.08f, 0.20f, 0.30f},
                new int[]{REBOUND, REBOUND, REBOUND_CORE},
                new float[]{0f, 0.45f * alpha, 0.7f * alpha});
        FxGeometry.fang(f.b(), f.cam(), tip.subtract(dir.scale(1.1)), tip, Vec3.ZERO, 0.2f, REBOUND, alpha);
        FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), tip.x, tip.y, tip.z,
                0.4f + 0.5f * settle, REBOUND_CORE, REBOUND, (0.35f + 0.3f * settle) * alpha, 14);
    }

    // -- dominate ------------------------------------------------------------------------------
    //
    // A puppeteer's control bar over the wearer's head. Strings run from its ends to every nearby
    // enemy; the remaining lines hang hooks on the ground around the wearer. Each pulse sends a
    // bright surge down the strings, and as the effect ends the strings snap one by one.

    static void dominate(SustainFrame f) {
        Vec3 at = f.at();
        Entity body = f.body();
        float width = Math.max(0.6f, body.getBbWidth());
        float height = body.getBbHeight();
        float scale = Math.min(3f, width / 0.6f);

        // Culling box covers the DOMINION radius plus margin, and the raised control bar above the
        // head.
        if (!FxGeometry.visible(at.x - DOMINION - 1.5, at.y - 4,
                at.z - DOMINION - 1.5, at.x + DOMINION + 1.5,
                at.y + height + 1.5 + scale, at.z + DOMINION + 1.5)) return;

        float time = f.clock();
        float life = f.ending();
        // Same irregular flicker as precognition, at other rates, cutting strength by up to 45
        // percent at full ending.
        float look = 0.5f + 0.5f * Mth.sin(time * 2.2f) * Mth.sin(time * 0.77f + 1.4f);
        float strength = f.strength() * (1f - 0.45f * life * look);

        // Example: sincePulse 1.5 gives 0.5, squared to 0.25. The jolt is gone three units after a
        // pulse.
        float jerk = Math.max(0f, 1f - f.sincePulse() / 3f);   // pulse jolt fades quadratically
        jerk *= jerk;
        float surge = f.sincePulse() / SURGE_TICKS;   // the surge runs out along the strings

        // Anchors are needed even in first person, where control returns them without drawing the
        // bar.
        Vec3[] fingers = control(f, body, at, height, scale, jerk, life, strength);
        List<LivingEntity> minds = minds(f, body, at);
        // Bearings of held enemies, used below to suppress empty lines that would overlap them.
        double[] caught = new double[minds.size()];
        for (int i = 0; i < minds.size(); i++) {
            LivingEntity mind = minds.get(i);
            Vec3 feet = mind.getPosition(f.partialTick());
            caught[i] = Math.atan2(feet.z - at.z, feet.x - at.x);
            puppet(f, at, fingers, mind, feet, surge, life, strength);
        }
        for (int i = 0; i < LINES; i++) {
            // Seven bearings, about 51 degrees apart, slowly rotating with the clock.
            double angle = i * (TAU / LINES) + time * 0.006;
            if (!taken(angle, caught)) castLine(f, at, fingers, angle, i, surge, life, strength);
        }
    }

    /** True when a held mind already sits near this line's bearing. */
    private static boolean taken(double angle, double[] caught) {
        // wrap makes bearings on either side of ±π compare as near. The limit is half the line
        // spacing, about 0.449 rad.
        for (double c : caught) if (Math.abs(wrap(angle - c)) < TAU / LINES * 0.5) return true;
        return false;
    }

    /** The control bar; returns its four string anchors. Drawn only in third person. */
    private static Vec3[] control(SustainFrame f, Entity body, Vec3 at, float height, float scale,
                                  float jerk, float life, float strength) {
        // Uses body yaw so the bar follows the torso rather than the view.
        double yaw = bodyYaw(body, f.partialTick()) + Math.PI / 2;
        double fx = Math.cos(yaw);
        double fz = Math.sin(yaw);
        float time = f.clock();

        // Hub 0.75 scale above the head. It rises by 0.2 scale with the pulse jolt and sinks by
        // 0.4 scale as the effect ends.
        Vec3 bearing = new Vec3(at.x, at.y + height + (0.75f + 0.2f * jerk - 0.4f * life) * scale, at.z);

        // wobble pitches the main bar and turn rolls the cross bar. Both sway slowly and kick on a
        // pulse, and wobble adds a droop of up to 0.45 rad as the effect ends.
        double wobble = 0.12 * Mth.sin(time * 0.045f) + 0.32 * jerk + 0.45 * life;   // droops as it ends
        double turn = 0.10 * Mth.sin(time * 0.037f + 1.3f) - 0.22 * jerk;

        double wide = 0.72 * scale;   // main bar half-length
        double tall = 0.50 * scale;   // cross bar half-length
        // Half-vector of the main bar along the facing, tipped down by wobble. heel is the cross
        // bar's half-vector along the side axis, tipped up by turn.
        Vec3 knuckles = new Vec3(fx * Math.cos(wobble) * wide, -Math.sin(wobble) * wide,
                fz * Math.cos(wobble) * wide);
        Vec3 heel = new Vec3(-fz * Math.cos(turn) * tall, Math.sin(turn) * tall,
                fx * Math.cos(turn) * tall);

        // Anchors 0 and 1 are the main bar ends, 2 and 3 the cross bar ends. string() attaches
        // each string to whichever is nearest.
        Vec3[] fingers = {
                bearing.add(knuckles),
                bearing.subtract(knuckles),
                bearing.add(heel),
                bearing.subtract(heel)
        };
        // First person: the bar would sit over the camera, so only the anchors are returned.
        if (!f.bodyShown()) return fingers;

        float a = 0.88f * strength;
        float bar = 0.07f * scale;
        // A wide glow behind the main bar, brightest at the hub.
        Vec3[] wristSpine = {fingers[1], bearing, fingers[0]};
        FxGeometry.softStrand(f.b(), f.cam(), f.L(), f.U(), wristSpine,
                new float[]{0.30f * scale, 0.42f * scale, 0.30f * scale},
                new int[]{CONTROL_DEEP, CONTROL, CONTROL_DEEP},
                new float[]{0.30f * strength, 0.38f * strength, 0.30f * strength});
        FxGeometry.cylinder(f.b(), f.cam(), fingers[0], fingers[1], bar, bar, 8,
                CONTROL, CONTROL_TRIM, a, a);
        FxGeometry.cylinder(f.b(), f.cam(), fingers[2], fingers[3], bar * 0.85f, bar * 0.85f, 8,
                CONTROL, CONTROL_TRIM, a, a);
        for (Vec3 tip : fingers)
            FxGeometry.sphereBand(f.b(), f.cam(), tip, UP, bar * 1.7f, -HALF_PI, HALF_PI,
                    3, 8, CONTROL_DEEP, CONTROL_TRIM, a, a);
        FxGeometry.sphereBand(f.b(), f.cam(), bearing, UP, bar * 2.2f, -HALF_PI, HALF_PI,
                3, 10, CONTROL_DEEP, CONTROL_TRIM, a, a);
        FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), bearing.x, bearing.y, bearing.z,
                (0.7f + 0.35f * jerk) * scale, CONTROL_TRIM, STRING_DEEP, 0.3f * strength * (1f + jerk), 16);
        return fingers;
    }

    /** Living enemies whose hitbox lies within DOMINION of the wearer, at most MAX_MINDS. */
    private static List<LivingEntity> minds(SustainFrame f, Entity body, Vec3 at) {
        // A cube of half-size 10 is queried, then narrowed to DOMINION by hitbox distance.
        double r = 10.0;
        List<LivingEntity> near = f.level().getEntitiesOfClass(LivingEntity.class, new AABB(
                at.x - r, at.y - r, at.z - r,
                at.x + r, at.y + r, at.z + r));
        List<LivingEntity> taken = new ArrayList<>();
        for (LivingEntity e : near) {
            // Entities past the cap are dropped in the order the query returned them.
            if (taken.size() >= MAX_MINDS) break;
            // Excludes the wearer, dead entities and anything not marked Enemy.
            if (e == body || !e.isAlive() || !(e instanceof Enemy)) continue;
            // Measured to the hitbox so tall mobs are not cut off by their own height.
            if (toHitbox(at, e) > DOMINION) continue;
            taken.add(e);
        }
        return taken;
    }

    /** A held enemy: a string from the bar to a knot above its head, and threads to head and
     *  shoulders. */
    private static void puppet(SustainFrame f, Vec3 from, Vec3[] fingers, LivingEntity mind, Vec3 feet,
                               float surge, float life, float strength) {
        // Staggered per mind so the strings do not all snap together.
        float held = snapped(life, SustainKit.hash(mind.getId(), 0, 62));
        float a = strength * (1f - held);
        if (a < 0.02f) return;

        float width = mind.getBbWidth();
        float height = mind.getBbHeight();
        // Clamped to 1..3, so small mobs still get full-size knots.
        float scale = Mth.clamp(width / 0.6f, 1f, 3f);
        // Peaks as the surge reaches the string's far end, brightening and lifting the knot.
        float lift = arrival(surge);

        // Knot hangs above the head, 0.55 scale up plus up to 0.2 more with the surge.
        Vec3 hold = feet.add(0, height + (0.55f + 0.2f * lift) * scale, 0);

        // The sag grows with ending and jumps by 2.0 as the string snaps, so a snapping string
        // visibly drops.
        string(f, from, nearest(fingers, hold), hold, 0.15 + 0.6 * life + 2.0 * held, surge, a);

        // In first person, fade out knots that are right at the camera.
        float inner = a;
        if (!f.bodyShown()) {
            double cdx = hold.x - from.x;
            double cdz = hold.z - from.z;
            // Example: a knot 2.0 blocks away horizontally gives (2.0 - 1.7) / 0.5 = 0.6 alpha;
            // anything within 1.7 is hidden.
            inner *= Mth.clamp((float) (Math.sqrt(cdx * cdx + cdz * cdz) - CLEAR_OF_OWN_EYES - 0.2) / 0.5f,
                    0f, 1f);
        }
        if (inner < 0.02f) return;

        // Threads to the head and both shoulders.
        double bodyYaw = bodyYaw(mind, f.partialTick()) + Math.PI / 2;
        // Shoulder offset is perpendicular to the mob's facing at 45 percent of its width: width
        // 0.6 gives 0.27 blocks either side.
        double shX = -Math.sin(bodyYaw) * width * 0.45;
        double shZ = Math.cos(bodyYaw) * width * 0.45;
        // Thread ends: top of the head and both shoulders at 78 percent of the height.
        Vec3[] rings = {
                feet.add(0, height, 0),
                feet.add(shX, height * 0.78, shZ),
                feet.add(-shX, height * 0.78, -shZ)
        };
        float band = 0.035f * scale * (1f + 0.6f * lift);
        int worn = FxGeometry.lerpColor(THREAD, STRING_CORE, lift);
        float wornAlpha = Math.min(1f, 0.8f * inner * (1f + 0.4f * lift));
        for (Vec3 ring : rings)
            FxGeometry.strand(f.b(), f.cam(), f.L(), f.U(), new Vec3[]{hold, ring},
                    new float[]{band, band * 0.7f}, new int[]{worn, worn}, new float[]{wornAlpha, wornAlpha});
        FxGeometry.sphereBand(f.b(), f.cam(), hold, UP,
                0.09f * scale * (1f + 0.5f * lift), -HALF_PI, HALF_PI,
                3, 8, KNOT, STRING_CORE, inner, inner);
        FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), hold.x, hold.y, hold.z,
                0.4f * scale * (1f + 0.5f * lift), STRING_CORE, STRING_DEEP, 0.35f * inner * (1f + lift), 14);
    }

    /** An empty line: a string from the bar to a hook hanging over the ground. */
    private static void castLine(SustainFrame f, Vec3 from, Vec3[] fingers, double angle,
                                 int index, float surge, float life, float strength) {
        // Each empty line snaps at its own moment, keyed by its index.
        float held = snapped(life, SustainKit.hash(index, 0, 61));   // staggered per string
        float a = strength * (1f - held);
        if (a < 0.02f) return;

        double fx = Math.cos(angle);
        double fz = Math.sin(angle);
        // Hook placed 7.7 blocks out along the bearing, just inside DOMINION.
        double hx = from.x + fx * 7.7;
        double hz = from.z + fz * 7.7;
        double ground = SustainKit.groundNear(f.level(), hx, from.y, hz);
        // groundNear returning NaN is treated as no ground, and the wearer's height is used
        // instead.
        double floor = Double.isNaN(ground) ? from.y : ground;
        float lift = arrival(surge);
        double sway = 0.08 * Mth.sin(f.clock() * 0.09f + index * 1.7f) + 0.25 * lift;
        // A snapping string drops its hook.
        Vec3 eye = new Vec3(hx + fx * sway, floor + HOOK_EYE - 0.6 * held, hz + fz * sway);

        // Empty lines sag more than held ones and are drawn at 85 percent alpha.
        string(f, from, nearest(fingers, eye), eye, 0.7 + 0.9 * life + 1.5 * held, surge, 0.85f * a);
        hook(f, eye, fx, fz, lift, a);
    }

    /** A sagging string with a bright pulse travelling along it; near-camera parts fade in first
     *  person. */
    private static void string(SustainFrame f, Vec3 from, Vec3 hold, Vec3 eye, double span, float surge, float a) {
        boolean shown = f.bodyShown();
        // While surge is at most 1.25 the pulse sits at the eased surge, held at the far end once
        // surge passes 1. Beyond 1.25 a wave of -1 gives d = 9 and a pulse of exp(-81), which is
        // effectively off.
        float wave = surge <= 1.25f ? ease(Math.min(1f, surge)) : -1f;   // position of the surge

        // Fixed at 12 nodes per string.
        int nodes = 12;
        Vec3 run = eye.subtract(hold);
        Vec3[] points = new Vec3[nodes];
        float[] glow = new float[nodes];
        float[] cord = new float[nodes];
        int[] glowCol = new int[nodes];
        int[] cordCol = new int[nodes];
        float[] glowA = new float[nodes];
        float[] cordA = new float[nodes];
        for (int i = 0; i < nodes; i++) {
            float t = i / (float) (nodes - 1);
            // 4t(1 - t) peaks at 1 at the middle, so the midpoint hangs span below the straight
            // line: span 0.15 sags it by 0.15.
            Vec3 p = hold.add(run.scale(t)).add(0, -span * 4 * t * (1 - t), 0);   // the sag
            points[i] = p;
            float shownA = 1f;
            if (!shown) {
                double cx = p.x - from.x;
                double cz = p.z - from.z;
                // First person fades nodes by horizontal distance from the wearer, fully hidden
                // within 1.7 blocks and fully shown from 2.2.
                shownA = Mth.clamp((float) (Math.sqrt(cx * cx + cz * cz) - CLEAR_OF_OWN_EYES - 0.2) / 0.5f, 0f, 1f);
            }

            // brightest where the surge is passing
            float d = wave < 0f ? 9f : (t - wave) / 0.1f;
            float pulse = (float) Math.exp(-d * d);
            glow[i] = 0.30f * (1f + 0.8f * pulse);
            cord[i] = 0.065f * (1f + 1.2f * pulse);
            glowCol[i] = FxGeometry.lerpColor(STRING_DEEP, STRING, pulse);
            cordCol[i] = FxGeometry.lerpColor(STRING, STRING_CORE, pulse);
            glowA[i] = (0.3f + 0.4f * pulse) * a * shownA;
            cordA[i] = Math.min(1f, 0.88f * a * shownA * (1f + 0.2f * pulse));
        }
        FxGeometry.softStrand(f.b(), f.cam(), f.L(), f.U(), points, glow, glowCol, glowA);
        FxGeometry.strand(f.b(), f.cam(), f.L(), f.U(), points, cord, cordCol, cordA);
    }

    /** A hook: a short shank down from the eye and a barb curving back up. */
    private static void hook(SustainFrame f, Vec3 eye, double fx, double fz, float onset, float a) {
        double sx = -fz;
        double sz = fx;
        // Shank drops 0.62 from the eye; the barb rises 0.42 and reaches 0.34 sideways, bowed by
        // the given offset.
        Vec3 bend = eye.add(0, -0.62, 0);
        float alpha = 0.88f * a;
        // Colour shifts toward the core shade as the surge arrives.
        int col = FxGeometry.lerpColor(HOOK, STRING_CORE, onset);
        FxGeometry.cylinder(f.b(), f.cam(), eye, bend, 0.05f, 0.056f,
                6, col, HOOK, alpha, alpha);
        FxGeometry.fang(f.b(), f.cam(), bend, bend.add(sx * 0.34, 0.42, sz * 0.34),
                new Vec3(sx * 0.05, -0.22, sz * 0.05), 0.09f, HOOK, alpha);
        FxGeometry.sphereBand(f.b(), f.cam(), eye, UP, 0.08f, -HALF_PI, HALF_PI, 2, 8, HOOK, col, alpha, alpha);
        FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), bend.x, bend.y, bend.z,
                0.35f + 0.35f * onset, col, STRING_DEEP, (0.28f + 0.4f * onset) * a, 12);
    }

    // -- transcendence -------------------------------------------------------------------------
    //
    // A figure-eight of light on the ground around the wearer, travelled by two comets half a lap
    // apart, a small figure-eight over the head in third person, and crescent cuts on enemies the
    // wearer has just hit.

    static void transcendence(SustainFrame f) {
        Vec3 at = f.at();
        Entity body = f.body();
        float width = Math.max(0.6f, body.getBbWidth());
        float height = body.getBbHeight();
        boolean bodyShown = f.bodyShown();

        float life = f.ending();
        // Fades to 65 percent strength at full ending.
        float strength = f.strength() * (1f - 0.35f * life);
        float time = f.clock();

        Vec3 hips = at.add(0, height * 0.5, 0);
        // Figure half-length grows with body width: width 0.6 gives 3.02.
        float span = 2.6f + 0.7f * width;
        if (FxGeometry.visible(at.x - span - 1.0, at.y - 3.0, at.z - span - 1.0,
                at.x + span + 1.0, at.y + height + 2.0, at.z + span + 1.0)) {
            // Third person follows the torso; first person follows the view, so the figure stays
            // oriented to what the player sees.
            double heading = (bodyShown ? bodyYaw(body, f.partialTick())
                    : viewYaw(body, f.partialTick())) + Math.PI / 2;
            Vec3 fwd = new Vec3(Math.cos(heading), 0, Math.sin(heading));
            Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
            Vec3[] figure = infinity(f, at, fwd, side, span, life);
            // Computed once so the path and both comets fade the same nodes.
            float[] faded = clearance(figure, hips, bodyShown);

            // One lap per LOOP_TICKS; onFigure wraps the phase, so it may grow without bound.
            float phase = time / LOOP_TICKS;
            figure(f, figure, faded, strength, life);
            comet(f, figure, faded, phase, COMET, COMET_GLOW, strength);
            // The second comet runs half a lap behind and fades faster as the effect ends.
            comet(f, figure, faded, phase - 0.5f, TWIN, TWIN_GLOW,
                    strength * (1f - 0.65f * life));
            // The nimbus sits above the head, so it is skipped in first person.
            if (bodyShown) nimbus(f, at, fwd, side, width, height, phase, strength, life);
        }
        // Runs outside the ground figure's culling box because it culls each victim itself.
        echoCuts(f, body, at, hips, bodyShown, strength, life);
    }

    /** A closed lemniscate on the ground; each node follows the local ground height. */
    private static Vec3[] infinity(SustainFrame f, Vec3 at, Vec3 fwd, Vec3 side, float span, float life) {
        // One extra slot closes the loop: the last entry is the first node, so interpolation can
        // cross the seam.
        Vec3[] points = new Vec3[INFINITY_NODES + 1];
        // Hover height over the ground falls from 0.30 to 0.08 as the effect ends.
        double lift = 0.30 - 0.22 * life;
        double ground = at.y;  // carried over where no ground is found
        for (int i = 0; i < INFINITY_NODES; i++) {
            double tau = Math.PI * 2 * i / INFINITY_NODES;
            double sin = Math.sin(tau);
            double cos = Math.cos(tau);
            // Lemniscate of Bernoulli. At tau = 0 the point lies span along the facing, and the
            // lobes reach about 0.35 span to each side.
            double f1 = 1 + sin * sin;
            double f2 = span * cos / f1;
            double f3 = span * sin * cos / f1;
            double x = at.x + fwd.x * f2 + side.x * f3;
            double z = at.z + fwd.z * f2 + side.z * f3;
            double g = SustainKit.groundNear(f.level(), x, at.y, z);
            // A node with no ground reuses the last height found, and the first node falls back to
            // the wearer's feet.
            if (!Double.isNaN(g)) ground = g;
            points[i] = new Vec3(x, ground + lift, z);
        }
        points[INFINITY_NODES] = points[0];
        return points;
    }

    /** Per-node visibility: in first person, nodes close to the wearer's middle fade out. */
    private static float[] clearance(Vec3[] nodes, Vec3 hips, boolean bodyShown) {
        float[] out = new float[nodes.length];
        for (int i = 0; i < nodes.length; i++)
            out[i] = bodyShown ? 1f : Mth.clamp((float) (nodes[i].distanceTo(hips) - CLEAR_OF_OWN_EYES) / 0.5f, 0f, 1f);
        return out;
    }

    // Slowly breathing path; segments drop out as the effect ends.
    private static void figure(SustainFrame f, Vec3[] nodes, float[] faded, float strength, float life) {
        int n = nodes.length;
        // Glow alpha breathes between 0.7 and 1.0.
        float breathe = 0.85f + 0.15f * Mth.sin(f.clock() * 0.12f);
        float[] wide = new float[n];
        float[] core = new float[n];
        int[] wideCol = new int[n];
        int[] coreCol = new int[n];
        float[] wideA = new float[n];
        float[] coreA = new float[n];
        boolean[] spans = new boolean[n - 1];
        for (int i = 0; i < n; i++) {
            wide[i] = 0.60f;
            core[i] = 0.16f;
            wideCol[i] = ASTRAL;
            coreCol[i] = ASTRAL_CORE;
            wideA[i] = 0.42f * strength * breathe * faded[i];
            coreA[i] = 0.92f * strength * faded[i];
            // Past ending 0.1 every odd segment is off, halving 36 segments to 18. Past 0.6
            // segments with i mod 4 equal to 2 also go, leaving 9.
            if (i < n - 1) spans[i] = !(life > 0.1f && (i & 1) == 1) && !(life > 0.6f && (i & 3) == 2);
        }
        FxGeometry.softStrandSpans(f.b(), f.cam(), f.L(), f.U(), nodes, wide, wideCol, wideA, spans);
        FxGeometry.softStrandSpans(f.b(), f.cam(), f.L(), f.U(), nodes, core, coreCol, coreA, spans);
    }

    /** A comet riding the figure: a tapering tail and a bright head. */
    private static void comet(SustainFrame f, Vec3[] nodes, float[] clear, float phase,
                              int core, int glow, float strength) {
        if (strength < 0.02f) return;
        int tail = 9;
        float span = 0.12f;
        Vec3[] tailNodes = new Vec3[tail];
        float[] tailWide = new float[tail];
        float[] tailCore = new float[tail];
        int[] wideCol = new int[tail];
        int[] coreCol = new int[tail];
        float[] wideA = new float[tail];
        float[] coreA = new float[tail];
        for (int i = 0; i < tail; i++) {
            float u = i / (float) (tail - 1);   // 0 = tail, 1 = head
            // Tail nodes sample the figure from 0.12 of a lap behind the head up to the head.
            // Width and alpha scale with u, so the tail tapers to nothing.
            float at = phase - span * (1f - u);
            float floor = clearAt(clear, at);
            tailNodes[i] = onFigure(nodes, at);
            tailWide[i] = 0.80f * u;
            tailCore[i] = 0.24f * u;
            wideCol[i] = glow;
            coreCol[i] = FxGeometry.lerpColor(glow, core, u);
            wideA[i] = 0.5f * strength * u * floor;
            coreA[i] = 0.95f * strength * u * floor;
        }
        FxGeometry.softStrand(f.b(), f.cam(), f.L(), f.U(), tailNodes, tailWide, wideCol, wideA);
        FxGeometry.softStrand(f.b(), f.cam(), f.L(), f.U(), tailNodes, tailCore, coreCol, coreA);

        // The head uses the clearance at its own position, so it can hide near the hips in first
        // person.
        float floor = clearAt(clear, phase);
        float la = strength * floor;
        if (la < 0.02f) return;
        Vec3 rider = tailNodes[tail - 1];
        FxGeometry.sphereBand(f.b(), f.cam(), rider, UP, 0.17f, -HALF_PI, HALF_PI,
                3, 8, glow, core, la, la);
        FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), rider.x, rider.y, rider.z,
                0.75f, core, glow, 0.55f * la, 14);
    }

    private static Vec3 onFigure(Vec3[] nodes, float phase) {
        // n is the segment count, one less than the node count because the last node repeats the
        // first.
        int n = nodes.length - 1;
        // Mth.frac wraps negative phases too, so the twin's phase - 0.5 works: -0.2 maps to 0.8.
        // With 36 segments, phase 0.25 lands exactly on node 9.
        float x = Mth.frac(phase) * n;
        // The min guards against frac rounding up to n.
        int i = Math.min(n - 1, Mth.floor(x));
        return nodes[i].lerp(nodes[i + 1], x - i);
    }

    private static float clearAt(float[] clear, float phase) {
        // Same indexing as onFigure, blending clearance between the two surrounding nodes.
        int n = clear.length - 1;
        float x = Mth.frac(phase) * n;
        int i = Math.min(n - 1, Mth.floor(x));
        return Mth.lerp(x - i, clear[i], clear[i + 1]);
    }

    // A small upright figure-eight above and behind the head, with a spark running along it.
    private static void nimbus(SustainFrame f, Vec3 at, Vec3 fwd, Vec3 side, float width, float height,
                               float phase, float strength, float life) {
        // Nimbus width is 0.62 scale per lobe.
        float scale = Math.min(3f, width / 0.6f);
        double rx = 0.62 * scale;
        // Sinks toward the head as the effect ends.
        Vec3 rest = at.add(0, height + (0.2f - 0.3f * life) * scale, 0).subtract(fwd.scale(0.3 * scale));
        float alpha = strength * (1f - 0.4f * life);
        int nodes = NIMBUS_NODES;
        Vec3[] loop = new Vec3[nodes];
        float[] wide = new float[nodes];
        float[] core = new float[nodes];
        int[] wideCol = new int[nodes];
        int[] coreCol = new int[nodes];
        float[] wideA = new float[nodes];
        float[] coreA = new float[nodes];
        for (int i = 0; i < nodes; i++) {
            // Dividing by nodes - 1 makes the last node's angle a full turn, so the loop closes
            // and onFigure can ride it.
            double tau = Math.PI * 2 * i / (nodes - 1);
            double sin = Math.sin(tau);
            double cos = Math.cos(tau);
            double f1 = 1 + sin * sin;
            // Upright lemniscate in the plane of the side axis and vertical, stretched 1.3 times
            // in height.
            loop[i] = rest.add(side.scale(rx * cos / f1)).add(0, rx * 1.3 * sin * cos / f1, 0);
            wide[i] = 0.34f * scale;
            core[i] = 0.075f * scale;
            wideCol[i] = ASTRAL;
            coreCol[i] = ASTRAL_CORE;
            wideA[i] = 0.42f * alpha;
            coreA[i] = 0.92f * alpha;
        }
        FxGeometry.softStrand(f.b(), f.cam(), f.L(), f.U(), loop, wide, wideCol, wideA);
        FxGeometry.strand(f.b(), f.cam(), f.L(), f.U(), loop, core, coreCol, coreA);
        Vec3 companion = onFigure(loop, phase);
        FxGeometry.sphereBand(f.b(), f.cam(), companion, UP, 0.08f * scale, -HALF_PI, HALF_PI,
                2, 8, COMET_GLOW, COMET, alpha, alpha);
        FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), companion.x, companion.y, companion.z,
                0.36f * scale, COMET, COMET_GLOW, 0.5f * alpha, 12);
    }

    /** Crescent cuts on enemies the wearer has just hurt: a rising cut, then an echo on the
     *  crossing diagonal. */
    private static void echoCuts(SustainFrame f, Entity body, Vec3 at, Vec3 hips, boolean bodyShown,
                                 float strength, float life) {
        // Only living entities still in their hurt animation are considered; attribution is
        // checked per victim below.
        List<LivingEntity> mine = f.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(at.x - ECHO_REACH, at.y - ECHO_REACH, at.z - ECHO_REACH,
                        at.x + ECHO_REACH, at.y + ECHO_REACH, at.z + ECHO_REACH),
                e -> e != body && e.isAlive() && e.hurtTime > 0);
        if (mine.isEmpty()) return;

        // The cuts lie in the camera plane, along its two diagonals.
        Vec3 L = new Vec3(f.L().x, f.L().y, f.L().z);
        Vec3 U = new Vec3(f.U().x, f.U().y, f.U().z);
        // aim is normal to the plane of L and U. up and guard are the sums and differences of L
        // and U, lying in that plane.
        Vec3 aim = L.cross(U);
        Vec3 up = L.add(U);
        Vec3 guard = U.subtract(L);
        // Any degenerate axis would give a zero-length normalize; the cuts are skipped instead.
        if (aim.lengthSqr() < 1e-9 || up.lengthSqr() < 1e-9 || guard.lengthSqr() < 1e-9) return;
        aim = aim.normalize();
        up = up.normalize();
        guard = guard.normalize();

        int cut = 0;
        for (LivingEntity victim : mine) {
            if (cut >= MAX_ECHO_CUTS) break;
            DamageSource last = victim.getLastDamageSource();
            // Only enemies the wearer itself hurt.
            if (last == null || last.getEntity() != body) continue;
            // Remaining share of the victim's hurt animation. The max keeps a zero hurtDuration
            // from dividing by zero.
            float k = Mth.clamp((victim.hurtTime - f.partialTick()) / Math.max(1, victim.hurtDuration), 0f, 1f);
            if (k <= 0f) continue;
            float high = Math.max(0.6f, victim.getBbHeight());
            Vec3 death = victim.getPosition(f.partialTick()).add(0, high * 0.55, 0);
            // First person skips victims close to the wearer's middle, where the cut would fill
            // the view.
            if (!bodyShown && death.distanceTo(hips) < 2.1) continue;
            float radius = high * 0.42f + 0.3f;
            double swing = radius * 1.5;
            if (!FxGeometry.visible(death.x - swing, death.y - swing, death.z - swing,
                    death.x + swing, death.y + swing, death.z + swing)) continue;

            // Counted only once it will be drawn, so culled victims do not use up the cap.
            cut++;
            float q = 1f - k;   // elapsed share of the hurt time
            // Stays full until k drops below 0.4, then fades linearly to 0.
            float life2 = strength * Math.min(1f, k * 2.5f);
            // The arc widens from 50 to 130 degrees over the first 30 percent of the hurt time: q
            // = 0.15 gives ease(0.5) = 0.875, or 120 degrees.
            float wind = 50f + 80f * ease(Math.min(1f, q / 0.3f));
            // The centre is moved back 0.9 radius along the diagonal, so the arc's apex lands 0.1
            // radius past the victim's middle.
            cut(f, death.subtract(up.scale(radius * 0.9)), aim, up, radius, wind, COMET_GLOW, COMET, life2);

            // The echo follows a little later on the other diagonal.
            float back = Mth.clamp((q - 0.12f) / 0.3f, 0f, 1f);
            if (back > 0f)
                cut(f, death.subtract(guard.scale(radius * 0.9)), aim, guard, radius,
                        50f + 80f * ease(back), TWIN_GLOW, TWIN,
                        life2 * (1f - 0.65f * life));
        }
    }

    /** One crescent cut of {@code wind} degrees: a filled blade plus a tapered edge stroke. */
    private static void cut(SustainFrame f, Vec3 at, Vec3 aim, Vec3 up, float radius,
                            float wind, int color, int edge, float life) {
        if (life < 0.02f) return;

        FxGeometry.crescentBlade(f.b(), f.cam(), at, aim, up, radius, 0.45f * radius,
                wind, color, 0.75f * life);

        // rise is the in-plane axis perpendicular to up, so the stroke lies on the same circle as
        // the blade.
        Vec3 rise = aim.cross(up).normalize();
        double arc = Math.toRadians(wind);
        // Thickness factor never drops below 1, so small victims keep visible edges.
        float thick = Math.max(1f, radius / 1.1f);
        Vec3[] stroke = new Vec3[CUT_NODES];
        float[] edgeW = new float[CUT_NODES];
        float[] glowW = new float[CUT_NODES];
        int[] edgeCol = new int[CUT_NODES];
        int[] glowCol = new int[CUT_NODES];
        float[] edgeA = new float[CUT_NODES];
        float[] glowA = new float[CUT_NODES];
        for (int i = 0; i < CUT_NODES; i++) {
            float u = i / (float) (CUT_NODES - 1);
            // The angle runs symmetrically from -arc/2 to +arc/2 around the up direction.
            double g = -arc / 2 + arc * u;
            float lift = Math.max(0.15f, arch(u));   // tapers toward the tips
            stroke[i] = at.add(up.scale(Math.cos(g) * radius)).add(rise.scale(Math.sin(g) * radius));
            edgeW[i] = 0.11f * thick * lift;
            glowW[i] = 0.45f * thick * lift;
            edgeCol[i] = edge;
            glowCol[i] = color;
            edgeA[i] = 0.95f * life * (0.3f + 0.7f * lift);
            glowA[i] = 0.42f * life * lift;
        }
        FxGeometry.softStrand(f.b(), f.cam(), f.L(), f.U(), stroke, glowW, glowCol, glowA);
        FxGeometry.strand(f.b(), f.cam(), f.L(), f.U(), stroke, edgeW, edgeCol, edgeA);
    }

    // -- barrierField --------------------------------------------------------------------------
    //
    // Stasis bubbles floating around the wearer. Each pulse buds a new bubble off the body toward
    // one of them, the bubbles pop as the effect ends, and a blow on the wearer is caught in a
    // bubble that freezes and then crushes it.

    static void barrierField(SustainFrame f) {
        Vec3 at = f.at();
        Entity body = f.body();
        float width = Math.max(0.6f, body.getBbWidth());
        float height = Math.max(0.6f, body.getBbHeight());
        boolean bodyShown = f.bodyShown();
        // Example: width 0.6 and height 1.8 give max(0.6, 0.9) / 0.9 = 1. Larger bodies grow the
        // bubbles up to 3 times.
        float size = Mth.clamp(Math.max(width, height * 0.5f) / 0.9f, 1f, 3f);
        // Culling half-size: body radius plus bubble spread in third person, a fixed 3.9 in first
        // person.
        double reach = bodyShown ? width * 0.5 + 2.0 * size : 3.9;
        if (!FxGeometry.visible(at.x - reach, at.y - 0.5, at.z - reach,
                at.x + reach, at.y + height + size, at.z + reach)) return;

        float time = f.clock();
        float life = f.ending();
        float strength = f.strength() * (1f - 0.3f * life);
        // Bubbles shrink to 55 percent at zero strength.
        float grow = 0.55f + 0.45f * f.strength();
        int seed = body.getId();
        double heading = (bodyShown ? bodyYaw(body, f.partialTick())
                : viewYaw(body, f.partialTick())) + Math.PI / 2;
        // Pulse throb decays exponentially: sincePulse 3 gives about 0.37.
        float throb = (float) Math.exp(-f.sincePulse() / 3.0);
        float bud = f.sincePulse() / BUD_TICKS;
        // The bubble fed by the latest pulse changes every pulse.
        long lastPulse = f.level().getGameTime() - Math.round(f.sincePulse() - f.partialTick());
        // Example: a pulse at tick 1234 gives 123 mod 5 = 3, so bubble 3 is fed.
        int fed = Math.floorMod(lastPulse / 10L, STASIS_BUBBLES);

        for (int i = 0; i < STASIS_BUBBLES; i++) {
            // Each bubble pops at its own moment in the ending; a fully popped bubble is skipped.
            float pop = snapped(life, SustainKit.hash(seed, i, 125));
            if (pop >= 1f) continue;
            float phase = SustainKit.hash(seed, i, 121) * TAU;
            float r = (0.3f + 0.14f * SustainKit.hash(seed, i, 122)) * size * grow;
            double angle;
            double out;
            double y;
            if (bodyShown) {
                // Third person steps each bubble round the wearer by a fixed angle, with
                // per-bubble jitter and a slow sway.
                angle = heading + 0.6 + i * 2.399963 + (SustainKit.hash(seed, i, 123) - 0.5) * 0.7
                        + 0.2 * Mth.sin(time * 0.019f + phase);
                // The distance includes r, so a bubble's surface sits outside the body.
                out = width * 0.5 + (0.3 + 0.3 * SustainKit.hash(seed, i, 124)) * size + r;
                // Never lower than r + 0.05, so a bubble does not sink through the wearer's floor.
                y = at.y + Math.max(r + 0.05, height * (0.22 + 0.7 * SustainKit.hash(seed, i, 126)));
            } else {
                // First person: a low arc in front of the view.
                angle = heading + 1.3194689512252806 + i * 0.9110618948936462
                        + (SustainKit.hash(seed, i, 123) - 0.5) * 0.25
                        + 0.1 * Mth.sin(time * 0.019f + phase);
                out = 1.75 + 1.5 * r + 0.3 * SustainKit.hash(seed, i, 124);
                y = at.y + r + height * (0.05 + 0.2 * SustainKit.hash(seed, i, 126));
            }
            y += 0.06 * size * Mth.sin(time * 0.047f + phase * 1.7f);
            Vec3 c = new Vec3(at.x + Math.cos(angle) * out, y, at.z + Math.sin(angle) * out);
            // Only the fed bubble, in third person, swells as the bud arrives.
            float feed = bodyShown && i == fed ? arrival(bud) : 0f;
            // Swell: up to 14 percent from the throb, 20 percent from feeding, a small wobble
            // while ending, and up to 35 percent as it pops.
            float swell = 1f + 0.14f * throb + 0.2f * feed + 0.06f * life * Mth.sin(time * 0.9f + phase)
                    + 0.35f * pop;
            float alpha = strength * (1f - pop);
            stasisBubble(f, c, r * swell, time * 0.05f + phase, phase, alpha, throb);
            if (pop > 0f) {
                // The flakes' outward reference is horizontal, away from the wearer.
                popBubble(f, c, new Vec3(c.x - at.x, 0, c.z - at.z), r, pop, seed, i, strength);
            }
            // The bud is drawn only until it arrives, BUD_TICKS after the pulse.
            if (bodyShown && i == fed && bud < 1f) {
                budOff(f, at, width, height, size, c, bud, alpha);
            }
        }
        // The caught-blow bubble appears in both views and checks the hurt state itself.
        caught(f, at, width, height, size, bodyShown, strength);
    }

    /** A film sphere with a glint crescent facing the camera and a swirl inside. */
    private static void stasisBubble(SustainFrame f, Vec3 c, float r, float spin, float tilt, float alpha, float glow) {
        // Skipped when too faint or too small to read.
        if (alpha < 0.02f || r < 0.02f) return;
        FxGeometry.sphereBand(f.b(), f.cam(), c, UP, r, -HALF_PI, HALF_PI, 3, 12, STASIS_FILM, STASIS_ROSE,
                0.38f * alpha, 0.28f * alpha);
        FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), c.x, c.y, c.z, r * 1.3f, STASIS_ROSE, STASIS_DEEP,
                Math.min(1f, (0.22f + 0.25f * glow) * alpha), 14);
        // Diagonal from the sum of U and L, used as the glint crescent's up direction.
        Vec3 sky = new Vec3(f.U().x + f.L().x, f.U().y + f.L().y, f.U().z + f.L().z);
        // Aimed along the line from the camera through the centre, so the glint always faces the
        // viewer.
        FxGeometry.crescentBlade(f.b(), f.cam(), c, c.subtract(f.cam()), sky, r * 0.8f, r * 0.24f, 100f,
                STASIS_GLINT, 0.8f * alpha);

        // Swirl on a tilted plane through the centre.
        Vec3 n = new Vec3(0.55 * Math.cos(tilt), 0.83, 0.55 * Math.sin(tilt));
        Vec3 e1 = n.cross(new Vec3(0, 0, 1)).normalize();
        Vec3 e2 = n.cross(e1);
        Vec3[] pts = new Vec3[SWIRL_NODES];
        float[] coreW = new float[SWIRL_NODES];
        float[] glowW = new float[SWIRL_NODES];
        int[] coreC = new int[SWIRL_NODES];
        int[] glowC = new int[SWIRL_NODES];
        float[] coreA = new float[SWIRL_NODES];
        float[] glowA = new float[SWIRL_NODES];
        for (int k = 0; k < SWIRL_NODES; k++) {
            float u = k / (float) (SWIRL_NODES - 1);
            // Spiral turns through 4.6 rad while its radius grows from 0.08 r to 0.6 r, narrowing
            // its stroke outward.
            double th = spin + u * 4.6;
            double rho = r * (0.08 + 0.52 * u);
            pts[k] = c.add(e1.scale(Math.cos(th) * rho)).add(e2.scale(Math.sin(th) * rho));
            coreW[k] = r * (0.16f - 0.1f * u);
            glowW[k] = r * (0.5f - 0.2f * u);
            coreC[k] = FxGeometry.lerpColor(STASIS_CORE, STASIS_ROSE, u);
            glowC[k] = FxGeometry.lerpColor(STASIS_ROSE, STASIS_DEEP, u);
            coreA[k] = Math.min(1f, 0.92f * alpha * (1f - 0.55f * u) * (1f + 0.2f * glow));
            glowA[k] = 0.4f * alpha * (1f - 0.5f * u);
        }
        FxGeometry.softStrand(f.b(), f.cam(), f.L(), f.U(), pts, glowW, glowC, glowA);
        FxGeometry.strand(f.b(), f.cam(), f.L(), f.U(), pts, coreW, coreC, coreA);
    }

    /** A popping bubble: a flash and curled flakes flung outward, away from the wearer. */
    private static void popBubble(SustainFrame f, Vec3 c, Vec3 away, float r, float pop, int seed, int index,
                                  float life) {
        // Fades out as the pop completes.
        float a = life * (1f - pop);
        if (a < 0.02f) return;
        FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), c.x, c.y, c.z, r * (1.1f + 1.3f * pop), STASIS_CORE,
                STASIS_ROSE, 0.55f * a, 14);
        float w = Math.max(0.03f, r * 0.14f);
        for (int k = 0; k < POP_FLAKES; k++) {
            // The index * 8 + k seed gives each bubble's flakes their own directions.
            double heading = SustainKit.hash(seed, index * 8 + k, 127) * TAU;
            double pitch = (SustainKit.hash(seed, index * 8 + k, 128) - 0.4) * 1.6;
            Vec3 d = new Vec3(Math.cos(heading) * Math.cos(pitch), Math.sin(pitch),
                    Math.sin(heading) * Math.cos(pitch));
            // Flakes pointing back toward the wearer are mirrored horizontally, so all fly
            // outward.
            if (d.x * away.x + d.z * away.z < 0) {
                d = new Vec3(-d.x, d.y, -d.z);
            }
            Vec3 curl = d.cross(UP).normalize();
            // Flakes travel out to 2.3 r as pop completes and fall quadratically, by r at the end.
            double from = r * (1.0 + 1.3 * pop);
            double fall = r * pop * pop;
            Vec3 p0 = c.add(d.scale(from));
            Vec3 p1 = c.add(d.scale(from + r * 0.3)).add(curl.scale(r * 0.16)).add(0, -0.4 * fall, 0);
            Vec3 p2 = c.add(d.scale(from + r * 0.5)).add(curl.scale(r * 0.4)).add(0, -fall, 0);
            FxGeometry.strand(f.b(), f.cam(), f.L(), f.U(), new Vec3[]{p0, p1, p2},
                    new float[]{w, w * 0.8f, w * 0.3f},
                    new int[]{STASIS_GLINT, STASIS_FILM, STASIS_ROSE},
                    new float[]{0.9f * a, 0.75f * a, 0.4f * a});
        }
    }

    /** A small bubble budding off the wearer's body and drifting out to {@code target}. */
    private static void budOff(SustainFrame f, Vec3 at, float girth, float tall, float size, Vec3 target, float t,
                               float alpha) {
        double dx = target.x - at.x;
        double dz = target.z - at.z;
        double d = Math.sqrt(dx * dx + dz * dz);
        // Target directly above the wearer: no horizontal direction to bud along.
        if (d < 0.001) return;
        // Fades in over the first quarter of the trip and out over the last quarter.
        float a = alpha * Math.min(1f, t * 4f) * Math.min(1f, (1f - t) * 4f);
        if (a < 0.02f) return;
        // The root height follows the target, kept between 30 and 85 percent of the body height.
        double rootY = Mth.clamp(target.y, at.y + tall * 0.3, at.y + tall * 0.85);
        // The root sits on the body's side facing the target, 45 percent of the width out.
        Vec3 root = new Vec3(at.x + dx / d * girth * 0.45, rootY, at.z + dz / d * girth * 0.45);
        float k = ease(t);
        Vec3 p = root.add(target.subtract(root).scale(k));
        float rb = (0.09f + 0.07f * k) * size;
        // The neck back to the body thins away early.
        float neck = Math.max(0f, 1f - t * 1.6f);
        if (neck > 0f) {
            Vec3 mid = root.add(p).scale(0.5);
            FxGeometry.softStrand(f.b(), f.cam(), f.L(), f.U(), new Vec3[]{root, mid, p},
                    new float[]{0.16f * size * neck, 0.1f * size * neck, rb * 1.4f},
                    new int[]{STASIS_ROSE, STASIS_FILM, STASIS_ROSE},
                    new float[]{0.45f * a * neck, 0.4f * a * neck, 0.5f * a});
        }
        FxGeometry.sphereBand(f.b(), f.cam(), p, UP, rb, -HALF_PI, HALF_PI, 2, 8, STASIS_FILM, STASIS_ROSE,
                0.55f * a, 0.45f * a);
        FxGeometry.puff(f.b(), f.cam(), f.L(), f.U(), p.x, p.y, p.z, rb * 2.2f, STASIS_CORE, STASIS_ROSE,
                0.4f * a, 10);
    }

    /** A blow on the wearer caught in a bubble on the attacker's side: frozen, crushed, popped. */
    private static void caught(SustainFrame f, Vec3 at, float girth, float tall, float size, boolean shown,
                               float life) {
        if (!(f.body() instanceof LivingEntity living)) return;
        // Skipped entirely when no hurt animation is running.
        float hit = struck(f);
        if (hit <= 0f) return;
        Vec3 chest = at.add(0, tall * (shown ? 0.6 : 0.3), 0);
        Vec3 blow = blowFrom(f, chest);
        // No attacker position to place the bubble toward.
        if (blow == null) return;
        float q = 1f - hit;
        float rc = 0.5f * size;
        // The bubble sits on the attacker's side. In first person it is pushed past
        // CLEAR_OF_OWN_EYES so it stays out of the camera.
        double out = shown ? girth * 0.5 + rc * 0.85 : CLEAR_OF_OWN_EYES + rc + 0.15;
        Vec3 c = chest.add(blow.scale(out));
        // Phases over elapsed share q: the bubble blooms by 0.18, is crushed from 0.45 to 0.85,
        // and pops from 0.82 to 1.
        float bloom = ease(Math.min(1f, q / 0.18f));
        float crush = Mth.clamp((q - 0.45f) / 0.4f, 0f, 1f);
        float gone = Mth.clamp((q - 0.82f) / 0.18f, 0f, 1f);
        // The crush shrinks it to 35 percent. At q = 0.65 crush is 0.5, giving 1 - 0.65 * 0.25,
        // about 0.84, of full size.
        float rad = rc * bloom * (1f - 0.65f * crush * crush);
        float a = life * (1f - gone);
        stasisBubble(f, c, rad, f.clock() * 0.14f, 0f, Math.min(1f, 1.3f * a), 1f);
        float hold = bloom * (1f - crush);
        if (hold > 0.02f && a > 0.02f) {
            // The frozen blow: a trembling shard pointing at the wearer, cracks running from its tip.
            Vec3 side = new Vec3(-blow.z, 0, blow.x);
            Vec3 shake = side.scale(0.025 * size * (1f - crush) * Mth.sin(f.clock() * 3.3f));
            // tail lies toward the attacker and tip toward the wearer, so the shard points at the
            // wearer.
            Vec3 tail = c.add(blow.scale(rc * 0.62 * hold)).add(shake);
            Vec3 tip = c.subtract(blow.scale(rc * 0.7 * hold)).add(shake);
            FxGeometry.shard(f.b(), f.cam(), tail, tip, 0.2f * rc * hold, UP, FROZEN_BLOW, STASIS_CORE, 0.92f * a);
            // The bolt seed mixes game time, hurt time and entity id; each crack uses frozen * 3 +
            // j.
            long frozen = f.level().getGameTime() + living.hurtTime + living.getId() * 131L;
            for (int j = 0; j < 3; j++) {
                // Cracks fan at -1, 0 and +1 rad; the middle one rises and the outer ones dip.
                double turn = j - 1;
                Vec3 dir = blow.scale(-Math.cos(turn)).add(side.scale(Math.sin(turn)))
                        .add(0, j == 1 ? 0.55 : -0.3, 0).normalize();
                FxGeometry.bolt(f.b(), f.cam(), f.L(), f.U(), tip, c.add(dir.scale(rad * 0.95)), frozen * 3L + j,
                        0.035f * size, STASIS_CORE, 0.85f * a * hold, 3, 0.08 * rc, 2.0);
            }
        }
        if (gone > 0f) {
            // Index 5 lies past the field bubbles' indices 0 to 4, which share this entity id as
            // seed, so the flakes differ.
            popBubble(f, c, blow, rc * 0.35f, gone, living.getId(), 5, life);
        }
    }

    /** Horizontal unit direction from {@code c} toward whatever last damaged the wearer, or null. */
    private static Vec3 blowFrom(SustainFrame f, Vec3 c) {
        if (!(f.body() instanceof LivingEntity living)) return null;
        DamageSource source = living.getLastDamageSource();
        if (source == null) return null;
        // Prefers the direct entity, such as a projectile, and falls back to the causing entity.
        Entity by = source.getDirectEntity() != null ? source.getDirectEntity() : source.getEntity();
        if (by == null) return null;
        double dx = by.getX() - c.x;
        double dz = by.getZ() - c.z;
        double d = Math.sqrt(dx * dx + dz * dz);
        // An attacker within 0.05 horizontally gives no usable direction.
        return d < 0.05 ? null : new Vec3(dx / d, 0, dz / d);
    }

    // -- mindFracture --------------------------------------------------------------------------
    //
    // Glass shards strewn on the ground around the wearer and, in third person, a cracked glass
    // shell around the head split into two halves along a jagged fault.

    static void mindFracture(SustainFrame f) {
        Entity body = f.body();
        Vec3 at = f.at();
        float wide = Math.max(0.4f, body.getBbWidth());
        float tall = Math.max(0.5f, body.getBbHeight());
        // Scale from the smaller of width and height, clamped to 1..3.
        float size = Mth.clamp(Math.min(wide, tall) / 0.6f, 1f, 3f);
        // Example: width 0.6 and height 1.8 give max(0.32, 0.27) * 1.15, about 0.37.
        float shell = Math.max(0.32f, Math.min(wide, tall) * 0.45f) * 1.15f;
        double pad = wide * 0.5 + 0.95 * size + shell;
        if (!FxGeometry.visible(at.x - pad, at.y - 1.5, at.z - pad,
                at.x + pad, at.y + tall + shell + 1.0, at.z + pad)) return;
        float life = f.strength();
        float ending = f.ending();
        int seed = body.getId();
        double ground = SustainKit.groundNear(f.level(), at.x, at.y, at.z);
        // With no ground found under the wearer, the strewn shards are left out.
        if (!Double.isNaN(ground)) {
            strewn(f, at, ground, wide, size, seed, life, ending);
        }
        // The head shell would enclose the camera, so first person stops here.
        if (!f.bodyShown()) return;
        split(f, body, at.add(0, body.getEyeHeight(), 0), shell, size, seed, life, ending);
    }

    private static void split(SustainFrame f, Entity body, Vec3 head, float shell, float size, int seed, float life,
                              float ending) {
        // Fades to 45 percent at full ending.
        float alpha = life * (1f - 0.55f * ending);
        if (alpha < 0.02f) return;
        float clock = f.clock();
        float phase = SustainKit.hash(seed, 0, 101) * TAU;
        // The split plane sways up to 0.6 rad around the torso's facing, phased per entity.
        double yaw = bodyYaw(body, f.partialTick()) + Math.PI / 2 + 0.6 * Mth.sin(clock * 0.07f + phase);
        double tilt = 0.45 * Mth.sin(clock * 0.053f + phase * 0.7f);
        Vec3 fwd = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
        // Split normal: the side axis, tilted up to 0.45 rad.
        Vec3 n = new Vec3(-fwd.z * Math.cos(tilt), Math.sin(tilt), fwd.x * Math.cos(tilt));
        float jolt = (float) Math.exp(-f.sincePulse() / 3.0);
        float reel = 0.5f + 0.5f * Mth.sin(clock * 0.11f + phase * 1.3f);
        // The halves drift apart, jump on each pulse and close up as the effect ends.
        double gap = shell * (0.2 + 0.25 * reel + 0.3 * jolt) * (1f - ending);
        double skew = 0.3 * Mth.sin(clock * 0.09f + phase * 0.4f);
        // The poles are skewed differently, toward up and toward forward, so the halves are not
        // exact mirror images.
        Vec3 poleA = n.add(UP.scale(skew)).normalize();
        Vec3 poleB = n.scale(-1.0).add(fwd.scale(skew)).normalize();
        half(f, head.add(poleA.scale(gap * 0.5)), poleA, shell, seed, 0, jolt, alpha, ending);
        half(f, head.add(poleB.scale(gap * 0.5)), poleB, shell, seed, 1, jolt, alpha, ending);
        // The fault fades out fully at ending 1, since the halves have closed.
        fault(f, head, n, fwd, shell, size, seed, jolt, alpha * (1f - ending));
    }

    /** One hemisphere of the shell: a glowing cut face and three cracks climbing toward the pole. */
    private static void half(SustainFrame f, Vec3 c, Vec3 pole, float r, int seed, int side, float jolt, float alpha,
                             float ending) {
        // Latitude 0 to HALF_PI around the pole, giving a hemisphere whose rim is the cut face.
        FxGeometry.sphereBand(f.b(), f.cam(), c, pole, r, 0f, HALF_PI, 3, 12, MIND_LILAC, MIND_GLASS,
                0.52f * alpha, 0.4f * alpha);
        float glow = alpha * (0.7f + 0.3f * jolt) * (1f - 0.5f * ending);
        FxGeometry.disc(f.b(), f.cam(), c, pole, r * 0.96f, 12, MIND_CORE, MIND_VIOLET, 0.8f * glow, 0.2f * glow);
        // Horizontal perpendicular to the pole, with a fixed fallback when the pole is nearly
        // vertical.
        Vec3 e1 = new Vec3(-pole.z, 0, pole.x);
        e1 = e1.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : e1.normalize();
        Vec3 e2 = pole.cross(e1).normalize();
        float width = Math.max(0.05f, r * 0.13f);
        Vec3[] pts = new Vec3[CRAZE_NODES];
        float[] coreW = new float[CRAZE_NODES];
        float[] glowW = new float[CRAZE_NODES];
        int[] coreC = new int[CRAZE_NODES];
        int[] glowC = new int[CRAZE_NODES];
        float[] coreA = new float[CRAZE_NODES];
        float[] glowA = new float[CRAZE_NODES];
        for (int j = 0; j < CRAZE_LINES; j++) {
            // Halves number their cracks 0 to 2 and 3 to 5, so their hashes differ.
            int crack = j + side * 3;
            // Three cracks 120 degrees apart around the rim, each jittered by up to 1.2 rad.
            double beta = j * (Math.PI * 2.0 / 3.0) + SustainKit.hash(seed, crack, 103) * 1.2;
            Vec3 t = e1.scale(Math.cos(beta)).add(e2.scale(Math.sin(beta)));
            Vec3 w = pole.cross(t);
            // Fraction of the way from the rim to the pole that a crack climbs.
            double reach = 0.55 + 0.35 * SustainKit.hash(seed, crack, 104);
            for (int k = 0; k < CRAZE_NODES; k++) {
                float u = k / (float) (CRAZE_NODES - 1);
                double lat = HALF_PI * reach * u;
                // The first node sits exactly on the rim; later nodes alternate sides with hashed
                // amplitude.
                double zig = k == 0 ? 0.0
                        : ((k & 1) == 0 ? 1 : -1) * 0.16 * (0.5 + SustainKit.hash(seed, crack * 7 + k, 105));
                Vec3 d = t.scale(Math.cos(lat)).add(pole.scale(Math.sin(lat))).add(w.scale(zig)).normalize();
                float fade = 1f - 0.6f * u;
                // Pushed 3 percent outside the sphere so cracks sit on top of the glass.
                pts[k] = c.add(d.scale(r * 1.03));
                coreW[k] = width * fade;
                glowW[k] = width * 4f * fade;
                coreC[k] = MIND_CORE;
                glowC[k] = MIND_LILAC;
                coreA[k] = 0.95f * alpha * fade;
                glowA[k] = 0.4f * alpha * fade;
            }
            FxGeometry.softStrand(f.b(), f.cam(), f.L(), f.U(), pts, glowW, glowC, glowA);
            FxGeometry.strand(f.b(), f.cam(), f.L(), f.U(), pts, coreW, coreC, coreA);
        }
    }

    /** The jagged fault line running through the gap between the halves. */
    private static void fault(SustainFrame f, Vec3 head, Vec3 n, Vec3 fwd, float shell, float size, int seed,
                              float jolt, float alpha) {
        if (alpha < 0.02f) return;
        Vec3 along = n.cross(fwd).normalize();
        Vec3[] pts = new Vec3[FAULT_NODES];
        float[] coreW = new float[FAULT_NODES];
        float[] glowW = new float[FAULT_NODES];
        int[] coreC = new int[FAULT_NODES];
        int[] glowC = new int[FAULT_NODES];
        float[] coreA = new float[FAULT_NODES];
        float[] glowA = new float[FAULT_NODES];
        for (int k = 0; k < FAULT_NODES; k++) {
            float u = k / (float) (FAULT_NODES - 1);
            // Both ends stay on the centre line; inner nodes zig forward and back alternately.
            double zig = k != 0 && k != FAULT_NODES - 1
                    ? ((k & 1) == 0 ? 1 : -1) * shell * 0.22 * (0.5 + SustainKit.hash(seed, k, 106)) : 0.0;
            float taper = Math.max(0.2f, arch(u));
            // The fault spans 1.25 shell to either side of the head centre, past both halves.
            pts[k] = head.add(along.scale(shell * 1.25 * (2f * u - 1f))).add(fwd.scale(zig));
            coreW[k] = 0.07f * size * taper * (1f + 0.5f * jolt);
            glowW[k] = 0.4f * size * taper;
            coreC[k] = MIND_CORE;
            glowC[k] = MIND_VIOLET;
            coreA[k] = 0.95f * alpha * taper;
            glowA[k] = (0.4f + 0.3f * jolt) * alpha * taper;
        }
        FxGeometry.softStrand(f.b(), f.cam(), f.L(), f.U(), pts, glowW, glowC, glowA);
        FxGeometry.strand(f.b(), f.cam(), f.L(), f.U(), pts, coreW, coreC, coreA);
    }

    /** A dark disc on the ground with glass shards standing in it; shards sink as the effect ends. */
    private static void strewn(SustainFrame f, Vec3 at, double floor, float wide, float size, int seed, float life,
                               float ending) {
        float alpha = 0.85f * life * (1f - 0.4f * ending);
        if (alpha < 0.02f) return;
        // Per-entity rotation of the shard layout.
        double turn = SustainKit.hash(seed, 0, 111) * Math.PI * 2.0;
        double spread = wide * 0.5 + 0.85 * size;
        FxGeometry.disc(f.b(), f.cam(), new Vec3(at.x, floor + 0.03, at.z), UP, (float) spread, 16,
                MIND_VIOLET, MIND_DEEP, 0.32f * alpha, 0f);
        for (int i = 0; i < GLASS_SHARDS; i++) {
            double a = turn + i * 2.399963 + (SustainKit.hash(seed, i, 112) - 0.5) * 0.8;
            // Radius between 30 percent of the width and the disc edge.
            double r = wide * 0.3 + (spread - wide * 0.3) * (0.2 + 0.8 * SustainKit.hash(seed, i, 113));
            double x = at.x + Math.cos(a) * r;
            double z = at.z + Math.sin(a) * r;
            double ground = SustainKit.groundNear(f.level(), x, floor, z);
            // Skips shards with no ground, or whose ground is more than 1.2 off the wearer's, such
            // as over a ledge.
            if (Double.isNaN(ground) || Math.abs(ground - floor) > 1.2) continue;
            double height = (0.24 + 0.3 * SustainKit.hash(seed, i, 114)) * size;
            // Shards sink by 85 percent of their height at full ending.
            Vec3 base = new Vec3(x, ground - height * 0.85 * ending, z);
            double lean = 0.3 + 0.45 * SustainKit.hash(seed, i, 115);
            double toward = SustainKit.hash(seed, i, 116) * Math.PI * 2.0;
            Vec3 tip = base.add(Math.cos(toward) * height * lean, height, Math.sin(toward) * height * lean);
            float w = (0.06f + 0.05f * SustainKit.hash(seed, i, 117)) * size;
            FxGeometry.shard(f.b(), f.cam(), base, tip, w, MIND_GLASS, MIND_CORE, alpha);
        }
    }

    // -- shared helpers ------------------------------------------------------------------------

    private static Vec3 nearest(Vec3[] ends, Vec3 target) {
        // ends must hold at least one anchor; ties keep the earlier one.
        Vec3 best = ends[0];
        double bestDistance = Double.MAX_VALUE;
        for (Vec3 end : ends) {
            double d = end.distanceToSqr(target);
            if (d < bestDistance) {
                bestDistance = d;
                best = end;
            }
        }
        return best;
    }

    /** Distance from a point to an entity's bounding box (0 inside). */
    private static double toHitbox(Vec3 p, Entity e) {
        AABB box = e.getBoundingBox();
        // Per-axis gap to the box, zero on any axis where the point lies within the box's span.
        double dx = Math.max(Math.max(box.minX - p.x, 0), p.x - box.maxX);
        double dy = Math.max(Math.max(box.minY - p.y, 0), p.y - box.maxY);
        double dz = Math.max(Math.max(box.minZ - p.z, 0), p.z - box.maxZ);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** A short bump peaking when the surge reaches the end of its run. */
    private static float arrival(float surge) {
        // Peaks at surge 1; at 0.75 or 1.25 it is exp(-1), about 0.37.
        float d = (surge - 1f) / 0.25f;
        return (float) Math.exp(-d * d);
    }

    /** 0 until this seed's moment in the ending, then ramps quickly to 1. */
    private static float snapped(float ending, float seed) {
        // Example: seed 0.5 starts snapping at ending 0.525 and is fully snapped at 0.645.
        float moment = 0.15f + 0.75f * seed;
        return Mth.clamp((ending - moment) / 0.12f, 0f, 1f);
    }

    /** Remaining share of the wearer's hurt animation, or 0 when not hurt. */
    private static float struck(SustainFrame f) {
        if (f.body() instanceof LivingEntity living && living.hurtTime > 0) {
            // Counts down from 1 as the hurt animation runs, interpolated by partial tick.
            return Mth.clamp((living.hurtTime - f.partialTick()) / Math.max(1, living.hurtDuration), 0f, 1f);
        }
        return 0f;
    }

    /** The living enemy that directly hurt the wearer, while the hurt animation runs. */
    private static LivingEntity striker(SustainFrame f) {
        if (f.body() instanceof LivingEntity living && living.hurtTime > 0) {
            DamageSource source = living.getLastDamageSource();
            // Uses the direct entity, so damage delivered by a non-living projectile yields null
            // here.
            if (source != null && source.getDirectEntity() instanceof LivingEntity foe
                    && foe instanceof Enemy && foe != living && foe.isAlive()) {
                return foe;
            }
            return null;
        }
        return null;
    }

    private static float arch(float t) {
        // sin(πt) clamped at 0: peaks at 1 for t = 0.5 and gives 0 outside 0..1.
        return Math.max(0f, Mth.sin(PI * t));
    }

    private static float ease(float t) {
        // Cubic ease-out: 0.5 maps to 0.875.
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    /** Wraps an angle into [-PI, PI]. */
    private static double wrap(double a) {
        // Java % keeps the dividend's sign, so one correction step brings any result into [-π, π].
        double w = a % (Math.PI * 2);
        if (w > Math.PI) {
            w -= Math.PI * 2;
        } else if (w < -Math.PI) {
            w += Math.PI * 2;
        }
        return w;
    }

    private static double viewYaw(Entity body, float partialTick) {
        // rotLerp interpolates across the ±180 degree seam without spinning the long way.
        return Math.toRadians(Mth.rotLerp(partialTick, body.yRotO, body.getYRot()));
    }

    private static double bodyYaw(Entity body, float partialTick) {
        // Non-living bodies have no body yaw and use the view yaw.
        if (body instanceof LivingEntity living) {
            return Math.toRadians(Mth.rotLerp(partialTick, living.yBodyRotO, living.yBodyRot));
        }
        return viewYaw(body, partialTick);
    }
}
