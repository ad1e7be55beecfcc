package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Play Rough — one brawl in one spot between user and target. Sparkles drift off the
 * user first, then a dust cloud fills the brawl while quick jabs pop stars and sounds,
 * then a single hefty THUMP hits the target and leaves it dizzy (spinning ✦) while the
 * cloud breaks up.
 */
final class PlayRoughFx extends AbstractMoveFx {

    private static final int PINK = 0xFFFF9AD5, HOT = 0xFFFF4FB0, WHITE = 0xFFFFF4FA,
            GOLD = 0xFFFFE070, CLOUD = 0xFFF2D0E6;

    // Phase split (progress): sparkle tell, jabs in the dust cloud, one thump, the cloud breaks up.
    private static final float BRAWL_START = 0.44f;
    private static final float THUMP = 0.56f;
    private static final float BRAWL_END = 0.66f;
    private static final int DIZZY_TICKS = 30;
    private static final int CLOUD_LUMPS = 3;
    private static final int POOF_LUMPS = 7;
    /**
     * This is π/2 as a float, so the band spans pole to pole, a full sphere.
     */
    private static final float HALF_PI = 1.5707964f;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static final class Flash {
        Vec3 at;
        int born;
        float size;
    }

    private final Entity user;
    private final List<Flash> flashes = new ArrayList<>();

    private float cloud;          // sustained dust-cloud strength
    private boolean thumped;
    private float thump;          // thump shockwave strength
    private int bonks;            // jab counter (for a hit cadence)
    private int dizzyStart = -1;

    PlayRoughFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
    }

    private float phase() {
        return Math.min(1f, (float) age / duration);
    }

    private AABB body() {
        // If the user is gone, a 1-wide box around source stands in, reaching 1 below and 0.5
        // above it.
        return user != null && !user.isRemoved() ? drawnBox(user)
                : new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
    }

    /**
     * A floor of 0.8 keeps cloud and dizzy radii visible around very small targets.
     */
    private double size() { return Math.max(0.8, targetBox.getSize()); }

    /** Brawl midpoint, between the two. */
    private Vec3 brawl() { return body().getCenter().add(impactPoint).scale(0.5); }

    @Override
    protected void onTick() {
        float t = phase();
        AABB box = body();
        // The opening sound plays once, on the first tick.
        if (age == 1) sound(box.getCenter(), SoundEvents.ALLAY_ITEM_GIVEN, 0.7f, 1.5f);

        // (Start) — sparkles drifting up off the user.
        if (t < BRAWL_START) {
            // Two sparkles per tick rise off the user's box only during the opening tell.
            for (int i = 0; i < 2; i++)
                mote(inBox(box).add(jitter(0.2)), new Vec3(0, 0.02, 0).add(jitter(0.02)),
                        10 + rnd.nextInt(6), 0.05f * scale, rnd.nextBoolean() ? GOLD : WHITE, PINK, 0.004f, 0.96f);
        }

        // (Jabs) — dust cloud in the brawl; every other tick a bonk: star flash, burst of motes, sound, recoil.
        if (t >= BRAWL_START && t < BRAWL_END) {
            // The cloud builds 0.25 per jab tick, so it reaches full strength after four ticks.
            cloud = Math.min(1f, cloud + 0.25f);
            Vec3 c = brawl();
            double r = size() * 0.5;
            for (int i = 0; i < 3; i++)
                puff(c.add(jitter(r)), jitter(0.04), 16 + rnd.nextInt(8), 0.42f, 0.05f, CLOUD, 0.5f);
            // A bonk lands only on even ticks, giving one every other tick of the brawl.
            if (age % 2 == 0) {
                Flash f = new Flash();
                f.at = c.add(jitter(r * 0.9));
                f.born = age;
                f.size = 0.4f + rnd.nextFloat() * 0.3f;
                flashes.add(f);
                for (int i = 0; i < 6; i++) {
                    Vec3 out = jitter(1).normalize();
                    mote(f.at, out.scale(0.12 + rnd.nextDouble() * 0.2).add(0, 0.1, 0), 14 + rnd.nextInt(10),
                            0.06f * scale, rnd.nextBoolean() ? GOLD : HOT, WHITE, 0.03f, 0.95f);
                }
                // bonks cycles the three jab sounds in a fixed order.
                switch (bonks % 3) {
                    case 0 -> sound(f.at, SoundEvents.FOX_BITE, 0.6f, 1.2f + rnd.nextFloat() * 0.3f);
                    case 1 -> sound(f.at, SoundEvents.SLIME_SQUISH, 0.6f, 1.4f);
                    default -> sound(f.at, SoundEvents.PLAYER_ATTACK_SWEEP, 0.6f, 1.7f);
                }
                bonks++;
                traumaNear(0.05f, 18);
                // Jabs only strike the target until the thump has landed.
                if (!thumped) strikeTarget(0.35f);
                recoilSelf(0.3f, 0);
            }
        }

        // (Thump) — the single hefty finisher, leaving the target woozy.
        if (t >= THUMP && !thumped) {
            thumped = true;
            thump = 1f;
            // Dizzy stars start eight ticks after the thump and last DIZZY_TICKS. A dizzyStart of
            // -1 means no thump yet, and the renderer skips the stars.
            dizzyStart = age + 8;
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.9f, 0.8f);
            traumaNear(0.32f, 24);
            strikeTarget(1.1f, React.WOOZY);
            for (int i = 0; i < 18; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2).add(jitter(0.5)).normalize();
                mote(onTargetBody(), out.scale(0.18 + rnd.nextDouble() * 0.24).add(0, 0.14, 0),
                        16 + rnd.nextInt(10), 0.07f * scale, rnd.nextBoolean() ? HOT : GOLD, WHITE, 0.025f, 0.95f);
            }
            Flash f = new Flash();
            f.at = impactPoint;
            f.born = age;
            f.size = 1f;
            flashes.add(f);
        }

        // (End) — the cloud breaks up.
        if (t >= BRAWL_END) {
            // At 0.86 per tick, a full cloud drops below the 0.05 draw cutoff in renderDark after
            // about 20 ticks.
            cloud *= 0.86f;
            if (age % 3 == 0)
                mote(brawl().add(jitter(size() * 0.5)), new Vec3(0, -0.01, 0), 16, 0.045f * scale, GOLD, WHITE, 0.003f, 0.97f);
        }

        // Flashes older than five ticks are dropped here, matching the five-tick fade in
        // renderCore. A flash exactly five ticks old is still kept but gets life 0 and is skipped
        // there.
        flashes.removeIf(f -> age - f.born > 5);
        // The thump decays every tick. From 1 it falls below the 0.03 draw cutoff after about 24
        // ticks, and that decay drives the shockwave's growth.
        thump *= 0.86f;
    }

    // A solid, camera-facing star (filled radial shards) — reads as a flat scrap
    // with depth instead of a hollow 3D wireframe.
    private static void solidStar(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
            Vec3 center, float outer, float thick, int points, double rotation, int coreColor, int tipColor, float alpha) {
        for (int i = 0; i < points; i++) {
            // The points are spaced evenly, 2π/points apart, starting at the given rotation.
            double a = rotation + Math.PI * 2 / points * i;
            double cx = Math.cos(a) * outer, cy = Math.sin(a) * outer;
            // The offset is built from camLeft and camUp, so the star always lies flat to the
            // camera.
            Vec3 tip = center.add(camLeft.x * cx + camUp.x * cy, camLeft.y * cx + camUp.y * cy,
                    camLeft.z * cx + camUp.z * cy);
            FxGeometry.shard(buffer, cam, center, tip, thick, coreColor, tipColor, alpha);
        }
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Jab flashes: a solid contact star plus a faint star burst, fading over five ticks.
        for (Flash f : flashes) {
            // life runs 1 at birth down to 0 at five ticks; the continue stops zero or negative
            // alpha from being drawn.
            float life = 1f - (age - f.born) / 5f;
            if (life <= 0) continue;
            // The star grows from 0.6 to 1.1 times its size over its five-tick life.
            float outer = f.size * (0.6f + (1f - life) * 0.5f) * scale;
            solidStar(buffer, cam, camLeft, camUp, f.at, outer, outer * 0.22f, 5,
                    f.born * 0.9f, GOLD, WHITE, 0.9f * life * fade);
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, f.at.x, f.at.y, f.at.z,
                    0.3f * scale, 0.06f * scale, 5, GOLD, WHITE, 0.3f * life * fade, f.born * 0.9f);
        }

        // (Thump) shockwave at the hit point along the strike axis, a camera ring, a
        // dust-pop burst of separate puffs around the impact, and a spiked core flash.
        if (thump > 0.03f) {
            // The radius grows from 0.5 toward 2.5 (times scale) as thump decays, so the ring
            // spreads while it fades.
            float r = (0.5f + (1f - thump) * 2f) * scale;
            FxGeometry.cylinder(buffer, cam, impactPoint.subtract(dir.scale(0.18)),
                    impactPoint.add(dir.scale(0.30 * (1f - thump))),
                    r * 0.72f, r * 1.08f, 16, HOT, PINK, 0.32f * thump * fade, 0.10f * thump * fade);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint, r, 0.18f * scale, PINK,
                    0.5f * thump * fade, 24);
            solidStar(buffer, cam, camLeft, camUp, impactPoint, 1.6f * scale * thump,
                    0.22f * scale * thump, 6, t * 0.3f, WHITE, HOT, 0.7f * thump * fade);

            // Dust-pop burst: separate cloud puffs exploding around the hit.
            float poof = (0.7f + (1f - thump) * 1.9f) * scale;
            for (int i = 0; i < POOF_LUMPS; i++) {
                // 0.8975979... is 2π/7, so the POOF_LUMPS puffs sit evenly around the hit; if
                // POOF_LUMPS changes, this step must change with it.
                double a = i * 0.8975979010256552 + t * 0.05;
                Vec3 at = impactPoint.add(Math.cos(a) * poof, Math.sin(a * 2.0) * 0.22 * scale, Math.sin(a) * poof);
                FxGeometry.sphereBand(buffer, cam, at, UP, 0.34f * scale * thump, -HALF_PI, HALF_PI,
                        2, 8, HOT, WHITE, 0.45f * thump * fade, 0.30f * thump * fade);
            }
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
                    0.3f * scale * thump, 0.06f * scale, 6, HOT, WHITE, 0.3f * thump * fade, t * 0.3f);
        }

        // (Dizzy) — spinning ✦ around the target's head after the thump.
        if (dizzyStart >= 0 && age >= dizzyStart && age < dizzyStart + DIZZY_TICKS && !dying) {
            float life = 1f - (age - dizzyStart) / (float) DIZZY_TICKS;
            Vec3 head = new Vec3(targetCenter.x, targetBox.maxY + 0.15 * scale, targetCenter.z);
            double r = size() * 0.45;
            for (int i = 0; i < 3; i++) {
                // Three stars sit 120° apart and turn together with t.
                double a = t * 0.35 + i * (Math.PI * 2 / 3);
                Vec3 at = head.add(Math.cos(a) * r, Math.sin(t * 0.5 + i) * 0.05, Math.sin(a) * r);
                solidStar(buffer, cam, camLeft, camUp, at, 0.22f * scale, 0.055f * scale, 5,
                        t * 0.3f, WHITE, GOLD, 0.9f * life * fade);
                FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                        0.22f * scale, 0.09f * scale, 5, GOLD, WHITE, 0.85f * life * fade, t * 0.3f);
            }
        }
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The brawl dust — chunky translucent lobes tumbling in the middle.
        if (cloud <= 0.05f || dying) return;
        Vec3 c = brawl();
        double r = size() * 0.62 * cloud;
        for (int i = 0; i < CLOUD_LUMPS; i++) {
            double a = t * 0.16 + i * (Math.PI * 2 / 3);
            Vec3 at = c.add(Math.cos(a) * r * 0.35, Math.sin(a * 1.3) * r * 0.22, Math.sin(a) * r * 0.35);
            // The lump radius wobbles between 0.54 and 0.86 of r, out of phase per lump.
            float rad = (float) (r * (0.7 + 0.16 * Math.sin(t * 0.5 + i)));
            FxGeometry.sphereBand(fog, cam, at, UP, rad, -HALF_PI, HALF_PI, 3, 10, CLOUD, WHITE,
                    0.42f * cloud * fade, 0.28f * cloud * fade);
        }
    }
}
