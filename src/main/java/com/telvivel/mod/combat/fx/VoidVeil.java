package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Vector3f;

/**
 * A ring of darkness drawn around a directed centre: layered wall curtains,
 * a roof disc, a floor and glowing veins. While the player stands inside the
 * ring the fog is darkened and pulled in, unless a shader pack is in use.
 */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class VoidVeil {

    // ===== Sizing =====
    /** Horizontal segments in the walls. */
    private static final int WALL_SEGMENTS = 96;

    /** How high above the ground the ring of darkness stands, in blocks. */
    private static final float WALL_HEIGHT = 48.0F;

    /** Height over which a wall fades out at its top. */
    private static final float TOP_FADE = 10.0F;

    // ===== Palette =====
    /** Near-black. The base of every surface in the set. */
    private static final int INK = 0xFF07030C;
    /** Almost black, with a faint violet. */
    private static final int INK_VIOLET = 0xFF14082A;
    /** The seams running up the walls and across the floor. */
    private static final int VEIN = 0xFF5A2AA6;
    /** Strength of the screen-facing veil drawn in front of the camera. */
    private static final float AIR_TINT = 0.48F;

    // ===== State =====
    private static boolean active;
    private static double cx;
    private static double cy;
    private static double cz;

    // Radius of the ring, as last directed.
    private static float radius;
    // Target (0..1). 0 = collapse to nothing.
    private static float target;
    private static float intensity;
    private static long lastDirection;

    private VoidVeil() {}

    /** Centres the veil at this point with the given radius and target intensity. */
    public static void direct(double x, double y, double z, float r, float i) {
        cx = x;
        cy = y;
        cz = z;
        radius = r;
        target = Mth.clamp(i, 0.0F, 1.0F);
        active = true;
        lastDirection = System.currentTimeMillis();
    }

    /** Let the veil fade out. */
    public static void end() {
        target = 0.0F;
    }

    /** Drop everything this instant. */
    public static void clearAll() {
        active = false;
        intensity = 0.0F;
        target = 0.0F;
    }

    /** True while there is anything to draw. */
    public static boolean isActive() {
        return active && intensity > 0.005F;
    }

    /** Self-expiry. If nothing has directed it for a few seconds it is stale, fade it. */
    private static void ease() {
        // A veil that is not redirected within 4 seconds fades on its own; direct() refreshes
        // lastDirection, so callers must keep calling it each tick or so to hold the veil.
        if (active && System.currentTimeMillis() - lastDirection > 4_000L) {
            target = 0.0F;
        }
        // Exponential easing: each call closes 8% of the gap to target, so from 0 toward 1 it
        // reaches about 0.57 after 10 calls and about 0.81 after 20. Rising never deactivates;
        // only a zero target can.
        intensity += (target - intensity) * 0.08F;
        // Below 0.005 the veil is treated as gone and snapped to exactly zero, matching the
        // threshold in isActive().
        if (target <= 0.0F && intensity < 0.005F) {
            active = false;
            intensity = 0.0F;
        }
    }

    // ===== Per-tick shaping =====

    /** Slow radial wobble of the wall, offset per shell by {@code lag}. */
    private static double churn(double angle, float clock, float lag) {
        return Math.sin(angle * 3.0 + clock * 0.0045 + lag) * 0.9
                + Math.sin(angle * 7.0 - clock * 0.0032 + lag * 1.7) * 0.55;
    }

    // ===== Fog =====

    /** 1 deep inside the ring, fading to 0 over the last 6 blocks to the wall. Drives every fog hook. */
    private static float inside(Vec3 pos) {
        // Distance is measured in XZ only, so height does not matter; at radius 20 a player 17
        // blocks out gets (20 - 17) / 6 = 0.5.
        double d = Math.sqrt((pos.x - cx) * (pos.x - cx) + (pos.z - cz) * (pos.z - cz));
        // Negative outside the wall and above 1 deep inside, hence the clamp.
        return Mth.clamp((float) ((radius - d) / 6.0), 0.0F, 1.0F);
    }

    /** Blends the fog colour toward near-black while the player is inside the ring. */
    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        // With a shader pack the fog is left untouched; both fog hooks skip it the same way.
        if (!isActive() || IrisCompat.shaderPackInUse()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        float t = inside(mc.player.position()) * intensity;
        // Zero means the player is outside the ring or the veil is at zero, so the fog is left
        // exactly as computed.
        if (t <= 0.0F) return;
        event.setRed(Mth.lerp(t, event.getRed(), 0.02F));
        event.setGreen(Mth.lerp(t, event.getGreen(), 0.010F));
        event.setBlue(Mth.lerp(t, event.getBlue(), 0.035F));
    }

    /**
     * Pulls the fog's far plane toward 2.2 times the ring radius while the
     * player is inside, and cancels the event so the new distances apply.
     */
    @SubscribeEvent
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        if (!isActive() || IrisCompat.shaderPackInUse()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        float t = inside(mc.player.position()) * intensity;
        if (t <= 0.0F) return;
        // With radius 20 and t = 1 the far plane becomes 44 blocks; at t = 0.5 it lies halfway
        // between the vanilla value and 44.
        float far = Mth.lerp(t, event.getFarPlaneDistance(), radius * 2.2F);
        event.setFarPlaneDistance(far);
        // Keeps the near plane at least one block short of the far plane even when the far plane
        // has been pulled in close.
        event.setNearPlaneDistance(Math.min(event.getNearPlaneDistance(), far - 1.0F));
        // Without cancelling, the changed distances would not take effect.
        event.setCanceled(true);
    }

    // ===== The wall =====

    /**
     * Draws the wall of the ring, the roof, the floor and a veil in front of
     * the camera. The walls are {@link #WALL_HEIGHT} tall and fade out over the
     * top {@link #TOP_FADE} blocks. Also advances the intensity easing.
     */
    public static void renderFog(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up) {
        // Easing runs here, so intensity only moves on frames when this method is called; the fog
        // hooks and renderVeins read the eased value as is.
        ease();
        if (!isActive()) return;
        float clock = FxClock.ticks();
        float strength = intensity;
        double ground = cy + 0.05;

        // --- The wall proper: three nested curtains --------------------------
        // Each is the same ring, pulled a little further in and fainter, so
        // the wall reads with some depth.
        float[][] shells = {
                {0.0F, 0.86F},          // the outermost, most opaque curtain
                {-1.6F, 0.55F},         // a fainter layer slightly inside it
                {-3.4F, 0.32F},         // and the faintest, furthest in
        };
        int bands = 12;
        int shellIdx = 0;
        for (float[] shell : shells) {
            // Each shell gets its own phase offset (0, 0.9, 1.8) so the curtains do not wobble in
            // step.
            float lag = shellIdx++ * 0.9F;
            for (int i = 0; i < WALL_SEGMENTS; i++) {
                double a0 = Math.PI * 2.0 * i / WALL_SEGMENTS;
                double a1 = Math.PI * 2.0 * (i + 1) / WALL_SEGMENTS;
                // churn adds up to about ±1.45 blocks, so the inner curtains, 1.6 and 3.4 blocks
                // in, can touch or cross the outer one at some angles.
                double r0 = radius + shell[0] + churn(a0, clock, lag);
                double r1 = radius + shell[0] + churn(a1, clock, lag);
                double x0 = cx + Math.cos(a0) * r0, z0 = cz + Math.sin(a0) * r0;
                double x1 = cx + Math.cos(a1) * r1, z1 = cz + Math.sin(a1) * r1;

                for (int band = 0; band < bands; band++) {
                    // Twelve bands of 4 blocks each cover the 48-block wall.
                    float y0 = (float) ground + WALL_HEIGHT * band / bands;
                    float y1 = (float) ground + WALL_HEIGHT * (band + 1) / bands;

                    // Fade toward the top of the wall.
                    float topDist0 = (y0 - (float) ground);
                    float topDist1 = (y1 - (float) ground);
                    // Only the top 10 blocks fade: a vertex 40 blocks up gets (48 - 40) / 10 =
                    // 0.8, and the top edge reaches 0.
                    float top0 = Mth.clamp((WALL_HEIGHT - topDist0) / TOP_FADE, 0.0F, 1.0F);
                    float top1 = Mth.clamp((WALL_HEIGHT - topDist1) / TOP_FADE, 0.0F, 1.0F);

                    // Animated alpha ripple so the wall does not look like a flat sheet.
                    float drip = 0.82F + 0.18F * (float) Math.sin(i * 1.7 + (y0 - clock * 0.05) * 0.9 + lag);
                    // The two ripples multiply, so alpha stays between about 0.58 and 1 times the
                    // shell's base alpha.
                    drip *= 0.90F + 0.10F * (float) Math.sin(a0 * 5.0 + clock * 0.007 + band * 0.4 + lag);

                    // Every third band takes the violet tint, giving faint horizontal stripes.
                    int col = (band % 3 == 0) ? INK_VIOLET : INK;
                    FxGeometry.quadShaded(buffer, cam,
                            x0, y0, z0, col, shell[1] * strength * top0 * drip,
                            x1, y0, z1, col, shell[1] * strength * top0 * drip,
                            x1, y1, z1, col, shell[1] * strength * top1 * drip,
                            x0, y1, z0, col, shell[1] * strength * top1 * drip);
                }
            }
        }

        // --- The roof: a dark disc just below the top of the wall -----------
        double roofY = ground + WALL_HEIGHT - 5.0;
        // The roof uses the plain radius without churn, so its rim does not follow the wobble of
        // the walls.
        for (int i = 0; i < WALL_SEGMENTS; i++) {
            double a0 = Math.PI * 2.0 * i / WALL_SEGMENTS;
            double a1 = Math.PI * 2.0 * (i + 1) / WALL_SEGMENTS;
            // A pie slice: two corners at the centre, two on the rim.
            FxGeometry.quadShaded(buffer, cam,
                    cx, roofY, cz, INK, 0.92F * strength,
                    cx + Math.cos(a0) * radius, roofY, cz + Math.sin(a0) * radius, INK, 0.75F * strength,
                    cx + Math.cos(a1) * radius, roofY, cz + Math.sin(a1) * radius, INK, 0.75F * strength,
                    cx, roofY, cz, INK, 0.92F * strength);
        }

        // --- The floor: four rings whose alpha rises linearly outward ------
        for (int ring = 0; ring < 4; ring++) {
            // Four equal annuli from the centre to the radius; the innermost starts at radius 0
            // and so is a full disc.
            float rIn = radius * ring / 4.0F;
            float rOut = radius * (ring + 1) / 4.0F;
            // Alpha runs 0.10, 0.26, 0.42, 0.58 at the ring edges up to 0.74 at the rim, times
            // strength, so the floor darkens toward the wall.
            float aIn = (0.10F + 0.16F * ring) * strength;
            float aOut = (0.10F + 0.16F * (ring + 1)) * strength;
            for (int i = 0; i < 48; i++) {
                double a0 = Math.PI * 2.0 * i / 48;
                double a1 = Math.PI * 2.0 * (i + 1) / 48;
                FxGeometry.quadShaded(buffer, cam,
                        cx + Math.cos(a0) * rIn, ground, cz + Math.sin(a0) * rIn, INK, aIn,
                        cx + Math.cos(a1) * rIn, ground, cz + Math.sin(a1) * rIn, INK, aIn,
                        cx + Math.cos(a1) * rOut, ground, cz + Math.sin(a1) * rOut, INK, aOut,
                        cx + Math.cos(a0) * rOut, ground, cz + Math.sin(a0) * rOut, INK, aOut);
            }
        }

        // --- A veil in front of the camera ----------------------------------
        // Darkens the view while the camera is inside the ring.
        //
        // Billboard placed along the camera forward direction (parallel to the
        // screen), spanned by the camera's left and up vectors.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            // Uses the camera position, not the player's, so a third-person camera outside the
            // ring gets no veil.
            float t = inside(cam) * strength * AIR_TINT;
            if (t > 0.002F) {
                // left × up gives the view direction, assuming the two are orthonormal; the quad
                // is placed 0.6 blocks ahead of the camera.
                Vec3 fwd = new Vec3(left.x, left.y, left.z).cross(new Vec3(up.x, up.y, up.z)).normalize();
                Vec3 at = cam.add(fwd.scale(0.6));
                // An 8 × 8 block square at 0.6 blocks distance covers the whole screen at normal
                // field-of-view settings.
                double half = 4.0;
                FxGeometry.quadFace(buffer, cam,
                        at.x - left.x * half - up.x * half, at.y - left.y * half - up.y * half, at.z - left.z * half - up.z * half,
                        at.x - left.x * half + up.x * half, at.y - left.y * half + up.y * half, at.z - left.z * half + up.z * half,
                        at.x + left.x * half + up.x * half, at.y + left.y * half + up.y * half, at.z + left.z * half + up.z * half,
                        at.x + left.x * half - up.x * half, at.y + left.y * half - up.y * half, at.z + left.z * half - up.z * half,
                        INK, t);
            }
        }
    }

    // ===== The veins =====

    /**
     * Glowing seams: wobbling lines running up the walls, each pulsing on its
     * own phase, and jagged cracks spreading across the floor from the centre.
     */
    public static void renderVeins(VertexConsumer buffer, Vec3 cam, Vector3f left, Vector3f up) {
        if (!isActive()) return;
        float clock = FxClock.ticks();
        float strength = intensity;
        double ground = cy + 0.08;

        // Seams running up the walls, drawn as segment ribbons that thin and
        // fade toward the top.
        for (int i = 0; i < 10; i++) {
            // The 0.37 rad offset shifts the seams off the axes.
            double ang = Math.PI * 2.0 * i / 10 + 0.37;
            double r = radius - 0.8;
            float pulse = 0.5F + 0.5F * (float) Math.sin(clock * 0.03 + i * 1.9);
            Vec3 prev = null;
            // 15 points give 14 segments rising 38 blocks, below the 48-block wall, thinning from
            // 0.17 to 0.12 wide.
            for (int k = 0; k <= 14; k++) {
                float t = k / 14.0F;
                double wob = Math.sin(t * 9.0F + i * 2.1 + clock * 0.01) * 0.9;
                Vec3 p = new Vec3(
                        cx + Math.cos(ang) * r + Math.cos(ang + Math.PI / 2) * wob,
                        ground + t * 38.0F,
                        cz + Math.sin(ang) * r + Math.sin(ang + Math.PI / 2) * wob);
                if (prev != null) {
                    FxGeometry.segment(buffer, cam, left, up, prev, p,
                            0.12F + 0.05F * (1.0F - t), VEIN, (0.05F + 0.09F * pulse) * strength * (1.0F - t * 0.6F));
                }
                prev = p;
            }
        }

        // Hairline cracks across the floor, from the centre outward.
        for (int i = 0; i < 8; i++) {
            // A fixed per-index jitter of up to ±0.3 rad breaks the even 45° spacing without any
            // randomness, so cracks keep their place every frame.
            double ang = Math.PI * 2.0 * i / 8 + 0.2 + Math.sin(i * 7.3) * 0.3;
            Vec3 prev = new Vec3(cx, ground, cz);
            // (i * 37) % 10 gives 0, 7, 4, 1, 8, 5, 2, 9 for i = 0..7, so reach ranges from 0.55
            // to 0.91 of the radius.
            double reach = radius * (0.55 + 0.4 * ((i * 37) % 10) / 10.0);
            for (int k = 1; k <= 9; k++) {
                float t = k / 9.0F;
                double jag = Math.sin(k * 2.3 + i) * 1.4;
                Vec3 p = new Vec3(
                        cx + Math.cos(ang) * reach * t + Math.cos(ang + Math.PI / 2) * jag,
                        ground,
                        cz + Math.sin(ang) * reach * t + Math.sin(ang + Math.PI / 2) * jag);
                FxGeometry.segment(buffer, cam, left, up, prev, p, 0.10F, VEIN, 0.10F * strength * (1.0F - t * 0.7F));
                prev = p;
            }
        }
    }
}
