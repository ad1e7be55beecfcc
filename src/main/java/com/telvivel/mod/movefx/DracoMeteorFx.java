/*
 * Drives a timed meteor-strike effect: onTick advances per-tick state from the inherited age
 * counter and fires particles, sounds and hits, while renderCore reads the same fields each frame
 * to draw geometry. Four float intensities (aura, beam, sky, drain) ramp and decay within 0 to 1
 * and scale the size and alpha of their shapes. The meteors list holds one Meteor per spawned rock
 * in spawn order, so a list index picks out the final, heavier strike. Summon runs through tick
 * 18, meteors spawn from tick 24 every 6 ticks and land 7 ticks later, and the drain starts once
 * the sixth has landed.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Meteor-drop move effect. A summon phase raises an aura, a short beam and a
 * glowing sky clot over the target; then six meteors fall one after another from
 * that point, the last one onto the impact point. Each drags a burning tail and
 * leaves a crater burst. Afterwards a dark drain gathers around the caster.
 */
final class DracoMeteorFx extends AbstractMoveFx {

    private static final int WHITE = 0xFFFFF4FF;
    private static final int MAGENTA = 0xFFFF4FD8;
    private static final int VIOLET = 0xFF8A3DFF;
    private static final int ORANGE = 0xFFFF8A2A;
    private static final int EMBER = 0xFFFFC46A;
    private static final int DEEP = 0xFF3A0F66;
    private static final int SMOKE = 0xFF2A1A33;

    /**
     * Timeline in ticks: meteors are born at 24, 30, 36, 42, 48 and 54, and each lands FALL_TICKS
     * later, so the last lands at 61; ticks 19 to 23 pass with no summon and no meteors.
     */
    private static final int SUMMON_TICKS = 18;
    private static final int FIRST_FALL = 24;
    private static final int FALL_SPACING = 6;
    private static final int FALL_TICKS = 7;
    private static final int METEORS = 6;
    /** Height of the sky clot / meteor start point over the target. */
    private static final double APEX_HEIGHT = 22D;
    /**
     * Side count shared by every cylinder drawn here.
     */
    private static final int PLUME_SIDES = 10;
    /**
     * Number of shards fanned around each crater.
     */
    private static final int EJECTA = 7;

    /**
     * Filled in spawn order and never pruned, so index METEORS - 1 is always the last-born meteor.
     */
    private final List<Meteor> meteors = new ArrayList<>();
    /**
     * Intensity factors in 0 to 1, written only by onTick and used by renderCore as multipliers on
     * radius and alpha; below 0.03 their shapes are skipped.
     */
    private float aura;
    private float beam;
    private float sky;
    private float drain;

    DracoMeteorFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
    }

    private Vec3 apex() {
        // The height is multiplied by scale, so the clot and meteor start sit 22 blocks up at
        // scale 1 and 44 at scale 2.
        return targetCenter.add(0.0D, APEX_HEIGHT * scale, 0.0D);
    }

    private static float easeIn(float t) {
        // Squaring makes the fall accelerate: at half the fall time a meteor has covered only a
        // quarter of the distance.
        return t * t;
    }

    @Override
    protected void onTick() {
        if (age == 1) {
            channelSelf(24F);
        }

        // The summon phase returns early, so no meteor logic runs before tick 19.
        if (age <= SUMMON_TICKS) {
            // Reaches full strength at age 8 and then holds at 1 until the drain phase starts
            // decaying it.
            aura = Math.min(1F, age / 8F);
            if (age == 1) {
                sound(source, SoundEvents.ENDER_DRAGON_GROWL, 0.7F, 0.7F);
                sound(source, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.8F, 0.8F);
            }
            for (int i = 0; i < 4; i++) {
                // Four motes a tick, offset by about a quarter turn each, orbit the caster; their
                // height climbs from -0.4 to 0.44 and wraps every 8 ticks.
                double a = age * 0.6D + i * 1.57D;
                Vec3 at = source.add(aroundAim(a).scale(0.9D * scale)).add(0, -0.4D + (age % 8) * 0.12D, 0);
                mote(at, new Vec3(0, 0.08D, 0).add(jitter(0.02D)),
                        10, 0.06F * scale, rnd.nextBoolean() ? MAGENTA : VIOLET, WHITE, -0.003F, 0.95F);
            }
            if (age == 10) {
                // Set to 1 and immediately multiplied by 0.9 below on the same tick, so it ends
                // tick 10 at 0.9 and keeps shrinking afterwards.
                beam = 1F;
                sound(source, SoundEvents.WITHER_SHOOT, 0.9F, 1.4F);
                sound(source, SoundEvents.BEACON_ACTIVATE, 0.7F, 1.6F);
                for (int i = 0; i < 20; i++) {
                    mote(source.add(jitter(0.2D)), new Vec3(0, 0.6D + rnd.nextDouble() * 0.5D, 0).add(jitter(0.05D)),
                            14, 0.07F * scale, WHITE, MAGENTA, 0F, 0.98F);
                }
            }
            if (age >= 12) {
                // Grows 0.15 per tick from age 12, reaching the cap of 1 exactly at age 18 when
                // summon ends.
                sky = Math.min(1F, sky + 0.15F);
            }
            beam *= 0.9F;
            return;
        }

        for (int i = 0; i < METEORS; i++) {
            int born = FIRST_FALL + i * FALL_SPACING;
            if (age == born) {
                Meteor m = new Meteor();
                // Only the sixth meteor lands on impactPoint and keeps its height; the others land
                // at a random angle 0.8 to 2.4 times scale away from ground(), with height forced
                // to ground level.
                boolean last = i == METEORS - 1;
                Vec3 land = last ? impactPoint
                        : ground().add(aroundAim(rnd.nextDouble() * Math.PI * 2).scale((0.8D + rnd.nextDouble() * 1.6D) * scale));
                m.to = new Vec3(land.x, last ? land.y : ground().y, land.z);
                // Starts are jittered around the apex and pulled back along dir by 4 times scale,
                // so each rock comes in on a slant.
                m.from = apex().add(jitter(2.0D * scale)).add(dir.scale(-4.0D * scale));
                m.at = m.from;
                m.born = age;
                meteors.add(m);
                sound(m.from, SoundEvents.FIREWORK_ROCKET_LAUNCH, 0.6F, 0.6F);
            }
        }
        for (Meteor m : meteors) {
            // Landed meteors only fade their crater burst: 0.86 per tick drops it below the 0.03
            // draw threshold after about 24 ticks.
            if (m.landed) {
                m.burst *= 0.86F;
                continue;
            }
            // Fall progress from 0 on the spawn tick to 1 seven ticks later; clamping keeps the
            // meteor at its target on the landing tick.
            float f = Math.min(1F, (age - m.born) / (float) FALL_TICKS);
            m.at = m.from.add(m.to.subtract(m.from).scale(easeIn(f)));
            // Newest position goes to the front and the list is trimmed from the back, so the tail
            // holds at most the six latest points, newest first.
            m.tail.add(0, m.at);
            while (m.tail.size() > 6) {
                m.tail.remove(m.tail.size() - 1);
            }
            for (int i = 0; i < 4; i++) {
                // Ember velocity points from the target back toward the start, so sparks stream
                // behind the rock.
                mote(m.at.add(jitter(0.25D * scale)), m.from.subtract(m.to).normalize()
                                .scale(0.1D).add(jitter(0.04D)),
                        8, 0.07F * scale, EMBER, ORANGE, 0.01F, 0.94F);
            }
            // Runs once per meteor, because the landed flag skips this branch on later ticks.
            if (f >= 1F) {
                m.landed = true;
                m.burst = 1F;
                // indexOf compares by identity since Meteor does not override equals, and the
                // index equals the spawn order.
                boolean last = meteors.indexOf(m) == METEORS - 1;
                sound(m.to, last ? SoundEvents.GENERIC_EXPLODE.value() : SoundEvents.FIREWORK_ROCKET_LARGE_BLAST,
                        last ? 1.0F : 0.8F, last ? 0.8F : 1.0F);
                sound(m.to, SoundEvents.STONE_BREAK, 0.7F, 0.6F);
                // The final strike gets a stronger shake and the KNOCKDOWN reaction; the five
                // earlier ones use SNAP with smaller values.
                traumaNear(last ? 0.5F : 0.18F, 30D);
                strikeTarget(last ? 1.3F : 0.5F, last ? React.KNOCKDOWN : React.SNAP);
                int n = last ? 34 : 16;
                for (int i = 0; i < n; i++) {
                    Vec3 out = jitter(1D).normalize();
                    mote(m.to.add(0, 0.2D, 0), out.scale(0.15D + rnd.nextDouble() * 0.35D).add(0, 0.25D, 0),
                            16 + rnd.nextInt(12), 0.08F * scale, rnd.nextBoolean() ? ORANGE : MAGENTA, EMBER, 0.03F, 0.94F);
                }
                for (int i = 0; i < (last ? 16 : 7); i++) {
                    puff(m.to.add(jitter(0.5D)), jitter(0.05D).add(0, 0.06D, 0), 28 + rnd.nextInt(12),
                            0.45F, 0.06F, SMOKE, 0.36F);
                }
            }
        }

        // After the last meteor has landed
        if (age > FIRST_FALL + (METEORS - 1) * FALL_SPACING + FALL_TICKS) {
            // At 0.08 per tick drain caps at 1 after 13 ticks, at age 74, which enables the sound
            // every 12 ticks.
            drain = Math.min(1F, drain + 0.08F);
            aura *= 0.9F;
            if (age % 2 == 0) {
                Vec3 feet = source.subtract(0, 1.0D * scale, 0);
                puff(source.add(jitter(0.4D)), new Vec3(0, -0.04D, 0).add(jitter(0.01D)),
                        22, 0.28F, 0.02F, DEEP, 0.3F);
                mote(feet.add(jitter(0.5D)), new Vec3(0, -0.02D, 0), 14, 0.05F * scale, VIOLET, DEEP, 0.004F, 0.97F);
            }
            if (drain >= 1F && age % 12 == 0) {
                sound(source, SoundEvents.SOUL_ESCAPE.value(), 0.4F, 0.5F);
            }
        }
        // The clot holds steady until age 60 and then fades by 0.9 per tick.
        sky *= age > 60 ? 0.9F : 1F;
        // Keeps decaying the beam after summon, since the summon branch returned before reaching
        // here.
        beam *= 0.9F;
    }

    @Override
    protected void renderCore(VertexConsumer c, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Aura, beam, sky, flying meteors and drain are hidden once dying is set; crater bursts
        // still draw until they fade.
        if (aura > 0.03F && !dying) {
            Vec3 feet = source.subtract(0, 0.9D * scale, 0);
            FxGeometry.spiral(c, cam, feet.x, feet.y, feet.z, 0.7F * scale, 2.2F * scale, 2F, t * 0.25F,
                    0.14F * scale, MAGENTA, 0.5F * aura * fade, 40, aura);
            // Second spiral is offset by half a turn so the two colors interleave.
            FxGeometry.spiral(c, cam, feet.x, feet.y, feet.z, 0.7F * scale, 2.2F * scale, 2F, t * 0.25F + (float) Math.PI,
                    0.14F * scale, VIOLET, 0.45F * aura * fade, 40, aura);
        }

        if (beam > 0.03F && !dying) {
            Vec3 top = source.add(0, 30F * scale, 0);
            FxGeometry.cylinder(c, cam, source, top, 0.55F * scale * beam, 0.12F * scale * beam,
                    PLUME_SIDES, VIOLET, DEEP, 0.3F * beam * fade, 0);
            FxGeometry.segment(c, cam, camLeft, camUp, source, top, 0.6F * scale * beam, VIOLET, 0.45F * beam * fade);
            FxGeometry.segment(c, cam, camLeft, camUp, source, top, 0.25F * scale * beam, WHITE, 0.8F * beam * fade);
        }

        if (sky > 0.03F && !dying) {
            Vec3 a = apex();
            FxGeometry.sphereBand(c, cam, a, new Vec3(0, 1, 0), 7F * scale * sky, 0F, 1.57F, 3, 12,
                    VIOLET, DEEP, 0.16F * sky * fade, 0.02F * sky * fade);
            FxGeometry.puff(c, cam, camLeft, camUp, a.x, a.y, a.z, 6F * scale * sky, VIOLET, DEEP, 0.28F * sky * fade, 16);
            FxGeometry.puff(c, cam, camLeft, camUp, a.x, a.y, a.z, 3F * scale * sky, MAGENTA, VIOLET, 0.35F * sky * fade, 14);
            MoveFxDraw.camRing(c, cam, camLeft, camUp, a, 4F * scale * sky, 0.3F * scale, MAGENTA, 0.3F * sky * fade, 32);
        }

        for (Meteor m : meteors) {
            if (!m.landed && !dying) {
                // A ribbon needs at least two points, which the tail has from the second fall tick
                // on.
                if (m.tail.size() >= 2) {
                    FxGeometry.ribbon(c, cam, camLeft, camUp, m.tail.toArray(new Vec3[0]),
                            0.62F * scale, 0.05F * scale, ORANGE, MAGENTA, 0.45F * fade, 0);
                }
                Vec3 prev = null;
                int i = 0;
                for (Vec3 p : m.tail) {
                    if (prev != null) {
                        // Segments thin and fade toward the old end: with six points the first
                        // segment uses 1 - 1/6, about 0.83, and the last uses 1 - 5/6, about 0.17.
                        float f = 1F - (float) i / m.tail.size();
                        FxGeometry.segment(c, cam, camLeft, camUp, prev, p, 0.55F * scale * f, ORANGE, 0.5F * f * fade);
                        FxGeometry.segment(c, cam, camLeft, camUp, prev, p, 0.25F * scale * f, EMBER, 0.7F * f * fade);
                    }
                    prev = p;
                    i++;
                }
                FxGeometry.sphereBand(c, cam, m.at, new Vec3(0, 1, 0), 0.34F * scale, -1.57F, 1.57F, 3, 8,
                        ORANGE, WHITE, 0.85F * fade, 0.9F * fade);
                FxGeometry.puff(c, cam, camLeft, camUp, m.at.x, m.at.y, m.at.z, 0.7F * scale, WHITE, ORANGE, 0.85F * fade, 12);
                FxGeometry.puff(c, cam, camLeft, camUp, m.at.x, m.at.y, m.at.z, 1.3F * scale, MAGENTA, VIOLET, 0.4F * fade, 12);
            }
            if (m.burst > 0.03F) {
                boolean last = meteors.indexOf(m) == METEORS - 1;
                // The final crater is drawn 1.8 times larger.
                float k = last ? 1.8F : 1F;
                Vec3 hole = new Vec3(m.to.x, m.to.y + 0.05D, m.to.z);
                // The plume rises as burst fades, e.g. burst 0.5 on the last crater gives (1.2 +
                // 1.3) * 1.8 = 4.5 times scale.
                float plume = (1.2F + (1F - m.burst) * 2.6F) * k * scale;
                FxGeometry.cylinder(c, cam, hole, hole.add(0, plume, 0), 0.85F * k * scale * m.burst,
                        0.2F * k * scale, PLUME_SIDES, ORANGE, MAGENTA, 0.6F * m.burst * fade, 0);
                for (int i = 0; i < EJECTA; i++) {
                    // Shards are spaced evenly and rotated by the meteor's birth tick, so
                    // neighboring craters do not line up.
                    double a = i * (Math.PI * 2 / EJECTA) + m.born * 0.4D;
                    Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                    Vec3 lip = hole.add(out.scale(0.55D * k * scale));
                    FxGeometry.shard(c, cam, lip, lip.add(out.scale(0.9D * k * scale))
                                    .add(0, 1.0D * k * scale * m.burst, 0),
                            0.13F * k * scale * m.burst, EMBER, MAGENTA, 0.7F * m.burst * fade);
                }
                FxGeometry.starBurst(c, cam, camLeft, camUp, m.to.x, m.to.y + 0.2D, m.to.z,
                        0.3F * scale * m.burst, 0.06F * scale, 8, EMBER, WHITE, 0.3F * m.burst * fade, t * 0.2F);
                FxGeometry.puff(c, cam, camLeft, camUp, m.to.x, m.to.y + 0.3D, m.to.z,
                        1.4F * k * scale * m.burst, ORANGE, MAGENTA, 0.5F * m.burst * fade, 12);
                // Disc and rings widen as burst falls while their alpha drops with it.
                FxGeometry.disc(c, cam, new Vec3(m.to.x, m.to.y + 0.05D, m.to.z), new Vec3(0, 1, 0),
                        (0.6F + (1F - m.burst) * 2.2F * k) * scale, 14,
                        EMBER, MAGENTA, 0.42F * m.burst * fade, 0.05F * m.burst * fade);
                FxGeometry.ring(c, cam, m.to.x, m.to.y + 0.04D, m.to.z,
                        (0.5F + (1F - m.burst) * 2.6F * k) * scale, 0.3F * scale, MAGENTA, 0.5F * m.burst * fade, 26);
                FxGeometry.ring(c, cam, m.to.x, m.to.y + 0.04D, m.to.z,
                        (0.3F + (1F - m.burst) * 1.2F * k) * scale, 0.2F * scale, ORANGE, 0.45F * m.burst * fade, 20);
            }
        }

        if (drain > 0.03F && !dying) {
            Vec3 feet = source.subtract(0, 0.9D * scale, 0);
            // Runs from above the feet down to the feet, with alpha given to only one end and
            // scaled by drain.
            FxGeometry.cylinder(c, cam, feet.add(0, 1.3D * scale, 0), feet,
                    0.45F * scale, 0.95F * scale, PLUME_SIDES, VIOLET, DEEP, 0F, 0.3F * drain * fade);
            FxGeometry.ring(c, cam, feet.x, feet.y + 0.05D, feet.z,
                    (0.6F + drain * 0.6F) * scale, 0.25F * scale, DEEP, 0.4F * drain * fade, 22);
            FxGeometry.puff(c, cam, camLeft, camUp, source.x, source.y, source.z,
                    0.9F * scale * drain, DEEP, VIOLET, 0.25F * drain * fade, 12);
        }
    }

    /**
     * Per-rock state: from, to and at are start, landing and current position, born is the spawn
     * tick, and burst is the crater intensity set to 1 on landing.
     */
    private static final class Meteor {
        Vec3 from;
        Vec3 to;
        Vec3 at;
        int born;
        boolean landed;
        float burst;
        final List<Vec3> tail = new ArrayList<>();
    }
}
