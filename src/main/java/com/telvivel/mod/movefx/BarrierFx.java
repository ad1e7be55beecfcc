/*
 * Builds and animates a pentagonal glass cage around an entity. vertex() derives sixteen shell
 * points from the body box, FACES groups them into panes, and corners() turns a pane and a time
 * into world corners. Those corners are inset by the seam width and, until the pane seats, swung
 * on a hinge. onTick fires sounds, motes and flashes at fixed ages, while renderCore recomputes
 * every pane each frame from the same pure time functions (seated, seam, faint). The tick and
 * render paths share only seatFlash, lockFlash and sealFlash.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Fifteen rose-glass panes (an apex fan, an upper belt and a lower belt that
 * reaches down to a ground ring) swing in one by one on their hinges and
 * assemble into a closed cage around the caster. The cage locks at tick 20,
 * its seams close until tick 32 when it seals, and then it fades out.
 */
final class BarrierFx extends AbstractSelfFx {

    private static final int PANE = 0xFFC9B6FF;
    private static final int PANE_PALE = 0xFFF2ECFF;
    private static final int ROSE = 0xFFFF9ECF;
    private static final int ROSE_DEEP = 0xFFB8467F;
    private static final int WHITE = 0xFFFFFFFF;

    /**
     * Vertex layout is the apex at index 0, then three rings of RING points each, sixteen in all;
     * vertex() and the FACES builder both depend on this numbering.
     */
    private static final int RING = 5;
    private static final int PANES = 15;
    private static final int TOP_APEX = 0;
    private static final int RING_A = 1;               // upper belt, vertices 1..5
    private static final int RING_B = 1 + RING;        // lower belt, vertices 6..10
    private static final int BOTTOM_RING = 1 + 2 * RING; // ground ring, vertices 11..15

    /**
     * Ground ring radius as a share of shellRx; the floor disc reuses it so the two match.
     */
    private static final float TABLE_SHARE = 0.62f;
    private static final float ARRIVE_START = 1f;
    private static final float ARRIVE_STEP = 1f;
    private static final float SNAP_TICKS = 4f;
    /**
     * An unseated pane starts REACH times shellRx outward and rotated HINGE_SWING radians about
     * its hinge.
     */
    private static final float REACH = 0.85f;
    private static final double HINGE_SWING = 1.35;
    private static final int LOCK_TICK = 20;
    private static final int SEALED_TICK = 32;
    /**
     * Fraction by which each pane shrinks toward its centroid before the seams close.
     */
    private static final float SEAM_OPEN = 0.16f;
    private static final int FAINT_TICKS = 12;
    private static final float RIM_BAR = 0.05f;
    private static final int RIM_SIDES = 4;

    private static final double GAP_MIN = 0.38;
    private static final double GAP_SHARE = 0.20;
    private static final double GROUND_CLEAR = 0.05;

    /**
     * Set to 1 when a pane seats and decayed every tick; renderCore reads it to brighten that
     * pane.
     */
    private final float[] seatFlash = new float[PANES];
    private float lockFlash;
    private float sealFlash;

    BarrierFx(Entity user, Vec3 anchor, float scale, int maxTicks) {
        super(user, anchor, scale, maxTicks);
    }

    /**
     * Clearance between body and shell; for example, size() 1.0 gives 0.38 + 0.20 = 0.58.
     */
    private double gap() {
        return GAP_MIN + size() * GAP_SHARE;
    }

    private float shellRx() {
        // Half the wider horizontal body extent plus the gap, so a 0.6-wide body with gap 0.58
        // gives 0.88.
        AABB body = body();
        return (float) (Math.max(body.getXsize(), body.getZsize()) * 0.5 + gap());
    }

    private float shellRy() {
        return (float) (height() * 0.5 + gap() * 0.8);
    }

    /** Designed panel vertices, in the authored order the faces reference. */
    private Vec3 vertex(int gi) {
        Vec3 c = center();
        float rx = shellRx();
        float ry = shellRy();
        double floor = feet().y + GROUND_CLEAR;
        if (gi == TOP_APEX) {
            return new Vec3(c.x, c.y + ry * 1.05, c.z);
        }
        // Maps gi to ring 0 (upper belt, 1..5), 1 (lower belt, 6..10) or 2 (ground, 11..15), then
        // to its slot 0..4; slots lie 72 degrees apart.
        int ring = gi >= BOTTOM_RING ? 2 : gi < RING_B ? 0 : 1;
        int index = gi - (ring == 0 ? RING_A : ring == 1 ? RING_B : BOTTOM_RING);
        double angle = 2 * Math.PI / RING * index;
        // The upper belt sits at 0.8 rx above center, the lower belt at full rx slightly below it,
        // and the ground ring at 0.62 rx on the floor. Math.max keeps points from sinking below
        // the floor on a short body.
        double radius = rx * (ring == 0 ? 0.8 : ring == 1 ? 1.0 : TABLE_SHARE);
        double y = ring == 2 ? floor
                : c.y + ry * (ring == 0 ? 0.46 : -0.12);
        return new Vec3(c.x + Math.cos(angle) * radius,
                Math.max(floor, y),
                c.z + Math.sin(angle) * radius);
    }

    /**
     * Pane n starts arriving at tick n + 1 and seats at n + 5. With the FACES order, the lower
     * belt seats first and the apex fan last, with pane 14 seating at tick 19, just before
     * LOCK_TICK.
     */
    private int seatTick(int pane) {
        return (int) (ARRIVE_START + pane * ARRIVE_STEP + SNAP_TICKS);
    }

    private float arriveAt(int pane) {
        return seatTick(pane) - SNAP_TICKS;
    }

    /**
     * Smoothstep of progress over SNAP_TICKS after arrival, clamped to 0..1; for example, pane 0
     * at t = 3 gives k = 0.5 and returns 0.5.
     */
    private float seated(int pane, float t) {
        float k = (t - arriveAt(pane)) / SNAP_TICKS;
        if (k <= 0) {
            return 0f;
        }
        if (k >= 1) {
            return 1f;
        }
        return k * k * (3 - 2 * k);
    }

    /**
     * The seam stays fully open through LOCK_TICK, then eases to zero over FAINT_TICKS, reaching
     * it at tick 32, the same as SEALED_TICK; at t = 26, k is 0.5 and the seam is 0.08.
     */
    private float seam(float t) {
        if (t <= LOCK_TICK) {
            return SEAM_OPEN;
        }
        float k = Math.min(1, (t - LOCK_TICK) / FAINT_TICKS);
        return SEAM_OPEN * (1 - k * k * (3 - 2 * k));
    }

    /**
     * Linear fade progress, running from 0 at SEALED_TICK to 1 twelve ticks later.
     */
    private float faint(float t) {
        if (t <= SEALED_TICK) {
            return 0f;
        }
        return Math.min(1, (t - SEALED_TICK) / FAINT_TICKS);
    }

    private Vec3[] corners(int pane, float t) {
        int[] face = FACES[pane];
        Vec3[] raw = new Vec3[face.length];
        Vec3 mid = Vec3.ZERO;
        for (int i = 0; i < face.length; i++) {
            raw[i] = vertex(face[i]);
            mid = mid.add(raw[i]);
        }
        mid = mid.scale(1.0 / face.length);
        float inset = seam(t);
        for (int i = 0; i < face.length; i++) {
            // Pulls each corner toward the centroid by the seam fraction, so 0.16 shrinks the pane
            // to 84 percent.
            raw[i] = mid.add(raw[i].subtract(mid).scale(1 - inset));
        }
        float k = seated(pane, t);
        // A seated pane skips the hinge motion and returns its inset corners.
        if (k >= 1) {
            return raw;
        }
        // The hinge is the pane's first edge; a zero-length edge falls back to the up axis so
        // rotate() still gets a unit axis.
        Vec3 pivot = raw[0].add(raw[1]).scale(0.5);
        Vec3 hinge = raw[1].subtract(raw[0]);
        hinge = hinge.lengthSqr() < 1.0e-9 ? new Vec3(0, 1, 0) : hinge.normalize();
        // Outward points from the cage center through the pane centroid. Both swing and offset
        // scale with 1 - k, so at k = 0 the pane is turned 1.35 rad and pushed 0.85 shellRx out.
        Vec3 out = mid.subtract(center());
        out = out.lengthSqr() < 1.0e-9 ? new Vec3(0, 1, 0) : out.normalize();
        double swing = HINGE_SWING * (1 - k);
        Vec3 offset = out.scale(REACH * (1 - k) * shellRx());
        Vec3[] swung = new Vec3[raw.length];
        for (int i = 0; i < raw.length; i++) {
            swung[i] = pivot.add(rotate(raw[i].subtract(pivot), hinge, swing)).add(offset);
        }
        return swung;
    }

    /**
     * Rodrigues rotation of v about axis by angle radians; it is correct only for a unit-length
     * axis, which corners() supplies.
     */
    private static Vec3 rotate(Vec3 v, Vec3 axis, double angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        return v.scale(cos)
                .add(axis.cross(v).scale(sin))
                .add(axis.scale(axis.dot(v) * (1 - cos)));
    }

    @Override
    protected void onTick() {
        if (age == 1) {
            open();
        }
        for (int pane = 0; pane < PANES; pane++) {
            // Geometric decay, leaving about 0.45 of a flash after four ticks.
            seatFlash[pane] *= 0.82f;
            if (age == seatTick(pane)) {
                paneSeats(pane);
            }
        }
        if (age <= LOCK_TICK) {
            cupSelf(0.8f);
        }
        if (age == LOCK_TICK) {
            lock();
        }
        // Seam sparks fire at ticks 21, 24, 27 and 30, while the seams are closing.
        if (age > LOCK_TICK && age < SEALED_TICK && age % 3 == 0) {
            seamCloses();
        }
        if (age == SEALED_TICK) {
            sealed();
        }
        lockFlash *= 0.86f;
        sealFlash *= 0.88f;
    }

    private void open() {
        channelSelf(SEALED_TICK);
        Vec3 c = center();
        sound(c, SoundEvents.BEACON_ACTIVATE, 0.6f, 1.45f);
        sound(c, SoundEvents.AMETHYST_BLOCK_PLACE, 0.45f, 1.60f);
    }

    private void paneSeats(int pane) {
        seatFlash[pane] = 1f;
        // Uses the pane's corners at this tick, whose mean places the sound and motes.
        Vec3[] pts = corners(pane, age);
        Vec3 at = Vec3.ZERO;
        for (Vec3 p : pts) {
            at = at.add(p);
        }
        at = at.scale(1.0 / pts.length);
        // Pitch climbs with pane order: pane 0 plays glass at 1.1, pane 14 at 1.65.
        float step = pane / (float) (PANES - 1);
        sound(at, SoundEvents.GLASS_HIT, 0.32f, 1.1f + step * 0.55f);
        sound(at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.2f, 1.25f + step * 0.5f);
        for (int k = 0; k < 2; k++) {
            Vec3 p = pts[rnd.nextInt(pts.length)];
            // Each mote starts at a random corner and drifts away from the pane centroid with a
            // slight lift.
            mote(p, p.subtract(at).normalize().scale(0.03).add(0, 0.02, 0),
                    10 + rnd.nextInt(5), 0.045f * scale, PANE_PALE, ROSE, 0.001f, 0.94f);
        }
    }

    private void lock() {
        lockFlash = 1f;
        thrustSelf(0f); // nothing forward — the barrier closes around the caster
        Vec3 c = center();
        sound(c, SoundEvents.GLASS_PLACE, 0.75f, 1.35f);
        sound(c, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.6f, 1.50f);
        sound(c, SoundEvents.BEACON_POWER_SELECT, 0.45f, 1.55f);
        traumaNear(0.10f, 16);
        // Panes 0, 2, ..., 14 (eight of fifteen) each shed one mote heading away from the cage
        // center.
        for (int pane = 0; pane < PANES; pane += 2) {
            Vec3[] pts = corners(pane, age);
            Vec3 p = pts[rnd.nextInt(pts.length)];
            mote(p, p.subtract(c).normalize().scale(0.04), 12 + rnd.nextInt(6),
                    0.045f * scale, ROSE, PANE_PALE, 0.002f, 0.94f);
        }
    }

    private void seamCloses() {
        // A random pane, edge and point along that edge, so sparks land on the closing seams.
        int pane = rnd.nextInt(PANES);
        Vec3[] pts = corners(pane, age);
        int i = rnd.nextInt(pts.length);
        Vec3 a = pts[i];
        Vec3 b = pts[(i + 1) % pts.length];
        Vec3 at = a.lerp(b, rnd.nextDouble());
        sound(at, SoundEvents.GLASS_HIT, 0.18f, 1.7f + rnd.nextFloat() * 0.25f);
        mote(at, jitter(0.015), 10 + rnd.nextInt(5), 0.04f * scale, ROSE, PANE_PALE, 0f, 0.95f);
    }

    private void sealed() {
        sealFlash = 1f;
        Vec3 c = center();
        sound(c, SoundEvents.NOTE_BLOCK_BELL.value(), 0.45f, 1.55f);
        sound(c, SoundEvents.AMETHYST_BLOCK_PLACE, 0.35f, 1.80f);
        sound(c, SoundEvents.NOTE_BLOCK_BELL.value(), 0.35f, 1.95f);
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up,
            float t) {
        float faint = faint(t);
        // Slow pulse in 0..1, shared by every rim.
        float breath = 0.5f + 0.5f * (float) Math.sin(t * 0.13);
        for (int pane = 0; pane < PANES; pane++) {
            float k = seated(pane, t);
            // A pane before its arrival tick draws nothing.
            if (k <= 0.001f && t < arriveAt(pane)) {
                continue;
            }
            Vec3[] pts = corners(pane, t);
            // A pane lights with the strongest of its own seat flash and the cage-wide lock and
            // seal flashes.
            float lit = Math.max(seatFlash[pane], Math.max(lockFlash, sealFlash));
            // edgeOn is 1 for a pane just arriving and 0 once seated, favouring thick bright rims
            // over a dim face while it swings.
            float edgeOn = 1 - k;
            face(buffer, cam, pts, k, faint, lit, edgeOn);
            rim(buffer, cam, pts, k, faint, lit, breath, edgeOn);
        }
        table(buffer, cam, t, faint);
    }

    /** The floor disc inside the ground ring, shown once the first pane has seated. */
    private void table(VertexConsumer buffer, Vec3 cam, float t, float faint) {
        // Disc opacity follows pane 0's seating progress and appears once that exceeds 0.02.
        float closed = seated(0, t);
        if (closed <= 0.02f) {
            return;
        }
        float hold = closed * (1 - faint * 0.85f) * fade;
        FxGeometry.disc(buffer, cam, feet().add(0, GROUND_CLEAR, 0), new Vec3(0, 1, 0),
                shellRx() * TABLE_SHARE, RING, PANE, ROSE, 0.10f * hold, 0.30f * hold);
    }

    private void face(VertexConsumer buffer, Vec3 cam, Vec3[] pts, float k, float faint,
            float lit, float edgeOn) {
        Vec3 mid = Vec3.ZERO;
        for (Vec3 p : pts) {
            mid = mid.add(p);
        }
        mid = mid.scale(1.0 / pts.length);
        int hot = FxGeometry.lerpColor(PANE, PANE_PALE, Math.max(lit, 0.2f));
        int rimColor = FxGeometry.lerpColor(PANE, ROSE, 0.35f + 0.4f * lit);
        // For example, lit 0, k 1, faint 0 and fade 1 give 0.14; full faint keeps 15 percent and
        // edgeOn 1 keeps 30 percent.
        float alpha = (0.14f + 0.22f * lit) * k * (1 - faint * 0.85f)
                * (1 - edgeOn * 0.7f) * fade;
        if (alpha <= 0.008f) {
            return;
        }
        // Rose from the pane's own rim to a pale heart.
        for (int i = 0; i < pts.length; i++) {
            Vec3 a = pts[i];
            Vec3 b = pts[(i + 1) % pts.length];
            // Each quad repeats the centroid as its first and last corner, drawing one triangle
            // per edge with the pale colour at the centre.
            FxGeometry.quadShaded(buffer, cam,
                    mid.x, mid.y, mid.z, hot, alpha,
                    a.x, a.y, a.z, rimColor, alpha * 0.55f,
                    b.x, b.y, b.z, rimColor, alpha * 0.55f,
                    mid.x, mid.y, mid.z, hot, alpha);
        }
    }

    private void rim(VertexConsumer buffer, Vec3 cam, Vec3[] pts, float k, float faint,
            float lit, float breath, float edgeOn) {
        // Above lit 0.3 the rim blends toward white instead of rose.
        int color = FxGeometry.lerpColor(ROSE_DEEP,
                lit > 0.3f ? WHITE : ROSE, 0.45f + 0.55f * lit);
        float hold = 1 - faint * 0.55f;
        // Seating is floored at 0.35 so rims stay visible while a pane is still swinging in.
        float alpha = (0.42f + 0.45f * lit + 0.10f * breath) * hold
                * Math.max(k, 0.35f) * fade;
        // For an unseated, unlit pane this gives 1.6 times RIM_BAR.
        float bar = RIM_BAR * scale * (1 + lit * 0.5f + edgeOn * 0.6f);
        for (int i = 0; i < pts.length; i++) {
            Vec3 a = pts[i];
            Vec3 b = pts[(i + 1) % pts.length];
            FxGeometry.cylinder(buffer, cam, a, b, bar, bar, RIM_SIDES,
                    color, color, alpha, alpha);
        }
    }

    /**
     * Pane faces as vertex indices: panes 0..4 are the lower belt down to the ground ring,
     * panes 5..9 the upper belt, panes 10..14 the triangular apex fan.
     */
    private static final int[][] FACES = new int[PANES][];

    static {
        // Modulo wraps slot 4's neighbour back to slot 0, closing each ring.
        for (int i = 0; i < RING; i++) {
            int a0 = RING_A + i;
            int a1 = RING_A + (i + 1) % RING;
            int b0 = RING_B + i;
            int b1 = RING_B + (i + 1) % RING;
            int r0 = BOTTOM_RING + i;
            int r1 = BOTTOM_RING + (i + 1) % RING;
            // Each face lists its hinge edge first, because corners() pivots on face[0] to
            // face[1]: a belt quad hinges on its upper edge, and an apex triangle on the edge from
            // the apex.
            FACES[i] = new int[]{b0, b1, r1, r0};        // lower belt
            FACES[RING + i] = new int[]{a0, a1, b1, b0}; // upper belt
            FACES[RING * 2 + i] = new int[]{TOP_APEX, a1, a0}; // apex fan
        }
    }
}
