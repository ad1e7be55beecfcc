package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Electro Drift: a cyan/violet circuit spools up under the user, who then drifts along a
 * tightening arc around the target laying twin ion rails, before the charge is cut into the
 * target and the afterglow drains along the laid trail.
 *
 * Beats (nominal, scaled to the configured duration): SPIN-UP (1–12), DRIFT (13–28),
 * CUT (at the end of the drift), DISCHARGE (until 50).
 */
final class ElectroDriftFx extends AbstractMoveFx {
    // ---- palette ----------------------------------------------------------------------------
    private static final int VIOLET = 0xFF9A4CFF;        // ionized edge
    private static final int DEEP_VIOLET = 0xFF4A1A9E;   // rail wash
    private static final int CYAN = 0xFF3CF0FF;          // circuitry / conduction light
    private static final int PALE_CYAN = 0xFFC8FBFF;     // hot cyan centers
    private static final int WHITE = 0xFFF2FEFF;         // discharge core
    private static final int SCORCH = 0xFF0C0814;        // dark underlay

    // ---- beat boundaries (nominal; scale with config duration) -------------------------------
    private static final int NOMINAL = 54;
    private static final int SPIN_END = 12;      // circuit spools up under the user
    private static final int DRIFT_END = 28;     // drift along the carved arc
    private static final int CUT_END = 36;       // cut into the target
    private static final int DISCHARGE_END = 50; // afterglow drains along the trail

    // ---- drift geometry ------------------------------------------------------------------------
    private static final int PATH_POINTS = 22;
    private static final double SWEEP = 2.35;            // total bend angle along the carved arc
    private static final double TIGHTEN = 0.38;          // fraction the radius shrinks by the arc's end
    private static final int TRACES = 8;
    private static final int HIT_TRACES = 6;

    private static final int GLYPH_SIDES = 6;
    private static final int PAD_SIDES = 8;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private final Entity user;

    // ---- instance state ------------------------------------------------------------------------
    /** Traces are {@code [head, bend, plate]} polylines on the ground plane: a lane, an elbow, and a plate. */
    private static final class Trace {
        Vec3[] pts;
        int born;
        float pad;
    }

    private final List<Trace> traces = new ArrayList<>();
    private final List<Vec3> laid = new ArrayList<>();
    private Vec3[] trail = new Vec3[0];
    private final double groundY;

    private final int spinEnd;
    private final int driftEnd;
    private final int cutEnd;
    private final int dischargeEnd;

    /** Where the charge gathered underfoot during the spin — recorded at spin-up start. */
    private Vec3 hub;
    /** Drift arc around the target, carved when the drift launches. */
    private Vec3[] path;
    private int turnSign = 1;
    private boolean launched;
    private boolean cut;
    private float spin;
    private float flare;

    ElectroDriftFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.groundY = targetBox.minY;
        this.spinEnd = beat(SPIN_END);
        // Each later beat is kept at least a few ticks past the one before, so a short duration
        // still leaves every phase a span of its own: 6 ticks of drift, 4 of cut and 8 of
        // discharge.
        this.driftEnd = Math.max(spinEnd + 6, beat(DRIFT_END));
        this.cutEnd = Math.max(driftEnd + 4, beat(CUT_END));
        this.dischargeEnd = Math.max(cutEnd + 8, beat(DISCHARGE_END));
    }

    /**
     * Scales a nominal tick to the configured duration, rounding and never going below 1. With
     * duration 27, DRIFT_END 28 becomes round(28 * 27 / 54) = 14.
     */
    private int beat(int nominal) { return Math.max(1, Math.round(nominal * duration / (float) NOMINAL)); }

    private AABB body() {
        // Once the user is gone, a box around the source stands in for the body, reaching 1.2
        // below and 0.4 above it and 0.6 to each side.
        return user != null && !user.isRemoved() ? drawnBox(user) : new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6));
    }

    private double userGroundY() {
        // Without a live user this falls back to the target's floor height, which was captured
        // when the effect was built.
        return user != null && !user.isRemoved() ? drawnBox(user).minY : groundY;
    }

    /** Ground point under the user's boots. */
    private Vec3 feet() {
        AABB box = body();
        return new Vec3(box.getCenter().x, userGroundY() + 0.06, box.getCenter().z);
    }

    /** Half the rail spacing, never below 0.45. */
    private double gauge() {
        // This scales with the body's average box edge, so a small user still gets rails 0.9
        // apart.
        return Math.max(0.45, body().getSize() * 0.32);
    }

    private double bodyW() {
        return Math.max(1.0, targetBox.getSize());
    }

    /** Lays {@code count} bent traces radiating from {@code center}, each born one tick after the previous. */
    private void layCircuit(Vec3 center, int count, double span, int bornTick) {
        for (int i = 0; i < count; i++) {
            // Traces are spaced evenly around the full circle. With count 8, that puts one every
            // 45 degrees.
            double a = i * (Math.PI * 2 / count);
            double run = span * (0.7 + rnd.nextDouble() * 0.8);
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 side = new Vec3(-out.z, 0, out.x);
            Vec3 elbow = center.add(out.scale(run * 0.6));
            // The elbow turns the second leg sideways by 0.45 of the run, to the left or right at
            // random, so each trace comes out bent.
            Vec3 end = elbow.add(side.scale(run * (rnd.nextBoolean() ? 0.45 : -0.45)));
            Trace tr = new Trace();
            // The first point starts 0.32 of the span away from the center, so the lanes leave a
            // clear middle where the glyphs are drawn.
            tr.pts = new Vec3[] {center.add(out.scale(span * 0.32)), elbow, end};
            // Each trace is born one tick after the one before it, so drawRun lets the lanes open
            // one after another.
            tr.born = bornTick + i;
            tr.pad = (float) (0.12 + rnd.nextDouble() * 0.08);
            traces.add(tr);
        }
    }

    /**
     * The drift path: an arc around the target's ground point, starting from the user's side,
     * turning in a random direction and tightening its radius as it goes.
     */
    private void carve() {
        Vec3 start = feet();
        Vec3 pivot = new Vec3(targetCenter.x, groundY + 0.06, targetCenter.z);
        Vec3 fromPivot = start.subtract(pivot);
        // The radius starts at 90% of the user's flat distance to the target, but never below 2.4,
        // so a user standing on the target still gets an arc.
        double radius = Math.max(2.4, Math.hypot(fromPivot.x, fromPivot.z) * 0.9);
        double a0 = Math.atan2(fromPivot.z, fromPivot.x);
        turnSign = rnd.nextBoolean() ? 1 : -1;
        path = new Vec3[PATH_POINTS];
        for (int i = 0; i < PATH_POINTS; i++) {
            // k runs from 0 to 1 across the 22 points. At the end the arc has turned 2.35 radians
            // and its radius has shrunk to 62% of the start.
            double k = i / (double) (PATH_POINTS - 1);
            double a = a0 + turnSign * SWEEP * k;
            double r = radius * (1.0 - TIGHTEN * k);
            path[i] = pivot.add(Math.cos(a) * r, 0, Math.sin(a) * r);
        }
    }

    /** Unit forward along a polyline, from the neighbouring points. */
    private static Vec3 tangent(Vec3[] pts, int i) {
        int a = Math.max(0, i - 1), b = Math.min(pts.length - 1, i + 1);
        Vec3 d = pts[b].subtract(pts[a]);
        // When the neighbouring points coincide, the tangent falls back to +X rather than
        // normalizing a zero vector.
        return d.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : d.normalize();
    }

    private static Vec3 lateral(Vec3[] pts, int i) {
        Vec3 t = tangent(pts, i);
        // This is the tangent turned a quarter turn in the horizontal plane. Any vertical part of
        // the tangent is dropped.
        return new Vec3(-t.z, 0, t.x);
    }

    private Vec3 lateralAt(int i) {
        return lateral(path, i);
    }

    // ---- trail -----------------------------------------------------------------------------------

    private void lay(int head) {
        if (path == null) return;
        // The head is clamped into the path, and the lateral is flipped by turnSign so that it
        // always points to the outside of the turn.
        Vec3 out = lateralAt(Math.min(Math.max(head, 0), path.length - 1)).scale(-turnSign);
        // The track swings outward as it lays, peaking halfway through the drift.
        double amp = Math.max(gauge() * 2.0, surfaceDist * 0.16) * Math.sin(headK(age) * Math.PI);
        Vec3 at = feet().add(out.scale(amp));
        if (!laid.isEmpty() && laid.get(laid.size() - 1).distanceToSqr(at) < 1.0e-4) return; // standing still lays nothing
        laid.add(at);
        // The trail array is rebuilt on every lay, so renderers see a whole snapshot and never see
        // the list change underneath them.
        trail = laid.toArray(new Vec3[0]);
    }

    /** The points {@code from..to} of a polyline, shifted sideways by {@code offset}. */
    private Vec3[] rail(Vec3[] pts, int from, int to, double offset) {
        // Both from and to are inclusive. The callers keep them inside pts, so n is at least 2.
        int n = to - from + 1;
        Vec3[] out = new Vec3[n];
        for (int i = 0; i < n; i++) {
            int idx = from + i;
            out[i] = pts[idx].add(lateral(pts, idx).scale(offset));
        }
        return out;
    }

    /** How far along the drift path the head has traveled, {@code [0,1]}. */
    private float headK(float t) {
        if (path == null || t < spinEnd) return 0;
        // The division uses max(1, ...) so a zero-length drift cannot divide by zero.
        return Math.min(1.0f, (t - spinEnd) / Math.max(1, driftEnd - spinEnd));
    }

    private int drainIndex(float t, int n) {
        if (n < 2 || t <= cutEnd) return 0;
        float k = Math.min(1.0f, (t - cutEnd) / Math.max(1, dischargeEnd - cutEnd));
        // The index is capped at n - 2, so at least one segment, from n - 2 to n - 1, always stays
        // past the drain point.
        return Math.min(n - 2, Math.round(k * (n - 2)));
    }

    // ================================================================================================
    // SIM
    // ================================================================================================

    @Override
    protected void onTick() {
        // This setup runs once, on the first tick of the effect. The spin-up later relies on hub
        // being set here.
        if (age == 1) {
            hub = feet();
            layCircuit(hub, TRACES, Math.max(1.6, bodyW() * 1.1), 1);
            sound(hub, SoundEvents.COPPER_BULB_TURN_ON, 0.9f, 1.5f);
            sound(hub, SoundEvents.BEACON_POWER_SELECT, 0.8f, 1.7f);
            sound(hub, SoundEvents.AMETHYST_BLOCK_CHIME, 0.7f, 1.9f);
        }

        // ---- SPIN-UP: the lanes light and the charge gathers on the user ---------------------
        if (age <= spinEnd) {
            // f rises from 0 to 1 over the spin-up. It drives the gather strength, the shake and
            // the pitch.
            float f = (float) age / spinEnd;
            spin = Math.min(1.0f, spin + 0.12f);
            gatherSelf(0.4f + 0.6f * f);
            traumaNear(0.05f * f, 26);
            if (age % 3 == 0) sound(hub, SoundEvents.COPPER_HIT, 0.4f, 1.3f + f * 0.6f);
            for (int i = 0; i < 3; i++) { // motes rising from a ring around the hub
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 at = MoveFxDraw.onFlatRing(hub, (float) (bodyW() * (0.5 + rnd.nextDouble() * 0.7)), a);
                mote(at, new Vec3(0, 0.09 + rnd.nextDouble() * 0.07, 0), 12 + rnd.nextInt(6),
                        0.055f * scale, rnd.nextBoolean() ? CYAN : VIOLET, PALE_CYAN, -0.003f, 0.95f);
            }
            // Returning here holds off every later phase until the spin-up has ended.
            return;
        }

        // This runs once, on the first tick after the spin-up. The arc is carved here from where
        // the user stands at that moment, not where they stood at spin-up.
        if (!launched) { // the drift launches
            launched = true;
            carve();
            thrustSelf(0.0f);
            sound(feet(), SoundEvents.ELYTRA_FLYING, 0.9f, 1.45f);
            sound(feet(), SoundEvents.BREEZE_SHOOT, 0.9f, 1.55f);
            sound(feet(), SoundEvents.GRINDSTONE_USE, 0.7f, 1.8f);
        }

        // ---- DRIFT: the trail is laid under the user along the carved arc --------------------
        if (age < driftEnd && path != null) {
            spin = 1.0f;
            braceSelf(0.6f);
            // The head is at least index 1, so the first lay already takes the lateral from a
            // point inside the path.
            int head = Math.max(1, Math.round(headK(age) * (path.length - 1)));
            lay(head);
            // lay either adds a point or keeps the previous trail. The launch tick itself never
            // lays, though, so if the user holds still from the start the trail can be empty here.
            Vec3 at = trail[trail.length - 1];
            Vec3 out = lateral(trail, trail.length - 1).scale(-turnSign);
            Vec3 tan = tangent(trail, trail.length - 1);
            for (int i = 0; i < 6; i++) { // friction sparks shedding off the outer rail
                mote(at.add(out.scale(gauge() * 0.9)).add(0, 0.08 + rnd.nextDouble() * 0.2, 0),
                        out.scale(0.18 + rnd.nextDouble() * 0.26).add(tan.scale(0.12)).add(0, 0.1 + rnd.nextDouble() * 0.1, 0),
                        10 + rnd.nextInt(8), (0.06f + rnd.nextFloat() * 0.04f) * scale,
                        rnd.nextInt(3) == 0 ? WHITE : CYAN, VIOLET, 0.02f, 0.93f);
            }
            if (age % 3 == 0) sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.35f, 1.7f + rnd.nextFloat() * 0.25f);
            if (age % 5 == 0) sound(at, SoundEvents.COPPER_HIT, 0.4f, 1.8f);
            traumaNear(0.07f, 28);
            return;
        }

        // ---- CUT: the charge hits the target ------------------------------------------------
        if (age >= driftEnd && !cut) {
            cut = true;
            flare = 1.0f;
            layCircuit(new Vec3(targetCenter.x, groundY + 0.06, targetCenter.z), HIT_TRACES,
                    Math.max(1.8, bodyW() * 1.3), age);
            strikeTarget(1.6f, React.CONVULSE);
            traumaNear(0.8f, 40);
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 1.7f);
            sound(impactPoint, SoundEvents.WARDEN_SONIC_BOOM, 0.9f, 1.6f);
            sound(impactPoint, SoundEvents.METAL_BREAK, 0.85f, 1.9f);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 1.0f, 1.5f);
            for (int i = 0; i < 40; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.4)).normalize();
                mote(impactPoint, out.scale(0.26 + rnd.nextDouble() * 0.44).add(0, 0.08, 0),
                        14 + rnd.nextInt(12), (0.07f + rnd.nextFloat() * 0.05f) * scale,
                        rnd.nextInt(3) == 0 ? WHITE : CYAN, VIOLET, 0.014f, 0.94f);
            }
            return;
        }

        // ---- DISCHARGE: afterglow drains along the trail ------------------------------------
        if (cut) {
            flare *= 0.85f;
            spin *= 0.93f;
            // Every fourth tick the node where the rails currently start chimes, pitch falling as it drains.
            if (age % 4 == 0 && trail.length >= 2 && age <= dischargeEnd) {
                // k is clamped to [0,1]. Ticks between the cut and cutEnd chime at the full pitch
                // of 1.9.
                float k = Math.max(0, Math.min(1, (age - cutEnd) / (float) Math.max(1, dischargeEnd - cutEnd)));
                Vec3 at = trail[drainIndex(age, trail.length)];
                sound(at, SoundEvents.NOTE_BLOCK_BELL.value(), 0.45f, 1.9f - k * 0.9f);
                for (int i = 0; i < 4; i++) {
                    mote(at.add(0, 0.1, 0), jitter(0.06).add(0, 0.1 + rnd.nextDouble() * 0.08, 0),
                            12 + rnd.nextInt(8), 0.06f * scale, WHITE, CYAN, -0.002f, 0.95f);
                }
            }
            if (age % 3 == 0) mote(onTargetBody(), jitter(0.05), 10, 0.05f * scale, CYAN, VIOLET, -0.002f, 0.94f);
            // The closing sounds play only on the tick that exactly matches dischargeEnd.
            if (age == dischargeEnd) {
                sound(targetCenter, SoundEvents.COPPER_BULB_TURN_OFF, 0.8f, 0.95f);
                sound(targetCenter, SoundEvents.BEACON_DEACTIVATE, 0.6f, 1.6f);
            }
        }
    }

    // ================================================================================================
    // RENDER
    // ================================================================================================

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        renderCircuit(buffer, cam, camLeft, camUp, t);
        renderRails(buffer, cam, camLeft, camUp, t);
        renderSheet(buffer, cam, camLeft, camUp, t);
        renderCut(buffer, cam, camLeft, camUp, t);
    }

    /** Spool glyphs underfoot, the circuit traces and their plates. */
    private void renderCircuit(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (hub != null && spin > 0.03f) { // the spool — two counter-rotating glyphs
            float r = (float) Math.max(0.8, bodyW() * 0.55);
            FxGeometry.glyph(buffer, cam, hub.x, hub.y, hub.z, r * spin, GLYPH_SIDES, 0.13f * scale, t * 0.05, CYAN, 0.55f * spin * fade, true);
            FxGeometry.glyph(buffer, cam, hub.x, hub.y + 0.01, hub.z, r * 0.6f * spin, GLYPH_SIDES, 0.10f * scale, -t * 0.08, VIOLET, 0.5f * spin * fade, false);
        }
        for (Trace tr : traces) {
            // A trace takes 5 ticks to open fully. The first leg is done halfway through.
            float open = Math.min(1.0f, (t - tr.born) / 5.0f);   // lanes stitch outward from the center
            if (open <= 0) continue;
            // This keys on the birth tick. Only traces laid at the cut are born at driftEnd or
            // later.
            boolean onTarget = tr.born >= driftEnd;
            float lit = onTarget ? flare : spin;
            int wire = onTarget && flare > 0.3f ? WHITE : CYAN;
            drawRun(buffer, cam, camLeft, camUp, tr, open, wire, 0.65f * lit * fade);
            Vec3 pad = tr.pts[2];                                 // the plate at the trace's end
            FxGeometry.disc(buffer, cam, pad.add(0, 0.01, 0), UP, tr.pad * open * scale, PAD_SIDES,
                    onTarget && flare > 0.3f ? WHITE : VIOLET, CYAN, 0.7f * lit * fade, 0.25f * lit * fade);
        }
    }

    /** Lane → elbow → plate, the first leg drawn over the first half of {@code open}. */
    private void drawRun(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                         Trace tr, float open, int color, float alpha) {
        // The first leg grows over open 0 to 0.5 and the second leg over 0.5 to 1. For example, at
        // open 0.75 the second leg is half drawn.
        float first = Math.min(1.0f, open * 2.0f);
        Vec3 corner = tr.pts[0].lerp(tr.pts[1], first);
        FxGeometry.segment(buffer, cam, camLeft, camUp, tr.pts[0], corner, 0.09f * scale, color, alpha);
        if (open > 0.5f) {
            Vec3 end = tr.pts[1].lerp(tr.pts[2], (open - 0.5f) * 2.0f);
            FxGeometry.segment(buffer, cam, camLeft, camUp, tr.pts[1], end, 0.09f * scale, color, alpha);
        }
    }

    /**
     * Twin ion rails along the laid trail, starting at the drain point, plus a wall along the
     * outer side; after the cut the drain point gets a node with bolts, before it the head glows.
     */
    private void renderRails(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3[] tr = trail;
        if (tr.length < 2) return;
        int from = drainIndex(t, tr.length);
        int to = tr.length - 1;  // the head: the rail stops where the user is
        // If draining has left only one point, no rail is drawn.
        if (to - from < 1) return;
        double g = gauge();
        for (int s = -1; s <= 1; s += 2) {
            Vec3[] r = rail(tr, from, to, g * s);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, r, 0.26f * scale, 0.16f * scale, DEEP_VIOLET, CYAN, 0.08f * fade, 0.55f * fade); // additive wash
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, r, 0.09f * scale, 0.06f * scale, CYAN, WHITE, 0.15f * fade, 0.85f * fade);  // hot core
        }
        // A low wall along the outside of the turn.
        Vec3[] outer = rail(tr, from, to, g * (-turnSign) * 1.15);
        for (int i = 0; i + 1 < outer.length; i++) {
            FxGeometry.wall(buffer, cam, outer[i], outer[i + 1], 0.25f * scale, CYAN, PALE_CYAN, 0.50f * fade, 0f);
        }
        // The node shows only while the drain point is partway along the trail, not at either end.
        if (cut && from > 0 && from < tr.length - 1) {           // the drain node
            Vec3 node = tr[from].add(0, 0.12, 0);
            FxGeometry.sphereBand(buffer, cam, node, UP, (float) (g * 0.7), -1.5708f, 1.5708f,
                    3, 10, WHITE, PALE_CYAN, 0.85f * fade, 0.5f * fade);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, node, (float) g * 1.6f, 0.12f * scale, CYAN, 0.6f * fade, 20);
            Vec3 lat = lateral(tr, from);
            Vec3 left = tr[from].add(lat.scale(g)).add(0, 0.05, 0);
            Vec3 right = tr[from].subtract(lat.scale(g)).add(0, 0.05, 0);
            // The seed changes with each whole tick, so the bolts flicker once per tick instead of
            // once per frame.
            long seed = 5501L + (long) t * 17;
            FxGeometry.bolt(buffer, cam, camLeft, camUp, node, left, seed, 0.08f * scale, WHITE, 0.75f * fade, 5); // tie-bolts
            FxGeometry.bolt(buffer, cam, camLeft, camUp, node, right, seed + 31L, 0.08f * scale, WHITE, 0.75f * fade, 5);
            FxGeometry.bolt(buffer, cam, camLeft, camUp, left, right, seed + 67L, 0.08f * scale, PALE_CYAN, 0.55f * fade, 5);
        }
        if (!cut) { // glow at the head while the drift rides
            Vec3 head = tr[to];
            FxGeometry.disc(buffer, cam, head.add(0, 0.02, 0), UP, (float) g * 1.5f, 14, WHITE, CYAN, 0.6f * fade, 0.05f * fade);
        }
    }

    /** Spark shards standing off the outside of the turn at the head and under the boots. */
    private void renderSheet(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3[] tr = trail;
        // The shards show only during the drift, and only once a trail point exists.
        if (cut || tr.length < 1 || t < spinEnd) return;
        Vec3 at = tr[tr.length - 1];
        Vec3 out = lateral(tr, tr.length - 1).scale(-turnSign);
        Vec3 tan = tangent(tr, tr.length - 1);
        double g = gauge();
        // This is seeded from the tick, so the shards stay still within a tick across render
        // frames.
        Random seeded = new Random(977L * (long) t);
        for (int i = 0; i < 7; i++) {
            Vec3 base = at.add(out.scale(g * 0.8)).add(0, 0.05, 0);
            Vec3 tip = base.add(out.scale(0.8 + seeded.nextDouble() * 0.7)).add(tan.scale(0.35))
                    .add(0, 0.25 + seeded.nextDouble() * 0.35, 0);
            FxGeometry.shard(buffer, cam, base, tip, 0.05f * scale, CYAN, WHITE, 0.6f * fade);
        }
        Vec3 foot = feet();                                      // shards under the boots
        for (int i = 0; i < 4; i++) {
            Vec3 base = foot.add(out.scale(g * 0.5)).add(0, 0.02, 0);
            Vec3 tip = base.add(out.scale(0.9)).add(tan.scale((seeded.nextDouble() - 0.5) * 0.3)).add(0, 0.35, 0);
            FxGeometry.shard(buffer, cam, base, tip, 0.045f * scale, PALE_CYAN, WHITE, 0.45f * fade);
        }
    }

    /** The cut: an expanding plate, frames and dome at the target, and bolts from the trail head to it. */
    private void renderCut(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (flare <= 0.03f) return;
        float f = flare;
        // The frames and plate spread outward while they fade. With flare 0.5, spread is 0.5.
        float spread = 1.0f - f;                                 // grows as the flare fades
        float r = (float) bodyW();
        Vec3 floor = new Vec3(targetCenter.x, groundY + 0.07, targetCenter.z);
        FxGeometry.glyph(buffer, cam, floor.x, floor.y, floor.z, r * (0.7f + spread * 1.6f), 4, 0.22f * scale,
                t * 0.06, WHITE, 0.7f * f * fade, true);         // the square floor plate
        camFrame(buffer, cam, camLeft, camUp, impactPoint, r * 0.7f + spread * 2.8f, 0, WHITE, 0.7f * f * fade);
        camFrame(buffer, cam, camLeft, camUp, impactPoint, r * 1.15f + spread * 4.6f, Math.PI / 4, VIOLET, 0.55f * f * fade);
        FxGeometry.sphereBand(buffer, cam, impactPoint, UP, r * (0.45f + spread * 0.9f),
                -1.5708f, 1.5708f, 4, 12, VIOLET, PALE_CYAN, 0.45f * f * fade, 0.3f * f * fade);
        if (trail.length > 0) {
            Vec3 tail = trail[trail.length - 1];
            for (int i = 0; i < 6; i++) { // bolts from the trail head to the impact point
                FxGeometry.bolt(buffer, cam, camLeft, camUp, tail.add(0, 0.2, 0), impactPoint,
                        3319L + i * 71L + (long) (t * 0.5f) * 13, 0.12f * scale, i % 2 == 0 ? CYAN : WHITE, 0.6f * f * fade, 9);
            }
        }
    }

    /** A camera-facing square frame. */
    private void camFrame(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                          Vec3 center, float radius, double rotation, int color, float alpha) {
        if (alpha <= 0.02f) return;
        Vec3 left = new Vec3(camLeft.x, camLeft.y, camLeft.z);
        Vec3 up = new Vec3(camUp.x, camUp.y, camUp.z);
        Vec3 prev = MoveFxDraw.onRing(center, left, up, radius, rotation);
        for (int i = 1; i <= 4; i++) {
            Vec3 next = MoveFxDraw.onRing(center, left, up, radius, rotation + Math.PI / 2 * i);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, next, 0.22f * scale, color, alpha);
            prev = next;
        }
    }

    // ---- darkness ------------------------------------------------------------------------------

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        Vec3[] tr = trail;
        if (tr.length < 2 || fade <= 0.03f) return;
        int to = tr.length - 1;                      // same head as the rails — darkness goes no further
        // This uses the same drain fraction as the discharge chime, clamped to [0,1]. Before the
        // cut it stays at 0.
        float k = cut ? Math.max(0, Math.min(1, (t - cutEnd) / (float) Math.max(1, dischargeEnd - cutEnd))) : 0;
        // At full drain the alpha is 0.8 * 0.15 = 0.12 times fade, so a faint scorch remains.
        float alpha = 0.8f * (1.0f - k * 0.85f) * fade;          // residue drains as the afterglow does
        if (alpha <= 0.02f) return;
        double g = gauge();
        for (int s = -1; s <= 1; s += 2) {           // dark underlay along both rails
            // Unlike the rails, the scorch always starts at index 0, so it stays along the whole
            // trail after the rails have drained.
            Vec3[] r = rail(tr, 0, to, g * s);
            FxGeometry.ribbon(fog, cam, camLeft, camUp, r, 0.34f * scale, 0.30f * scale, SCORCH, SCORCH, alpha * 0.35f, alpha);
        }
    }
}
