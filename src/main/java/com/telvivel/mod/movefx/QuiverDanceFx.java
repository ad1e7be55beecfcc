package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * "Quiver Dance" self effect: a trembling cloud of ghost wings on the user's shoulders, a ribbon of light
 * flying a figure over the user that sheds tumbling scales onto the ground, three stat-light columns rising
 * from the feet, and a final settle at the feet.
 */
final class QuiverDanceFx extends AbstractSelfFx {
    // Palette.
    private static final int VIOLET = 0xFFC6A4FF;
    private static final int MINT = 0xFF9FF7D2;
    private static final int ROSE = 0xFFFFA9C4;
    private static final int SILVER = 0xFFE9F0FA;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int DUSK = 0xFF3B2F55;

    // Authored beats on a 52-beat scale, stretched to the effect's duration.
    private static final int SHIVER_AUTHORED = 16;                                     // tremor build
    private static final int WING_COPIES = 4;                                          // ghost wings per side
    private static final double TREMOR_SWING = 0.34;                                   // base ghost tremor (radians)
    private static final int FIGURE_START_AUTHORED = 16;                               // flown figure starts
    private static final int FIGURE_END_AUTHORED = 34;                                 // flown figure ends
    private static final int TRAIL_POINTS = 26;                                        // ribbon nodes
    private static final int TRAIL_SCALES = 12;                                        // scales along the ribbon
    private static final double TRAIL_GRAVITY = 0.012;                                 // ribbon nodes fall under this
    private static final double TRAIL_DRAG = 0.970;
    private static final float TRAIL_FADE = 10.0f;                                     // ribbon fade after the figure ends (ticks)
    private static final int MAX_GRAINS = 24;                                          // shed scales cap
    private static final double GRAIN_GRAVITY = 0.020;
    // Stat relight beats, colors and pitches.
    private static final int[] STAT_AUTHORED = { 34, 37, 40 };
    private static final int[] STAT_COLOR = { VIOLET, MINT, ROSE };
    private static final float[] STAT_PITCH = { 1.15f, 1.45f, 1.80f };                 // per-relight pitch
    /** Rise duration of a stat-light, in authored beats. */
    private static final int STAT_RISE_AUTHORED = 5;
    /** Settle beat: a ring of dust puffs at the feet. */
    private static final int SETTLE_AUTHORED = 44;
    private static final float GRAIN_FADE = 4.0f;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** A recorded node of the flying figure (head position + the velocity it travelled). */
    private static final class Node {
        Vec3 pos;
        Vec3 vel;
        boolean down; // rests on the floor
    }

    /** A shed scale falling under gravity and lying flat once landed. */
    private static final class Grain {
        Vec3 pos;
        Vec3 vel;
        Vec3 axis;     // tumble axis
        Vec3 dir;      // local +X of the tumbling shard
        double tumble;
        double spin;   // rad/tick
        double yaw;
        float len;
        float w;
        int color;
        int land = -1; // age it landed
    }

    private final Deque<Node> trail = new ArrayDeque<>();
    private final List<Grain> grains = new ArrayList<>();
    private Vec3 face = new Vec3(0, 0, 1);
    private float shiver; // 0..1 tremor intensity
    private double flown; // angle traced along the flying figure
    private int colorTurn; // cycles the dust color along the trail
    private int landed; // throttles landing sounds
    // Tick-derived beats.
    private final int shiverEnd;
    private final int figureStart;
    private final int figureEnd;
    private final int[] statTick = new int[STAT_AUTHORED.length];
    private final float statSpan;
    private final int settleTick;
    private final double figureStep;

    QuiverDanceFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        this.shiverEnd = beat(SHIVER_AUTHORED);
        this.figureStart = beat(FIGURE_START_AUTHORED);
        // Keeps the figure at least four ticks long, so even a very short duration yields a
        // visible loop and figureStep stays finite.
        this.figureEnd = Math.max(figureStart + 4, beat(FIGURE_END_AUTHORED));
        for (int i = 0; i < STAT_AUTHORED.length; i++) statTick[i] = beat(STAT_AUTHORED[i]);
        // Float division keeps the rise span fractional; the floor of 2 ticks stops statRise
        // dividing by a near-zero span.
        this.statSpan = Math.max(2, duration * STAT_RISE_AUTHORED / 52f);
        // Capped at duration - 4 so the settle puffs still fire a few ticks before the effect
        // ends.
        this.settleTick = Math.min(beat(SETTLE_AUTHORED), duration - 4);
        // One full turn of u over the inclusive span of figure ticks; e.g. figureStart 16 and
        // figureEnd 34 give 19 steps of 2π/19, so the head ends one step short of where it began.
        this.figureStep = (2 * Math.PI) / (figureEnd - figureStart + 1);
    }

    private int beat(int authored) {
        // Maps an authored beat onto the real duration with a floor of tick 1; e.g. a 104-tick
        // duration turns beat 16 into tick 32, and a tiny duration never yields beat 0.
        return Math.max(1, Math.round(duration * authored / 52f));
    }

    /** Re-reads the facing direction from the user's yaw. */
    private void updateFace() {
        var u = targetEntity();
        if (u == null) return;
        double yaw = Math.toRadians(u.getYRot());
        Vec3 f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        if (f.lengthSqr() > 1.0e-6) face = f.normalize();
    }

    private Vec3 side() {
        return new Vec3(-face.z, 0, face.x);
    }

    private float waist() {
        return (float) Math.max(0.35, Math.max(body().getXsize(), body().getZsize()) * 0.55);
    }

    /** A shoulder point (side {@code s} = -1 or 1), slightly behind the body — root of the ghost wings. */
    private Vec3 shoulder(int s) {
        return new Vec3(center().x, feet().y + height() * 0.62, center().z)
                .add(side().scale(s * waist() * 0.55))
                .subtract(face.scale(waist() * 0.18));
    }

    /** Per-copy wing tilt (sine tremor plus a per-copy spread), ramped up over the shiver. */
    private double tremor(float t, int copy, int s) {
        // Divides by shiverEnd, which beat() keeps at 1 or more, so this never divides by zero;
        // the build reaches 1 and holds after the shiver.
        float build = Math.min(1f, t / shiverEnd);
        // Needs WING_COPIES of at least 2; with 4 copies this gives -0.5, -1/6, 1/6 and 0.5.
        double blur = copy / (double) (WING_COPIES - 1) - 0.5;            // spans -0.5..0.5 across the cloud
        double amp = TREMOR_SWING * (0.35 + 0.65 * build);
        // The 0.22 radian offset lifts every wing slightly above horizontal before the tremor is
        // added.
        return 0.22 + amp * Math.sin(t * 1.15 + s * 0.4 + blur * 1.6)
                + blur * amp * 0.9;                                        // by copy: inner tight, outer loose
    }

    /** A point on the flying figure — a lissajous loop around the caster (u in radians). */
    private Vec3 figurePoint(double u) {
        Vec3 c = center();
        // The horizontal radius never drops inside the body, staying at least 0.3 past the waist.
        double rx = Math.max(waist() + 0.3, size() * 0.85);
        double rz = rx * 0.55;
        double ry = height() * 0.30;
        // Figure-eight sideways, one loop front to back, three bobs vertically.
        Vec3 p = new Vec3(c.x, feet().y + height() * 0.74, c.z)
                .add(side().scale(Math.sin(u * 2.0) * rx))
                .add(face.scale(Math.cos(u) * rz))
                .add(0, Math.sin(u * 3.0) * ry, 0);
        // Never dip below 0.4 above the feet.
        return new Vec3(p.x, Math.max(feet().y + 0.4, p.y), p.z);
    }

    /** The current dust color, rotating through the stat colors. */
    private int dustColor() {
        // floorMod keeps the index in range even if colorTurn overflows to a negative value.
        return STAT_COLOR[Math.floorMod(colorTurn, STAT_COLOR.length)];
    }

    /** How far stat-light {@code i} has risen by {@code t} (0..1), or 0 outside its rise window. */
    private float statRise(int i, float t) {
        float k = (t - statTick[i]) / statSpan;
        // Returns 0 both before the rise and after it completes, so a finished stat-light stops
        // drawing rather than holding at full height.
        return (k <= 0f || k >= 1f) ? 0f : k;
    }

    /** Rotate {@code v} about {@code axis} by {@code ang} (radians). */
    private static Vec3 rotate(Vec3 v, Vec3 axis, double ang) {
        Vec3 k = axis.normalize();
        double c = Math.cos(ang);
        double s = Math.sin(ang);
        // Rodrigues' rotation formula; axis is normalized here, so callers may pass any non-zero
        // axis.
        return v.scale(c).add(k.cross(v).scale(s)).add(k.scale(k.dot(v) * (1 - c)));
    }

    /** Sheds a scale from the figure's head, aimed to land on a ring around the feet. */
    private void shedGrain(Vec3 head, Vec3 headVel) {
        Vec3 f = feet();
        // Estimate the fall time and push the scale outward so it lands near the target radius.
        double drop = Math.max(0.30, head.y - (f.y + 0.03));
        // Free-fall time from drop = g·t²/2, with at least 6 ticks so the outward push per tick
        // stays small for low heads.
        double fall = Math.max(6.0, Math.sqrt(2.0 * drop / GRAIN_GRAVITY));
        double have = Math.hypot(head.x - f.x, head.z - f.z);
        // When the head sits directly above the feet there is no outward direction, so the side
        // vector stands in.
        Vec3 out = have < 1e-4 ? side() : new Vec3(head.x - f.x, 0, head.z - f.z).scale(1.0 / have);
        double want = size() * (0.95 + rnd.nextDouble() * 0.2);
        Grain g = new Grain();
        g.pos = head.add(jitter(0.06 * scale));
        // Outward speed is chosen so that, over the estimated fall time, the scale travels from
        // its current radius to the wanted one; a head already outside the ring gets pulled back
        // in.
        g.vel = headVel.scale(0.55).add(out.scale((want - have) / fall));
        Vec3 axis = jitter(1.0);
        g.axis = (axis.lengthSqr() < 1e-6) ? UP : axis.normalize();
        // out is horizontal, so its cross with UP is horizontal and normally non-zero; the
        // fallback only covers a degenerate out.
        Vec3 dir = out.cross(UP);
        g.dir = (dir.lengthSqr() < 1e-6) ? new Vec3(1, 0, 0) : dir.normalize();
        g.tumble = rnd.nextDouble() * Math.PI * 2;
        g.spin = 0.18 + rnd.nextDouble() * 0.22;
        g.yaw = rnd.nextDouble() * Math.PI;
        g.len = (float) (size() * 0.18);
        g.w = (float) (size() * (0.14 + rnd.nextDouble() * 0.08));
        // Colors cycle by shed order, and since grains are never removed they stay stable for each
        // scale.
        g.color = STAT_COLOR[Math.floorMod(grains.size(), STAT_COLOR.length)];
        grains.add(g);
    }

    @Override
    protected void onTick() {
        updateFace();
        if (age == 1) {
            sound(center(), SoundEvents.PHANTOM_FLAP, 0.40f, 1.95f);
            sound(center(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.35f, 1.85f);
        }

        // ── 1 · SHIVER: the ghost-wing cloud builds its tremor, motes drift off the wing tips ─────────
        if (age <= shiverEnd) {
            gatherSelf(0.35f);
            // Runs 0..1 over the shiver; after it, the tail of onTick holds it at 0.55 or above.
            shiver = (float) age / shiverEnd;
            if (age == 2) swaySelf(6, 5f);
            // Motes drift down from the wing tips on both sides.
            for (int s = -1; s <= 1; s += 2) {
                Vec3 tip = shoulder(s).add(side().scale(s * size() * 0.55)).add(0, size() * 0.18, 0);
                mote(tip.add(jitter(0.10 * scale)), jitter(0.018).add(0, -0.006, 0), 14 + rnd.nextInt(6),
                        0.030f * scale, SILVER, WHITE, 0.0035f, 0.97f);
            }
            if (age % 4 == 0) sound(center(), SoundEvents.WIND_CHARGE_THROW, 0.16f, 1.55f + shiver * 0.42f);
        }

        // ── 2 · FIGURE: a ribbon of light flies a figure over the user, shedding scales ──────────────
        if (age >= figureStart && age <= figureEnd) {
            if (age == figureStart) {
                swaySelf(4, 9f);
                sound(center(), SoundEvents.PHANTOM_SWOOP, 0.30f, 1.85f);
                sound(center(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.30f, 1.35f);
            }
            // The first node measures its velocity from the figure point at the current angle, so
            // it starts with a small but non-zero velocity.
            Vec3 prev = trail.isEmpty() ? figurePoint(flown) : trail.peekFirst().pos;
            flown += figureStep;
            Vec3 head = figurePoint(flown);
            Node n = new Node();
            n.pos = head;
            // A quarter of the per-tick head motion becomes the node's initial velocity, so the
            // ribbon drifts after the head instead of matching it.
            n.vel = head.subtract(prev).scale(0.25);
            trail.addFirst(n);
            while (trail.size() > TRAIL_POINTS) trail.removeLast();
            // Colored dust follows the head.
            colorTurn++;
            for (int i = 0; i < 2; i++) {
                mote(head.add(jitter(0.06 * scale)), n.vel.scale(0.40).add(jitter(0.010)),
                        20 + rnd.nextInt(8), 0.022f * scale, dustColor(), WHITE, 0.0062f, 0.985f);
            }
            // One or two scales shed each tick.
            int want = (age % 3 == 0) ? 2 : 1;
            // The MAX_GRAINS cap is checked per scale, so shedding stops mid-tick once 24 exist.
            for (int i = 0; i < want && grains.size() < MAX_GRAINS; i++) shedGrain(head, n.vel);
            if (age % 6 == 0) {
                sound(head, SoundEvents.NOTE_BLOCK_BELL.value(), 0.24f, 1.30f + (age - figureStart) * 0.024f);
            }
        }

        // ── 2b · FALL: ribbon nodes sink under gravity and rest on the floor ──────────────────────────
        double ribbonFloor = feet().y + 0.05;
        for (Node node : trail) {
            if (node.down) continue;
            node.vel = node.vel.add(0, -TRAIL_GRAVITY, 0).scale(TRAIL_DRAG);
            node.pos = node.pos.add(node.vel);
            // Once a node is flagged down it is skipped above, so it stays pinned to the floor.
            if (node.pos.y <= ribbonFloor) {
                node.pos = new Vec3(node.pos.x, ribbonFloor, node.pos.z);
                node.down = true;
            }
        }
        // No new nodes after the figure ends; the trail thins from its oldest end.
        if (age > figureEnd && !trail.isEmpty()) trail.removeLast();
        // Shed scales fall, tumble and land on the floor; every eighth landing clinks.
        double grainFloor = feet().y + 0.03;
        for (Grain g : grains) {
            if (g.land >= 0) continue;
            g.pos = g.pos.add(g.vel);
            g.vel = g.vel.add(0, -GRAIN_GRAVITY, 0).scale(0.99);
            g.tumble += g.spin;
            if (g.pos.y <= grainFloor) {
                g.pos = new Vec3(g.pos.x, grainFloor, g.pos.z);
                g.land = age;
                // Pre-increment with remainder 1 makes the first landing clink, then the 9th, 17th
                // and so on.
                if (++landed % 8 == 1) sound(g.pos, SoundEvents.AMETHYST_BLOCK_PLACE, 0.16f, 1.95f);
            }
        }

        // ── 3 · RE-LIGHT: each stat beat raises a light column and throws motes up from the feet ─────
        for (int i = 0; i < statTick.length; i++) {
            if (age == statTick[i]) {
                if (i == 0) {
                    // Only the first stat beat starts the channel and chime; the last beat adds
                    // the bell and shake.
                    channelSelf(12f);
                    sound(center(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.40f, 1.25f);
                }
                sound(feet(), SoundEvents.AMETHYST_BLOCK_PLACE, 0.45f, STAT_PITCH[i]);
                if (i == statTick.length - 1) {
                    sound(center(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.35f, 1.95f);
                    traumaNear(0.03f, 14);
                }
                // Motes rise from a ring around the feet.
                for (int k = 0; k < 8; k++) {
                    double a = rnd.nextDouble() * Math.PI * 2;
                    Vec3 at = MoveFxDraw.onFlatRing(feet().add(0, 0.08, 0), waist() * 1.1f, a);
                    mote(at, new Vec3(0, 0.10 + rnd.nextDouble() * 0.06, 0).add(jitter(0.012)),
                            12 + rnd.nextInt(6), 0.040f * scale, STAT_COLOR[i], WHITE, -0.004f, 0.97f);
                }
            }
        }

        // ── 4 · SETTLE: dust puffs ring the feet ──────────────────────────────────────────────────────
        if (age == settleTick) {
            sound(feet(), SoundEvents.SAND_PLACE, 0.30f, 1.55f);
            sound(feet(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.26f, 1.90f);
            for (int k = 0; k < 8; k++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                puff(MoveFxDraw.onFlatRing(feet().add(0, 0.06, 0), (float) (size() * 0.95), a),
                        new Vec3(0, 0.004, 0), 26, 0.18f, 0.012f, DUSK, 0.14f);
            }
        }
        // Decays slowly after the shiver but never below 0.55, so the wings stay visible for the
        // rest of the effect.
        if (age > shiverEnd) shiver = Math.max(0.55f, shiver * 0.995f);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawWings(buffer, cam, camLeft, camUp, t);
        drawFigure(buffer, cam, camLeft, camUp, t);
        drawStatLights(buffer, cam, camLeft, camUp, t);
        drawShedScales(buffer, cam, camLeft, camUp, t);
    }

    /** One ghost wing: two shaded quads plus a leading and a trailing edge. */
    private void wing(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, int s, double tilt,
            float span, int color, int edgeColor, float alpha) {
        Vec3 root = shoulder(s);
        Vec3 out = side().scale(s);
        Vec3 back = face.scale(-1);
        Vec3 lift = out.scale(Math.cos(tilt)).add(UP.scale(Math.sin(tilt))).normalize();
        Vec3 tip = root.add(lift.scale(span)).add(back.scale(span * 0.42));
        Vec3 mid = root.add(lift.scale(span * 0.55)).add(back.scale(span * 0.08));
        Vec3 trailCorner = root.add(back.scale(span * 0.6)).add(lift.scale(span * 0.2));
        Vec3 rootLow = root.subtract(UP.scale(span * 0.10));
        FxGeometry.quadShaded(buffer, cam, root.x, root.y, root.z, color, alpha * 0.32f, mid.x, mid.y, mid.z, color,
                alpha * 0.58f, tip.x, tip.y, tip.z, edgeColor, alpha * 0.34f, rootLow.x, rootLow.y, rootLow.z, color,
                alpha * 0.24f);
        FxGeometry.quadShaded(buffer, cam, rootLow.x, rootLow.y, rootLow.z, color, alpha * 0.24f, tip.x, tip.y,
                tip.z, edgeColor, alpha * 0.30f, trailCorner.x, trailCorner.y, trailCorner.z, color, alpha * 0.40f,
                root.x, root.y, root.z, color, alpha * 0.24f);
        FxGeometry.segment(buffer, cam, camLeft, camUp, root, tip, 0.050f * scale, edgeColor, alpha * 0.85f);
        FxGeometry.segment(buffer, cam, camLeft, camUp, tip, trailCorner, 0.032f * scale, color, alpha * 0.50f);
    }

    private void drawWings(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        float span = (float) Math.max(0.5, size() * 0.72);
        for (int s = -1; s <= 1; s += 2) {
            for (int copy = 0; copy < WING_COPIES; copy++) {
                // The last copy is drawn at full weight; the others get 0.35, 0.47 and 0.59, so
                // the cloud has one solid wing among fainter ghosts.
                float weight = copy == WING_COPIES - 1 ? 1.0f : 0.35f + copy * 0.12f;
                float alpha = 0.42f * weight * (0.45f + 0.55f * shiver) * fade;
                // Skips near-invisible wings to avoid emitting geometry that cannot be seen.
                if (alpha <= 0.02f) continue;
                wing(buffer, cam, camLeft, camUp, s, tremor(t, copy, s), span,
                        FxGeometry.lerpColor(VIOLET, SILVER, copy / (float) (WING_COPIES - 1)), WHITE, alpha);
            }
        }
    }

    // ── 2 · the flown figure: two ribbons plus colored scales along the path ──
    private void drawFigure(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (trail.size() < 2) return;
        // Full ribbon alpha until figureEnd, then a linear drop to zero over TRAIL_FADE ticks of
        // partial-tick time.
        float alpha = 0.60f * fade * Math.max(0f, 1f - Math.max(0f, t - figureEnd) / TRAIL_FADE);
        if (alpha <= 0.02f) return;
        Node[] nodes = trail.toArray(new Node[0]);
        Vec3[] path = new Vec3[nodes.length];
        for (int i = 0; i < nodes.length; i++) path[i] = nodes[i].pos;
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, path, 0.17f * scale, 0.015f * scale,
                WHITE, VIOLET, alpha, 0f);
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, path, 0.070f * scale, 0.010f * scale,
                SILVER, MINT, alpha * 0.80f, 0f);
        // Scale placement samples the neighbours i-1 and i+1, so at least three path points are
        // needed.
        if (path.length < 3) return;
        // Colored scales spaced evenly along the ribbon, aligned with its tangent.
        float half = (float) (size() * 0.08);
        float w = (float) (size() * 0.035);
        for (int s = 0; s < TRAIL_SCALES; s++) {
            // Indices span 1 to length-2, so the neighbours used for the tangent always exist;
            // e.g. 26 points give i from 1 to 24.
            int i = 1 + (int) ((path.length - 3) * s / (TRAIL_SCALES - 1.0));
            Vec3 tan = path[i + 1].subtract(path[i - 1]);
            // Coincident neighbours would give no direction, so that scale is skipped rather than
            // normalizing a zero vector.
            if (tan.lengthSqr() < 1.0e-8) continue;
            tan = tan.normalize().scale(half);
            FxGeometry.shard(buffer, cam, path[i].subtract(tan), path[i].add(tan), w,
                    STAT_COLOR[s % STAT_COLOR.length], WHITE, alpha);
        }
    }

    // ── 3 · the relit stat-lights: a short luminous column rising from the feet ───────
    private void drawStatLights(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3 c = center();
        for (int i = 0; i < statTick.length; i++) {
            float k = statRise(i, t);
            if (k <= 0f) continue;
            // The sine curve fades the column in and out over its rise, peaking halfway.
            float alpha = (float) Math.sin(k * Math.PI) * 0.75f * fade;
            double y = feet().y + 0.06 + k * height() * 0.96;
            float r = waist() * (1.22f - 0.30f * k);
            // A short column band that rises and narrows, with a ring and a soft puff at its base.
            Vec3 low = new Vec3(c.x, y, c.z);
            Vec3 high = new Vec3(c.x, y + height() * 0.10, c.z);
            FxGeometry.cylinder(buffer, cam, low, high, r, r * 0.92f, 16,
                    STAT_COLOR[i], WHITE, alpha * 0.55f, alpha * 0.20f);
            FxGeometry.ring(buffer, cam, c.x, y, c.z, r * 1.06f, 0.10f * scale, STAT_COLOR[i], alpha * 0.80f, 22);
            FxGeometry.puff(buffer, cam, camLeft, camUp, c.x, y, c.z, r * 0.90f,
                    STAT_COLOR[i], WHITE, alpha * 0.22f, 12);
        }
    }

    // ── 2b/4 · the shed scales: tumbling while falling, flat once landed, plus a ring around the landed ones ──
    private void drawShedScales(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (grains.isEmpty()) return;
        float shardW = (float) (size() * 0.035);
        double sumX = 0, sumY = 0, sumZ = 0;
        int down = 0;
        for (Grain g : grains) {
            if (g.land < 0) { // still falling: tumbling shard
                Vec3 d = rotate(g.dir, g.axis, g.tumble).scale(g.len * 0.5);
                FxGeometry.shard(buffer, cam, g.pos.subtract(d), g.pos.add(d), shardW, g.color, WHITE, 0.85f * fade);
            } else { // landed: flat diamond on the floor
                down++;
                sumX += g.pos.x;
                sumY += g.pos.y;
                sumZ += g.pos.z;
                // A landed scale brightens from 0.32 to 0.62 of fade over GRAIN_FADE ticks after
                // landing.
                float in = Math.min(1f, Math.max(0f, (t - g.land) / GRAIN_FADE));
                float alpha = (0.32f + 0.30f * in) * fade;
                Vec3 u = new Vec3(Math.cos(g.yaw) * g.w, 0, Math.sin(g.yaw) * g.w);
                Vec3 v = new Vec3(-Math.sin(g.yaw) * g.w * 0.42, 0, Math.cos(g.yaw) * g.w * 0.42);
                double y = g.pos.y;
                FxGeometry.quadFace(buffer, cam, g.pos.x + u.x, y, g.pos.z + u.z, g.pos.x + v.x, y, g.pos.z + v.z,
                        g.pos.x - u.x, y, g.pos.z - u.z, g.pos.x - v.x, y, g.pos.z - v.z, SILVER, alpha * 0.6f);
                FxGeometry.segment(buffer, cam, camLeft, camUp, g.pos.subtract(u), g.pos.add(u), 0.025f * scale, WHITE, alpha);
            }
        }
        // The landing ring only appears once at least three scales rest; it is centred on their
        // average position and reaches full strength at 24.
        if (down < 3) return;
        FxGeometry.ring(buffer, cam, sumX / down, sumY / down - 0.01, sumZ / down,
                (float) (size() * 1.05), (float) (size() * 0.10), SILVER, 0.18f * Math.min(1f, down / 24f) * fade, 36);
    }
}
