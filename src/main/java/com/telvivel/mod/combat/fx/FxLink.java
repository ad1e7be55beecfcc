package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Random;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A short-lived energy link between two entities. Both ends are resolved
 * every frame, so the link follows them and disappears as soon as either
 * end no longer resolves.
 */
public final class FxLink {

    /** Lifetime in ticks. */
    private static final int DURATION = 8;

    private final int fromId;
    /** Fixed fallback if {@link #fromId} ever stops resolving mid-strike. */
    private final Vec3 fixedFrom;
    private final int toId;
    private final FxStyle style;
    private final long seed;
    private final long bornMs = Util.getMillis();
    private final float thickness;

    private int age;

    FxLink(int fromId, Vec3 fixedFrom, int toId, FxStyle style, long seed, float thickness) {
        this.fromId = fromId;
        this.fixedFrom = fixedFrom;
        this.toId = toId;
        this.style = style;
        this.seed = seed;
        this.thickness = thickness;
    }

    /** @return false once the strike has finished and the link should clear. */
    boolean tick() {
        // The link lives for eight ticks: this returns true on ticks 1 to 8 and false on the
        // ninth.
        return ++age <= DURATION;
    }

    /** Live entity centre, falling back to the supplied point (or {@code null}
     *  if no fallback was given). */
    private static Vec3 resolve(int id, Vec3 fallback) {
        // A negative id means no entity was named, so the fallback point is used directly.
        if (id < 0) return fallback;
        if (Minecraft.getInstance().level == null) return fallback;
        Entity e = Minecraft.getInstance().level.getEntity(id);
        return e == null ? fallback : e.getBoundingBox().getCenter();
    }

    void render(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float pt) {
        // Resolve the live ends every frame. If either has stopped resolving
        // the whole link is skipped.
        Vec3 from = resolve(fromId, fixedFrom);
        // The target end has no fallback, so the link disappears once the target no longer
        // resolves.
        Vec3 to = resolve(toId, null);
        if (from == null || to == null) return;
        Vec3 delta = to.subtract(from);
        double length = delta.length();
        // Ends that nearly coincide are skipped, because normalising a zero-length direction would
        // divide by zero.
        if (length < 1.0E-3) return;

        // Fade is quadratic in wall-clock progress: halfway through, the link is still at 75%
        // opacity.
        float p = Math.min(1f, (Util.getMillis() - bornMs) / 50f / DURATION);
        float fade = 1f - p * p;

        // Break the axis into short segments so the line can be jittered.
        int segments = (int) Math.max(3, Math.min(10, length * 1.6));
        // A perpendicular frame to offset points sideways/vertically.
        Vec3 dir = delta.scale(1.0 / length);
        // A nearly vertical link switches its reference axis to x, so the cross product does not
        // collapse to zero.
        Vec3 up = Math.abs(dir.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 side = dir.cross(up).normalize();
        Vec3 vert = dir.cross(side).normalize();
        // The bow grows with length but stays at most 0.55; a 4-block link bows up to 0.32.
        double bow = Math.min(0.55, 0.12 + length * 0.05);

        // Reseeding each frame repeats the same jitter pattern, so the bolt keeps its shape
        // instead of flickering.
        Random r = new Random(seed);
        Vec3 prev = from;
        for (int i = 1; i <= segments; i++) {
            double t = (double) i / segments;
            Vec3 pt2;
            if (i == segments) {
                // The last point is pinned exactly to the target so the line meets it.
                pt2 = to;
            } else {
                // Random offsets on interior points, largest mid-way and
                // pinned at both ends.
                double amp = bow * Math.sin(t * Math.PI);
                double s1 = (r.nextDouble() - 0.5) * 2.0 * amp;
                double s2 = (r.nextDouble() - 0.5) * 2.0 * amp;
                pt2 = from.add(delta.scale(t)).add(side.scale(s1)).add(vert.scale(s2));
            }
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, pt2,
                thickness * 2.4f, style.glow(), 0.28f * fade);
            FxGeometry.segment(buffer, cam, camLeft, camUp, prev, pt2,
                thickness, style.core(), 0.85f * fade);
            prev = pt2;
        }
    }
}
