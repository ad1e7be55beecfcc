package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A chunk of living sludge. The caster gathers a gob of dark slime at the
 * mouth, pours it out as a sagging, lumpy rope onto the target, where it
 * splashes, coats the victim, throws off gobs and bubbles, and finally drains
 * away into a fading puddle.
 */
final class SludgeFx extends AbstractMoveFx {

    private static final int SLUDGE = 0xFF2A0B4A;
    private static final int SLUDGE_DEEP = 0xFF17042E;
    private static final int VIOLET = 0xFF9B3FE0;
    private static final int HIGHLIGHT = 0xFFE060FF;
    private static final int TOXIC = 0xFF86F03A;
    private static final int FUMES = 0xFF2A0C3A;

    // --- Nominal (48-tick) phase boundaries, scaled to the configured length ---
    private static final int NOMINAL = 48;
    /** The gob has swollen in the caster's maw. */
    private static final int GATHER_END = 9;
    /** End of the pour: the rope has reached the target. */
    private static final int SLAP = 25;
    /** End of the run-off; past this everything drains away. */
    private static final int RUNOFF_END = 40;

    /** How finely the rope is broken into links. */
    private static final int ROPE_SEGS = 18;
    /** Lumps rippling along the rope's length. */
    private static final double LUMPS = 3.5;
    /** Belly drop, as a fraction of the horizontal span, at the rope's centre. */
    private static final double SAG = 0.16;
    /** Rope radius as a fraction of the caster's reach. */
    private static final double BORE = 0.2;

    /** Lumps making up the gathered gob. */
    private static final int LOBES = 3;
    private static final int LOBE_RINGS = 2;
    private static final int LOBE_SIDES = 10;

    private static final int MAX_GOBBETS = 34;
    private static final int MAX_DOMES = 9;

    private static final double GOB_FALL = 0.03;
    private static final double GOB_DRAG = 0.965;
    private static final double GOB_SKID = 0.35;
    private static final double BED_LIFT = 0.04;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** A falling or settled gob. Once it lands it slows to a stop and spreads flat. */
    private static final class Gobbet {
        Vec3 pos, prev, vel;
        float r, splat;
        int age;
        int life;
        /** Resolved lazily to the actual surface under it; {@code NaN} until then. */
        double floor = Double.NaN;
        /** Fallback height passed to {@code surfaceUnder}. */
        double fallbackY;
        boolean landed;
    }

    /** One swelling bubble on the coated victim. */
    private static final class Dome {
        Vec3 at;
        float r;
        int born;
        int life;
    }

    private final List<Gobbet> gobbets = new ArrayList<>();
    private final List<Dome> domes = new ArrayList<>();

    // Phase ticks, rebuilt from the nominal script for the configured duration.
    private final int gatherEnd;
    private final int slapTick;
    private final int runoffEnd;

    // --- State refreshed each tick, read by the render path and the helpers ---
    private double reachNow;
    /** Where the rope stuck to the target; {@code null} until it hits. */
    private Vec3 wetAt;
    /** The caster's ground, used as the fallback for gobs shed at the mouth. */
    private Vec3 casterFloor;
    /** Ground point under the target. */
    private Vec3 victimFloorNow;

    private float mass;     // gob swelling under the jaw
    private float pour;     // rope's strength
    private float head;     // how much rope has reached the target
    private float coat;     // slime smeared over the victim
    private float pool;     // the growing puddle on the floor
    private boolean swelled, pouring, wet, draining;

    SludgeFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        gatherEnd = Math.max(2, beat(GATHER_END));
        // The max() floors keep the phases ordered and non-empty even for very short durations:
        // with duration 8, beat gives 2, 4 and 7, but the floors push them to 2, 6 and 10, so the
        // pour always lasts at least three ticks and the run-off at least four.
        slapTick = Math.max(gatherEnd + 4, beat(SLAP));
        runoffEnd = Math.max(slapTick + 4, beat(RUNOFF_END));
    }

    /**
     * Rescales a nominal 48-tick mark to the configured length, never below 1; for duration 96,
     * beat(25) is 50, and for duration 24 it is 13 (12.5 rounded).
     */
    private int beat(int t) { return Math.max(1, Math.round(t * duration / (float) NOMINAL)); }
    /** Clamps to the range 0..1. */
    private static float clamp01(float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }

    /** The caster's real size — how big a gob and rope need to be to read in scale. */
    private double measureReach() {
        AABB box = posedUserBox();
        // Without a posed caster box, half the target's height stands in so gobs and rope still
        // get a size.
        if (box == null) return targetBox.getYsize() * 0.5;
        return Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
    }

    /**
     * Uses the value measured this tick when there is one, so render calls between ticks see a
     * stable size; before the first tick it measures directly.
     */
    private double reach() { return reachNow > 0 ? reachNow : measureReach(); }

    private double victimHalf() {
        AABB b = posedTargetBox();
        if (b == null) b = targetBox;
        return Math.max(b.getXsize(), b.getZsize()) * 0.5;
    }

    private Vec3 victimFloor() { return victimFloorNow != null ? victimFloorNow : groundAt(targetCenter.x, targetCenter.z); }
    private Vec3 grip() { return wetAt != null ? wetAt : impactPoint; }

    private float bore() { return (float) (reach() * BORE); }

    // =====================================================================
    //  Rope geometry — sagging, lumpy slime from the mouth to the grip
    // =====================================================================

    /** The rope point a fraction {@code k} of the way down, sagging as it falls. */
    private Vec3 ropePoint(double k) {
        Vec3 a = mouth();
        return onRope(a, grip().subtract(a), k);
    }

    /**
     * A point on a rope running from {@code a} to {@code a+span}, dipping below
     * the straight line in a parabola whose drop at the middle is {@link #SAG}
     * of the horizontal span.
     */
    private static Vec3 onRope(Vec3 a, Vec3 span, double k) {
        double horiz = span.horizontalDistance();
        // 4k(1-k) is 0 at both ends and 1 at k = 0.5, so the rope stays pinned to mouth and grip
        // and hangs lowest in the middle; a 5-block horizontal span drops 5 * 0.16 = 0.8 there. A
        // purely vertical span has no sag.
        double drop = horiz * SAG * 4 * k * (1 - k);
        return a.add(span.scale(k)).subtract(0, drop, 0);
    }

    /** The rope's thickness at fraction {@code k}, with slow lumps along its length. */
    private float ropeGauge(double k, float time) {
        // The time term makes the lumps crawl along the rope; the factor ranges 0.7..1.3 around
        // the base gauge.
        double lump = 1 + 0.3 * Math.sin(k * Math.PI * LUMPS - time * 0.35);
        // Thins linearly to 55% of the bore at the grip end before the lumps are applied.
        return (float) (bore() * (1 - 0.45 * k) * lump);
    }

    // =====================================================================
    //  Ticking
    // =====================================================================

    @Override
    protected void onTick() {
        // Refreshed before any phase act runs, since every act and the render path read reach, the
        // caster floor and the victim floor through these fields.
        reachNow = measureReach();
        casterFloor = casterGround();
        victimFloorNow = groundAt(targetCenter.x, targetCenter.z);

        // The guards are disjoint, so exactly one act runs per tick, and slapAct runs exactly
        // once, on slapTick itself.
        if (age <= gatherEnd) gatherAct();
        if (age > gatherEnd && age < slapTick) pourAct();
        if (age == slapTick) slapAct();
        if (age > slapTick && age <= runoffEnd) runoffAct();
        if (age > runoffEnd) drainAct();

        // Brace through the charge-up and the pour.
        if (age <= slapTick) braceSelf(0.30f + 0.50f * clamp01(age / (float) slapTick));

        // Gobs advance after the act so ones shed this tick already move one step before
        // rendering.
        advanceGobbets();
    }

    /** A whiff that never connects: the rope still falls, but nothing sticks to the target. */
    @Override
    protected void onMissed() {
        // Clearing wetAt makes grip() fall back to impactPoint, so the rope still draws to the aim
        // point; with wet false, runoffAct adds no coat, puddle, slips or bubbles.
        wetAt = null;
        wet = false;
        coat = 0;
        domes.clear();
    }

    /** The gob of muck slides up out of the gullet and swells under the jaw. */
    private void gatherAct() {
        // Reaches full size on gatherEnd: each tick adds 1/gatherEnd, capped at 1.
        mass = Math.min(1f, mass + 1f / Math.max(1, gatherEnd));
        // The flags make each phase's opening sounds play once, however many ticks the phase
        // spans.
        if (!swelled) {
            swelled = true;
            sound(mouth(), SoundEvents.SLIME_SQUISH, 0.65f, 0.55f);
            sound(mouth(), SoundEvents.BREWING_STAND_BREW, 0.45f, 0.7f);
        }
        Vec3 maw = mouth();
        // Muck rolls out over the chin and drips down as it swells.
        if (age % 2 == 0) {
            Vec3 at = maw.subtract(0, bore() * 0.7, 0).add(jitter(bore() * 0.5));
            shed(at, new Vec3(0, -0.02, 0), bore() * 0.24f, casterFloor.y);
        }
        for (int i = 0; i < 2; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
            puff(maw.add(out.scale(bore() * (0.8 + rnd.nextDouble() * 0.6))), out.scale(0.012).add(0, -0.01, 0),
                    18 + rnd.nextInt(8), 0.22f, 0.03f, FUMES, 0.28f, 0.0008f, 0.94f);
        }
        if (age % 3 == 0) {
            sound(maw, SoundEvents.HONEY_BLOCK_SLIDE, 0.32f, 0.55f + rnd.nextFloat() * 0.2f);
        }
    }

    /** The rope of muck spits free and stretches toward the target. */
    private void pourAct() {
        if (!pouring) {
            pouring = true;
            sound(mouth(), SoundEvents.SLIME_ATTACK, 0.85f, 0.6f);
            sound(mouth(), SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 0.55f, 0.55f);
        }
        // The gob shrinks as the rope leaves but keeps a 0.35 floor, so some mass stays visible
        // through the pour; drainAct then takes it to zero.
        mass = Math.max(0.35f, mass - 0.04f);
        pour = Math.min(1f, pour + 0.2f);
        // Head runs 0 to 1 over the pour, so the rope tip reaches the grip on the tick before the
        // slap; slapAct then forces it to 1.
        head = clamp01((age - gatherEnd) / (float) Math.max(1, slapTick - gatherEnd));

        // Gobs drip off the rope and fall.
        double floorY = victimFloor().y;
        // Checks the cap inside the loop as well as in shed so the loop stops early instead of
        // rolling useless random points.
        for (int i = 0; i < 2 && gobbets.size() < MAX_GOBBETS; i++) {
            // Drips come only from the part of the rope already poured, never beyond the tip.
            double k = rnd.nextDouble() * head;
            Vec3 at = ropePoint(k);
            float r = ropeGauge(k, age);
            shed(at.subtract(0, r * 0.8, 0),
                    new Vec3(0, -0.02, 0).add(jitter(0.015)), r * (0.22f + rnd.nextFloat() * 0.16f), floorY);
        }
        for (int i = 0; i < 2; i++) {
            double k = rnd.nextDouble() * head;
            Vec3 at = ropePoint(k);
            float r = ropeGauge(k, age);
            mote(at.add(jitter(r * 0.8)), jitter(0.02).add(0, -0.01, 0), 10 + rnd.nextInt(6),
                    0.05f * scale, HIGHLIGHT, VIOLET, 0.006f, 0.95f);
        }
        if (age % 3 == 0) sound(ropePoint(head), SoundEvents.HONEY_BLOCK_SLIDE, 0.4f, 0.6f + head * 0.35f);
        if (age % 5 == 0) sound(ropePoint(head * 0.5), SoundEvents.SLIME_SQUISH, 0.3f, 0.55f + rnd.nextFloat() * 0.25f);
    }

    /** SPLAT: the heavy rope hits the target and bursts into a spreading puddle. */
    private void slapAct() {
        head = 1f;
        pour = 1f;
        // On a miss the splash still plays at impactPoint, but no coat or puddle is set, so
        // drawCoat and drawSlick's puddle never show.
        if (!missed) {
            wet = true;
            wetAt = impactPoint;
            coat = 1f;
            pool = 1f;
        }
        strikeTarget(0.9f, React.WOOZY);
        traumaNear(0.30f, 22);

        Vec3 at = grip();
        sound(at, SoundEvents.SLIME_ATTACK, 1f, 0.7f);
        sound(at, SoundEvents.SPLASH_POTION_BREAK, 0.7f, 0.6f);
        sound(at, SoundEvents.FIRE_EXTINGUISH, 0.45f, 0.6f);

        double r = victimHalf();
        for (int i = 0; i < 22; i++) {
            Vec3 on = onTargetBody();
            Vec3 out = on.subtract(targetCenter);
            // Guards normalize() against a body point at the centre, which would give no usable
            // direction; a random kick is used instead.
            Vec3 v = out.lengthSqr() > 1.0E-6
                    ? out.normalize().scale(0.05) : jitter(0.04);
            mote(on, v.add(0, 0.02, 0), 14 + rnd.nextInt(10), 0.055f * scale,
                    rnd.nextBoolean() ? HIGHLIGHT : VIOLET, SLUDGE, 0.01f, 0.94f);
        }
        // It spreads — a splash of smaller gobs flung out across the ground.
        double floorY = victimFloor().y;
        for (int i = 0; i < 14 && gobbets.size() < MAX_GOBBETS; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2)
                    .add(dir.scale(0.7)).normalize();
            shed(at.add(out.scale(r * 0.5)), out.scale(0.10 + rnd.nextDouble() * 0.12)
                            .add(0, 0.05, 0),
                    (float) (r * (0.08 + rnd.nextDouble() * 0.09)), floorY);
        }
        for (int i = 0; i < 10; i++) {
            Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
            puff(at.add(out.scale(r * 0.7)), out.scale(0.05).add(0, 0.015, 0),
                    24 + rnd.nextInt(12), 0.32f, 0.05f, FUMES, 0.32f, 0.001f, 0.93f);
        }
    }

    /** The pour ends; slime slides off the target, bubbles, and grows a puddle. */
    private void runoffAct() {
        pour = Math.max(0f, pour - 0.12f);
        head = 1f;
        // Only pour and head are updated on a miss; everything after depends on the target having
        // been hit.
        if (!wet) return;

        coat = Math.min(1f, coat + 0.06f);
        pool = Math.min(1f, pool + 0.05f);
        // Slime keeps slipping off the victim's flanks.
        double floorY = victimFloor().y;
        if (age % 2 == 0 && gobbets.size() < MAX_GOBBETS) {
            Vec3 on = onTargetBody();
            shed(on, new Vec3(0, -0.012, 0), (float) (victimHalf() * 0.07), floorY);
        }
        if (age % 3 == 0 && domes.size() < MAX_DOMES) {
            Dome d = new Dome();
            d.at = onTargetBody();
            d.r = (float) (victimHalf() * (0.12 + rnd.nextDouble() * 0.1));
            d.born = age;
            d.life = 10 + rnd.nextInt(6);
            domes.add(d);
        }
        // A bubble pops once its age reaches its life; the pop sound and spray fire inside the
        // removal test, so each dome pops exactly once.
        domes.removeIf(d -> {
            if (age - d.born < d.life) return false;
            sound(d.at, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.26f, 0.85f + rnd.nextFloat() * 0.55f);
            for (int i = 0; i < 5; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
                mote(d.at, out.scale(0.05 + rnd.nextDouble() * 0.05).add(0, 0.03, 0),
                        12 + rnd.nextInt(8), 0.05f * scale, TOXIC, HIGHLIGHT, 0.004f, 0.94f);
            }
            return true;
        });
        if (age % 4 == 0) {
            sound(targetCenter, SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 0.28f, 0.65f + rnd.nextFloat() * 0.35f);
        }
    }

    /** Everything fades out while fumes rise around the puddle. */
    private void drainAct() {
        pour = Math.max(0f, pour - 0.15f);
        mass = Math.max(0f, mass - 0.1f);
        coat = Math.max(0f, coat - 0.07f);
        pool = Math.max(0f, pool - 0.04f);
        if (!draining) {
            draining = true;
            sound(victimFloor(), SoundEvents.SLIME_SQUISH, 0.4f, 0.55f);
        }
        if (age % 3 == 0) {
            Vec3 floor = victimFloor();
            double a = rnd.nextDouble() * Math.PI * 2;
            double pr = victimHalf() * (0.4 + rnd.nextDouble());
            // Re-sampled ground at each random point so fumes sit on uneven floors; the radius
            // runs 0.4 to 1.4 victim half-widths.
            Vec3 at = groundAt(floor.x + Math.cos(a) * pr, floor.z + Math.sin(a) * pr);
            puff(at.add(0, 0.1, 0), new Vec3(0, 0.014, 0).add(jitter(0.01)),
                    26 + rnd.nextInt(12), 0.26f, 0.035f, FUMES, 0.24f, 0.0009f, 0.94f);
        }
    }

    // =====================================================================
    //  Gobs
    // =====================================================================

    /**
     * Launches a gob from {@code at}. {@code fallbackY} is the ground under it if
     * no real surface is found — passed in because "the ground" means different
     * things for gobs shed at the caster and those shed at the target.
     */
    private void shed(Vec3 at, Vec3 vel, float radius, double fallbackY) {
        // Hard cap on live gobs; extra sheds are dropped silently.
        if (gobbets.size() >= MAX_GOBBETS) return;
        Gobbet g = new Gobbet();
        g.pos = at;
        g.prev = at;
        g.vel = vel;
        // Floors the radius so the tiniest drips still render.
        g.r = Math.max(0.03f, radius);
        g.life = 46 + rnd.nextInt(24);
        g.fallbackY = fallbackY;
        gobbets.add(g);
    }

    private void advanceGobbets() {
        // Uses the explicit iterator so expired gobs can be removed during the walk.
        for (Iterator<Gobbet> it = gobbets.iterator(); it.hasNext(); ) {
            Gobbet g = it.next();
            // Kept for interpolation in drawGobbets; must be set before pos moves.
            g.prev = g.pos;

            if (!g.landed) {
                g.vel = g.vel.add(0, -GOB_FALL, 0).scale(GOB_DRAG);
                g.pos = g.pos.add(g.vel);
                // Once falling, settle on whatever surface is under it, keeping a
                // little horizontal skid.
                if (g.vel.y < 0) {
                    // The surface lookup runs once per gob, then is cached in floor.
                    if (Double.isNaN(g.floor)) g.floor = surfaceUnder(g.pos.x, g.pos.z, g.fallbackY);
                    // Rests the gob a third of its radius above the surface plus BED_LIFT, so its
                    // flattened disc sits just over the ground.
                    double rest = g.floor + g.r * 0.35 + BED_LIFT;
                    if (g.pos.y <= rest) {
                        g.pos = new Vec3(g.pos.x, rest, g.pos.z);
                        // Keeps 35% of the horizontal speed as a skid; the settled branch then
                        // damps it by 0.72 per tick.
                        g.vel = new Vec3(g.vel.x * GOB_SKID, 0, g.vel.z * GOB_SKID);
                        g.landed = true;
                        if (rnd.nextInt(3) == 0) {
                            sound(g.pos, SoundEvents.SLIME_SQUISH, 0.22f, 0.7f + rnd.nextFloat() * 0.5f);
                        }
                    }
                }
            } else {
                // Settled: ebb out flat and fade.
                g.vel = g.vel.scale(0.72);
                g.pos = g.pos.add(g.vel);
                // Spreads to fully flat in about seven ticks after landing.
                g.splat = Math.min(1f, g.splat + 0.16f);
            }

            g.age++;
            if (g.age >= g.life) it.remove();
        }
    }

    // =====================================================================
    //  Rendering
    // =====================================================================

    @Override
    protected void renderCore(VertexConsumer lit, Vec3 cam, Vector3f left, Vector3f up, float time) {
        // Skips all drawing once the effect has nearly faded out.
        if (fade <= 0.03f) return;
        drawSheen(lit, cam, left, up, time);
        drawDomes(lit, cam, time);
        drawSlick(lit, cam, time);
    }

    /** Bright highlights over the gathering gob and along the rope. */
    private void drawSheen(VertexConsumer lit, Vec3 cam, Vector3f left, Vector3f up, float time) {
        // Under the jaw where the gob is still swelling out of the muck.
        if (mass > 0.05f) {
            Vec3 maw = mouth();
            float r = bore() * mass;
            FxGeometry.ringDir(lit, cam, maw.x, maw.y + r * 0.4, maw.z, dir, r * 1.15f, r * 0.2f, HIGHLIGHT, 0.45f * mass * fade, 16);
            FxGeometry.starBurst(lit, cam, left, up, maw.x, maw.y + r * 0.3, maw.z,
                    r * 0.8f, r * 0.16f, 4, HIGHLIGHT, VIOLET, 0.22f * mass * fade, time * 0.1f);
        }
        // A wet shine ringing the rope.
        if (pour > 0.04f && head > 0.02f) {
            Vec3 a = mouth();
            Vec3 span = grip().subtract(a);
            for (int i = 0; i < ROPE_SEGS; i++) {
                // The links cover only 0..head, so the drawn rope grows with the pour instead of
                // appearing whole.
                double k0 = head * i / (double) ROPE_SEGS, k1 = head * (i + 1) / (double) ROPE_SEGS;
                Vec3 p0 = onRope(a, span, k0), p1 = onRope(a, span, k1);
                float w = ropeGauge(k0, time);
                FxGeometry.segment(lit, cam, left, up, p0.add(0, w * 0.55, 0), p1.add(0, w * 0.55, 0), w * 0.30f, HIGHLIGHT, 0.42f * pour * fade);
                FxGeometry.segment(lit, cam, left, up, p0.add(0, w * 0.35, 0), p1.add(0, w * 0.35, 0), w * 0.55f, VIOLET, 0.22f * pour * fade);
            }
            Vec3 tip = onRope(a, span, head);
            FxGeometry.puff(lit, cam, left, up, tip.x, tip.y, tip.z, ropeGauge(head, time) * 1.3f,
                    VIOLET, HIGHLIGHT, 0.30f * pour * fade, 10);
        }
    }

    private void drawDomes(VertexConsumer lit, Vec3 cam, float time) {
        if (domes.isEmpty() || coat <= 0.04f) return;
        for (Dome d : domes) {
            // Time is in ticks, matching born and life, so p is the bubble's growth fraction; it
            // starts at 35% radius and swells to full.
            float p = clamp01((time - d.born) / d.life);
            float r = d.r * (0.35f + 0.65f * p);
            FxGeometry.sphereBand(lit, cam, d.at, UP, r, -0.20f, 1.5708f,
                    2, 9, VIOLET, HIGHLIGHT, 0.20f * coat * fade, 0.34f * coat * fade);
            FxGeometry.ringDir(lit, cam, d.at.x, d.at.y, d.at.z, UP, r * 1.02f, r * 0.16f, TOXIC, 0.30f * coat * p * fade, 10);
        }
    }

    /** The puddle and the shine on the landed gobs. */
    private void drawSlick(VertexConsumer lit, Vec3 cam, float time) {
        if (pool > 0.04f) {
            Vec3 floor = victimFloor();
            float r = (float) (victimHalf() * (1.2 + 0.5 * pool));
            // Lifted a little above the gobs' rest height so the puddle ring does not fight them
            // for depth.
            FxGeometry.ringDir(lit, cam, floor.x, floor.y + BED_LIFT + 0.01, floor.z, UP, r, r * 0.14f, HIGHLIGHT, 0.26f * pool * fade, 24);
        }
        for (Gobbet g : gobbets) {
            if (!g.landed || g.splat <= 0.05f) continue;
            // Fades linearly from 1 to 0 over the gob's life.
            float k = 1f - (float) g.age / g.life;
            FxGeometry.ringDir(lit, cam, g.pos.x, g.pos.y + 0.01, g.pos.z, UP,
                    g.r * (1.5f + g.splat), g.r * 0.30f, VIOLET, 0.28f * k * fade, 9);
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up, float time) {
        if (fade <= 0.03f) return;
        drawMass(fog, cam, time);
        drawRope(fog, cam, time);
        drawCoat(fog, cam);
        drawGobbets(fog, cam, time);
    }

    /** The held gob: a dark swollen lump of muck that quivers under the jaw before it goes. */
    private void drawMass(VertexConsumer fog, Vec3 cam, float time) {
        if (mass <= 0.04f) return;
        Vec3 maw = mouth();
        float r = bore() * mass;
        for (int i = 0; i < LOBES; i++) {
            double a = time * 0.07 + i * (Math.PI * 2 / LOBES);
            Vec3 o = maw.add(aroundAim(a).scale(r * 0.36));
            float lift = r * (0.72f + 0.10f * (i % 2));
            FxGeometry.sphereBand(fog, cam, o, UP, lift, -1.5708f, 1.5708f,
                    LOBE_RINGS, LOBE_SIDES, SLUDGE_DEEP, SLUDGE, 0.55f * mass * fade, 0.42f * mass * fade);
        }
    }

    /** The rope: heavy, lumpy slime strung between the caster's mouth and the grip point. */
    private void drawRope(VertexConsumer fog, Vec3 cam, float time) {
        if (pour <= 0.04f || head <= 0.02f) return;
        Vec3 a = mouth();
        Vec3 span = grip().subtract(a);
        // Links thin out toward the tip.
        for (int i = 0; i < ROPE_SEGS; i++) {
            double k0 = head * i / (double) ROPE_SEGS;
            double k1 = head * (i + 1) / (double) ROPE_SEGS;
            Vec3 p0 = onRope(a, span, k0), p1 = onRope(a, span, k1);
            FxGeometry.cylinder(fog, cam, p0, p1, ropeGauge(k0, time), ropeGauge(k1, time),
                    8, SLUDGE, SLUDGE_DEEP, 0.68f * pour * fade, 0.68f * pour * fade);
        }
        // The rounded tip of the rope.
        Vec3 tip = onRope(a, span, head);
        FxGeometry.sphereBand(fog, cam, tip, dir, ropeGauge(head, time) * 1.25f,
                -1.5708f, 1.5708f, 2, 9, SLUDGE_DEEP, SLUDGE, 0.70f * pour * fade, 0.55f * pour * fade);
    }

    /** The slick dragged down over the victim, slumping toward the floor. */
    private void drawCoat(VertexConsumer fog, Vec3 cam) {
        if (coat <= 0.04f) return;
        AABB box = posedTargetBox();
        if (box == null) box = targetBox;
        Vec3 c = box.getCenter();
        float r = (float) (victimHalf() * 1.05);
        // Mostly the lower part of a sphere around the victim.
        FxGeometry.sphereBand(fog, cam, c, UP, r, -1.1f, 0.45f, 3, 14,
                SLUDGE_DEEP, SLUDGE, 0.34f * coat * fade, 0.16f * coat * fade);
    }

    /** The loose gobs: falling ones, and the squashed heaps they become. */
    private void drawGobbets(VertexConsumer fog, Vec3 cam, float time) {
        if (gobbets.isEmpty()) return;
        // The fraction of the current tick that has elapsed, clamped so a late or early frame
        // cannot overshoot.
        double partial = Math.max(0, Math.min(1, time - age));
        for (Gobbet g : gobbets) {
            // Blends last tick's position to this one for smooth motion between ticks.
            Vec3 at = g.prev.lerp(g.pos, partial);
            float k = 1f - (float) g.age / g.life;
            if (g.landed) {
                float sw = g.r * (1.4f + 1.2f * g.splat);
                FxGeometry.disc(fog, cam, at, UP, sw, 9, SLUDGE_DEEP, SLUDGE, 0.62f * k * fade, 0.28f * k * fade);
            } else {
                FxGeometry.sphereBand(fog, cam, at, UP, g.r, -1.5708f, 1.5708f,
                        2, 8, SLUDGE_DEEP, SLUDGE, 0.70f * fade, 0.55f * fade);
            }
        }
    }
}
