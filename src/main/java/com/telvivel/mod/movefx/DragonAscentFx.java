package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Dragon Ascension.
 *
 *   1. COIL      — the user gathers itself at the launch spot, flame
 *                  spiralling round it and debris drawn in at its feet.
 *   2. ASCEND    — it launches straight up along a column of flame,
 *                  punching open cloud-rings on the way.
 *   3. DIVE      — high above, a meteor falls toward the impact point,
 *                  steering onto the live user over its last stretch.
 *   4. IMPACT    — the burst: a ring of fire, knockdown on the target and
 *                  a lip of broken slabs around the crater.
 *   5. PYRE      — a flame column holds the spot, licks rising round it.
 *   6. SETTLE    — the user braces and sways; dust and embers drift down.
 */
final class DragonAscentFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFF2FFF6;
    private static final int JADE = 0xFF7CFFC2;
    private static final int EMERALD = 0xFF23D977;
    private static final int GOLD = 0xFFFFD463;
    private static final int FLAME = 0xFFFF9330;     // fire-core orange
    private static final int SCORCH = 0xFF14201A;    // burnt green-black
    private static final int DUST = 0xFF4A4438;

    // Beat-clock on a 66-tick nominal: COIL ..12, ASCEND ..26, the dive
    // until strikeAt (40), then impact..50, pyre..64, settle to the end.
    private static final int NOMINAL = 66, COIL_END = 12, ASCENT_END = 26, STRIKE = 40, IMPACT_END = 50, SETTLE_END = 64;
    private static final double CLIMB_HEIGHT = 46.0;
    private static final double COMET_HEIGHT = 34.0;
    private static final double COMET_BACK = 9.0;
    // Form caps.
    private static final int CLOUD_RINGS = 3, WAKE_POINTS = 10, LICKS = 6;
    private static final int LIP_SLABS = 10, SHOCK_RINGS = 3, PYRE_LICKS = 7;

    private final Entity user;
    private final double fieldY;       // ground level for the groundwork

    // Scaled stage beats — built from the effect's duration.
    private final int coilEnd, ascentEnd, impactEnd, settleEnd;
    private int strikeAt;              // shortened once the shot connects

    private float aura, column, shadow, trail, blast, pyre;
    private boolean launched, falling, struck, settled;

    private Vec3 launch;               // ground zero of the launch column
    private int launchAt = -1, struckAt = -1, settledAt = -1;
    private Vec3 handoff;              // where the user's body was at launch
    private Vec3 cometFrom;            // where the dive began
    private Vec3 comet;                // the meteor's live centre
    private Vec3 struckFrom;           // where the meteor was the instant it hit

    // Stage 2 — climb: the cloud-rings along the column.
    private static final class Cloud { Vec3 at; int born; }
    private final List<Cloud> clouds = new ArrayList<>();
    // Stage 4 — impact: the broken lip of the earth.
    private static final class Slab { Vec3 foot; Vec3 lean; float height, width; long seed; int born; }
    private final List<Slab> lip = new ArrayList<>();
    private final Deque<Vec3> wake = new ArrayDeque<>();   // meteor centres, newest first

    DragonAscentFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.fieldY = targetBox.minY;
        this.coilEnd = beat(COIL_END);
        // Each later beat is clamped to sit a minimum gap after the previous one, so a very short
        // duration still keeps the stages ordered and non-empty. With a 10-tick duration, coilEnd
        // is 2, ascentEnd 8, strikeAt 16, impactEnd 22 and settleEnd 30.
        this.ascentEnd = Math.max(coilEnd + 6, beat(ASCENT_END));
        this.strikeAt = Math.max(ascentEnd + 8, beat(STRIKE));
        this.impactEnd = Math.max(strikeAt + 6, beat(IMPACT_END));
        this.settleEnd = Math.max(impactEnd + 8, beat(SETTLE_END));
        this.launch = new Vec3(source.x, fieldY, source.z);
    }

    private int beat(int nominal) {
        // Scales a nominal beat to the real duration, never below 1 so coil() can divide by
        // coilEnd. With a 33-tick duration, COIL_END 12 maps to round(12 * 33 / 66) = 6.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private AABB body() {
        // Once the user is gone or removed, a fixed box around source stands in for the body, so
        // feet(), girth() and the dive's steering still have something to aim at.
        return user == null || user.isRemoved()
                ? new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5))
                : drawnBox(user);
    }

    private Vec3 feet() {
        AABB b = body();
        // The feet are clamped to fieldY so a user standing below the target's ground level never
        // pulls ground effects underneath it.
        return new Vec3(b.getCenter().x, Math.max(fieldY, b.minY), b.getCenter().z);
    }

    /**
     * The floor of 0.6 keeps orbits and widths visible around small bodies. A body size of 2.0
     * gives 0.9.
     */
    private double girth() { return Math.max(0.6, body().getSize() * 0.45); }

    private Vec3 cometStart() {
        // The dive starts behind the launch spot, opposite to dir, and COMET_HEIGHT above the
        // ground. Both offsets scale with the effect.
        Vec3 back = dir.scale(-COMET_BACK * scale);
        return new Vec3(launch.x + back.x, fieldY + COMET_HEIGHT * scale, launch.z + back.z);
    }

    /** 0 at launch-complete → 1 at the moment of impact. */
    private float fallK(float t) {
        // The divisor is at least 1, so a strikeAt pulled down to ascentEnd cannot divide by zero.
        // The result is clamped to 0..1 on both sides of the dive.
        return Math.max(0, Math.min(1, (t - ascentEnd) / Math.max(1, strikeAt - ascentEnd)));
    }

    /** Eased meteor position at beat t. */
    private Vec3 cometAt(float t) {
        float k = fallK(t);
        // Squaring k keeps the meteor slow early and fast late. At k = 0.5 it has covered only a
        // quarter of the path.
        float e = k * k;                 // gravity eases the start of the dive
        Vec3 from = cometFrom == null ? cometStart() : cometFrom;
        Vec3 on = from.add(impactPoint.subtract(from).scale(e));
        // Over the last quarter of the fall the eased path blends toward the live body's centre.
        // At k = 0.875 the blend is halfway there, and at k = 1 the meteor sits on the body.
        if (k > 0.75F) {                 // its last stretch steers to the LIVE body
            Vec3 live = body().getCenter();
            on = on.lerp(live, (k - 0.75F) / 0.25F);
        }
        // The meteor is never drawn lower than 0.2 above the target's ground.
        return new Vec3(on.x, Math.max(fieldY + 0.2, on.y), on.z);
    }

    @Override
    protected void onTick() {
        // The blast decays every tick, and coil() raises it again with Math.max, so the flash
        // rides out on its own after impact.
        blast *= 0.86F;

        // Stages 1-3 by beat, then the landing once the strike beat is reached.
        if (age <= coilEnd) coil();
        else if (age <= ascentEnd) ascend();
        else if (!struck) descend();    // struck is latched by land() below
        // This is checked separately from the stage chain so land() keeps running every tick after
        // the strike, through pyre and settle. descend() can lower strikeAt, which makes this fire
        // on the next tick.
        if (age >= strikeAt) land();

        // Fade the dive's trail and column once the meteor has burst.
        if (struck) {
            // These decay only after the strike, so the meteor and column linger briefly before
            // vanishing.
            trail *= 0.62F;
            column *= 0.9F;
        }
    }

    // ----------------------------------------------------------- 1. coil

    private void coil() {
        float f = (float) age / coilEnd;
        aura = f;
        // The column and launch puffs use this position. Reassigning it each coil tick means the
        // launch happens wherever the user last stood.
        launch = feet();   // the launch spot follows the user while it gathers
        gatherSelf(0.6F + f * 0.4F);

        // Opening growl and rumble.
        if (age == 1) {
            sound(feet(), SoundEvents.ENDER_DRAGON_GROWL, 0.9F, 0.85F);
            sound(feet(), SoundEvents.BREEZE_WHIRL, 0.8F, 0.6F);
            sound(feet(), SoundEvents.GRAVEL_BREAK, 0.7F, 0.4F);
        }
        if (age % 3 == 0) sound(feet(), SoundEvents.WIND_CHARGE_THROW, 0.5F, 0.6F + f * 0.5F);

        double w = girth();
        // Flame motes orbiting and rising around the body.
        for (int i = 0; i < 4; i++) {
            double a = age * 0.55 + i * 1.57;
            Vec3 at = feet().add(Math.cos(a) * w * 1.3,
                    rnd.nextDouble() * body().getYsize(), Math.sin(a) * w * 1.3);
            mote(at, new Vec3(0, 0.12 + rnd.nextDouble() * 0.08, 0).add(jitter(0.03)),
                    12, 0.06F * scale, rnd.nextBoolean() ? EMERALD : GOLD, JADE, -0.005F, 0.96F);
        }
        // Ground dust puffing off around the feet.
        if (age % 2 == 0) {
            double a = rnd.nextDouble() * Math.PI * 2;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            puff(feet().add(out.scale(w * 1.2)).add(0, 0.1, 0),
                    out.scale(0.07 + rnd.nextDouble() * 0.05).add(0, 0.03, 0),
                    24 + rnd.nextInt(12), 0.34F, 0.05F, DUST, 0.3F);
        }
        // Math.max keeps the charging glow from dropping below the per-tick decayed value.
        blast = Math.max(blast, f * 0.5F);
        traumaNear(0.08F * f, 26);
    }

    // ---------------------------------------------------------- 2. ascend

    private void ascend() {
        // The denominator is at least 1. The constructor already guarantees a gap of 6 ticks here.
        float f = (float) (age - coilEnd) / Math.max(1, ascentEnd - coilEnd);
        aura = Math.max(0, aura - 0.1F);
        column = 1.0F - f * 0.35F;   // the pillar thins as the climb goes on
        shadow = f;

        // The launched latch makes this block run once, on the first ascend tick, even if the
        // beats are long.
        if (!launched) {   // one-time launch beats
            launched = true;
            launch = feet();   // lift off from where the user was crouched
            launchAt = age;
            handoff = body().getCenter();
            thrustSelf(0);
            sound(launch, SoundEvents.FIREWORK_ROCKET_LAUNCH, 1.0F, 0.45F);
            sound(launch, SoundEvents.ENDER_DRAGON_FLAP, 1.0F, 0.7F);
            sound(launch, SoundEvents.BREEZE_JUMP, 0.9F, 0.5F);
            traumaNear(0.25F, 30);
            // Launch burst off the ground.
            for (int i = 0; i < 24; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                mote(launch.add(out.scale(girth() * 0.8)).add(0, 0.2, 0),
                        out.scale(0.2 + rnd.nextDouble() * 0.3).add(0, 0.05, 0),
                        16 + rnd.nextInt(10), 0.08F * scale, EMERALD, WHITE, 0.01F, 0.95F);
            }
        }

        // Cloud-rings opening up along the column.
        int next = clouds.size();
        // The rings open at evenly spaced fractions of the climb. With 3 rings that is f = 0.25,
        // 0.5 and 0.75, each placed at the matching fraction of CLIMB_HEIGHT. Only one ring is
        // added per tick.
        if (next < CLOUD_RINGS && f >= (next + 1) / (float) (CLOUD_RINGS + 1)) {
            Cloud c = new Cloud();
            c.at = new Vec3(launch.x, fieldY + CLIMB_HEIGHT * scale * ((next + 1) / (float) (CLOUD_RINGS + 1)), launch.z);
            c.born = age;
            clouds.add(c);
            // Each later ring is quieter and higher pitched. The volume is floored at 0.2.
            sound(launch, SoundEvents.BREEZE_SHOOT, Math.max(0.2F, 0.8F - next * 0.25F), 0.7F + next * 0.2F);
        }

        // The wind-rush climbing the column.
        if (age % 3 == 0) sound(launch, SoundEvents.ELYTRA_FLYING, Math.max(0.12F, 0.7F - f * 0.6F), 0.5F + f * 0.6F);
        for (int i = 0; i < 2; i++) {
            // Motes spawn only up to the height the climb has reached so far, f of the full
            // column.
            double h = rnd.nextDouble() * CLIMB_HEIGHT * scale * f;
            mote(launch.add(jitter(0.5)).add(0, h, 0),
                    new Vec3(0, 0.3 + rnd.nextDouble() * 0.4, 0),
                    10, 0.06F * scale, WHITE, JADE, 0.0F, 0.97F);
        }
    }

    // ----------------------------------------------------------- 3. dive

    private void descend() {
        // This runs once, on the first dive tick. Fixing cometFrom here stops later changes to
        // launch or dir from moving the dive origin.
        if (!falling) {
            falling = true;
            cometFrom = cometStart();
            trail = 1.0F;   // the trail ignites at the start of the dive
            // The column is cut to at most half strength when the dive starts. It keeps thinning
            // in ascend and fades after the strike.
            column = Math.min(column, 0.5F);
            sound(cometFrom, SoundEvents.ENDER_DRAGON_GROWL, 1.0F, 0.45F);
            sound(cometFrom, SoundEvents.BREEZE_SHOOT, 1.0F, 0.5F);
        }
        // The shadow grows under the target while the meteor falls.
        shadow = Math.min(1.0F, shadow + 0.06F);
        comet = cometAt(age);
        // The wake keeps the last WAKE_POINTS meteor centres, newest at the head. The trail ribbon
        // draws them in that order.
        wake.addFirst(comet);
        while (wake.size() > WAKE_POINTS) wake.removeLast();

        float k = fallK(age);
        // The user has reached the target late in the dive: strike on the
        // next tick instead of waiting out the beat.
        if (k > 0.8F && body().getCenter().distanceToSqr(targetCenter) < 4.0) {
            strikeAt = Math.min(strikeAt, age + 1);
        }
        if (age % 2 == 0) sound(comet, SoundEvents.ELYTRA_FLYING, 0.6F + k * 0.4F, 0.5F + k * 0.9F);

        // Sparks and smoke thrown back along the dive.
        Vec3 back = cometFrom.subtract(impactPoint).normalize();
        for (int i = 0; i < 4; i++) {
            mote(comet.add(jitter(girth() * 0.6)),
                    back.scale(0.16 + rnd.nextDouble() * 0.16).add(jitter(0.05)),
                    10 + rnd.nextInt(6), 0.08F * scale, rnd.nextInt(3) == 0 ? GOLD : EMERALD, WHITE, 0.004F, 0.95F);
        }
        if (age % 2 == 0) {
            puff(comet.add(jitter(0.4)), back.scale(0.08).add(0, 0.02, 0),
                    22 + rnd.nextInt(10), 0.36F, 0.05F, SCORCH, 0.26F);
        }
    }

    // ------------------------------------------------ 4. impact, 5. pyre,
    //                                                            6. settle

    private void land() {
        // The struck latch makes the impact burst run exactly once. The early return leaves pyre
        // and settle to start on the following tick.
        if (!struck) {
            struck = true;
            struckAt = age;
            // The meteor's last position is kept so drawComet can slide it into impactPoint over 3
            // ticks. If no dive tick ever ran, it falls back to impactPoint.
            struckFrom = comet == null ? impactPoint : comet;
            blast = 1.0F;
            pyre = 1.0F;
            comet = impactPoint;
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 0.4F);
            sound(impactPoint, SoundEvents.DRAGON_FIREBALL_EXPLODE, 1.0F, 0.6F);
            sound(impactPoint, SoundEvents.MACE_SMASH_GROUND, 1.0F, 0.5F);
            sound(impactPoint, SoundEvents.STONE_BREAK, 0.9F, 0.3F);
            traumaNear(0.9F, 46);
            strikeTarget(1.7F, React.KNOCKDOWN);
            faceplantTarget(4.0F);
            buildLip();

            // Ground zero erupts.
            for (int i = 0; i < 44; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                mote(ground().add(0, 0.2, 0),
                        out.scale(0.3 + rnd.nextDouble() * 0.5).add(0, 0.2 + rnd.nextDouble() * 0.3, 0),
                        20 + rnd.nextInt(16), 0.1F * scale,
                        rnd.nextInt(3) == 0 ? GOLD : EMERALD, FLAME, 0.03F, 0.96F);
            }
            for (int i = 0; i < 16; i++) {
                puff(ground().add(jitter(1.4)).add(0, 0.15, 0),
                        jitter(0.06).add(0, 0.06, 0),
                        32 + rnd.nextInt(16), 0.5F, 0.07F, DUST, 0.38F);
            }
            return;
        }
        if (age <= impactEnd) {
            // The pyre is held at 0.6 or more until impactEnd, and only starts decaying once
            // settling begins.
            pyre = Math.max(0.6F, pyre);
            if (age % 3 == 0) {
                sound(ground(), SoundEvents.FIRE_AMBIENT, 0.7F, 0.5F);
                // Embers rising off the pyre.
                mote(ground().add(jitter(1.0)).add(0, 0.3, 0),
                        new Vec3(0, 0.22 + rnd.nextDouble() * 0.2, 0),
                        16, 0.07F * scale, GOLD, EMERALD, -0.006F, 0.96F);
            }
        } else {
            // The settle latch records settledAt, which the brace and sway timing below are
            // measured from.
            if (!settled) {
                settled = true;
                settledAt = age;
                stompSelf(1.0F);
                sound(ground(), SoundEvents.FIRE_EXTINGUISH, 0.7F, 0.6F);
                sound(feet(), SoundEvents.ENDER_DRAGON_FLAP, 0.7F, 1.0F);
            }
            // Brace for a few ticks after settling, then a closing sway.
            if (age - settledAt <= 6) braceSelf(0.35F);
            // The sway fires once, on the first tick after the 7-tick brace window that starts at
            // settledAt.
            if (age == settledAt + 7) swaySelf(2, 14F);
            pyre *= 0.9F;
            // Drifting dust stops at settleEnd, but the pyre keeps decaying and the crackle keeps
            // playing until the effect ends.
            if (age % 2 == 0 && age <= settleEnd) {   // dust and embers drifting down
                Vec3 at = ground().add(jitter(1.6));
                puff(new Vec3(at.x, fieldY + 0.1, at.z),
                        jitter(0.03).add(0, 0.035, 0),
                        28 + rnd.nextInt(14), 0.38F, 0.055F, DUST, 0.26F);
                mote(new Vec3(at.x, fieldY + 0.2, at.z),
                        new Vec3(0, 0.07, 0).add(jitter(0.02)),
                        18, 0.05F * scale, EMERALD, GOLD, -0.003F, 0.96F);
            }
            if (age % 6 == 0) sound(ground(), SoundEvents.CAMPFIRE_CRACKLE, 0.45F, 0.6F);
        }
    }

    private void buildLip() {
        Vec3 g = ground();
        // The lip radius follows the target's size, floored at 1.3.
        double r = Math.max(1.3, targetBox.getSize() * 0.95);
        for (int i = 0; i < LIP_SLABS; i++) {
            // Slabs are spread evenly around the crater, with up to 0.25 rad of random offset so
            // the ring looks broken rather than regular.
            double a = (Math.PI * 2 / LIP_SLABS) * i + rnd.nextDouble() * 0.25;
            Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            Slab s = new Slab();
            s.foot = g.add(out.scale(r * (0.9 + rnd.nextDouble() * 0.35))).add(0, 0.02, 0);
            // Leaning outward from the crater.
            s.lean = out.scale(0.55 + rnd.nextDouble() * 0.4).add(0, 1.6, 0).normalize();
            s.height = (float) ((0.9 + rnd.nextDouble() * 1.1) * scale);
            s.width = (float) ((0.32 + rnd.nextDouble() * 0.26) * scale);
            s.seed = rnd.nextLong();
            s.born = age;
            lip.add(s);
        }
    }

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** Unit vector at the given angle on the circle perpendicular to travel. */
    private static Vec3 aroundTravel(Vec3 travel, double angle) {
        // Crossing with UP fails when travel is vertical, which is the common case for a straight
        // fall. Then the X axis is used instead, so side is never a zero vector.
        Vec3 side = travel.cross(UP);
        if (side.lengthSqr() < 1.0e-6) side = travel.cross(new Vec3(1, 0, 0));
        side = side.normalize();
        Vec3 up = side.cross(travel).normalize();
        return side.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
    }

    // --------------------------------------------------------------- draw

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawCoil(buffer, cam, camLeft, camUp, t);
        drawHandoff(buffer, cam, camLeft, camUp, t);
        drawColumn(buffer, cam, camLeft, camUp, t);
        drawComet(buffer, cam, camLeft, camUp, t);
        drawBlast(buffer, cam, camLeft, camUp, t);
        drawPyre(buffer, cam, camLeft, camUp, t);
    }

    private void drawCoil(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (aura <= 0.03F || dying) return;
        Vec3 f = feet();
        float h = (float) Math.max(1.8, body().getYsize() * 1.6);
        float w = (float) girth();
        // Twin counter-climbing flame spirals wreathing the body.
        FxGeometry.spiral(buffer, cam, f.x, f.y + 0.1, f.z, w * 1.5F, h, 2.4F, t * 0.32F,
                0.18F * scale, EMERALD, 0.6F * aura * fade, 32, aura);
        FxGeometry.spiral(buffer, cam, f.x, f.y + 0.1, f.z, w * 1.15F, h * 0.9F, -2.0F, -t * 0.26F,
                0.13F * scale, GOLD, 0.5F * aura * fade, 28, aura);
        // Circle at the feet.
        FxGeometry.ring(buffer, cam, f.x, f.y + 0.05, f.z, w * (1.7F + 0.2F * (float) Math.sin(t * 0.5)),
                0.26F * scale, JADE, 0.45F * aura * fade, 30);
    }

    private void drawHandoff(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (launchAt < 0 || handoff == null || dying) return;
        // The flash is timed from launchAt using the interpolated tick t, so it animates smoothly
        // between ticks.
        float k = (t - launchAt) / 4.0F;   // the launch flash lasts 4 ticks
        if (k < 0 || k > 1) return;
        float a = (1.0F - k) * fade;
        float w = (float) girth();
        // A shrinking flame bloom at the launch point...
        FxGeometry.sphereBand(buffer, cam, handoff, UP,
                Math.max(0.05F, w * 1.4F * (1.0F - k)), -1.4F, 1.4F, 3, 12,
                EMERALD, WHITE, 0.6F * a, 0.6F * a);
        // ...and five shards of flame shooting upward around it.
        for (int i = 0; i < 5; i++) {
            double ang = Math.PI * 2 / 5 * i + launchAt * 0.3;
            Vec3 on = handoff.add(Math.cos(ang) * w * 0.8, 0, Math.sin(ang) * w * 0.8);
            FxGeometry.shard(buffer, cam, on, on.add(0, 3.0 + i * 0.5, 0), w * 0.18F,
                    EMERALD, WHITE, 0.7F * a);
        }
    }

    private void drawColumn(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The launch pillar, thinning as it is spent.
        if (column > 0.03F && !dying) {
            Vec3 foot = new Vec3(launch.x, fieldY + 0.1, launch.z);
            Vec3 top = foot.add(0, CLIMB_HEIGHT * scale, 0);
            float w = (float) girth();
            FxGeometry.cylinder(buffer, cam, foot, top, w * 1.35F * column, w * 0.12F, 12,
                    EMERALD, WHITE, 0.3F * column * fade, 0.0F);
            FxGeometry.cylinder(buffer, cam, foot, top.subtract(0, CLIMB_HEIGHT * 0.35 * scale, 0),
                    w * 0.55F * column, w * 0.06F, 8, WHITE, JADE, 0.55F * column * fade, 0.0F);
        }
        // Cloud-rings widening and fading along the column.
        for (Cloud c : clouds) {
            // Each ring lives until strikeAt, but for at least 10 ticks, so a ring born just
            // before the strike still gets to fade out.
            float k = (t - c.born) / Math.max(10F, strikeAt - c.born);
            if (k < 0 || k > 1) continue;
            float r = (float) (2.5 + k * 9.0) * scale;
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, c.at, r, 0.32F * scale, WHITE, 0.45F * (1.0F - k) * fade, 30);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, c.at, r * 0.72F, 0.2F * scale, JADE, 0.32F * (1.0F - k) * fade, 26);
        }
    }

    private void drawComet(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (trail <= 0.04F || comet == null || dying) return;
        // Falling meteor position; after the strike it slides into the impact point.
        Vec3 at = struck
                ? (struckFrom == null ? impactPoint : struckFrom.lerp(impactPoint,
                        Math.min(1.0F, Math.max(0, (t - struckAt) / 3.0F))))
                : cometAt(t);
        // Fall direction along the dive.
        Vec3 fall = impactPoint.subtract(cometFrom == null ? cometStart() : cometFrom);
        // A zero-length dive would make normalize() degenerate, so straight down is used instead.
        Vec3 travel = fall.lengthSqr() < 1.0e-6 ? new Vec3(0, -1, 0) : fall.normalize();
        Vec3 back = travel.scale(-1);
        float w = (float) girth() * (0.9F + 0.3F * trail);
        float a = trail * fade;

        // The meteor body: a bright nose cone and a tapering tail.
        Vec3 nose = at.add(travel.scale(w * 1.6));
        Vec3 tail = at.add(back.scale(w * 3.4));
        FxGeometry.cylinder(buffer, cam, nose, at, 0.02F, w * 1.15F, 12,
                WHITE, EMERALD, 0.85F * a, 0.45F * a);
        FxGeometry.cylinder(buffer, cam, at, tail, w * 1.15F, w * 0.18F, 12,
                EMERALD, GOLD, 0.45F * a, 0.0F);
        FxGeometry.disc(buffer, cam, nose.subtract(travel.scale(0.06)), travel,
                w * 0.6F, 14, WHITE, JADE, 0.8F * a, 0.0F);
        // Glowing bands round the core.
        FxGeometry.sphereBand(buffer, cam, at, UP, w * 0.75F, -1.4F, 1.4F, 3, 12, EMERALD, WHITE, 0.35F * a, 0.55F * a);
        // Six flame tongues circling the meteor, raked back along the dive.
        for (int i = 0; i < LICKS; i++) {
            double ang = t * 0.4 + i * (Math.PI / 3);
            Vec3 ring = aroundTravel(travel, ang);
            Vec3 on = at.add(ring.scale(w * 0.7));
            Vec3 rake = back.add(ring.scale(0.45)).normalize();   // mostly aft, flaring out
            FxGeometry.flameTongueDir(buffer, cam, camLeft, camUp, on.x, on.y, on.z, rake,
                    w * (2.2F + 0.8F * (float) Math.abs(Math.sin(ang * 2 + t * 0.3))),
                    0.18F * scale, FLAME, JADE, 0.8F * a, (float) (t * 0.8 + i));
        }
        // The fire trail along the dive.
        if (wake.size() > 2) {
            Vec3[] pts = wake.toArray(new Vec3[0]);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w * 1.0F, w * 0.1F,
                    EMERALD, GOLD, 0.45F * a, 0.0F);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w * 0.35F, w * 0.04F,
                    WHITE, JADE, 0.65F * a, 0.0F);
        }
    }

    private void drawBlast(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (blast <= 0.03F) return;
        // Before the strike the blast follows the user's feet as the coil glow. After it, the
        // blast sits on the crater.
        Vec3 g = struck ? ground() : feet();
        float spread = 1.0F - blast;   // the ring grows as the blast rides out
        float w = (float) Math.max(1.0, targetBox.getSize() * 0.7);
        // The core flash on the ground.
        FxGeometry.disc(buffer, cam, new Vec3(g.x, fieldY + 0.06, g.z), UP,
                w * (0.9F + spread * 3.2F), 24, WHITE, EMERALD,
                0.55F * blast * fade, 0.04F * blast * fade);
        // The rings of fire racing out.
        for (int i = 0; i < SHOCK_RINGS; i++) {
            // Ring i leads the spread by 0.22 per index and is clamped at 1, so the outer rings
            // reach full size first.
            float k = Math.min(1.0F, spread + i * 0.22F);
            FxGeometry.ring(buffer, cam, g.x, fieldY + 0.05 + i * 0.01, g.z,
                    w * (1.0F + k * 7.5F), 0.4F * scale, i % 2 == 0 ? JADE : GOLD,
                    0.5F * blast * (1.0F - k * 0.6F) * fade, 36);
        }
        // The billboarded shockwave ring.
        MoveFxDraw.camRing(buffer, cam, camLeft, camUp, struck ? impactPoint : feet().add(0, 0.6, 0),
                w * (1.0F + spread * 4.0F), 0.24F * scale, WHITE, 0.45F * blast * fade, 30);
    }

    private void drawPyre(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (pyre <= 0.03F || !struck) return;
        Vec3 g = ground();
        float w = (float) Math.max(1.0, targetBox.getSize() * 0.55);
        // The pyre height shrinks with pyre itself, so the column sinks as it decays.
        float h = (float) Math.max(3.0, targetBox.getYsize() * 2.4) * pyre;
        float a = pyre * fade;
        // A flame column rooted in the crater.
        FxGeometry.cylinder(buffer, cam, new Vec3(g.x, fieldY + 0.05, g.z),
                new Vec3(g.x, fieldY + h, g.z), w * 1.1F, w * 0.25F, 14,
                EMERALD, JADE, 0.35F * a, 0.0F);
        FxGeometry.cylinder(buffer, cam, new Vec3(g.x, fieldY + 0.05, g.z),
                new Vec3(g.x, fieldY + h * 0.7, g.z), w * 0.45F, w * 0.08F, 10,
                WHITE, GOLD, 0.55F * a, 0.0F);
        for (int i = 0; i < PYRE_LICKS; i++) {
            double ang = t * 0.12 + i * (Math.PI * 2 / PYRE_LICKS);
            double r = w * (0.5 + 0.35 * Math.sin(t * 0.2 + i));
            FxGeometry.flameLick(buffer, cam, camLeft, camUp,
                    g.x + Math.cos(ang) * r, fieldY + 0.08, g.z + Math.sin(ang) * r,
                    h * (0.55F + 0.25F * (float) Math.abs(Math.sin(t * 0.18 + i * 1.3))),
                    0.34F * scale, (float) (Math.cos(ang) * 0.3), (float) (Math.sin(ang) * 0.3),
                    EMERALD, JADE, GOLD, 0.85F * a, (float) (t * 0.55 + i), 7);
        }
        FxGeometry.ring(buffer, cam, g.x, fieldY + 0.06, g.z, w * 1.5F, 0.3F * scale, GOLD, 0.4F * a, 28);
    }

    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // A spreading shadow under the target while the meteor is still in the sky.
        if (shadow > 0.03F && !struck) {
            Vec3 g = ground();
            float r = (float) Math.max(1.2, targetBox.getSize() * 0.8) * (0.6F + shadow * 2.2F);
            FxGeometry.disc(fog, cam, new Vec3(g.x, fieldY + 0.03, g.z), UP, r, 24,
                    SCORCH, DUST, 0.75F * shadow * fade, 0.10F * shadow * fade);
        }
        // The crown of dark slabs rising round the crater, then sinking back.
        for (Slab s : lip) {
            // Slabs live until settleEnd, but for at least 12 ticks.
            float life = (t - s.born) / Math.max(12F, settleEnd - s.born);
            if (life < 0 || life >= 1) continue;
            // The slab rises over the first 18% of its life, then sinks. Rise reaches 0 at life of
            // about 1.05, so it is fully gone just as its life ends.
            float rise = life < 0.18F ? life / 0.18F : Math.max(0, 1.0F - (life - 0.18F) * 1.15F);
            Vec3 tip = s.foot.add(s.lean.scale(s.height * rise));
            FxGeometry.shard(fog, cam, s.foot, tip, s.width * rise, DUST, SCORCH, 0.92F * fade);
            FxGeometry.boulder(fog, cam, s.foot.add(s.lean.scale(s.height * rise * 0.35)),
                    s.width * 0.9F, s.width * 0.7F, s.width * 0.9F, 0.36F,
                    s.seed, s.foot.x * 0.6, DUST, SCORCH, 0.9F * fade);
        }
    }
}
