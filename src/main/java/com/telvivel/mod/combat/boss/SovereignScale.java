package com.telvivel.mod.combat.boss;

import com.telvivel.mod.combat.boss.geo.SovereignEntity;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.slf4j.LoggerFactory;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * The one place that knows a boss is not the size its bounding box says.
 *
 * <p>A {@link SovereignEntity} is drawn at a different size than its bounding box, so
 * anything that places itself on, or measures space around, a Sovereign has to ask
 * here instead of {@code entity.getBbHeight()}.
 */
public final class SovereignScale {
    private SovereignScale() {
    }

    /**
     * How tall the boss is drawn.
     */
    public static double drawnHeight(Entity entity) {
        if (entity instanceof SovereignEntity boss) {
            // Scale is applied twice to the geometry height: a known height of 5.375 at scale 2
            // gives 5.375 × 2 × 2 = 21.5, while the box fallback uses scale once.
            float scale = boss.getScale();
            double geo = geoHeight(boss.getSovType());
            // Without a known geometry height the bounding box height stands in, scaled once.
            return geo > 0 ? geo * scale * scale : entity.getBbHeight() * scale;
        }

        return entity.getBbHeight();
    }

    /**
     * How wide it is drawn, derived from the drawn height for a Sovereign.
     */
    public static double drawnWidth(Entity entity) {
        if (!(entity instanceof SovereignEntity)) {
            // Non-bosses are never reported narrower than 0.6.
            return Math.max(0.6, entity.getBbWidth());
        }

        // Width follows drawn height: 21.5 tall gives 6.45 wide.
        return drawnHeight(entity) * 0.30;
    }

    /**
     * The eye height, scaled to the drawn height for a Sovereign.
     */
    public static double eyeHeight(Entity entity) {
        if (!(entity instanceof SovereignEntity)) {
            // Entities that are not living have no eye height, so 85% of the box height stands in.
            return entity instanceof LivingEntity living ? living.getEyeHeight() : entity.getBbHeight() * 0.85;
        }

        // 21.5 tall gives an eye height of about 18.88.
        return drawnHeight(entity) * 0.878;
    }

    /**
     * Where a named bone stands in the world, shifted to the entity's interpolated
     * position, or {@code null} until the bone has reported in at least once.
     * <p>
     * GeckoLib only writes {@link GeoBone#getWorldPosition()} once
     * {@link GeoBone#setTrackingMatrices(boolean) tracking is switched on}. So the
     * first call switches tracking on and answers {@code null}; later calls return
     * the recorded position.
     *
     * @return the bone's world position, or {@code null} to fall back on the default
     */
    public static Vec3 bonePosition(Entity entity, String boneName, float partialTick) {
        if (!(entity instanceof SovereignEntity)) {
            return null;
        }

        try {
            // Any failure in looking up or reading the renderer lands in the catch below and
            // returns null.
            EntityRenderer<?> raw = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity);
            if (!(raw instanceof GeoEntityRenderer<?> renderer)) {
                return report(boneName, "its renderer is not a Geo one");
            }

            Optional<GeoBone> found = renderer.getGeoModel().getBone(boneName);
            if (found.isEmpty()) {
                return report(boneName, "the model has no bone by that name");
            }

            GeoBone bone = found.get();

            //  Tracking starts now; the position can be read on a later frame.
            if (!bone.isTrackingMatrices()) {
                // Returning null here lets the caller use its fallback for this frame; tracking
                // stays on for every later call.
                bone.setTrackingMatrices(true);
                return null;
            }

            Vector3d at = bone.getWorldPosition();
            // An all-zero position is taken to mean the matrix was never written, so a bone truly
            // at the world origin is also rejected.
            if (at == null || (at.x == 0 && at.y == 0 && at.z == 0)) {
                return report(boneName, "its matrix never filled");
            }

            //  Shift the recorded position by how far the interpolated position
            //  differs from the entity's current position.
            Vec3 drift = entity.getPosition(partialTick).subtract(entity.position());
            // The recorded position lags the interpolated one; adding the drift keeps the effect
            // in step between ticks.
            Vec3 world = new Vec3(at.x, at.y, at.z).add(drift);

            //  A position far away from the entity is stale or belongs to another
            //  body, so it is rejected.
            double reach = Math.max(4.0, drawnHeight(entity) * 1.5);
            // Squared distances avoid a square root each frame.
            if (world.distanceToSqr(entity.getPosition(partialTick)) > reach * reach) {
                return report(boneName, "it answered for a different body");
            }

            // Once a bone has attached, later failures for that name are never logged.
            ATTACHED.add(boneName);
            return world;
        } catch (Throwable ignored) {
            return report(boneName, "reading it threw");
        }
    }

    /**
     * Logs a failing bone once, and never for a bone that has attached before.
     */
    private static Vec3 report(String boneName, String why) {
        // MISSED.add returns false for a name already logged, so each failing bone warns at most
        // once per run.
        if (ATTACHED.contains(boneName) || !MISSED.add(boneName)) {
            return null;
        }

        LoggerFactory.getLogger("TelviVel").warn("[SovereignScale] '{}' is NOT attached to the model - {}. Its effect will sit still instead of following him.", boneName, why);
        return null;
    }

    /**
     * Both sets are keyed by bone name only, shared across every boss, and never cleared;
     * concurrent sets allow calls from more than one thread.
     */
    private static final Set<String> ATTACHED = ConcurrentHashMap.newKeySet();
    private static final Set<String> MISSED = ConcurrentHashMap.newKeySet();

    /**
     * The geometry's own height for a Sovereign type, or {@code 0} when none is known.
     */
    private static double geoHeight(String sovType) {
        // Only this type has a known geometry height; every other type falls back on its bounding
        // box.
        if ("hollow_king".equals(sovType)) {
            return 5.375;
        }
        return 0.0;
    }
}
