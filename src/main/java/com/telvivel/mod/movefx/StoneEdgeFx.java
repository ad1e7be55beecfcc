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

/** Move — Stone Edge. A seam tears open along the ground from the caster toward the target, then a
 *  row of jagged rock blades pushes up out of it one after another, the last one under the target.
 *  A fan of taller blades then bursts up around the target, throwing gravel, dust and chips, before
 *  everything sinks back into the ground while the seam grinds shut.
 *  Core layer: lit blade edges, fan sparkles, tear glow, boom rings and chips.
 *  Dark wave: the seam, the rock blades, the thrown gravel. */
final class StoneEdgeFx extends AbstractMoveFx {

    private static final int STONE = 0xFF837A70, SLATE = 0xFF565049, STONE_DARK = 0xFF2B2622;
    private static final int CRACK = 0xFF120F0C, LIT_EDGE = 0xFFFFCE8A, GLEAM = 0xFFFFFFFF;
    private static final int TAN_DUST = 0xFF9A8C74, DUST = 0xFF554C40;

    // ---- the rising line ----
    private static final int CRACK_START = 1, CRACK_TICKS = 4;
    private static final int SEAM_JOINTS = 12;       // crack splits into this many tapered steps
    private static final double SEAM_WIDTH = 0.42;   // seam's max half-width
    private static final double SEAM_LIP = 0.25;     // height of the two slabs' uplifted outer lips
    private static final int RUN_START = 6, MAX_LINE_BLADES = 16;
    private static final double BLADE_SPACING = 1.0;
    private static final int RISE_TICKS = 4;           // each line blade's burst from buried to full height

    // ---- the boom around the target ----
    private static final int FAN_TICK = 24;            // slam: ring blooms, six blades boom up at once
    private static final int FAN_BLADES = 6;
    private static final int FAN_RISE = 3;             // fan blades whip up faster than the run-up
    private static final int FAN_CHIPS = 9;            // rock chips hurled out by the boom

    // ---- ebb and sink ----
    private static final int SINK_TICKS = 10;          // final smooth piston-sink into the ground
    private static final int GRAVEL_PER_BLADE = 5;
    private static final int MAX_GRIT = 44;

    private static final class Blade {
        Vec3 base;            // buried footprint
        Vec3 lean;            // unit, mostly up, tilted along the line or outward
        Vec3 face;            // unit horizontal, across which the slab width is drawn
        int born;             // fx age when it breaks the surface
        float height;
        float width;
        boolean fan;          // fan blade around the target (taller, hotter)
    }
    private static final class Grit {
        Vec3 pos, prev, vel;
        int age, life;
        float size;
    }

    private final List<Blade> blades = new ArrayList<>();
    private final List<Grit> grit = new ArrayList<>();
    private final Vec3 origin;            // source position at the target's ground level
    private final int sinkStart, fanTick;

    // lateral jitter of each seam joint, fixed at launch
    private final double[] seamJag = new double[SEAM_JOINTS + 1];
    private Vec3 head, run, lateral;
    private double span;
    private int lineBlades, raised;
    private double bladeStep;
    private int runStep;                  // ticks between line blades
    private float fanGlow;
    private boolean cracked, fanned;

    StoneEdgeFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // The seam is laid at the target's foot height, so it stays level with the blades even
        // when the caster stands higher or lower.
        origin = new Vec3(source.x, targetBox.minY, source.z);
        // The sink never starts before tick 31, so a short duration can't squeeze the run-up and
        // fan; a longer duration pushes the sink to the last SINK_TICKS ticks.
        sinkStart = Math.max(31, duration - SINK_TICKS);
        // The fan fires at tick 24, or earlier when needed, so it is always at least 8 ticks
        // before the sink starts.
        fanTick = Math.min(FAN_TICK, sinkStart - 8);
        // Each joint is offset by a random amount in ±0.25. The offset is scaled by the taper in
        // seamSplit.
        for (int i = 0; i <= SEAM_JOINTS; i++) seamJag[i] = (rnd.nextDouble() - 0.5) * 0.5;
        // Pinning both ends keeps the seam starting at the caster and ending on the aim line.
        seamJag[0] = seamJag[SEAM_JOINTS] = 0;     // both ends pinned to the straight line
        aimLine();
    }

    /** Aim the seam at the target's current position and lay out the line blades along it. */
    private void aimLine() {
        head = new Vec3(targetCenter.x, targetBox.minY, targetCenter.z);
        Vec3 d = new Vec3(head.x - origin.x, 0, head.z - origin.z);
        // A minimum span of 3 keeps the seam and the blade row visible when the target is right
        // next to the caster.
        span = Math.max(3.0, d.length());
        // When caster and target share a column, the direction falls back to +X so normalize never
        // divides by zero.
        run = d.lengthSqr() > 1e-6 ? d.normalize() : new Vec3(1, 0, 0);
        lateral = new Vec3(-run.z, 0, run.x);
        // One blade per BLADE_SPACING of span, between 4 and 16. Example: span 7.5 gives 7 blades.
        lineBlades = Math.min(MAX_LINE_BLADES, Math.max(4, (int) (span / BLADE_SPACING)));
        // Dividing by lineBlades+1 leaves a gap at both ends, so no blade sits on the caster. The
        // last blade lands one step short of the target.
        bladeStep = span / (lineBlades + 1);
        // Spreads the line blades evenly between RUN_START and the fan. Example: fanTick 24 and 16
        // blades gives (24-6)/16 = 1 tick apart. Never below 1, because it is used as a modulus in
        // onTick.
        runStep = Math.max(1, (fanTick - RUN_START) / lineBlades);
    }

    // re-aim the seam at the target's current position
    @Override protected void onMissed() { aimLine(); }

    private static float clamp01(float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }
    private static float easeOut(float t) { return 1 - (1 - t) * (1 - t) * (1 - t); }

    private double bodyW() { return Math.max(1.0, targetBox.getSize()); }

    /** Seam tear progress 0..1 (the gap running from the caster toward the target). */
    private float crackRun(float t) { return clamp01((t - CRACK_START) / CRACK_TICKS); }

    /** A blade's rise/sink factor 0..1: quick burst out of the ground, hold, smooth ebb under
     *  the piston-sink. */
    private float stand(Blade b, float t) {
        // Fan blades reach full height in FAN_RISE (3) ticks against RISE_TICKS (4) for line
        // blades. Squaring the sink term keeps the blade near full height early in the sink and
        // drops it fastest at the end; stand is 0 before born and after the sink ends.
        float rise = easeOut(clamp01((t - b.born) / (b.fan ? FAN_RISE : RISE_TICKS)));
        float sink = clamp01((t - sinkStart) / SINK_TICKS);
        return rise * (1 - sink * sink);
    }

    /** Current tip position of a blade on its lean axis. */
    private Vec3 tipOf(Blade b, float t) {
        return b.base.add(b.lean.scale(b.height * stand(b, t)));
    }

    // =========================================================== raising

    private void raiseLine(int k) {
        double along = bladeStep * (k + 1);
        Vec3 at = origin.add(run.scale(along)).add(lateral.scale((rnd.nextDouble() - 0.5) * 0.7));
        Blade b = new Blade();
        b.base = at;
        b.lean = new Vec3(0, 1, 0).add(run.scale(0.30 + rnd.nextDouble() * 0.16)).normalize();
        b.face = run;
        b.height = (float) (2.0 + rnd.nextDouble() * 2.0);
        b.width = (float) (0.45 + rnd.nextDouble() * 0.3);
        b.born = age;
        blades.add(b);
        erupt(at, k, false);
    }

    private void raiseFan() {
        Vec3 feet = ground();
        double r = bodyW() * 0.62;
        for (int k = 0; k < FAN_BLADES; k++) {
            double ang = k * (Math.PI * 2 / FAN_BLADES) + rnd.nextDouble() * 0.18;
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            Blade b = new Blade();
            b.base = feet.add(out.scale(r));
            b.lean = new Vec3(0, 1, 0).add(out.scale(0.42)).normalize();
            b.face = out;
            b.height = (float) (4.4 + rnd.nextDouble() * 1.2);
            b.width = (float) (0.65 + rnd.nextDouble() * 0.25);
            b.born = age;
            b.fan = true;
            blades.add(b);
            erupt(b.base, k, true);
        }
    }

    /** A blade breaks the surface: stone report (pitch climbing with the blade index), gravel spray,
     *  dust puffs and sparks at the foot. */
    private void erupt(Vec3 at, int k, boolean fan) {
        // Line-blade pitch climbs 0.045 per index, so a 16-blade run goes from 0.65 up to about
        // 1.33.
        sound(at, SoundEvents.STONE_BREAK, fan ? 1.0f : 0.75f, fan ? 0.40f + 0.03f * k : 0.65f + 0.045f * k);
        // Line blades add the gravel sound only on even indices, which halves the stacked sounds
        // during a fast march.
        if (fan || k % 2 == 0) sound(at, SoundEvents.GRAVEL_BREAK, fan ? 0.8f : 0.5f, fan ? 0.5f : 0.9f + k * 0.04f);
        // The MAX_GRIT cap is checked on every grain, so a blade may spawn fewer than five grains
        // once the pool is full.
        for (int i = 0; i < GRAVEL_PER_BLADE && grit.size() < MAX_GRIT; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            Grit g = new Grit();
            g.pos = at.add(Math.cos(ang) * 0.3, 0.15, Math.sin(ang) * 0.3);
            g.prev = g.pos;
            g.vel = new Vec3(Math.cos(ang), 0, Math.sin(ang)).scale((fan ? 0.30 : 0.16) * (0.5 + rnd.nextDouble()))
                    .add(0, (fan ? 0.42 : 0.24) + rnd.nextDouble() * 0.20, 0);
            g.life = 16 + rnd.nextInt(10);
            g.size = (float) (0.14 + rnd.nextDouble() * 0.16);
            grit.add(g);
        }
        for (int i = 0; i < (fan ? 4 : 2); i++)
            puff(at.add(jitter(0.35)), new Vec3(0, 0.06 + rnd.nextDouble() * 0.05, 0).add(jitter(0.03)),
                    26 + rnd.nextInt(14), fan ? 0.48f : 0.32f, 0.05f, DUST, fan ? 0.38f : 0.28f);
        for (int i = 0; i < (fan ? 6 : 3); i++)
            mote(at.add(0, 0.2, 0), jitter(0.10).add(0, 0.12, 0), 12 + rnd.nextInt(8),
                    0.05f, LIT_EDGE, TAN_DUST, 0.02f, 0.94f);
    }

    // =========================================================== per-tick behavior

    @Override
    protected void onTick() {
        // The boom glow decays by 12% each tick. After about 27 ticks it drops below the 0.03
        // cutoff in renderCore.
        fanGlow *= 0.88f;

        // tearing seam: the crack opens, the ground wakes with it
        if (age == CRACK_START && !cracked) {
            cracked = true;
            stompSelf(0f);
            braceSelf(0.8f);
            sound(origin, SoundEvents.RAVAGER_STEP, 0.9f, 0.45f);
            sound(origin, SoundEvents.DEEPSLATE_BREAK, 0.9f, 0.4f);
            sound(origin, SoundEvents.STONE_BREAK, 0.8f, 0.35f);
            traumaNear(0.2f, 26);
            for (int i = 0; i < 6; i++)
                puff(origin.add(jitter(0.5)).add(0, 0.05, 0), new Vec3(0, 0.05, 0).add(jitter(0.04)),
                        24 + rnd.nextInt(10), 0.38f, 0.05f, DUST, 0.32f);
        }
        // tiny rock ticks along the tearing seam
        if (age > CRACK_START && age <= CRACK_START + CRACK_TICKS) {
            Vec3 at = origin.add(head.subtract(origin).scale(crackRun(age)));
            sound(at, SoundEvents.STONE_BREAK, 0.5f, 0.5f + rnd.nextFloat() * 0.2f);
            puff(at.add(jitter(0.3)), new Vec3(0, 0.04, 0), 20 + rnd.nextInt(8), 0.30f, 0.04f, DUST, 0.26f);
        }

        // march: one blade after another up the line, the last one under the target
        if (age >= RUN_START && raised < lineBlades && (age - RUN_START) % runStep == 0) {
            raiseLine(raised);
            raised++;
            traumaNear(0.05f, 24);
            // The snap reaction fires once, on the last line blade, which is the one nearest the
            // target.
            if (raised == lineBlades) strikeTarget(0.6f, React.SNAP);
        }

        // the boom: the fan bursts up around the target
        if (age == fanTick && !fanned) {
            fanned = true;
            fanGlow = 1.0f;
            raiseFan();
            sound(ground(), SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 0.5f);
            sound(ground(), SoundEvents.DEEPSLATE_BREAK, 1.0f, 0.35f);
            sound(ground(), SoundEvents.ANVIL_LAND, 0.8f, 0.45f);
            sound(ground(), SoundEvents.PLAYER_ATTACK_CRIT, 1.0f, 0.8f);
            traumaNear(0.75f, 38);
            strikeTarget(1.5f, React.KNOCKDOWN);
            // sparks billowing skyward from the fan
            for (int i = 0; i < 34; i++) {
                Vec3 out = jitter(1.0).normalize();
                mote(ground().add(0, 0.3 + rnd.nextDouble() * bodyW(), 0),
                        out.scale(0.16 + rnd.nextDouble() * 0.3).add(0, 0.22 + rnd.nextDouble() * 0.24, 0),
                        18 + rnd.nextInt(12), 0.075f, rnd.nextInt(3) == 0 ? GLEAM : LIT_EDGE,
                        TAN_DUST, 0.035f, 0.95f);
            }
        }

        // ebb: dust wisps and grinding ease off a random blade now and then
        if (age > RUN_START && age < sinkStart && age % 4 == 0 && !blades.isEmpty()) {
            Blade b = blades.get(rnd.nextInt(blades.size()));
            puff(b.base.add(jitter(0.3)), new Vec3(0, 0.04, 0), 26 + rnd.nextInt(12), 0.32f, 0.04f, DUST, 0.22f);
            sound(b.base, SoundEvents.GRINDSTONE_USE, 0.35f, 0.4f + rnd.nextFloat() * 0.25f);
            for (int i = 0; i < 2; i++)
                mote(b.base.add(jitter(0.25)).add(0, 0.2, 0), jitter(0.05).add(0, 0.04, 0),
                        12 + rnd.nextInt(8), 0.045f, TAN_DUST, LIT_EDGE, 0.018f, 0.95f);
        }

        if (age == sinkStart) {
            sound(ground(), SoundEvents.GRINDSTONE_USE, 0.9f, 0.5f);
            sound(origin, SoundEvents.STONE_FALL, 0.9f, 0.45f);
        }
        // the seam grinds shut as the blades sink
        if (age > sinkStart && age % 3 == 0) {
            // k rises from 0 to 1 across the sink, so the grinding sound travels from the caster
            // out to span and climbs in pitch.
            float k = clamp01((age - sinkStart) / (float) SINK_TICKS);
            sound(origin.add(run.scale(span * k)), SoundEvents.PISTON_CONTRACT, 0.55f, 0.5f + k * 0.5f);
            for (int i = 0; i < 3 && !blades.isEmpty(); i++) {
                Blade b = blades.get(rnd.nextInt(blades.size()));
                puff(b.base.add(jitter(0.25)), new Vec3(0, 0.05, 0), 20 + rnd.nextInt(10), 0.30f, 0.05f, DUST, 0.26f);
            }
        }

        advanceGrit();
    }

    private void advanceGrit() {
        double floor = targetBox.minY + 0.06;
        Iterator<Grit> it = grit.iterator();
        while (it.hasNext()) {
            Grit g = it.next();
            g.prev = g.pos;
            // Gravity is applied first, then 5% drag, then the move.
            g.vel = g.vel.add(0, -0.035, 0).scale(0.95);
            g.pos = g.pos.add(g.vel);
            // Grains that hit the floor are held just above foot level. Their vertical speed is
            // zeroed and their horizontal speed drops to 30%, so they skid to a stop.
            if (g.pos.y < floor) {
                g.pos = new Vec3(g.pos.x, floor, g.pos.z);
                g.vel = new Vec3(g.vel.x * 0.3, 0, g.vel.z * 0.3);
            }
            // Grains are removed through the iterator, because removing from the list inside a
            // for-each loop throws.
            if (++g.age >= g.life) it.remove();
        }
    }

    // =========================================================== core layer

    @Override
    protected void renderCore(VertexConsumer buf, Vec3 cam, Vector3f l, Vector3f u, float t) {
        // blades: lit edge from near the root up to the tip
        for (Blade b : blades) {
            float stand = stand(b, t);
            // Blades that are nearly buried are skipped, so no degenerate shards are drawn before
            // they rise or after they sink.
            if (stand <= 0.02f) continue;
            Vec3 tip = tipOf(b, t);
            // The lit edge starts at one side of the slab and 12% up the blade, so the buried foot
            // stays unlit.
            Vec3 root = b.base.add(b.face.scale(b.width * 0.5)).add(b.lean.scale(b.height * stand * 0.12));
            int tipCol = b.fan ? GLEAM : LIT_EDGE;   // fan blades flare white at the tip
            FxGeometry.shard(buf, cam, root, tip, b.width * 0.10f, LIT_EDGE, tipCol,
                    (b.fan ? 0.9f : 0.7f) * stand * fade);
            if (b.fan) {
                // one sparkle band sliding up each fan blade
                float sp = ((t - b.born) / 7f) % 1f;
                Vec3 s0 = b.base.add(b.lean.scale(b.height * stand * sp));
                // The band's top end is clamped to the tip, so it never runs past the blade.
                Vec3 s1 = b.base.add(b.lean.scale(b.height * stand * Math.min(1f, sp + 0.16f)));
                FxGeometry.cylinder(buf, cam, s0, s1, b.width * 0.55f, b.width * 0.35f, 8, GLEAM, LIT_EDGE,
                        0.55f * stand * fade, 0.10f * stand * fade);
            }
        }

        // the tear: a glowing fracture running along the line toward the target
        float tear = crackRun(t);
        // The glowing tear stays drawn after the seam is fully open, sitting at the target end.
        // Only dying hides it.
        if (tear > 0 && !dying) {
            Vec3 s = origin.add(head.subtract(origin).scale(tear));
            FxGeometry.ring(buf, cam, s.x, s.y + 0.05, s.z, 0.55f, 0.18f, LIT_EDGE, 0.5f * (1f - tear * 0.5f) * fade, 16);
            FxGeometry.puff(buf, cam, l, u, s.x, s.y + 0.12, s.z, 0.45f, TAN_DUST, LIT_EDGE, 0.35f * fade, 9);
        }

        // the boom: ground ring + camera-facing ring + chips hurled out around the target
        if (fanGlow > 0.03f) {
            Vec3 feet = ground();
            FxGeometry.ring(buf, cam, feet.x, feet.y + 0.07, feet.z,
                    (float) (bodyW() * 0.7 + (1f - fanGlow) * 6.5), 0.55f, LIT_EDGE, 0.55f * fanGlow * fade, 34);
            MoveFxDraw.camRing(buf, cam, l, u, targetCenter,
                    (float) (bodyW() * 0.6 + (1f - fanGlow) * 4.0), 0.16f, GLEAM, 0.5f * fanGlow * fade, 30);
            // rock chips hurled up and out
            float pop = 1f - fanGlow;
            for (int i = 0; i < FAN_CHIPS; i++) {
                double ang = (Math.PI * 2 / FAN_CHIPS) * i + t * 0.05;
                Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                // Three height tiers (0.35, 0.57, 0.79) cycle across the chips so they don't fly
                // in one flat plane.
                double up = 0.35 + (i % 3) * 0.22;
                Vec3 c = targetCenter.add(out.scale(bodyW() * (0.5 + pop * 1.9)))
                        .add(0, pop * bodyW() * up, 0);
                Vec3 tip = c.add(out.scale(bodyW() * (0.35 + pop * 0.5))).add(0, bodyW() * up * 0.55, 0);
                FxGeometry.shard(buf, cam, c, tip, (float) (bodyW() * 0.10), LIT_EDGE, GLEAM, 0.55f * fanGlow * fade);
            }
            FxGeometry.starBurst(buf, cam, l, u, targetCenter.x, targetCenter.y, targetCenter.z,
                    0.28f, 0.09f, 6, LIT_EDGE, GLEAM, 0.28f * fanGlow * fade, t * 0.22f);
        }
    }

    // =========================================================== dark wave

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f l, Vector3f u, float t) {
        float tear = crackRun(t);
        if (tear > 0) {
            float vanish = 1f - clamp01((t - sinkStart) / SINK_TICKS);  // smooth close during the sink
            seamSplit(fog, cam, tear, 0.9f * vanish * fade);
        }
        for (Blade b : blades) {
            float stand = stand(b, t);
            if (stand <= 0.02f) continue;
            drawBlade(fog, cam, b, stand);
        }
        // gravel in the air, smoothed between ticks
        if (dying) return;
        // partial is the fraction between the last two ticks, used to draw each grain between its
        // prev and current position.
        float partial = clamp01(t - age);
        for (Grit g : grit) {
            Vec3 at = g.prev.lerp(g.pos, partial);
            // A grain with near-zero velocity is drawn upright, so normalize is never called on a
            // zero vector.
            Vec3 along = g.vel.lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : g.vel.normalize();
            FxGeometry.shard(fog, cam, at.subtract(along.scale(g.size * 0.5)), at.add(along.scale(g.size * 0.5)),
                    g.size * 0.35f, STONE_DARK, STONE, 0.95f * fade);
        }
    }

    /** The seam along the line: a dark jagged strip, tapered toward both ends, with an uplifted
     *  lip on each side. */
    private void seamSplit(VertexConsumer fog, Vec3 cam, float tear, float alpha) {
        double y = origin.y + 0.04;
        // The seam is at least 0.6 long, so the first tearing frame still shows a strip.
        double reach = Math.max(0.6, span * tear);
        // previous joint's left and right edge points
        Vec3 pl = null, pr = null;
        for (int k = 0; k <= SEAM_JOINTS; k++) {
            double u = k / (double) SEAM_JOINTS;
            double taper = Math.sin(u * Math.PI);
            // The seam's width is 30% of SEAM_WIDTH at both ends and full width at the middle.
            double w = SEAM_WIDTH * (0.3 + 0.7 * taper);
            Vec3 on = origin.add(run.scale(reach * u)).add(lateral.scale(seamJag[k] * taper));
            Vec3 l = on.add(lateral.scale(w));
            Vec3 r = on.subtract(lateral.scale(w));
            // Each segment is drawn from the previous joint to the current one, so joint 0 only
            // records its edge points.
            if (pl != null) {
                // crack floor between the previous and the current joint
                FxGeometry.quadFace(fog, cam, pl.x, y, pl.z, l.x, y, l.z, r.x, y, r.z, pr.x, y, pr.z,
                        CRACK, alpha);
                seamLip(fog, cam, pl, l, y, alpha, 1);
                seamLip(fog, cam, pr, r, y, alpha, -1);
            }
            pl = l;
            pr = r;
        }
    }

    /** One slab's uplifted outer lip: the edge rises outward along the lateral, away from the seam.
     *  {@code side} is +1 for the left slab, -1 for the right. */
    private void seamLip(VertexConsumer fog, Vec3 cam, Vec3 a, Vec3 b, double y, float alpha, int side) {
        // side flips the lip outward on each slab, so both lips rise away from the crack.
        Vec3 out = lateral.scale(side * SEAM_LIP * 0.8);
        FxGeometry.quadShaded(fog, cam, a.x, y, a.z, STONE_DARK, alpha, b.x, y, b.z, STONE_DARK, alpha,
                b.x + out.x, y + SEAM_LIP, b.z + out.z, SLATE, alpha * 0.8f,
                a.x + out.x, y + SEAM_LIP, a.z + out.z, SLATE, alpha * 0.8f);
    }

    /** A rising blade in the dark wave: two tapered slab faces plus a spine ridge down the middle. */
    private void drawBlade(VertexConsumer fog, Vec3 cam, Blade b, float stand) {
        float len = b.height * stand;
        Vec3 tipP = b.base.add(b.lean.scale(len));
        int from = STONE_DARK;
        // Two faces offset across the face axis give the blade its thickness. Their tips pull in
        // to 30% of that offset, so the blade narrows to a point.
        Vec3 side = b.face.scale(b.width * 0.55);
        // two slab faces (the blade reads as a twin wall, not a line)
        FxGeometry.shard(fog, cam, b.base.subtract(side), tipP.subtract(side.scale(0.3)),
                b.width * 0.42f, from, STONE, 0.96f * fade);
        FxGeometry.shard(fog, cam, b.base.add(side), tipP.add(side.scale(0.3)),
                b.width * 0.42f, from, SLATE, 0.96f * fade);
        // spine ridge down the middle
        FxGeometry.shard(fog, cam, b.base, tipP.subtract(b.lean.scale(len * 0.25)),
                b.width * 0.55f, from, SLATE, 0.94f * fade);
    }
}
