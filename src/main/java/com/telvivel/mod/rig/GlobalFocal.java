package com.telvivel.mod.rig;

import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Mesh;
import com.pixelmonmod.pixelmon.entities.pixelmon.PixelmonEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/* 
 * Global-rig focal point. While a world boss is rendered, the posed bones
 * named by its plan's focal recipe are turned into a world-space anchor
 * point plus an outward direction, and (for multi-headed plans) one point
 * per head. This store keeps the newest of each per entity and answers
 * "where, and which way" for whoever asks. A record counts as live for
 * {@link #FRESH_MS}; entries unseen for ~12s are pruned. */
public final class GlobalFocal {
    /** Record age up to which an anchor or head list counts as live. */
    private static final long FRESH_MS = 1_500L;

    /** A resolved anchor. {@code live} means recorded within
     *  {@link #FRESH_MS}. {@code cradled} means {@code point} is the
     *  midpoint between both hands of a chest anchor. */
    public record Anchor(Vec3 point, Vec3 outward, boolean live, boolean cradled) {}

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** Per entity: the newest anchor point plus outward axis, and - only
     *  when the species carries a multi-headed plan - head positions, kept
     *  on their own freshness stamp. */
    private static final class Rec {
        Vec3 point;
        Vec3 outward = UP;
        boolean cradled;
        long millis;
        List<Vec3> heads = List.of();
        long headsMillis;
    }

    private static final Map<Integer, Rec> RECS = Collections.synchronizedMap(new HashMap<>());

    private GlobalFocal() {}

    /** Newest anchor for one world boss. Unknown entities report no point;
     *  records older than FRESH_MS report not live. */
    public static Anchor anchor(int giantId) {
        Rec r = RECS.get(giantId);
        // A record created only by the heads path has no point yet, so it reports no anchor even
        // while its heads are live.
        if (r == null || r.point == null) return new Anchor(null, UP, false, false);
        // Age is measured against the last frame that resolved a point, so a boss whose bones stop
        // resolving goes stale after 1.5s while keeping its last point and axis.
        boolean live = Util.getMillis() - r.millis <= FRESH_MS;
        return new Anchor(r.point, r.outward, live, r.cradled);
    }

    /** Head positions for a multi-headed world boss, primary first; empty
     *  when none were recorded or the last record is older than
     *  {@link #FRESH_MS}. */
    public static List<Vec3> heads(int giantId) {
        Rec r = RECS.get(giantId);
        // A record that never had heads has headsMillis 0, which is always older than the
        // freshness window, so it reports an empty list.
        if (r == null || Util.getMillis() - r.headsMillis > FRESH_MS) return List.of();
        return r.heads;
    }

    /** Drops every recorded position. */
    public static void clearAll() { RECS.clear(); }

    /** Removes entities whose anchor and heads have both gone unrecorded
     *  for 12 seconds. */
    static void prune() {
        long now = Util.getMillis();
        // Both stamps must be stale; a boss whose heads keep updating survives even after its
        // anchor stopped resolving, and the reverse.
        RECS.entrySet().removeIf(e -> now - e.getValue().millis > 12_000L
                && now - e.getValue().headsMillis > 12_000L);
    }

    /** The render path's write: resolves the focal anchor (and head points)
     *  from the posed bones and stores them for the entity. */
    static void record(Entity entity, PokemonRig.Frame frame, PokemonRig.RigMap rig,
                       Mesh mesh, int meshIndex, Matrix4f[] posed) {
        if (!(entity instanceof PixelmonEntity pe) || posed == null) return;
        GlobalPlans.Variant v = GlobalPlans.lookup(pe);
        Map<String, Integer> index = PokemonRig.boneIndex(rig, mesh, meshIndex);
        GlobalPlans.Focal f = v.focal;
        Vec3 facing = facing(entity, frame.partial);
        Vec3 point = null, out = null;
        boolean cradled = false;
        switch (f.anchor()) {
            case "CHEST" -> {
                // Both hands must resolve to cradle the point between them; one missing hand falls
                // back to the chest bone alone.
                Vector3f r = f.handR() == null ? null : PokemonRig.worldOf(f.handR(), index, mesh, posed, frame);
                Vector3f l = f.handL() == null ? null : PokemonRig.worldOf(f.handL(), index, mesh, posed, frame);
                if (r != null && l != null) {
                    // Midpoint of the two hands, e.g. hands at x 2 and 4 give x 3.
                    point = new Vec3((r.x + l.x) * 0.5, (r.y + l.y) * 0.5, (r.z + l.z) * 0.5);
                    cradled = true;
                } else {
                    point = world(f.bone(), index, mesh, posed, frame);
                }
                out = facing;
            }
            case "MOUTH" -> {
                Vector3f lo = f.bone() == null ? null : PokemonRig.worldOf(f.bone(), index, mesh, posed, frame);
                Vector3f hi = f.upper() == null ? null : PokemonRig.worldOf(f.upper(), index, mesh, posed, frame);
                if (lo != null && hi != null) {
                    // With both jaw bones posed, the point sits halfway between lower and upper
                    // jaw.
                    point = new Vec3((lo.x + hi.x) * 0.5, (lo.y + hi.y) * 0.5, (lo.z + hi.z) * 0.5);
                } else if (lo != null) {
                    point = new Vec3(lo.x, lo.y, lo.z);
                } else {
                    // The recipe's own head bone wins over the plan's head region.
                    point = world(f.head() != null ? f.head() : v.head, index, mesh, posed, frame);
                }
                out = facing;
            }
            case "HORN" -> {
                point = world(f.bone(), index, mesh, posed, frame);
                out = UP;
            }
            case "TAIL_TIP" -> {
                point = world(f.bone(), index, mesh, posed, frame);
                // The outward axis runs from the tip's parent bone to the tip, so a tail points
                // where it extends.
                String parent = f.bone() == null ? null : rig.parent.get(f.bone());
                Vec3 base = world(parent, index, mesh, posed, frame);
                // Tip and parent at the same spot would normalize a zero vector; the 1e-8
                // squared-distance guard falls back to straight up instead.
                if (point != null && base != null && point.distanceToSqr(base) > 1.0e-8) {
                    out = point.subtract(base).normalize();
                } else {
                    out = UP;
                }
            }
            case "HEAD_TOP" -> {
                point = world(f.bone(), index, mesh, posed, frame);
                if (point == null) point = world(v.head, index, mesh, posed, frame);
                out = UP;
            }
            // Anchors such as the default ABOVE leave point null, so the stored anchor is not
            // refreshed and ages out.
            default -> { /* other anchors record no point */ }
        }
        long now = Util.getMillis();
        Rec rec = null;
        if (point != null) {
            // Only a frame that resolved a point refreshes the anchor's age.
            rec = RECS.computeIfAbsent(entity.getId(), k -> new Rec());
            rec.point = point;
            rec.outward = out == null ? UP : out;
            rec.cradled = cradled;
            rec.millis = now;
        }
        // Multi-headed species track their heads on a separate stamp; only
        // a result with at least two heads replaces the stored list.
        if ("MULTI_HEADED".equals(v.plan) && v.heads.size() >= 2) {
            List<Vec3> heads = headPoints(v, rig, mesh, meshIndex, posed, frame, index);
            // Fewer than two resolved heads keep the previous list and stamp, so it goes stale
            // rather than shrinking to one head.
            if (heads.size() >= 2) {
                if (rec == null) rec = RECS.computeIfAbsent(entity.getId(), k -> new Rec());
                rec.heads = heads;
                rec.headsMillis = now;
            }
        }
    }

    /** One point per head: the node of the head's subtree furthest along the
     *  rig's forward axis, in world space. Primary heads come first; heads
     *  with no posed node are skipped. */
    private static List<Vec3> headPoints(GlobalPlans.Variant v, PokemonRig.RigMap rig, Mesh mesh,
                                         int meshIndex, Matrix4f[] posed, PokemonRig.Frame frame,
                                         Map<String, Integer> index) {
        PokemonRig.Axes axes = frame.axesOf(rig);
        Vector3f fwd = axes.forward();
        List<GlobalPlans.Head> order = new ArrayList<>(v.heads);
        // Stable sort with primary heads first; among equals the table order is kept.
        order.sort((a, b) -> Boolean.compare(b.primary(), a.primary()));
        List<Vec3> out = new ArrayList<>();
        for (GlobalPlans.Head h : order) {
            Vector3f best = null;
            // Starts below every real dot product so the first posed node always becomes the
            // candidate, even with negative projections.
            float bestF = -Float.MAX_VALUE;
            for (String node : PokemonRig.subtree(rig, h.head())) {
                Integer b = index.get(node);
                // Nodes missing from this mesh, out of range or not posed this frame are skipped
                // rather than failing the whole head.
                if (b == null || b < 0 || b >= posed.length || posed[b] == null) continue;
                Vector3f j = PokemonRig.jointPosition(posed[b], mesh.bones().get(b));
                float d = j.dot(fwd);
                if (d > bestF) { bestF = d; best = j; }
            }
            if (best != null) out.add(frame.toWorld(best));
        }
        return out;
    }

    private static Vec3 world(String node, Map<String, Integer> index, Mesh mesh,
                              Matrix4f[] posed, PokemonRig.Frame frame) {
        if (node == null) return null;
        Vector3f p = PokemonRig.worldOf(node, index, mesh, posed, frame);
        return p == null ? null : new Vec3(p.x, p.y, p.z);
    }

    /** Body-yaw direction as a horizontal unit vector. */
    static Vec3 facing(Entity e, float partial) {
        // Living entities use interpolated body yaw so the axis tracks the rendered body between
        // ticks; others use raw yaw.
        float yaw = e instanceof LivingEntity living
                ? Mth.rotLerp(partial, living.yBodyRotO, living.yBodyRot) : e.getYRot();
        double r = Math.toRadians(yaw);
        // Minecraft yaw convention: yaw 0 faces +Z, yaw 90 faces -X.
        return new Vec3(-Math.sin(r), 0, Math.cos(r));
    }

}
