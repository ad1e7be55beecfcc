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
 * Shock Wave. Lightning woven into a lattice of strands between the caster and the target, collapsed onto the target's
 * body and detonated there.
 *
 * <p>{@link #renderCore} draws the lattice in three states. Out in flight the nodes are spread through the whole
 * source-to-target volume as a lit web, linked to their nearest neighbours. Between {@code fillEnd} and {@code arrive}
 * the nodes ease from those volume positions onto points on the target's box, so the same webbing stretches taut over
 * the victim. It then sits on the body until, after {@code crawlEnd}, the nodes fade out one by one. On contact, rings
 * flare across the target and along the ground.</p>
 *
 * <p>The phase timings are derived from {@link #beat} off {@code duration}.</p>
 */
final class ShockWaveFx extends AbstractMoveFx {

    private static final int VOLT = 0xFFFFE23A;          // crackling yellow-white
    private static final int CORE_WHITE = 0xFFFFFDE8;    // white-hot where strands cross
    private static final int FILAMENT = 0xFFB08CFF;      // violet filament
    private static final int DEEP_VIOLET = 0xFF5A3FA8;   // deep violet sheath

    // Nominal phase ticks out of NOMINAL_TICKS; beat() scales each one to the actual duration.
    private static final int NOMINAL_TICKS = 44;
    private static final int FILL_END_N = 14;
    private static final int ARRIVE_N = 26;
    private static final int CRAWL_END_N = 36;
    private static final int WINK_END_N = 44;

    private static final int NODES = 56;
    private static final int LINKS = 2;                 // each node strands to its two nearest neighbours
    private static final int JOINTS = 3;                // bead segments per strand
    private static final double OVERREACH = 1.35;       // nodes reach up to this fraction of the gap, past the target
    private static final int WINK_SPREAD = 8;           // random stagger, in ticks, of the nodes fading out after crawlEnd

    /** One root node of the lattice. Positioned at its coordinates through the volume, then pinned to the body. */
    private static final class Node {
        double along, u, v;        // volume coords: along source->target, then the two screen axes
        double bx, by, bz;         // body coords in [0,1], mapped onto the target's box on impact
        double phase;              // drives the in-flight turbulence so the web writhes rather than jolts
        int litAt;                 // tick this strand catches
        int outAt;                 // tick this strand starts fading out
        long seed;
        final int[] link = new int[LINKS];
    }

    private final List<Node> nodes = new ArrayList<>();
    private boolean arrived;
    private float ringGlow;        // 1 on the contact beat, then decays each tick
    private long strikeSeed;

    // Phase boundaries, derived from duration. The max() guards keep them in order at short durations.
    private final int fillEnd = Math.max(4, beat(FILL_END_N));                       // end of the weave in flight
    /**
     * Field initialisers run in textual order after the super constructor, so duration is set by
     * then and each guard can read the boundary above it; moving a line above its predecessor
     * would read 0.
     */
    private final int arrive = Math.max(fillEnd + 6, beat(ARRIVE_N));                // contact; the web sits on the target
    private final int crawlEnd = Math.max(arrive + 4, beat(CRAWL_END_N));            // the web starts to fade out
    /**
     * Capped at duration so the fading tail never outruns the effect, but the crawlEnd + 3 floor
     * wins when the two clash, so winkEnd can exceed duration on short runs.
     */
    private final int winkEnd = Math.max(crawlEnd + 3, Math.min(duration, beat(WINK_END_N))); // end of the fading tail

    ShockWaveFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Seeded before buildLattice and reseeded every tick in onTick, so strand jitter changes
        // each tick while the node layout itself stays fixed.
        strikeSeed = rnd.nextLong();
        buildLattice();
    }

    private int beat(int nominalTick) {
        // Integer multiply before the float divide, so it is exact; with duration 22, ARRIVE_N 26
        // gives round(26 * 22 / 44) = 13. The floor of 1 keeps every beat on or after the first
        // tick, even at very short durations.
        return Math.max(1, Math.round(nominalTick * duration / (float) NOMINAL_TICKS));
    }

    // ------------------------------------------------------------------------------------------------------------------
    // Lattice construction
    // ------------------------------------------------------------------------------------------------------------------

    /** Scatter the nodes through the volume between caster and target, thickest around the middle of the span. */
    private void buildLattice() {
        for (int i = 0; i < NODES; i++) {
            Node n = new Node();
            // Spread evenly along the axis; nodes nearer the caster light first, so the weave sweeps outward.
            n.along = 0.04 + rnd.nextDouble() * OVERREACH;
            // Radius envelope peaks mid-span and narrows toward both ends: 0.35 at the caster, 1.2
            // at the middle; sqrt on the radius below keeps the disc filled evenly rather than
            // bunched at the axis.
            double fat = 0.35 + Math.sin(Math.min(1.0, n.along / OVERREACH) * Math.PI) * 0.85;
            double a = rnd.nextDouble() * Math.PI * 2;
            double r = Math.sqrt(rnd.nextDouble()) * fat;
            n.u = Math.cos(a) * r;
            n.v = Math.sin(a) * r;
            // Where on the target's box this node lands on impact.
            n.bx = rnd.nextDouble();
            n.by = rnd.nextDouble();
            n.bz = rnd.nextDouble();
            n.phase = rnd.nextDouble() * Math.PI * 2;
            // Lighting tick scales with the position along the axis: along 0.04 with fillEnd 14
            // lights at tick 1, along at the far end near tick 13, so the weave sweeps outward.
            // Always at least 1, and at or before fillEnd - 1 only when fillEnd is above 2.
            n.litAt = 1 + (int) (n.along / OVERREACH * Math.max(1, fillEnd - 2));
            // Staggers fade-out over crawlEnd .. crawlEnd + 7, which is why nodeAlpha fades per
            // node rather than all at once.
            n.outAt = crawlEnd + rnd.nextInt(WINK_SPREAD);
            n.seed = rnd.nextLong();
            nodes.add(n);
        }
        // Each node strands to its two nearest neighbours in volume space. Duplicate links back are skipped on draw.
        for (int i = 0; i < NODES; i++) {
            Node n = nodes.get(i);
            for (int k = 0; k < LINKS; k++) n.link[k] = -1;
            double[] best = new double[LINKS];
            java.util.Arrays.fill(best, Double.MAX_VALUE);
            for (int j = 0; j < NODES; j++) {
                if (j == i) continue;
                Node m = nodes.get(j);
                // Axial distance counts double, so neighbours are favoured across the disc rather
                // than along the axis, which keeps strands from running long down the span.
                double da = (m.along - n.along) * 2.0, du = m.u - n.u, dv = m.v - n.v;
                double d = da * da + du * du + dv * dv;
                for (int k = 0; k < LINKS; k++) {
                    if (d < best[k]) {
                        // Insertion into a sorted top-LINKS list: shifts worse entries down before
                        // placing j, so link[0] is always the nearest. Unfilled slots stay -1 and
                        // are skipped on draw.
                        for (int s = LINKS - 1; s > k; s--) { best[s] = best[s - 1]; n.link[s] = n.link[s - 1]; }
                        best[k] = d;
                        n.link[k] = j;
                        break;
                    }
                }
            }
        }
    }

    private double volumeRadius() {
        return Math.max(targetBox.getSize() * 1.1, surfaceDist * 0.3);
    }

    private double floorY() {
        return targetBox.minY;
    }

    /** A node's point inside the gathered volume, threaded along the source-to-target axis so the cloud bridges the gap. */
    private Vec3 volumePoint(Node n, float t) {
        Vec3 gap = targetCenter.subtract(source);
        double len = Math.max(0.8, gap.length());
        // When source and target coincide the gap has no direction, so the aim direction stands in
        // as the axis.
        Vec3 ax = gap.lengthSqr() > 1.0e-6 ? gap.normalize() : dir;
        Vec3 u = ax.cross(new Vec3(0.0, 1.0, 0.0));
        // A vertical axis makes the cross with up vanish; x is used instead so the screen axes
        // stay defined.
        u = u.lengthSqr() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : u.normalize();
        Vec3 v = u.cross(ax).normalize();
        double r = volumeRadius();
        double wobble = Math.sin(t * 0.22 + n.phase) * 0.1 * r;   // slow drift so the gathering web writhes
        Vec3 at = source.add(ax.scale(n.along * len))
                .add(u.scale(n.u * r + wobble))
                .add(v.scale(n.v * r));
        double floor = floorY() + 0.25;
        // Keeps volume points at least 0.25 above the target's feet so the web never sinks into
        // the ground.
        return at.y < floor ? new Vec3(at.x, floor, at.z) : at;
    }

    /** A node pinned to the target's body: a fixed point on the box surface, pushed a touch outward so it crests the skin. */
    private Vec3 bodyPoint(Node n) {
        double ox = n.bx * 2.0 - 1.0, oy = n.by * 2.0 - 1.0, oz = n.bz * 2.0 - 1.0;
        // Push the offset out onto the box surface so the strands lie along the body rather than inside it.
        double m = Math.max(Math.abs(ox), Math.max(Math.abs(oy), Math.abs(oz)));
        // A node drawn at the exact centre has no direction to push; it is sent to the +x face
        // instead of dividing by zero.
        if (m < 1.0e-6) { ox = 1; oy = 0; oz = 0; m = 1; }
        // Dividing by the largest component puts the point on the unit cube's surface; 1.08 then
        // lifts it just past the box skin.
        ox /= m; oy /= m; oz /= m;
        double hx = targetBox.getXsize() * 0.5, hy = targetBox.getYsize() * 0.5, hz = targetBox.getZsize() * 0.5;
        Vec3 at = targetCenter.add(ox * hx * 1.08, oy * hy * 1.08, oz * hz * 1.08);
        double floor = floorY() + 0.05;
        return at.y < floor ? new Vec3(at.x, floor, at.z) : at;
    }

    /** Where a node sits at tick {@code t}: volume through the flight, pulled onto the body as it squeezes in. */
    private Vec3 nodeAt(Node n, float t) {
        if (t <= fillEnd) return volumePoint(n, t);
        if (t >= arrive) return bodyPoint(n);
        // Both boundaries are ints, but t is a float, so this divides in float; arrive is at least
        // fillEnd + 6, so it never divides by zero.
        float k = (t - fillEnd) / (arrive - fillEnd);
        // Smoothstep: zero slope at both ends, so nodes leave the volume and settle on the body
        // without a jolt.
        float ease = k * k * (3.0f - 2.0f * k);
        return volumePoint(n, t).lerp(bodyPoint(n), ease);
    }

    private float nodeAlpha(Node n, float t) {
        if (t < n.litAt) return 0.0f;
        // Fades in over 2 ticks from litAt.
        float in = Math.min(1.0f, (t - n.litAt) / 2.0f);
        if (t <= crawlEnd) return in;
        // Fades out over 3 ticks from outAt; before outAt the value exceeds 1 and is clamped, so
        // nodes stay full until their own turn.
        float out = 1.0f - (t - n.outAt) / 3.0f;
        return in * Math.max(0.0f, Math.min(1.0f, out));
    }

    // ------------------------------------------------------------------------------------------------------------------
    // Beats
    // ------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onTick() {
        // Decays every tick, even past winkEnd, so the rings keep guttering after the acts stop.
        ringGlow *= 0.9f;
        if (age > winkEnd) return;
        // Reseeding each tick makes the bolt strands re-crackle instead of freezing in one shape.
        strikeSeed = rnd.nextLong();

        if (age <= fillEnd) fillAct();
        else if (age < arrive) collapseAct();
        else arriveAct();
    }

    private void fillAct() {
        braceSelf(0.6f);
        if (age == 1) {
            thrustSelf(0.0f);
            sound(source, SoundEvents.CONDUIT_ACTIVATE, 0.75f, 1.25f);
            sound(source, SoundEvents.COPPER_BULB_TURN_ON, 0.6f, 1.6f);
        }
        // The charge climbs through the whole weave, a whine whose pitch rises as the weave fills.
        if (age % 3 == 0) {
            float k = age / (float) fillEnd;
            sound(source.add(dir.scale(surfaceDist * 0.4)), SoundEvents.NOTE_BLOCK_BIT.value(), 0.22f, 0.9f + k * 0.95f);
        }
        // Motes of volt break off the lit nodes of the gathering web.
        for (int i = 0; i < 2; i++) {
            Node n = nodes.get(rnd.nextInt(NODES));
            // A node not yet lit gives no mote, so on early ticks fewer than two spawn.
            if (age < n.litAt) continue;
            mote(volumePoint(n, age), jitter(0.05), 7, 0.045f * scale, VOLT, FILAMENT, 0.0f, 0.93f);
        }
    }

    private void collapseAct() {
        pressTarget(0.35f);
        if (age == fillEnd + 1) {
            sound(targetCenter, SoundEvents.WARDEN_SONIC_CHARGE, 0.6f, 1.75f);
            sound(source, SoundEvents.BEACON_DEACTIVATE, 0.45f, 1.85f);
        }
        if (age % 2 == 0) {
            float k = (age - fillEnd) / (float) (arrive - fillEnd);
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BIT.value(), 0.2f, 1.2f + k * 0.75f);
        }
        // Motes ride the inward nodes onto the body: the lattice visibly grappling the victim, not just overlapping him.
        for (int i = 0; i < 2; i++) {
            Node n = nodes.get(rnd.nextInt(NODES));
            Vec3 at = nodeAt(n, age);
            // Aims each mote at its node's landing point on the body; once a node has arrived the
            // vector is zero and normalize yields no usable direction.
            mote(at, bodyPoint(n).subtract(at).normalize().scale(0.14), 6, 0.05f * scale, CORE_WHITE, VOLT, 0.0f, 0.94f);
        }
    }

    private void arriveAct() {
        // The contact burst fires once, on the first tick at or after arrive.
        if (!arrived) {
            arrived = true;
            ringGlow = 1.0f;
            // The impact: a burst of sound, screen trauma and motes flung out from the victim's body.
            sound(targetCenter, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 1.5f);
            sound(targetCenter, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.95f, 1.2f);
            sound(targetCenter, SoundEvents.FIREWORK_ROCKET_BLAST, 0.85f, 1.05f);
            traumaNear(0.7f, 30.0);
            strikeTarget(1.3f, React.CONVULSE);
            for (int i = 0; i < 24; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
                mote(onTargetBody(), out.scale(0.18 + rnd.nextDouble() * 0.26), 12 + rnd.nextInt(10), 0.06f * scale,
                        rnd.nextInt(3) == 0 ? CORE_WHITE : VOLT, FILAMENT, 0.012f, 0.94f);
            }
        } else if (age <= crawlEnd) {
            // Voltage arcing across the convulsing body: ticks and sparks while it shakes under the residual current.
            if (age % 3 == 0) {
                sound(targetCenter, SoundEvents.COPPER_HIT, 0.26f, 1.65f + rnd.nextFloat() * 0.3f);
            }
            if (age % 2 == 0) {
                mote(onTargetBody(), jitter(0.06), 7, 0.05f * scale, VOLT, FILAMENT, 0.0f, 0.92f);
            }
        } else if (age % 2 == 0) {
            // Pitch falls 0.12 per tick through the tail: at crawlEnd + 6 it is 1.18.
            sound(targetCenter, SoundEvents.NOTE_BLOCK_BIT.value(), 0.16f, 1.9f - (age - crawlEnd) * 0.12f);
        }
    }

    // ------------------------------------------------------------------------------------------------------------------
    // Render
    // ------------------------------------------------------------------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawLattice(buffer, cam, camLeft, camUp, t);
        drawArrival(buffer, cam, camLeft, camUp, t);
    }

    /**
     * The lattice. Lit nodes draw as bright cores joined to their neighbours by jittered bolt-strands, so it reads as a
     * net of handled lightning rather than a wireframe. In flight it spans the volume; on impact the nodes have moved to
     * straddle the body.
     */
    private void drawLattice(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // How tightly the web is drawn down on the mark: 0 in the open weave, climbing to 1 on the body.
        float pack = t <= fillEnd ? 0.0f : Math.min(1.0f, (t - fillEnd) / (float) (arrive - fillEnd));
        float hot = 0.45f + pack * 0.55f;

        // Resolve every lit node's position once, so the strands below reuse points instead of recomputing them.
        Vec3[] at = new Vec3[NODES];
        float[] al = new float[NODES];
        for (int i = 0; i < NODES; i++) {
            Node n = nodes.get(i);
            al[i] = nodeAlpha(n, t);
            // Nearly invisible nodes get no position, which also drops every strand touching them
            // below.
            if (al[i] > 0.03f) at[i] = nodeAt(n, t);
        }

        for (int i = 0; i < NODES; i++) {
            if (at[i] == null) continue;
            Node n = nodes.get(i);
            for (int k = 0; k < LINKS; k++) {
                int j = n.link[k];
                if (j < 0 || at[j] == null) continue;
                // A strand listed by both ends is drawn only from the higher index; one-way links
                // are still drawn from either side.
                if (j < i && linksBack(nodes.get(j), i)) continue;   // draw each strand once
                float la = Math.min(al[i], al[j]) * hot * fade;
                // Distinct seed per node and link slot so neighbouring strands don't jitter in
                // lockstep.
                long seed = strikeSeed + i * 733L + k * 97L;
                // One strand: a violet filament threaded through bead segments so it crackles where the load runs.
                FxGeometry.bolt(buffer, cam, camLeft, camUp, at[i], at[j], seed, 0.022f * scale, FILAMENT, 0.85f * la, JOINTS);
                if (pack > 0.5f) {
                    // Under load the strand runs hot: a wider deep-violet sheath riding the same path.
                    FxGeometry.bolt(buffer, cam, camLeft, camUp, at[i], at[j], seed, 0.055f * scale, DEEP_VIOLET, 0.26f * la, JOINTS);
                }
            }
            // Every node flares as a star at its line-crossing, so the lit joins are the bright read of the net.
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, at[i].x, at[i].y, at[i].z,
                    0.16f * scale, 0.03f * scale, 4, VOLT, CORE_WHITE, 0.45f * al[i] * fade, t * 0.3f + i);
        }
    }

    /** True when {@code m} already strands back to {@code index}, so the pair draws once instead of twice. */
    private static boolean linksBack(Node m, int index) {
        for (int k = 0; k < LINKS; k++) if (m.link[k] == index) return true;
        return false;
    }

    /**
     * The contact. A white ring flings out across the victim, a tighter yellow one inside it, and a flat one races along
     * the ground, each bright at the impact and guttering to nothing.
     */
    private void drawArrival(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Below this the rings are too faint to matter; the glow decays by 0.9 per tick, so it
        // crosses 0.04 about 31 ticks after contact.
        if (ringGlow <= 0.04f) return;
        // Radius grows as glow decays: at glow 0.5 the white ring is s * 1.65.
        float spread = 1.0f - ringGlow;                     // grows as the glow decays
        // Floor of 1 keeps rings readable around small targets.
        double s = Math.max(1.0, targetBox.getSize());
        // The white burst widening across the body.
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter,
                (float) (s * (0.45 + spread * 2.4)), 0.14f * scale, CORE_WHITE, 0.6f * ringGlow * fade, 30);
        // A tighter, yellower hoop.
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, targetCenter,
                (float) (s * (0.25 + spread * 1.5)), 0.07f * scale, VOLT, 0.45f * ringGlow * fade, 26);
        // A flat shockwave ring skating across the ground under the victim.
        Vec3 g = ground();
        FxGeometry.ring(buffer, cam, g.x, g.y + 0.06, g.z,
                (float) (s * (0.6 + spread * 3.6)), 0.3f * scale, VOLT, 0.45f * ringGlow * fade, 34);
    }
}
