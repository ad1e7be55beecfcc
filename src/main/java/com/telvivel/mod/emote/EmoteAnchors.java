package com.telvivel.mod.emote;

import com.telvivel.mod.emote.net.S2C_EmoteSessionPacket;

import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * The named points an emote attaches cues, sounds and props to, in world space. Body anchors
 * follow the posed model parts (as {@link EmotePose} left them on the entry) and the root motion;
 * {@code world}, {@code partner} and {@code between} come from the session.
 */
public final class EmoteAnchors {

    /** A body anchor: a model part (-1 for the root) and a point in its frame, in model pixels. */
    record Point(int part, double x, double y, double z) {}

    /**
     * Points are in model pixels with y pointing down: the root's feet sit at y 24 and head points
     * have negative y, measured from the part's pivot.
     */
    static final Map<String, Point> BODY = Map.ofEntries(
            Map.entry("feet", new Point(-1, 0, 24, 0)),
            Map.entry("head", new Point(EmoteClip.HEAD, 0, -4, 0)),
            Map.entry("head_top", new Point(EmoteClip.HEAD, 0, -8.5, 0)),
            Map.entry("eyes", new Point(EmoteClip.HEAD, 0, -4.5, -4)),
            Map.entry("face", new Point(EmoteClip.HEAD, 0, -3, -4.5)),
            Map.entry("chest", new Point(EmoteClip.BODY, 0, 4, -2.5)),
            Map.entry("back", new Point(EmoteClip.BODY, 0, 4, 2.5)),
            Map.entry("waist", new Point(EmoteClip.BODY, 0, 12, 0)),
            Map.entry("left_shoulder", new Point(EmoteClip.BODY, 5, -0.5, 0)),
            Map.entry("right_shoulder", new Point(EmoteClip.BODY, -5, -0.5, 0)),
            Map.entry("left_hand", new Point(EmoteClip.LEFT_ARM, 1, 10, 0)),
            Map.entry("right_hand", new Point(EmoteClip.RIGHT_ARM, -1, 10, 0)),
            Map.entry("left_foot", new Point(EmoteClip.LEFT_LEG, 0, 12, 0)),
            Map.entry("right_foot", new Point(EmoteClip.RIGHT_LEG, 0, 12, 0)));

    /**
     * These ids have no model part; world() places each of them by its own rule.
     */
    private static final Set<String> OTHERS = Set.of("above", "world", "partner", "between");

    private EmoteAnchors() {}

    public static boolean known(String id) {
        return BODY.containsKey(id) || OTHERS.contains(id);
    }

    public static Set<String> ids() {
        // This is a new sorted copy on every call, so callers may change it.
        java.util.Set<String> all = new java.util.TreeSet<>(BODY.keySet());
        all.addAll(OTHERS);
        return all;
    }

    /** Facing for a yaw in degrees: yaw 0 faces +Z, 90 faces -X. */
    public static Vec3 forward(float yaw) {
        double r = Math.toRadians(yaw);
        // Yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0).
        return new Vec3(-Math.sin(r), 0, Math.cos(r));
    }

    /** The body's right for a yaw in degrees: -X at yaw 0. */
    public static Vec3 right(float yaw) {
        double r = Math.toRadians(yaw);
        // Yaw 0 gives (-1, 0, 0) and yaw 90 gives (0, 0, -1).
        return new Vec3(-Math.cos(r), 0, -Math.sin(r));
    }

    public static float bodyYaw(LivingEntity body, float partialTick) {
        return Mth.rotLerp(partialTick, body.yBodyRotO, body.yBodyRot);
    }

    /** The anchor in world space, or null when it can't be placed (unknown id, no partner). */
    public static Vec3 world(EmotePlayback.Entry entry, LivingEntity body, String id, float partialTick) {
        // A null id means the feet.
        if (id == null) id = "feet";
        Vec3 feet = body.getPosition(partialTick);
        Point p = BODY.get(id);
        // Body anchors are checked before the session-based ids.
        if (p != null) return feet.add(offset(entry, body, p, partialTick));
        EmoteSessionsClient.Session s = entry == null ? null : entry.session;
        switch (id) {
            case "above":
                // Half a block above the top of the bounding box.
                return feet.add(0, body.getBbHeight() + 0.5, 0);
            case "world": {
                S2C_EmoteSessionPacket.Participant at = s == null ? null : s.participant(entry.slot);
                // Without a session or participant record, this falls back to the feet.
                return at == null ? feet : new Vec3(at.x(), at.y(), at.z());
            }
            case "partner": {
                // A negative partner id means there is no partner. A partner that is not loaded in
                // the client level also gives null.
                Entity mon = s == null || s.partnerEntityId < 0 || Minecraft.getInstance().level == null
                        ? null : Minecraft.getInstance().level.getEntity(s.partnerEntityId);
                // The middle of the partner's bounding box.
                return mon == null ? null : mon.getPosition(partialTick).add(0, mon.getBbHeight() * 0.5, 0);
            }
            case "between": {
                Vec3 self = world(entry, body, "chest", partialTick);
                // Slot 0 pairs with slot 1, and every other slot pairs with 0.
                S2C_EmoteSessionPacket.Participant other = s == null ? null : s.participant(entry.slot == 0 ? 1 : 0);
                if (other == null) return self;
                Entity e = Minecraft.getInstance().level == null ? null
                        : Minecraft.getInstance().level.getEntity(other.entityId());
                // A loaded living partner uses its own chest anchor and its own entry. Otherwise
                // its recorded position is raised by this body's chest height.
                Vec3 them = e instanceof LivingEntity le
                        ? world(EmotePlayback.get(le.getId()), le, "chest", partialTick)
                        : new Vec3(other.x(), other.y() + self.y - feet.y, other.z());
                // The midpoint of the two chests.
                return self.add(them).scale(0.5);
            }
            default:
                return null;
        }
    }

    /** A body point's offset from the feet in world axes: through its part, the root motion and the facing. */
    static Vec3 offset(EmotePlayback.Entry entry, LivingEntity body, Point p, float partialTick) {
        double x = p.x(), y = p.y(), z = p.z();
        if (p.part() >= 0) {
            // Without an entry, the part is unrotated about its rest pivot.
            float[] rot = entry == null ? new float[3] : entry.rot[p.part()];
            double[] pivot = new double[3];
            for (int a = 0; a < 3; a++) {
                pivot[a] = entry == null ? EmotePose.REST[p.part()][a] : entry.pivot[p.part()][a];
            }
            // A row-major 3x3 matrix: the point is turned in the part's frame and then moved onto
            // the pivot.
            double[] m = EmoteSampler.matrix(new double[] {rot[0], rot[1], rot[2]});
            double px = m[0] * x + m[1] * y + m[2] * z, py = m[3] * x + m[4] * y + m[5] * z,
                    pz = m[6] * x + m[7] * y + m[8] * z;
            x = pivot[0] + px;
            y = pivot[1] + py;
            z = pivot[2] + pz;
        }
        // Model pixels to the facing frame (x right, y up, z back), then the root motion.
        Vector3d v = new Vector3d(-x * EmoteRoot.PIXEL, (EmoteRoot.FEET_Y - y) * EmoteRoot.PIXEL, z * EmoteRoot.PIXEL);
        EmoteRoot.Motion motion = EmoteRoot.localMotion(body, partialTick);
        // When there is no root motion, the point stays in the plain facing frame.
        if (motion != null) motion.basis().transform(v).add(motion.shift());
        // The renderer turns the facing frame by 180 - body yaw about y.
        double r = Math.toRadians(180.0 - bodyYaw(body, partialTick));
        double c = Math.cos(r), s = Math.sin(r);
        // A rotation about y. For example, body yaw 180 gives an angle of 0 and leaves v
        // unchanged.
        return new Vec3(c * v.x + s * v.z, v.y, -s * v.x + c * v.z);
    }
}
