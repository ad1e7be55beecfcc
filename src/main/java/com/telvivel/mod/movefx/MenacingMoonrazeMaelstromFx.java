package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Menacing Moonraze Maelstrom. A moon grows above the target, cracks along
 * seams, and breaks into shards that fall to the floor around it. The target
 * is then struck, and a maelstrom of ribbons and smoke binds its body while
 * the effect fades. Beats are timed against 104 nominal ticks.
 */
final class MenacingMoonrazeMaelstromFx extends AbstractMoveFx {

    /* -------- palette -------- */
    private static final int VIOLET = 0xFF9B5CFF;
    private static final int VIOLET_DEEP = 0xFF4A1C8C;
    private static final int SPECTRAL = 0xFFE6E0FF;
    private static final int WHITE = 0xFFFBFAFF;
    /** Darks for smoke and the fog pass. */
    private static final int BLACK = 0xFF060409;
    private static final int MURK = 0xFF150C22;

    /* -------- beat gates (nominal ticks) -------- */
    private static final int NOMINAL = 104;
    private static final int DARK_END = 16;   // dark gathers
    private static final int MOON_END = 36;   // moon fully grown
    private static final int CRACK_END = 44;  // cracks done, moon breaks
    private static final int HIT = 56;        // the strike
    private static final int STORM_END = 78;  // storm peak ends

    /* -------- the moon -------- */
    private static final int MOON_SIDES = 36;
    private static final int MARIA = 5;       // dark patches on the face
    private static final double CORONA_OF_MOON = 1.22; // corona band over the moon radius
    // Latitude band of the moon's sphere shell.
    private static final float CAP_LOW = -0.18f;
    private static final float CAP_HIGH = 0.42f;

    /* -------- cracks -------- */
    private static final double FARSIDE_OF_MOON = 0.16;
    private static final int NODES = 11;      // crack network graph
    private static final int SEAMS = 16;      // seams between nodes

    /* -------- falling shards -------- */
    private static final int WEDGES = 14;     // shards the moon breaks into
    private static final double SWEEP_MIN = 1.1;  // angle swept while falling (rad)
    private static final double SWEEP_MAX = 3.4;
    private static final double SKY_OF_FIELD = 0.95; // moon height over field span
    private static final double SKY_OF_BODY = 5.5;   // moon height over victim height
    private static final double MOON_OF_FIELD = 0.3; // moon radius over field span
    private static final double MOON_OF_BODY = 2.4;  // moon radius over victim width
    private static final double SCATTER_OF_MOON = 0.85; // landing radius over moon radius
    private static final int FLOOR_ARCS = 22; // arcs in the floor ring
    private static final double FLOOR_LIFT = 0.04; // lift above the floor surface

    /* -------- maelstrom ribbons -------- */
    private static final int STRANDS = 6;     // ribbon count around the body
    private static final int STRAND_POINTS = 10;
    private static final float STRAND_TURNS = 1.6f;

    /* -------- motion constants -------- */
    private static final float WISP_FALL = 0.0008f;   // slow dust, hangs
    private static final float WISP_DRAG = 0.95f;
    private static final float GRIT_FALL = 0.006f;    // heavier particles
    private static final float GRIT_DRAG = 0.95f;
    private static final float FLARE_DECAY = 0.86f;
    private static final Vec3 UPRIGHT = new Vec3(0, 1, 0);

    private static final int BED_EVERY = 15;  // ambient sound interval (ticks)
    private static final int LIFT_EVERY = 3;  // swoop sound interval while shards fall

    /** One falling moon shard. */
    private static final class Wedge {
        double a0;        // rim angle
        double rFrac;     // start radius as a fraction of the moon radius
        double halfWide;  // wedge arc half-width (rad)
        double lenFrac;   // wedge length × moon radius
        double sweep;     // rad swept through the fall
        double spinRate;  // tumble
        double landR;     // landing radius × moon radius
        double arriveAt;  // fall progress (0..1) when it reaches the floor
        double landY;     // floor height at the landing spot
        Vec3 landAt;      // landing point once grounded
        Vec3 roll;        // roll axis for the shard mesh
        boolean grounded;
        float lit = 1f;   // brightness, fades after the strike
        float flare;      // arrival ring-pulse
    }

    private final Wedge[] wedges = new Wedge[WEDGES];
    // face crack-network graph — built once from the rng
    private final double[] nodeA = new double[NODES];  // rim angle
    private final double[] nodeR = new double[NODES];  // radius fraction
    private final int[] seamFrom = new int[SEAMS];     // seam endpoints
    private final int[] seamTo = new int[SEAMS];
    private final float[] seamAt = new float[SEAMS];   // when the tear reaches it
    // baked face dark patches
    private final double[] mariaA = new double[MARIA];
    private final double[] mariaR = new double[MARIA];
    private final double[] mariaS = new double[MARIA]; // patch size × radius
    // floor heights of the ring arcs, sampled each tick
    private final double[] ringY = new double[FLOOR_ARCS];

    /** Horizontal span of the effect, fixed at cast. */
    private final double fieldSpan;
    private final int darkEnd, moonEnd, crackEnd, hitTick, stormEnd;

    private Vec3 axisFoot;
    private boolean axisHeld;          // axis stops following the target after the strike
    private double turn;
    private float core, storm;
    private boolean broken, struck;
    private AABB victimNow;

    MenacingMoonrazeMaelstromFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // the field span is measured once at cast
        Vec3 feet = new Vec3(source.x, surfaceUnder(source.x, source.z, targetBox.minY), source.z);
        Vec3 run = ground().subtract(feet);
        AABB box0 = measureVictim();
        // The span is the larger of four victim widths and the flat caster-to-target distance. A
        // 0.6-wide victim standing 3 blocks away gives max(2.4, 3.0) = 3.0.
        this.fieldSpan = Math.max(Math.max(box0.getXsize(), box0.getZsize()) * 4.0,
                new Vec3(run.x, 0, run.z).length());
        this.axisFoot = groundAt(targetCenter.x, targetCenter.z);
        // The Math.max floors keep the beats in order with a minimum gap even on very short casts.
        // For a 20-tick cast, the beats come out 4, 10, 14, 20 and 28, so stormEnd can land past
        // the duration.
        this.darkEnd = Math.max(4, beat(DARK_END));
        this.moonEnd = Math.max(darkEnd + 6, beat(MOON_END));
        this.crackEnd = Math.max(moonEnd + 4, beat(CRACK_END));
        this.hitTick = Math.max(crackEnd + 6, beat(HIT));
        this.stormEnd = Math.max(hitTick + 8, beat(STORM_END));
        buildFace();
        buildWedges();
    }

    /** Scales a nominal tick to this cast's duration. */
    private int beat(int nominal) {
        // Integer ticks scaled by the cast length and rounded, never below 1. For a 52-tick cast,
        // HIT 56 maps to round(56 * 52 / 104) = 28, and STORM_END 78 maps to 39.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float k) {
        return k < 0f ? 0f : (k > 1f ? 1f : k);
    }

    private static float ease(float k) { // soft stop
        return 1f - (1f - k) * (1f - k) * (1f - k);
    }

    private static double lerp(double a, double b, double k) {
        return a + (b - a) * k;
    }

    /** The crack graph: nodes on the face plus seams linking them, and five
     * baked dark patches. All from the rng, built once. */
    private void buildFace() {
        for (int i = 0; i < NODES; i++) {
            nodeA[i] = rnd.nextDouble() * Math.PI * 2.0;
            // Radius fractions fall in [0.12, 0.94).
            nodeR[i] = 0.12 + rnd.nextDouble() * 0.82; // keep nodes off the rim
        }
        for (int i = 0; i < SEAMS; i++) {
            seamFrom[i] = rnd.nextInt(NODES);
            int to = rnd.nextInt(NODES);
            // A seam drawn from a node to itself would have no length, so it moves to the next
            // node, wrapping from 10 back to 0. Duplicate seams between the same two nodes can
            // still happen.
            seamTo[i] = to == seamFrom[i] ? (to + 1) % NODES : to;
            // Seam i opens at crack progress i/16, so seam 0 opens at once and seam 15 opens at
            // 0.9375.
            seamAt[i] = i / (float) SEAMS; // evenly staged, never together
        }
        for (int i = 0; i < MARIA; i++) {
            mariaA[i] = rnd.nextDouble() * Math.PI * 2.0;
            mariaR[i] = 0.1 + rnd.nextDouble() * 0.55;
            mariaS[i] = 0.1 + rnd.nextDouble() * 0.16;
        }
    }

    /** One wedge per rim segment, each with its own fall arc and landing spot. */
    private void buildWedges() {
        final double step = Math.PI * 2.0 / WEDGES;
        for (int i = 0; i < WEDGES; i++) {
            Wedge w = new Wedge();
            // Each wedge centres on its own 1/14 slice of the rim, jittered by at most ±20% of a
            // slice, so neighbouring wedges never swap order.
            w.a0 = i * step + (rnd.nextDouble() - 0.5) * step * 0.4;
            w.rFrac = 0.62 + rnd.nextDouble() * 0.34;
            // The half-width is 30–46% of a slice, so a wedge spans at most 92% of a slice and
            // neighbours keep a gap.
            w.halfWide = step * (0.30 + rnd.nextDouble() * 0.16);
            w.lenFrac = 0.20 + rnd.nextDouble() * 0.22;
            w.sweep = SWEEP_MIN + rnd.nextDouble() * (SWEEP_MAX - SWEEP_MIN);
            w.spinRate = (rnd.nextBoolean() ? 1 : -1) * (0.10 + rnd.nextDouble() * 0.16);
            w.landR = SCATTER_OF_MOON * (0.25 + rnd.nextDouble() * 0.85);
            // Shards reach the floor somewhere between 55% and 95% of the fall. Every shard is
            // grounded before the strike, and coreAct settles any that are left over.
            w.arriveAt = 0.55 + rnd.nextDouble() * 0.40;
            // The roll axis leans upward (y 0.35 before normalising), so it is never horizontal
            // and never zero.
            w.roll = new Vec3(Math.cos(w.a0), 0.35, Math.sin(w.a0)).normalize();
            wedges[i] = w;
        }
    }

    private AABB measureVictim() {
        // A missed cast uses the plain target box and never asks for the posed one. A null posed
        // box also falls back to the plain box.
        AABB posed = missed ? null : posedTargetBox();
        return posed != null ? posed : targetBox;
    }

    /** The victim box cached this tick, or measured now. */
    private AABB victim() {
        return victimNow != null ? victimNow : measureVictim();
    }

    private double victimWide() {
        AABB v = victim();
        // Width and height are floored at 0.2, so moon, ring and storm sizes never collapse to
        // zero on a tiny box.
        return Math.max(0.2, Math.max(v.getXsize(), v.getZsize()));
    }

    private double victimTall() {
        return Math.max(0.2, victim().getYsize());
    }

    private double moonRadius() {
        return Math.max(victimWide() * MOON_OF_BODY, fieldSpan * MOON_OF_FIELD);
    }

    private double skyHeight() {
        return Math.max(victimTall() * SKY_OF_BODY, fieldSpan * SKY_OF_FIELD);
    }

    private Vec3 moonCenter() {
        return axisFoot.add(0, skyHeight(), 0);
    }

    /** Moon size fraction: zero through the dark phase, eases in to full size,
     * holds through the cracks, then shrinks to nothing by the strike. */
    private float moonGrown(float t) {
        if (t < darkEnd) return 0f;
        if (t < moonEnd) return ease(clamp01((t - darkEnd) / (float) (moonEnd - darkEnd)));
        if (t < crackEnd) return 1f;
        // The moon shrinks linearly from crackEnd and reaches 0 at hitTick. The max(1, ...) guards
        // the division if the two beats ever coincide.
        return Math.max(0f, 1f - (t - crackEnd) / Math.max(1, hitTick - crackEnd));
    }

    /** Crack progress from moonEnd to crackEnd. */
    private float razed(float t) {
        if (t < moonEnd) return 0f;
        return clamp01((t - moonEnd) / (float) Math.max(1, crackEnd - moonEnd));
    }

    /** Fall progress from crackEnd to the strike. */
    private float falling(float t) {
        if (t < crackEnd) return 0f;
        return clamp01((t - crackEnd) / (float) Math.max(1, hitTick - crackEnd));
    }

    /* -------- face + floor mapping -------- */

    /** Point on the moon's face at angle a and radius fraction rFrac of R. */
    private Vec3 onFace(double a, double rFrac, double R) {
        Vec3 c = moonCenter();
        return c.add(Math.cos(a) * rFrac * R, 0, Math.sin(a) * rFrac * R);
    }

    /** A point on the floor at angle a and radius r around the axis, lifted
     * slightly above the surface. */
    private Vec3 floorAt(double a, double r) {
        double x = axisFoot.x + Math.cos(a) * r;
        double z = axisFoot.z + Math.sin(a) * r;
        return new Vec3(x, surfaceUnder(x, z, axisFoot.y) + FLOOR_LIFT, z);
    }

    /** Horizontal tangent at angle a. */
    private static Vec3 tangent(double a) {
        return new Vec3(-Math.sin(a), 0, Math.cos(a));
    }

    /** A shard's position: it sweeps around the axis while dropping from the
     * moon to its landing point, radius and height easing with the square of
     * its progress. */
    private Vec3 wedgeAt(Wedge w, float t) {
        if (w.grounded) return w.landAt;
        double R = moonRadius();
        double landR = w.landR * R;
        // Dividing by arriveAt makes each shard finish its fall at its own moment. With arriveAt
        // 0.6 and fall progress 0.3, p is 0.5, drop is 0.25, and the shard has swept half its
        // angle.
        double p = Math.min(1.0, falling(t) / w.arriveAt);
        double drop = p * p;
        double a = w.a0 + w.sweep * p;
        double r = lerp(w.rFrac * R, landR, drop);
        // landY is only set in breakAct or settleWedge. Before that it is 0, but fallAct and
        // renderWedges run only once crackEnd is reached.
        double y = lerp(moonCenter().y, w.landY, drop);
        return new Vec3(axisFoot.x + Math.cos(a) * r, y, axisFoot.z + Math.sin(a) * r);
    }

    /** The shard's axis: it turns from pointing outward to pointing down while
     * spinning, and stays fixed once grounded. */
    private Vec3 wedgeAxis(Wedge w, float t) {
        Vec3 out = new Vec3(Math.cos(w.a0), 0, Math.sin(w.a0));
        if (w.grounded) {
            // fixed attitude once grounded
            Vec3 flat = tangent(w.a0 + w.sweep);
            // Once grounded the attitude is a fixed blend set by spinRate, not time, so a landed
            // shard never tumbles.
            return flat.scale(Math.cos(w.spinRate * 6.0)).add(out.scale(Math.sin(w.spinRate * 6.0))).normalize();
        }
        double p = Math.min(1.0, falling(t) / w.arriveAt);
        double spin = w.spinRate * p * 12.0;
        Vec3 down = new Vec3(Math.cos(w.a0 + w.sweep) * 0.5, -1.0, Math.sin(w.a0 + w.sweep) * 0.5).normalize();
        Vec3 blend = out.scale(1 - p).add(down.scale(p));
        // The blend of the outward and down vectors can only vanish near the crossover point. In
        // that case it uses down, so normalize is never handed a zero vector.
        if (blend.lengthSqr() < 1e-6) blend = down;
        Vec3 side = tangent(w.a0 + w.sweep * p);
        return blend.normalize().scale(Math.cos(spin)).add(side.scale(Math.sin(spin) * 0.45)).normalize();
    }

    /* -------- per-tick beat sequencer -------- */

    @Override
    protected void onTick() {
        // The victim box is cached first. The size helpers used by everything after this line then
        // read the same box for the whole tick.
        victimNow = measureVictim();
        // The axis follows the target until the strike and then holds still, so the landed shards
        // and the storm stay where they hit.
        if (!axisHeld) axisFoot = groundAt(targetCenter.x, targetCenter.z);
        sampleRing();
        // the turn speeds up toward the strike
        turn += (0.028 + 0.030 * clamp01(age / (float) Math.max(1, hitTick)));

        if (age == 1) openAct();
        if (age <= darkEnd) darkenAct();
        if (age > darkEnd && age <= moonEnd) moonAct();
        if (age > moonEnd && age <= crackEnd) razeAct();
        // These gates compare ticks exactly, so each act fires once. The broken and struck flags
        // guard against a repeated tick.
        if (age == crackEnd && !broken) breakAct();
        if (age > crackEnd && age < hitTick) fallAct();
        if (age == hitTick && !struck) coreAct();
        if (age > hitTick) stormAct();

        core *= FLARE_DECAY;
        for (Wedge w : wedges) {
            w.flare *= FLARE_DECAY;
            // After the strike, grounded shards lose 0.022 brightness per tick, so a fully lit
            // shard is gone after about 46 ticks.
            if (w.grounded && age > hitTick) w.lit = Math.max(0f, w.lit - 0.022f);
        }
    }

    /** Samples the floor heights under the ring arcs. */
    private void sampleRing() {
        double r = ringRadius(age);
        double step = Math.PI * 2.0 / FLOOR_ARCS;
        // Heights are taken at the middle of each arc, (i + 0.5) slices, so each arc sits on the
        // floor under its centre.
        for (int i = 0; i < FLOOR_ARCS; i++) ringY[i] = floorAt((i + 0.5) * step, r).y;
    }

    private double ringRadius(float t) {
        double full = moonRadius() * 0.55;
        // Ring radius goes 0 → 0.25 of full during the dark phase, reaches full by moonEnd, holds
        // until the strike, then shrinks to 15% of full by the end.
        if (t < darkEnd) return full * 0.25 * clamp01(t / darkEnd);
        if (t <= hitTick) return full * (0.25 + 0.75 * clamp01((t - darkEnd) / Math.max(1, moonEnd - darkEnd)));
        float out = clamp01((t - hitTick) / Math.max(1, duration - hitTick));
        return full * (1.0 - 0.85 * out);
    }

    private void openAct() {
        // The caster is held until two ticks past the strike.
        channelSelf(hitTick + 2f);
        sound(axisFoot, SoundEvents.BEACON_ACTIVATE, 0.85f, 0.55f);
        sound(axisFoot, SoundEvents.ENDERMAN_STARE, 0.7f, 0.6f);
        sound(casterGround(), SoundEvents.SOUL_ESCAPE.value(), 0.65f, 0.55f);
        traumaNear(0.10f, 32);
    }

    /** Dark phase: motes climb from the floor toward where the moon will
     * form, and smoke gathers on the floor. */
    private void darkenAct() {
        float p = clamp01(age / (float) darkEnd);
        double r = moonRadius() * 0.9;
        Vec3 sky = moonCenter();
        for (int i = 0; i < 3; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 at = floorAt(a, r * (0.15 + rnd.nextDouble() * 0.85));
            Vec3 up = sky.subtract(at);
            // If the rising point sits on the moon centre, a plain upward velocity is used so
            // normalize is not handed a zero vector.
            Vec3 v = up.lengthSqr() > 1e-6 ? up.normalize().scale(0.16 + 0.12 * p)
                : new Vec3(0, 0.2, 0);
            mote(at.add(jitter(0.1)), v.add(tangent(a).scale(0.04)), 22 + rnd.nextInt(12),
                    (float) (r * 0.02), SPECTRAL, VIOLET, 0f, 0.98f);
        }
        if (age % 2 == 0) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 at = floorAt(a, r * rnd.nextDouble());
            puff(at.add(jitter(0.12)), new Vec3(0, 0.03 + 0.02 * p, 0).add(jitter(0.015)),
                    26 + rnd.nextInt(12), (float) (r * 0.10), 0.02f, MURK, 0.24f, WISP_FALL, WISP_DRAG);
        }
        if (age % 3 == 0) sound(axisFoot, SoundEvents.AMETHYST_BLOCK_CHIME, 0.30f + 0.20f * p, 0.55f + 0.30f * p);
        traumaNear(0.03f * p, 26);
    }

    /** Moon phase: the moon grows, motes circle its rim and more rise to it
     * from the floor. */
    private void moonAct() {
        float p = moonGrown(age);
        double R = moonRadius() * p;
        Vec3 c = moonCenter();
        for (int i = 0; i < 3; i++) { // motes circling the rim
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 at = c.add(Math.cos(a) * R, 0, Math.sin(a) * R);
            mote(at.add(jitter(R * 0.05)), tangent(a).scale(0.10).add(0, (rnd.nextDouble() - 0.5) * 0.05, 0),
                    18 + rnd.nextInt(10), (float) (R * 0.03), WHITE, SPECTRAL, 0f, 0.96f);
        }
        if (age % 2 == 0) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 at = floorAt(a, moonRadius() * (0.2 + rnd.nextDouble() * 0.7));
            Vec3 up = c.subtract(at);
            // Unlike the dark phase, there is no zero-length guard here. The floor sample lies at
            // least 0.2 of the moon radius from the axis and the moon sits higher, so the vector
            // has length.
            mote(at, up.normalize().scale(0.22), 20 + rnd.nextInt(10),
                    (float) (moonRadius() * 0.018), SPECTRAL, VIOLET, 0f, 0.98f);
        }
        if (age % 3 == 0) puff(c.add(jitter(R * 0.6)), jitter(0.02), 24 + rnd.nextInt(12),
                (float) (R * 0.22), 0.02f, MURK, 0.22f);
        if (age % BED_EVERY == 0) sound(c, SoundEvents.BEACON_AMBIENT, 0.55f, 0.55f);
        if (age == moonEnd) {
            sound(c, SoundEvents.CONDUIT_ACTIVATE, 0.85f, 0.55f);
            sound(axisFoot, SoundEvents.WARDEN_TENDRIL_CLICKS, 0.6f, 0.6f);
        }
        traumaNear(0.05f * p, 30);
    }

    /** Crack phase: sparks along the seams opened so far, motes rising from
     * the floor ring, and glass sounds. */
    private void razeAct() {
        float r = razed(age);
        double R = moonRadius();
        Vec3 c = moonCenter();
        // At least one seam is always lit, so nextInt below always gets a positive bound. The
        // count is capped at SEAMS.
        int lit = Math.min(SEAMS, (int) (r * SEAMS) + 1);
        // sparks along the lit seams
        for (int i = 0; i < 2; i++) {
            int s = rnd.nextInt(lit);
            Vec3 a = onFace(nodeA[seamFrom[s]], nodeR[seamFrom[s]], R);
            Vec3 b = onFace(nodeA[seamTo[s]], nodeR[seamTo[s]], R);
            Vec3 at = a.add(b.subtract(a).scale(rnd.nextDouble()));
            mote(at.add(jitter(R * 0.03)), new Vec3(0, -0.02, 0).add(jitter(0.05)),
                    16 + rnd.nextInt(10), (float) (R * 0.028), WHITE, VIOLET, 0f, 0.95f);
        }
        // motes rising from the floor ring
        if (age % 2 == 0) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 at = floorAt(a, ringRadius(age));
            mote(at, new Vec3(0, 0.05, 0).add(jitter(0.03)), 18 + rnd.nextInt(8),
                    (float) (R * 0.018), VIOLET, SPECTRAL, 0f, 0.97f);
        }
        if (age % 2 == 1) sound(c, SoundEvents.GLASS_BREAK, 0.35f + 0.30f * r, 0.55f + 0.35f * r);
        if (age % BED_EVERY == 0) sound(c, SoundEvents.BEACON_AMBIENT, 0.45f, 0.60f);
        traumaNear(0.06f + 0.10f * r, 34);
    }

    /** The moon breaks: every shard's landing height is fixed here, and a
     * burst of motes leaves the rim. */
    private void breakAct() {
        broken = true;
        double R = moonRadius();
        Vec3 c = moonCenter();
        for (Wedge w : wedges) {
            double landR = w.landR * R;
            // The landing spot is the end of the sweep: angle a0 + sweep at landR times R.
            double x = axisFoot.x + Math.cos(w.a0 + w.sweep) * landR;
            double z = axisFoot.z + Math.sin(w.a0 + w.sweep) * landR;
            w.landY = surfaceUnder(x, z, axisFoot.y);
        }
        sound(c, SoundEvents.GLASS_BREAK, 1.0f, 0.5f);
        sound(c, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.85f, 0.55f);
        sound(axisFoot, SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.8f, 0.55f);
        traumaNear(0.35f, 36);
        for (int i = 0; i < 30; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 at = c.add(Math.cos(a) * R * (0.6 + rnd.nextDouble() * 0.5), 0,
                    Math.sin(a) * R * (0.6 + rnd.nextDouble() * 0.5));
            mote(at, tangent(a).scale(0.10).add(0, -0.04 - rnd.nextDouble() * 0.06, 0),
                    26 + rnd.nextInt(14), (float) (R * 0.03), WHITE, VIOLET, WISP_FALL, WISP_DRAG);
        }
    }

    /** Puts one wedge on the floor at its landing spot. Shared by the fall
     * tick and the strike. */
    private void settleWedge(Wedge w) {
        // The landing spot is recomputed from the current moon radius and axis, because the moon
        // may have shrunk or moved since breakAct.
        double landR = w.landR * moonRadius();
        double x = axisFoot.x + Math.cos(w.a0 + w.sweep) * landR;
        double z = axisFoot.z + Math.sin(w.a0 + w.sweep) * landR;
        w.landY = surfaceUnder(x, z, axisFoot.y);
        w.landAt = new Vec3(x, w.landY + FLOOR_LIFT, z);
        w.grounded = true;
    }

    /** Shards fall to their landing spots; the target is pressed harder as
     * the fall goes on. */
    private void fallAct() {
        double R = moonRadius();
        float f = falling(age);
        for (Wedge w : wedges) {
            if (w.grounded) continue;
            Vec3 at = wedgeAt(w, age);
            // The shard lands on the first tick its fall progress reaches arriveAt. Grounded
            // shards are skipped at the top of the loop, so the landing effects play once.
            if (f >= w.arriveAt) {
                settleWedge(w);
                w.flare = 0.7f;
                landWedge(w, w.landAt, R);
            } else if (age % 2 == 0) {
                mote(at.add(jitter(R * 0.03)), tangent(w.a0 + w.sweep * f).scale(0.06).add(0, -0.03, 0),
                        16 + rnd.nextInt(10), (float) (R * 0.022), SPECTRAL, VIOLET, WISP_FALL, WISP_DRAG);
            }
        }
        if (age % LIFT_EVERY == 0) {
            sound(axisFoot.add(0, skyHeight() * 0.4, 0), SoundEvents.PHANTOM_SWOOP, 0.55f, 0.55f);
        }
        // Pressure on the target rises from 0.30 to 0.65 over the fall. A missed cast never
        // presses.
        if (!missed) pressTarget(0.30f + 0.35f * f);
        traumaNear(0.10f + 0.14f * f, 34);
    }

    /** One shard lands: a sound, a ring of motes and a puff of smoke. */
    private void landWedge(Wedge w, Vec3 at, double R) {
        sound(at, SoundEvents.AMETHYST_BLOCK_PLACE, 0.55f, 0.6f + (float) rnd.nextDouble() * 0.5f);
        for (int i = 0; i < 7; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            mote(at.add(out.scale(R * 0.05)), out.scale(0.05 + rnd.nextDouble() * 0.07)
                    .add(0, 0.06 + rnd.nextDouble() * 0.07, 0), 20 + rnd.nextInt(12),
                    (float) (R * 0.018), SPECTRAL, VIOLET, GRIT_FALL, GRIT_DRAG);
        }
        puff(at.add(0, 0.05, 0), new Vec3(0, 0.02, 0).add(jitter(0.02)), 22 + rnd.nextInt(10),
                (float) (R * 0.08), 0.02f, MURK, 0.26f, WISP_FALL, WISP_DRAG);
    }

    /** The strike: shards still in the air land at once, the target is hit,
     * and motes and smoke burst outward. */
    private void coreAct() {
        struck = true;
        axisHeld = true; // stop following the target
        core = 1f;
        Vec3 at = impactPoint;
        strikeTarget(1.9f, AbstractMoveFx.React.CRUMPLE);
        for (Wedge w : wedges) {
            // Any shard still airborne is snapped to its landing spot so that all of them flare
            // together. No landing effects play for these shards.
            if (!w.grounded) settleWedge(w); // shards still falling land now
            w.flare = 1f;
        }
        double R = moonRadius();
        double wide = victimWide();
        sound(at, SoundEvents.WARDEN_SONIC_BOOM, 1.0f, 0.55f);
        sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.95f, 0.50f);
        sound(at, SoundEvents.ENDER_EYE_DEATH, 0.85f, 0.55f);
        sound(axisFoot, SoundEvents.BEACON_DEACTIVATE, 0.8f, 0.55f);
        traumaNear(0.9f, 44);
        for (int i = 0; i < 46; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            mote(at.add(jitter(wide * 0.35)), out.scale(0.18 + rnd.nextDouble() * 0.26)
                    .add(tangent(a).scale(0.10)).add(0, 0.08 + rnd.nextDouble() * 0.16, 0),
                    26 + rnd.nextInt(16), (float) (R * 0.026),
                    rnd.nextBoolean() ? WHITE : SPECTRAL, VIOLET, GRIT_FALL, GRIT_DRAG);
        }
        for (int i = 0; i < 12; i++) { // smoke rings outward along the floor
            double a = rnd.nextDouble() * Math.PI * 2.0;
            Vec3 p = floorAt(a, wide * (0.5 + rnd.nextDouble() * 1.6));
            puff(p.add(jitter(0.15)), new Vec3(Math.cos(a), 0, Math.sin(a)).scale(0.08).add(0, 0.04, 0),
                    28 + rnd.nextInt(14), (float) (R * 0.12), 0.04f, MURK, 0.34f, WISP_FALL, WISP_DRAG);
        }
    }

    /** Storm phase: the target is held down, motes circle up its body and
     * drift in from the shards, with smoke and sounds around it. */
    private void stormAct() {
        // The storm ramps to full within 35% of the hit-to-stormEnd span, then fades linearly to 0
        // at the end of the duration.
        storm = age <= stormEnd ? clamp01((age - hitTick) / Math.max(1f, (stormEnd - hitTick) * 0.35f))
                : Math.max(0f, 1f - (age - stormEnd) / (float) Math.max(1, duration - stormEnd));
        double wide = victimWide();
        double tall = victimTall();
        if (age <= stormEnd && !missed) pressTarget(0.55f * storm);
        // motes circling up the body
        if (!missed && age % 2 == 0) {
            Vec3 on = onTargetBody();
            Vec3 rad = new Vec3(on.x - axisFoot.x, 0, on.z - axisFoot.z);
            Vec3 v = rad.lengthSqr() > 1e-6
                    ? new Vec3(-rad.z, 0, rad.x).normalize().scale(0.12 * storm) : tangent(turn).scale(0.10);
            mote(on, v.add(0, 0.05 + 0.04 * storm, 0), 20 + rnd.nextInt(12),
                    (float) (wide * 0.045), SPECTRAL, VIOLET, 0f, 0.97f);
        }
        // motes drift from a shard toward the axis
        if (age % 2 == 1) {
            Wedge w = wedges[rnd.nextInt(WEDGES)];
            // Shards that have faded out no longer emit motes.
            if (w.lit > 0.05f) {
                Vec3 from = wedgeAt(w, age);
                Vec3 in = axisFoot.subtract(from);
                Vec3 v = in.lengthSqr() > 1e-6 ? new Vec3(in.x, 0, in.z).normalize()
                        : tangent(w.a0);
                mote(from.add(0, 0.05, 0), v.scale(0.14).add(0, 0.03, 0), 16 + rnd.nextInt(10),
                        (float) (moonRadius() * 0.016), VIOLET, SPECTRAL, 0f, 0.96f);
            }
        }
        // smoke around the body
        if (age % 3 == 0) {
            puff(axisFoot.add(jitter(wide * 0.7)).add(0, tall * 0.3, 0),
                    new Vec3(0, 0.03, 0).add(jitter(0.02)), 26 + rnd.nextInt(12),
                    (float) (wide * 0.30), 0.02f, MURK, 0.26f * storm + 0.06f);
        }
        if (age % BED_EVERY == 0) sound(axisFoot, SoundEvents.WITHER_AMBIENT, 0.40f * storm + 0.15f, 0.55f);
        if (age % 7 == 0) sound(victim().getCenter(), SoundEvents.SOUL_ESCAPE.value(), 0.35f, 0.6f + (float) rnd.nextDouble() * 0.4f);
        traumaNear(0.10f * storm, 30);
    }

    /* -------- render: main pass -------- */

    @Override
    protected void renderCore(VertexConsumer c, Vec3 camPos, Vector3f camLeft, Vector3f camUp, float partial) {
        // Nothing is drawn once the whole effect is nearly faded.
        if (fade <= 0.03f) return;
        renderMoon(c, camPos, camLeft, camUp, partial);
        renderSeams(c, camPos, camLeft, camUp, partial);
        renderWedges(c, camPos, partial);
        renderPrint(c, camPos, partial);
        renderCoreFall(c, camPos, camLeft, camUp, partial);
        renderStorm(c, camPos, camLeft, camUp, partial);
    }

    /** The moon: disc, sphere band, rim and corona rings, maria, and lines
     * rising to it from the floor while it grows. */
    private void renderMoon(VertexConsumer c, Vec3 camPos, Vector3f camLeft, Vector3f camUp, float partial) {
        // partial is passed where a time is expected, so every phase gate here reads it against
        // the beat ticks.
        float grown = moonGrown(partial);
        if (grown <= 0.02f) return;
        double R = moonRadius() * grown;
        Vec3 cc = moonCenter();
        float a = grown * fade;
        FxGeometry.disc(c, camPos, cc, UPRIGHT, (float) R, MOON_SIDES, WHITE, SPECTRAL, 0.80f * a, 0.40f * a);
        FxGeometry.sphereBand(c, camPos, cc, UPRIGHT, (float) R, CAP_LOW, CAP_HIGH,
                3, MOON_SIDES, SPECTRAL, WHITE, 0.30f * a, 0.16f * a);
        FxGeometry.ringDir(c, camPos, cc.x, cc.y, cc.z, UPRIGHT,
                (float) R, (float) (R * 0.07), WHITE, 0.85f * a, MOON_SIDES); // rim ring
        FxGeometry.ringDir(c, camPos, cc.x, cc.y, cc.z, UPRIGHT,
                (float) (R * CORONA_OF_MOON), (float) (R * 0.22), VIOLET, 0.30f * a, MOON_SIDES);
        FxGeometry.ringDir(c, camPos, cc.x, cc.y + R * 0.1, cc.z, UPRIGHT,
                (float) (R * (1.32 + 0.05 * Math.sin(turn * 1.7))), (float) (R * 0.10),
                VIOLET_DEEP, 0.24f * a, MOON_SIDES); // slowly pulsing orbit ring
        for (int i = 0; i < MARIA; i++) {
            Vec3 m = onFace(mariaA[i] + turn, mariaR[i], R);
            FxGeometry.disc(c, camPos, m.add(0, R * 0.01, 0), UPRIGHT,
                    (float) (mariaS[i] * R), 14, VIOLET_DEEP, VIOLET, 0.42f * a, 0.10f * a);
        }
        // lines from the floor toward the moon while it grows
        if (partial < moonEnd) {
            float climb = 1f - grown;
            for (int i = 0; i < 8; i++) {
                double ang = turn * 0.4 + i * (Math.PI / 4);
                Vec3 from = floorAt(ang, moonRadius() * 0.8);
                Vec3 to = cc.add(Math.cos(ang) * R * 0.6, 0, Math.sin(ang) * R * 0.6);
                FxGeometry.segment(c, camPos, camLeft, camUp, from.lerp(to, 0.25 + 0.5 * climb),
                        to, (float) (R * 0.02), SPECTRAL, 0.30f * climb * fade);
            }
        }
    }

    /** The crack graph on the face: each lit seam draws from its start node
     * toward its end node as the cracking goes on. */
    private void renderSeams(VertexConsumer c, Vec3 camPos, Vector3f camLeft, Vector3f camUp, float partial) {
        float r = razed(partial);
        if (r <= 0.01f) return;
        float grown = moonGrown(partial);
        if (grown <= 0.02f) return;
        double R = moonRadius() * grown;
        for (int i = 0; i < SEAMS; i++) {
            if (r < seamAt[i]) continue;
            // Each seam grows to full length over a quarter of the crack progress after it opens.
            // A seam opening at 0.5 is fully drawn at 0.75.
            float since = clamp01((r - seamAt[i]) * 4f); // tear-grow across the beat
            Vec3 p = onFace(nodeA[seamFrom[i]] + turn, nodeR[seamFrom[i]], R);
            Vec3 q = onFace(nodeA[seamTo[i]] + turn, nodeR[seamTo[i]], R);
            Vec3 tip = p.lerp(q, since);
            // white core line over a wider violet glow
            Vec3 lift = new Vec3(0, R * 0.02, 0);
            FxGeometry.segment(c, camPos, camLeft, camUp, p.add(lift), tip.add(lift),
                    (float) (R * 0.030), WHITE, (0.35f + 0.55f * (1f - since)) * grown * fade);
            FxGeometry.segment(c, camPos, camLeft, camUp, p, tip, (float) (R * 0.070), VIOLET, 0.25f * grown * fade);
        }
    }

    /** Each shard as two layered shard meshes, with a pulse disc on landing. */
    private void renderWedges(VertexConsumer c, Vec3 camPos, float partial) {
        // Shards start drawing one tick before the break, while wedgeAt still keeps them on the
        // moon rim.
        if (partial < crackEnd - 1) return;
        double R = moonRadius();
        for (Wedge w : wedges) {
            if (w.lit <= 0.02f) continue;
            Vec3 at = wedgeAt(w, partial);
            Vec3 axis = wedgeAxis(w, partial);
            double len = w.lenFrac * R;
            double wide = w.halfWide * R * 1.6;
            Vec3 base = at.subtract(axis.scale(len * 0.5));
            Vec3 tip = at.add(axis.scale(len * 0.5));
            float a = w.lit * fade;
            FxGeometry.shard(c, camPos, base, tip, (float) wide, w.roll, SPECTRAL, WHITE, 0.75f * a);
            FxGeometry.shard(c, camPos, base, tip, (float) (wide * 1.7), w.roll, VIOLET, VIOLET_DEEP, 0.20f * a);
            if (w.flare > 0.03f) { // landing pulse
                FxGeometry.disc(c, camPos, at, UPRIGHT, (float) (len * (0.6 + 1.6 * (1f - w.flare))),
                        14, WHITE, VIOLET, 0.5f * w.flare * fade, 0f);
            }
        }
    }

    /** Floor ring arcs around the axis, fading after the strike. */
    private void renderPrint(VertexConsumer c, Vec3 camPos, float partial) {
        float p = partial < darkEnd ? clamp01(partial / darkEnd) : 1f;
        double r = ringRadius(partial);
        if (r <= 0.05 || p <= 0.02f) return;
        // After the strike the ring fades linearly until the end of the duration.
        float a = p * fade * (partial > hitTick
                ? Math.max(0f, 1f - (partial - hitTick) / Math.max(1, duration - hitTick)) : 1f);
        double step = Math.PI * 2.0 / FLOOR_ARCS;
        for (int i = 0; i < FLOOR_ARCS; i++) {
            double a0 = i * step;
            FxGeometry.ringArc(c, camPos, axisFoot.x, ringY[i], axisFoot.z,
                    (float) r, (float) (r * 0.16), a0, a0 + step, SPECTRAL, 0.40f * a, 2);
            FxGeometry.ringArc(c, camPos, axisFoot.x, ringY[i], axisFoot.z,
                    (float) (r * 0.78), (float) (r * 0.06), a0, a0 + step, VIOLET, 0.30f * a, 2);
        }
    }

    /** While the shards fall, a shrinking orb drops toward the target; after
     * the strike, a spreading floor disc, a camera ring and a column. */
    private void renderCoreFall(VertexConsumer c, Vec3 camPos, Vector3f camLeft, Vector3f camUp, float partial) {
        double R = moonRadius();
        if (partial > crackEnd && partial < hitTick) {
            float p = falling(partial);
            double drop = p * p;
            double y = lerp(moonCenter().y, axisFoot.y + victimTall() * 1.05, drop);
            // The orb's radius goes from 0.34R to 0.16R, following the square of the fall like the
            // shards do.
            double r = R * (0.34 - 0.18 * drop); // 0.34R → 0.16R
            Vec3 at = new Vec3(axisFoot.x, y, axisFoot.z);
            FxGeometry.sphereBand(c, camPos, at, UPRIGHT, (float) r,
                    -0.5f, 0.5f, 3, 18, WHITE, SPECTRAL, 0.55f * fade, 0.35f * fade);
            FxGeometry.ringDir(c, camPos, at.x, at.y, at.z, UPRIGHT,
                    (float) (r * 1.5), (float) (r * 0.22), VIOLET, 0.35f * fade, 22);
            // column above it
            FxGeometry.cylinder(c, camPos, at, at.add(0, r * 3.0, 0), (float) (r * 0.45),
                    0f, 14, SPECTRAL, VIOLET, 0.22f * fade, 0f);
        }
        if (core > 0.03f) {
            Vec3 at = axisFoot.add(0, victimTall() * 0.4, 0);
            FxGeometry.disc(c, camPos, axisFoot.add(0, 0.08, 0), UPRIGHT,
                    (float) (victimWide() * (1.0 + 3.4 * (1f - core))), 24, WHITE, VIOLET, 0.6f * core * fade, 0f); // spreading floor disc
            MoveFxDraw.camRing(c, camPos, camLeft, camUp, at,
                    (float) (victimWide() * (0.8 + 5.0 * (1f - core))), (float) (victimWide() * 0.1),
                    SPECTRAL, 0.55f * core * fade, 30);
            FxGeometry.cylinder(c, camPos, axisFoot.add(0, 0.04, 0), axisFoot.add(0, victimTall() * 1.6 * core, 0),
                    (float) (victimWide() * 0.55), (float) (victimWide() * 0.12), 16, WHITE, VIOLET,
                    0.45f * core * fade, 0f);
        }
    }

    /** The maelstrom: ribbons spiraling up around the body and rings
     * climbing it. */
    private void renderStorm(VertexConsumer c, Vec3 camPos, Vector3f camLeft, Vector3f camUp, float partial) {
        // The storm draws only after the strike and while storm has strength.
        if (storm <= 0.02f || partial < hitTick) return;
        double wide = victimWide();
        double tall = victimTall() * 1.7;
        Vec3[] s = new Vec3[STRAND_POINTS];
        for (int st = 0; st < STRANDS; st++) {
            double p0 = turn * 1.5 + st * (Math.PI * 2 / STRANDS);
            for (int i = 0; i < STRAND_POINTS; i++) {
                double u = i / (double) (STRAND_POINTS - 1);
                // Ribbon radius narrows from 0.75 of the victim width at the base to 0.30 at the
                // top, over 1.6 turns.
                double r = wide * (0.75 - 0.45 * u); // narrows toward the top
                double ang = p0 + u * STRAND_TURNS * Math.PI * 2;
                s[i] = axisFoot.add(Math.cos(ang) * r, tall * u, Math.sin(ang) * r);
            }
            FxGeometry.ribbon(c, camPos, camLeft, camUp, s, (float) (wide * 0.075), (float) (wide * 0.020), SPECTRAL, VIOLET, 0.55f * storm * fade, 0f);
        }
        for (int i = 0; i < 3; i++) { // rings climbing the column
            // Each ring's height fraction cycles through [0,1) on its own. The three rings are
            // spaced a third apart and fade as they rise.
            double rr = ((turn * 0.2 + i / 3.0) % 1.0);
            double r = wide * (0.85 - 0.5 * rr);
            FxGeometry.ringDir(c, camPos, axisFoot.x, axisFoot.y + tall * rr, axisFoot.z, UPRIGHT,
                    (float) r, (float) (r * 0.16), VIOLET, 0.40f * storm * (1f - (float) rr) * fade, 20);
        }
    }

    /* -------- fog pass: moon shadow + storm column -------- */

    @Override
    protected void renderDark(VertexConsumer f, Vec3 camPos, Vector3f camLeft, Vector3f camUp, float partial) {
        if (fade <= 0.03f) return;
        float grown = moonGrown(partial);
        if (grown > 0.02f) {
            double R = moonRadius() * grown;
            Vec3 cc = moonCenter();
            // The shadow band sits a little above the moon centre and is slightly larger, so it
            // darkens behind the lit disc.
            FxGeometry.sphereBand(f, camPos, cc.add(0, R * 0.16, 0), UPRIGHT,
                    (float) (R * 1.04), 0.05f, 1.35f, 3, 36,
                    MURK, BLACK, 0.55f * grown * fade, 0.85f * grown * fade);
        }
        if (storm > 0.02f && partial >= hitTick) { // dark column around the storm
            double wide = victimWide();
            double tall = victimTall() * 1.8;
            FxGeometry.cylinder(f, camPos, axisFoot.add(0, 0.04, 0), axisFoot.add(0, tall, 0),
                    (float) (wide * 0.95), (float) (wide * 1.25), 18, BLACK, MURK,
                    0.45f * storm * fade, 0.12f * storm * fade);
            FxGeometry.disc(f, camPos, axisFoot.add(0, 0.04, 0), UPRIGHT,
                    (float) (wide * 1.1), 20, BLACK, MURK, 0.65f * storm * fade, 0.20f * storm * fade);
        }
    }
}
