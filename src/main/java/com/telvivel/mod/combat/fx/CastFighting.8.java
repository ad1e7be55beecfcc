package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pixelmonmod.pixelmon.entities.pixelmon.AbstractClientEntity;
import com.telvivel.mod.client.SelfView;
import com.telvivel.mod.combat.CombatClientState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Casting effects for the Fighting type.
 */
final class CastFighting {
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static void fissures(VertexConsumer buf, Vec3 cam, Vector3f right, Vector3f up,
                                 ClientLevel level, Vec3 caster, double reach, float age, float alpha, int seedIx) {
        // Fades out between age 5 and 9: at age 7 smooth gives 0.5, halving alpha.
        float a = alpha * (1f - smooth((age - 5f) / 4f));
        if (a < 0.01f) return;
        float grow = ease(age / 3f);
        int segments = 9;
        for (int c = 0; c < 7; c++) {
            double azimuth = hash(c, seedIx, 111) * Math.PI * 2;
            double full = reach * (0.55 + 0.45 * hash(c, seedIx, 112)) * grow;
            double ux = Math.cos(azimuth);
            double uz = Math.sin(azimuth);

            Vec3[] path = new Vec3[segments];
            int count = 0;
            double lastGround = caster.y;
            for (int s = 0; s < segments; s++) {
                float norm = s / (segments - 1f);
                // Segments start 0.6 blocks out from the caster so the cracks leave a clear ring
                // at the centre.
                double along = 0.6 + (full - 0.6) * norm;
                // The first point stays on the centre line; later points jitter sideways by up to
                // 0.3 blocks.
                double jag = s == 0 ? 0 : (hash(c * 16 + s, seedIx, 113) - 0.5) * 0.6;
                double gx = caster.x + ux * along - uz * jag;
                double gz = caster.z + uz * along + ux * jag;
                double gy = SustainKit.groundNear(level, gx, lastGround, gz);
                // A crack stops at the first step whose ground is missing or more than 1.1 blocks
                // from the previous step's ground, so it never climbs a wall or drops into a hole.
                if (Double.isNaN(gy) || Math.abs(gy - lastGround) > 1.1) break; // fissures stop at cliffs
                lastGround = gy;
                path[count++] = new Vec3(gx, gy + 0.05, gz);
            }
            // A strand needs at least two points; a crack blocked on its first step draws nothing.
            if (count < 2) continue;
            Vec3[] immutable = Arrays.copyOf(path, count);
            float[] broad = new float[count], glow = new float[count];
            int[] deep = new int[count], hot = new int[count];
            float[] defined = new float[count], hollow = new float[count];
            for (int i = 0; i < count; i++) {
                // Max guards against division by zero; with count 2, t is 0 then 1, so width runs
                // from 0.34 to 0.06.
                float t = (float) i / Math.max(1, count - 1);
                broad[i] = 0.34f - 0.28f * t;
                glow[i] = broad[i] * 2.6f;
                deep[i] = FxGeometry.lerpColor(0xFFFFEEE2, 0xFFB03028, t);
                hot[i] = 0xFFB03028;
                defined[i] = a * (0.95f - 0.5f * t);
                hollow[i] = defined[i] * 0.3f;
            }
            FxGeometry.strand(buf, cam, right, up, immutable, glow, hot, hollow);
            FxGeometry.strand(buf, cam, right, up, immutable, broad, deep, defined);
        }
    }

    private static void geyser(VertexConsumer buf, Vec3 cam, Vector3f right, Vector3f up,
                               Vec3 pit, Vec3 eye, float reach, float age, float alpha, int seedIx) {
        float a = alpha * (1f - smooth((age - 5f) / 4f));
        if (a < 0.01f) return;
        // Reach is floored at 0.5 so spokes and boulders never shrink to nothing.
        float r = Math.max(0.5f, reach);
        float rise = Math.min(1f, age / 7f);
        // Spokes.
        for (int sp = 0; sp < 3; sp++) {
            double ang = sp * 2.1 + hash(sp, seedIx, 121) * 0.9;
            Vec3 dir = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            Vec3 perp = new Vec3(-dir.z, 0, dir.x);
            Vec3 from = pit.add(dir.scale(0.15 * r)).add(0, 0.03, 0);
            Vec3 to = pit.add(dir.scale((0.6 + 0.3 * hash(sp, seedIx, 122)) * r)).add(0, 0.03, 0);
            FxGeometry.ridgeSpan(buf, cam, from, to, perp.scale(0.22 * r), perp.scale(0.1 * r), UP.scale(0.35 * r), UP.scale(0.08 * r), 0xFFFFD9C2, 0xFFC48A72, 0.85f * a, 0.4f * a);
        }
        // Boulders punched upward.
        double top = Math.max(eye.y, pit.y + 0.6);
        for (int ej = 0; ej < 4; ej++) {
            double ang = ej * 1.6 + hash(ej, seedIx, 123) * 1.2;
            double ring = (0.3 + 0.25 * hash(ej, seedIx, 124)) * r;
            // Boulders rise toward the higher of the eye and 0.6 above the pit; rise*1.4 makes
            // them reach their peak by age 5 rather than 7.
            double lift = pit.y + 0.1 + (top - pit.y) * ease(rise * 1.4f) * (0.5 + 0.5 * hash(ej, seedIx, 125));
            float size = (0.1f + 0.07f * hash(ej, seedIx, 126)) * r;
            FxGeometry.boulder(buf, cam,
                    new Vec3(pit.x + Math.cos(ang) * ring, lift, pit.z + Math.sin(ang) * ring),
                    size, size * 0.85f, size, 0.4f, seedIx * 11L + ej, ang + age * 0.7, 0xFFFFD9C2, 0xFFB03028, 0.9f * a);
        }
        // Dust bloom at the vent.
        FxGeometry.puff(buf, cam, right, up, pit.x, pit.y + 0.35, pit.z, (0.7f + 0.6f * rise) * r, 0xFFC48A72, 0xFFFFD9C2, 0.5f * a, 14);
    }

    private static double skyfallRadius() {
        Minecraft mc = Minecraft.getInstance();
        int rank = 0;
        if (mc.player != null && mc.player.getId() == FxAbilities.ANCHOR_ID_LIVE)
            rank = Math.max(CombatClientState.rank("fighting.ultimate.skyfall_fist"),
                    CombatClientState.secondRank("fighting.ultimate.skyfall_fist"));
        // Radius is 8 plus the rank, using 4 when no rank applies: rank 2 gives 10, otherwise 12.
        // Only the local player who is the live anchor reads a rank.
        return 8.0 + (rank > 0 ? rank : 4);
    }

    /**
     * Horizontal radius of a 1.5-block sphere at half the given body height; 0 when the body is taller than that.
     */
    private static double clearAtFloor(float bodyTall) {
        // With a 1.8-block body, dip is 0.9 and the radius is sqrt(2.25-0.81) = 1.2.
        double dip = bodyTall * 0.5;
        return Math.sqrt(Math.max(0, 2.25 - dip * dip));
    }

    private static float[] scaled(float[] in, float by) {
        float[] out = new float[in.length];
        for (int i = 0; i < in.length; i++) out[i] = in[i] * by;
        return out;
    }

    private static Vec3 bezier(Vec3 p0, Vec3 p1, Vec3 p2, float t) {
        float inv = 1f - t;
        return p0.scale(inv * inv).add(p1.scale(2 * t * inv)).add(p2.scale(t * t));
    }

    private static Vec3 bezierTangent(Vec3 p0, Vec3 p1, Vec3 p2, float t) {
        return p1.subtract(p0).scale(2 * (1 - t)).add(p2.subtract(p1).scale(2 * t));
    }

    /** A jab: a glowing trail down the arm, the forearm and a fist at the hand. */
    private static void punch(VertexConsumer buf, Vec3 cam, Vector3f right, Vector3f up,
                              Vec3 shoulder, Vec3 fist, Vec3 fwd, float width, float fistSize, long seed, float a) {
        if (a < 0.01f) return;
        Vec3 arm = fist.subtract(shoulder);
        double full = arm.length();
        // Arms shorter than 0.05 blocks are skipped so out is never built from a near-zero length.
        if (full < 0.05) return;
        Vec3 out = arm.scale(1 / full);
        // A tapered red trail back down the punching arm.
        FxGeometry.ribbon(buf, cam, right, up,
                new Vec3[]{shoulder, shoulder.add(arm.scale(0.55)), fist},
                width * 1.6f, width * 4.2f, 0xFFB03028, 0xFFE86A4A, 0.08f * a, 0.4f * a);
        // The forearm ending at the wrist.
        Vec3 wrist = fist.subtract(out.scale(fistSize * 0.6));
        FxGeometry.cylinder(buf, cam, shoulder.add(arm.scale(0.4)), wrist, width * 0.75f, width, 6, 0xFFB03028, 0xFFE86A4A, 0.5f * a, 0.8f * a);
        fist(buf, cam, right, up, fist, out, fwd, fistSize, seed, a);
    }

    /** A fist: a glowing palm with four knuckles and a thumb, turned per seed. */
    private static void fist(VertexConsumer buf, Vec3 cam, Vector3f right, Vector3f up,
                             Vec3 center, Vec3 out, Vec3 fwd, float size, long seed, float a) {
        // The plain fist uses a glow twice its size.
        fist(buf, cam, right, up, center, out, fwd, size, seed, a, 2.0f);
    }

    private static void fist(VertexConsumer buf, Vec3 cam, Vector3f right, Vector3f up,
                             Vec3 center, Vec3 out, Vec3 fwd, float size, long seed, float a, float charge) {
        if (a < 0.01f || size < 0.01f) return;
        // Projects fwd onto the plane across out; when fwd is parallel to out, a horizontal
        // perpendicular is used instead.
        Vec3 r = fwd.subtract(out.scale(fwd.dot(out)));
        if (r.lengthSqr() < 1e-6) r = perpendicular(out); else r = r.normalize();
        Vec3 upv = out.cross(r);
        double yaw = Math.atan2(r.z, r.x);
        FxGeometry.puff(buf, cam, right, up, center.x, center.y, center.z, size * charge, 0xFFE86A4A, 0xFFB03028, 0.35f * a, 14); // glow around the fist
        FxGeometry.boulder(buf, cam, center, size, size * 0.8f, size * 0.8f, 0.12f, seed, yaw, 0xFFE86A4A, 0xFF7A1014, 0.85f * a); // palm
        for (int j = 0; j < 4; j++) { // four knuckles across the front
            // Knuckles sit at offsets -1.5..1.5 times 0.46 of size across r; the outer two are
            // smaller.
            Vec3 knuckle = center.add(out.scale(size * 0.78)).add(r.scale((j - 1.5) * size * 0.46)).add(upv.scale(size * 0.28));
            float kn = size * (j == 0 || j == 3 ? 0.2f : 0.24f);
            FxGeometry.boulder(buf, cam, knuckle, kn, kn, kn, 0.25f, seed * 7 + j, yaw, 0xFFFFEEE2, 0xFFE86A4A, 0.95f * a);
        }
        // Thumb tucked at the side.
        Vec3 thumb0 = center.add(out.scale(size * 0.6)).add(upv.scale(-size * 0.35)).add(r.scale(size * 0.7));
        Vec3 thumb1 = center.add(out.scale(size * 0.82)).add(upv.scale(-size * 0.3)).add(r.scale(-size * 0.15));
        FxGeometry.cylinder(buf, cam, thumb0, thumb1, size * 0.2f, size * 0.17f, 6, 0xFFFFD9C2, 0xFFE86A4A, 0.85f * a, 0.85f * a);
    }

    /** A wall dent: a bright flash and a widening disc, both fading as age runs to 1. */
    private static void dent(VertexConsumer buf, Vec3 cam, Vector3f right, Vector3f up,
                             Vec3 wall, Vec3 normal, float age, float dentSize, float a) {
        // Draws only for age in [0, 1].
        if (age < 0f || age > 1f || a < 0.01f) return;
        float fade = 1f - age;
        FxGeometry.puff(buf, cam, right, up, wall.x, wall.y, wall.z,
                dentSize * (0.6f + 0.8f * age), 0xFFFFEEE2, 0xFFE86A4A, 0.55f * fade * a, 14); // impact flash
        FxGeometry.disc(buf, cam, wall, normal, dentSize * (0.35f + 1.1f * ease(age)), 16,
                0xFFFFEEE2, 0xFFB03028, 0.9f * fade * a, 0.15f * fade * a); // punched hole, brighter at its center than its rim
    }

    /** A ragged spray of streaks flying out from a point, thinning as it goes. */
    private static void spray(VertexConsumer buf, Vec3 cam, Vector3f right, Vector3f up,
                              Vec3 from, Vec3 fwd, int cnt, float reach, float age, int seedIx, float a) {
        if (age < 0f || age > 1f || a < 0.01f) return;
        Vec3 r = perpendicular(fwd);
        Vec3 u = fwd.cross(r);
        float eased = ease(age);
        float fade = 1f - age;
        for (int i = 0; i < cnt; i++) {
            double h1 = hash(i, seedIx, 21) - 0.5, h2 = hash(i, seedIx, 22) - 0.5;
            Vec3 dir = fwd.add(r.scale(h1 * 0.9)).add(u.scale(h2 * 0.7)).normalize();
            double len = reach * (0.6 + 0.4 * hash(i, seedIx, 23));
            // The tail starts moving once eased passes 0.35, so each streak stretches out, then
            // trails behind its head.
            Vec3 tailP = from.add(dir.scale(len * Math.max(0f, eased - 0.35f)));
            Vec3 headP = from.add(dir.scale(len * eased));
            FxGeometry.ribbon(buf, cam, right, up, new Vec3[]{tailP, headP},
                    0.05f, 0.16f, 0xFFE86A4A, 0xFFFFEEE2, 0.2f * a * fade, 0.9f * a * fade);
        }
    }

    // --- Renderer glue: resolve the live caster and remember per-cast state between frames. ---

    private static Scene scene(float f, float age) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return null;
        Entity caster = level.getEntity(FxAbilities.ANCHOR_ID_LIVE);
        float pt = FxClock.subTick();
        double now = level.getGameTime() + pt;
        boolean inFp = mc.player != null && mc.player.getId() == FxAbilities.ANCHOR_ID_LIVE && SelfView.bodyHidden(mc);
        // With no caster entity the height falls back to 1.8 times f; born is now minus age, the
        // tick the cast started.
        return new Scene(level, caster != null ? caster.getBbHeight() : 1.8f * f, pt, now - age, inFp);
    }

    private static Mark mark(int anchor, int salt, double now, Vec3 at) {
        return mark(anchor, salt, now, at, false, 0f, 0f);
    }

    private static Mark mark(int anchor, int salt, double now, Vec3 at, boolean flip, float tall, float half) {
        // The key packs the live anchor id into the high 32 bits and the per-effect anchor into
        // the low 32, then mixes in salt; e.g. live 7, anchor 3, salt 2 gives ((7<<32)|3)*31+2.
        long key = (((long) FxAbilities.ANCHOR_ID_LIVE << 32) | (anchor & 0xffffffffL)) * 31L + salt;
        Mark m = MARKS.get(key);
        // A stored mark is reused only while its birth time is within 3 ticks of now; an older
        // entry under the same key is replaced by a fresh one.
        if (m != null && Math.abs(m.born() - now) <= 3) return m;
        // Once 96 marks are held, entries born more than 400 ticks from now are dropped; if none
        // qualify the whole map is cleared, so the size never passes 96.
        if (MARKS.size() >= 96) {
            MARKS.values().removeIf(v -> Math.abs(now - v.born()) > 400);
            if (MARKS.size() >= 96) MARKS.clear();
        }
        Mark fresh = new Mark(at, now, flip, tall, half);
        MARKS.put(key, fresh);
        return fresh;
    }

    /** Keep a resolved target list available to a later effect of the same cast. */
    private static void remember(int anchor, int salt, int[] ids, double now) {
        // This key ignores the live anchor id, and salts of 8 or more overlap the next anchor:
        // anchor 1 salt 8 and anchor 2 salt 0 both give 16.
        long key = anchor * 8L + salt;
        Hold h = HOLDS.get(key);
        // A hold already stored within 3 ticks is kept as is, so the first target list of a cast
        // wins over later calls in the same window.
        if (h != null && Math.abs(h.born() - now) <= 3) return;
        // Same bound as the marks: prune entries older than 400 ticks, clear everything if still
        // at 96.
        if (HOLDS.size() >= 96) {
            HOLDS.values().removeIf(v -> Math.abs(now - v.born()) > 400);
            if (HOLDS.size() >= 96) HOLDS.clear();
        }
        // The ids are cloned so later changes to the caller's array do not alter the stored list.
        HOLDS.put(key, new Hold(ids.clone(), now));
    }

    private static Hold held(int anchor, int salt) {
        return HOLDS.get(anchor * 8L + salt);
    }

    /** The locked target, but only while it is within 24 blocks of the given point. */
    private static Entity foe(ClientLevel level, int targetId, Vec3 center) {
        // Negative ids and the live anchor itself are never returned as a foe.
        if (targetId < 0 || targetId == FxAbilities.ANCHOR_ID_LIVE) return null;
        Entity e = level.getEntity(targetId);
        // Removed entities and those beyond 24 blocks of center count as no target.
        if (e == null || e.isRemoved() || e.distanceToSqr(center) > 24 * 24.0) return null;
        return e;
    }

    /** Living allies within {@code reach}, nearest first, at most {@code cap} of them. */
    private static List<LivingEntity> alliesNear(ClientLevel level, Entity caster, Vec3 at, double reach, int cap) {
        AABB box = new AABB(at.x - reach, at.y - reach, at.z - reach, at.x + reach, at.y + reach, at.z + reach);
        // The box query is square; the distance test trims it to a sphere of radius reach.
        List<LivingEntity> out = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != caster && e.isAlive() && isAlly(e) && e.position().distanceToSqr(at) <= reach * reach));
        out.sort(Comparator.comparingDouble(e -> e.distanceToSqr(at)));
        // subList is a view over the sorted list, not a copy.
        return out.size() > cap ? out.subList(0, cap) : out;
    }

    /** A player, or a Pokémon that has an owner. */
    private static boolean isAlly(Entity e) {
        return e instanceof Player
                || e instanceof AbstractClientEntity p && p.getOwnerUUID() != null;
    }

    /** Whether the entity is the local player seen with its own body hidden. */
    private static boolean seenFromInside(Entity caster) {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && mc.player.getId() == caster.getId() && SelfView.bodyHidden(mc);
    }

    private static Vec3 chest(Entity e, float pt) {
        return e.getPosition(pt).add(0, e.getBbHeight() * 0.55, 0);
    }

    /** A target's hit surface seen from {@code eye}: its chest pulled toward the viewer by up to half its width. */
    private static Vec3 face(Entity target, Vec3 eye, float pt) {
        Vec3 mid = chest(target, pt);
        Vec3 toEye = mid.subtract(eye);
        double d = toEye.length();
        if (d < 1e-3) return mid;
        // The pull is capped at half the distance so the point never passes the viewer.
        double back = Math.min(d * 0.5, target.getBbWidth() * 0.5);
        return mid.subtract(toEye.scale(back / d));
    }

    private static Vec3 forward(float bodyYawRad) {
        // Yaw 0 faces +Z; 90 degrees faces -X.
        return new Vec3(-Math.sin(bodyYawRad), 0, Math.cos(bodyYawRad));
    }

    /** The horizontal direction to the left of {@code fwd}. */
    private static Vec3 leftOf(Vec3 fwd) {
        return new Vec3(fwd.z, 0, -fwd.x);
    }

    /** A horizontal direction; falls back when {@code v} has no horizontal part. */
    private static Vec3 flat(Vec3 v, Vec3 fallback) {
        double len = Math.sqrt(v.x * v.x + v.z * v.z);
        return len < 1e-4 ? fallback : new Vec3(v.x / len, 0, v.z / len);
    }

    private static Vec3 perpendicular(Vec3 fwd) {
        double len = Math.sqrt(fwd.x * fwd.x + fwd.z * fwd.z);
        // A vertical or zero fwd falls back to +X.
        return len < 1e-4 ? new Vec3(1, 0, 0) : new Vec3(fwd.z / len, 0, -fwd.x / len);
    }

    private static boolean visibleAround(Vec3 a, Vec3 b, double feet, double head) {
        return FxGeometry.visible(
                Math.min(a.x, b.x) - feet, Math.min(a.y, b.y) - feet, Math.min(a.z, b.z) - feet,
                Math.max(a.x, b.x) + feet, Math.max(a.y, b.y) + head, Math.max(a.z, b.z) + feet);
    }

    // --- Shared cast helpers ---------------------------------------------------------------

    private static double wrap(double ang) {
        double period = Math.PI * 2;
        // Maps any angle, negative included, into [0, 2π): -π/2 becomes 3π/2.
        return ((ang % period) + period) % period;
    }

    private static float glare(float facing, float sky) {
        float onAxis = 1f - facing * facing;
        // Near the axis (onAxis at or below 0.02) glare is 0, avoiding division by a tiny number.
        return onAxis > 0.02f ? Math.min(1f, sky / onAxis) : 0f;
    }

    private static float ease(float x) {
        float t = Mth.clamp(x, 0f, 1f);
        // Cubic ease-out clamped to [0, 1]: 0.5 gives 0.875.
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    private static float smooth(float x) {
        float t = Mth.clamp(x, 0f, 1f);
        // Smoothstep clamped to [0, 1]: 0.5 gives 0.5, with zero slope at both ends.
        return t * t * (3f - 2f * t);
    }

    /** The floor under an XZ column near {@code nearY}, also searched 5 below and 5 above; {@code nearY} when none is found. */
    private static double floorUnder(ClientLevel level, double x, double nearY, double z) {
        // Searches at nearY first, then 5 below, then 5 above.
        double y = SustainKit.groundNear(level, x, nearY, z);
        if (Double.isNaN(y)) y = SustainKit.groundNear(level, x, nearY - 5, z);
        if (Double.isNaN(y)) y = SustainKit.groundNear(level, x, nearY + 5, z);
        return Double.isNaN(y) ? nearY : y;
    }

    /** Stable per-(index, seed, salt) value. */
    private static float hash(int i, int seed, int salt) {
        return SustainKit.hash(i, seed, salt);
    }

    private record Mark(Vec3 pos, double born, boolean flag, float tall, float wide) {}

    private record Hold(int[] ids, double born) {}

    private record Scene(ClientLevel level, float tall, float sub, double born, boolean own) {}

    private static final Map<Long, Mark> MARKS = new HashMap<>();
    private static final Map<Long, Hold> HOLDS = new HashMap<>();

}
