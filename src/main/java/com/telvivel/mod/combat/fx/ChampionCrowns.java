package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.client.SelfView;
import com.telvivel.mod.cutscene.theater.WickTheater;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Hand-built gold crown for champions, looked up by UUID. Each leaf is a tapered ribbon rooted on a
 * ring above the head, fanned around the back and left open in front of the face. A gaussian glint
 * travels around the ring and brightens the leaves it passes.
 */
public final class ChampionCrowns {

    /**
     * Membership is the only test for wearing a crown. It is replaced wholesale by set and emptied
     * by clear.
     */
    private static final Set<UUID> CHAMPS = new HashSet<>();

    private static final int GOLD = 0xFFB000;
    private static final int DEEP = 0xB86A00;
    private static final int GLOW = 0xFFFFFF;
    /** Leaves per side; mirrored across the back. */
    private static final int PAIRS = 6;
    private static final double RADIUS = 0.31;
    private static final double LIFT = 0.20;
    /** Angle left open in front of the face. */
    private static final double FRONT_GAP = Math.toRadians(40);
    /** Reach from the ring to the blade's tip. */
    private static final double LEAF_LENGTH = 0.16;
    private static final double LEAF_WIDTH = 0.05;
    /** Ticks per lap of the wandering hotspot. */
    private static final double GLINT_TICKS = 52.0;
    private static final double GLINT_WIDTH = 0.42;
    /** 48 blocks, squared. */
    private static final double RANGE_SQ = 48.0 * 48.0;
    /** Half-size of the culling box around the crown. */
    private static final double CROWN_PAD = 2.0;

    private ChampionCrowns() {}

    /**
     * Copies the ids, so later changes to the caller's collection have no effect. Duplicates
     * collapse.
     */
    public static void set(Collection<UUID> champions) {
        CHAMPS.clear();
        CHAMPS.addAll(champions);
    }

    public static void clear() {
        CHAMPS.clear();
    }

    public static void render(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f u, float pt) {
        // Skips the world lookup entirely while nobody is a champion.
        if (CHAMPS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Wrapped so the float tick clock keeps its precision.
        float t = (Util.getMillis() % (1 << 23)) / 50F;
        final boolean selfHidden = SelfView.bodyHidden(mc);
        for (Player player : mc.level.players()) {
            if (!CHAMPS.contains(player.getUUID()) || player.isInvisible() || player.isSpectator()) continue;
            if (selfHidden && player == mc.getCameraEntity()) continue;
            if (WickTheater.hides(player)) continue;
            Vec3 pos = player.getPosition(pt);
            // Squared distances avoid a square root per player.
            if (cam.distanceToSqr(pos) > RANGE_SQ) continue;
            double topY = pos.y + player.getBbHeight() + LIFT;
            // The box spans 4 blocks centred on the crown, so a crown with its wearer's feet off
            // screen still draws.
            if (!FxGeometry.visible(pos.x - CROWN_PAD, topY - CROWN_PAD, pos.z - CROWN_PAD,
                    pos.x + CROWN_PAD, topY + CROWN_PAD, pos.z + CROWN_PAD)) continue;
            float yaw = Mth.rotLerp(pt, player.yHeadRotO, player.yHeadRot);
            // A fixed per-wearer offset so a lobby of champions don't flash in lockstep.
            float offset = (player.getUUID().hashCode() & 0xFF) * 0.37f;
            // When WornMotion supplies one, its buffer, camera and basis replace the world ones.
            WornMotion worn = WornMotion.of(b, player, pos, cam, l, u, pt);
            if (worn != null) crown(worn, worn.cam, worn.left, worn.up,
                    pos.x, pos.y + player.getBbHeight() + LIFT, pos.z, yaw, t + offset);
            else crown(b, cam, l, u, pos.x, pos.y + player.getBbHeight() + LIFT, pos.z, yaw,
                    t + offset);
        }
    }

    private static void crown(VertexConsumer b, Vec3 cam, Vector3f l, Vector3f u,
                              double cx, double cy, double cz, float yawDeg, float t) {
        // Slow bob of ±0.018 blocks, one cycle every 2π/0.09 ≈ 70 ticks.
        cy += Math.sin(t * 0.09) * 0.018;
        double yaw = Math.toRadians(yawDeg);
        double fx = Math.cos(yaw);
        double fz = Math.sin(yaw);
        // The fan's axis: straight back from the face.
        double back = Math.atan2(fx, -fz) + Math.PI;
        // One full lap every GLINT_TICKS, starting from the back.
        double glint = back + (t / GLINT_TICKS) * Math.PI * 2.0;
        // Half the circle minus half the gap per side: with a 40° gap each side fans 160°, and the
        // outermost leaf sits near 147° from the back.
        double sweep = Math.PI - FRONT_GAP / 2.0;

        FxGeometry.puff(b, cam, l, u, cx, cy, cz, 0.36f, GOLD, GOLD, 0.16f, 14);

        for (int side = -1; side <= 1; side += 2) {
            for (int k = 0; k < PAIRS; k++) {
                // Leaf centres at the midpoints of equal angle cells.
                double th = back + side * ((k + 0.5) / PAIRS) * sweep;
                double d = angleBetween(th, glint);
                // 0 for the first leaf, 1 for the last. PAIRS must stay above 1 or this divides by
                // zero.
                double k01 = k / (double) (PAIRS - 1);
                // Glint brightness at this leaf's angle (1.0 when it's dead-centre the hotspot).
                double k3 = Math.exp(-Math.pow(d / GLINT_WIDTH, 2.0));
                // Leaves shorten towards the front, down to 72%: 0.16 at the back, 0.1152 at the
                // last.
                double len = LEAF_LENGTH * (1.0 - 0.28 * k01);
                leaf(b, cam, cx, cy, cz, th, side, 0.42, 0.28, len, k3);
                // A second, steeper and slightly shorter leaf just further along the ring.
                leaf(b, cam, cx, cy, cz, th + side * 0.12, side, -0.12, 0.62, len * 0.9, k3);
            }
        }

        // The hotspot: a bright puff riding the ring at the glint angle.
        double gx = cx + Math.cos(glint) * RADIUS;
        double gz = cz + Math.sin(glint) * RADIUS;
        FxGeometry.puff(b, cam, l, u, gx, cy + 0.05, gz, 0.07f, GLOW, GOLD, 0.65f, 10);
    }

    /** One crown blade: a ribbon from the ring outward, deep at the root, gold in the body, whitened by the glint. */
    private static void leaf(VertexConsumer b, Vec3 cam, double cx, double cy, double cz,
                             double th, int side, double bend, double height, double len, double glow) {
        double rx = Math.cos(th);
        double rz = Math.sin(th);
        double tx = -rz * side;
        double tz = rx * side;
        double dx = tx * 0.80 + rx * bend;
        double dy = height;
        double dz = tz * 0.80 + rz * bend;
        // Never zero while height is positive, as both callers pass.
        double dn = Math.sqrt(dx * dx + dy * dy + dz * dz);
        dx /= dn; dy /= dn; dz /= dn;
        // Width axis: the blade direction crossed with an outward-and-up normal, so the face tilts skyward.
        double nx = rx;
        double ny = 0.55;
        double nz = rz;
        double wx = dy * nz - dz * ny;
        double wy = dz * nx - dx * nz;
        double wz = dx * ny - dy * nx;
        double wn = Math.sqrt(wx * wx + wy * wy + wz * wz);
        // A blade parallel to the normal has no width axis, so it is skipped rather than divided
        // by zero.
        if (wn < 1e-6) return;
        wx /= wn; wy /= wn; wz /= wn;

        double ox = cx + rx * RADIUS;
        double oy = cy;
        double oz = cz + rz * RADIUS;
        double mid = len * 0.42;
        double mx = ox + dx * mid;
        double my = oy + dy * mid;
        double mz = oz + dz * mid;
        // Shorter blades are slightly narrower: full width at LEAF_LENGTH, 85% as length
        // approaches zero.
        double w = LEAF_WIDTH * (0.85 + 0.15 * len / LEAF_LENGTH);

        int root = FxGeometry.lerpColor(DEEP, GLOW, (float) (glow * 0.55));
        int body = FxGeometry.lerpColor(GOLD, GLOW, (float) (glow * 0.80));
        // Ranges from 0.78 with no glint to 1.0 at the hotspot. The root is dimmed further and the
        // tip a little.
        float alpha = (float) (0.78 + 0.22 * glow);
        FxGeometry.quadShaded(b, cam,
                ox, oy, oz, root, alpha * 0.7f,
                mx + wx * w, my + wy * w, mz + wz * w, body, alpha,
                ox + dx * len, oy + dy * len, oz + dz * len, body, alpha * 0.9f,
                mx - wx * w, my - wy * w, mz - wz * w, body, alpha);
    }

    /**
     * Shortest angular distance, from 0 to π.
     */
    private static double angleBetween(double a, double b) {
        // Java's % keeps the sign of a - b, so d lands in (-2π, 2π) and needs folding into [-π,
        // π].
        double d = (a - b) % (Math.PI * 2.0);
        if (d < -Math.PI) d += Math.PI * 2.0;
        if (d > Math.PI) d -= Math.PI * 2.0;
        return Math.abs(d);
    }
}
