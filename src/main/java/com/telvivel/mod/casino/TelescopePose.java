package com.telvivel.mod.casino;

import com.mojang.blaze3d.vertex.PoseStack;
import com.primeapi.mod.casino.station.StationBlockEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

import org.joml.Quaternionf;

/**
 * Leans players seated at a telescope station toward the eyepiece, and pulls
 * a summoned rider into the eyepiece, shrinking them as they go. Also plays
 * the station's scope and summon sounds and particles.
 *
 * The pose is pushed before the player renders and popped again afterwards.
 */
final class TelescopePose {
    // height above the player's feet that the lean and shrink pivot around
    private static final float HIP = 0.66f;
    private static final float LEAN = 28f;
    private static final double SPIRAL = 1.4;
    private static final double SPARK = 0.125;
    private static final RandomSource RANDOM = RandomSource.create();

    private record Spot(BlockPos core, int seat) {}

    /** Summon sounds already played per seat, and the last scope move time seen per seat. */
    private static final Map<Spot, Integer> HEARD = new HashMap<>();
    private static final Map<Spot, Double> MOVED = new HashMap<>();

    private static Player pushed;

    private TelescopePose() {}

    /** The eyepiece a seat's rider looks into. */
    private static Vec3 eyepiece(StationBlockEntity station, int seat) {
        double[] anchor = station.kind().anchor(seat == 0 ? "eyepiece" : "eyepiece" + seat);
        double[] at = station.place().point(anchor[0] / 16.0, anchor[1] / 16.0, anchor[2] / 16.0);
        return new Vec3(at[0], at[1], at[2]);
    }

    /** How far a summoned rider has been pulled into the eyepiece, from 0 to 1. */
    private static double pulled(SkyView view, int seat, double now) {
        double t = view.summoned(seat, now);
        if (t < 0) return 0.0;
        // The pull starts 100 ticks after the summon and finishes over the next 40, so at 120
        // ticks k is 0.5 and the smoothstep gives 0.5.
        double k = Mth.clamp((t - 60.0 - 40.0) / 40.0, 0.0, 1.0);
        return k * k * (3.0 - 2.0 * k); // smoothstep
    }

    /* ---------------------------- posing ---------------------------- */

    static void before(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || player.getVehicle() == null) return;

        UUID who = player.getUUID();
        for (Map.Entry<BlockPos, SkyView> e : Views.skies()) {
            SkyView view = e.getValue();
            if (view.state == null) continue;
            int seat = -1;
            for (int i = 0; i < view.state.sitters().length; i++)
                if (who.equals(view.state.sitters()[i])) seat = i;
            if (seat < 0) continue;
            // Returns rather than continues, so a seated player whose station block entity is
            // missing gets no pose and no later station is checked.
            if (!(mc.level.getBlockEntity(e.getKey()) instanceof StationBlockEntity station)) return;

            PoseStack pose = event.getPoseStack();
            pose.pushPose();
            // Remembered so the matching after() pops only for the player whose pose was pushed;
            // any other player's Post event leaves the stack alone.
            pushed = player;

            float partial = event.getPartialTick();

            double pull = pulled(view, seat, SlotView.clock());
            if (pull > 0) {
                Vec3 at = player.getPosition(partial);
                Vec3 eye = eyepiece(station, seat);

                // slide the body toward the eyepiece, then shrink it about the hips
                pose.translate((eye.x - at.x) * pull, (eye.y - at.y - HIP) * pull,
                        (eye.z - at.z) * pull);
                // The shrink never goes below 3%, so a fully pulled rider stays as a speck rather
                // than collapsing to a zero scale.
                float shrink = (float) Math.max(0.03, 1.0 - pull);
                // Translating up to the hips, scaling, then translating back keeps the hips fixed
                // while the body shrinks toward them.
                pose.translate(0.0f, HIP, 0.0f);
                pose.scale(shrink, shrink, shrink);
                pose.translate(0.0f, -HIP, 0.0f);
            }

            // lean from the hips, about an axis across the body's facing
            double yaw = Math.toRadians(Mth.lerp(partial, player.yBodyRotO, player.yBodyRot));
            // The axis is the body's yaw turned into a horizontal vector, so the lean tips the
            // body along its facing whatever way it points.
            Quaternionf lean = new Quaternionf().rotationAxis((float) Math.toRadians(LEAN),
                    (float) Math.cos(yaw), 0.0f, (float) Math.sin(yaw));
            pose.rotateAround(lean, 0.0f, HIP, 0.0f);
            // Only the first station that seats this player poses them, so the stack is pushed at
            // most once per render.
            return;
        }
    }

    static void after(RenderPlayerEvent.Post event) {
        if (pushed != event.getEntity()) return;
        event.getPoseStack().popPose();
        pushed = null;
    }

    /* --------------------- sounds and particles ------------------- */

    static void tick(Minecraft mc) {
        if (mc.level == null) return;
        double now = SlotView.clock();
        // Forget seats whose station no longer has a sky view, so neither map keeps entries for
        // stations that are gone.
        HEARD.keySet().removeIf(spot -> Views.sky(spot.core()) == null);
        MOVED.keySet().removeIf(spot -> Views.sky(spot.core()) == null);

        for (Map.Entry<BlockPos, SkyView> e : Views.skies()) {
            SkyView view = e.getValue();
            if (view.state == null) continue;
            if (!(mc.level.getBlockEntity(e.getKey()) instanceof StationBlockEntity station)) continue;
            for (int seat = 0; seat < view.state.sitters().length; seat++) {
                Spot spot = new Spot(e.getKey(), seat);

                // Seat 0 never plays scope sounds; only the later seats have a movable scope here.
                if (seat > 0) scopeSound(mc, view, station, spot);

                double t = view.summoned(seat, now);
                // Nothing plays before 60 ticks into a summon; a negative time means no summon,
                // which resets the chimes so the next summon plays them again.
                if (t < 60.0) {
                    if (t < 0) HEARD.remove(spot);
                    continue;
                }

                Vec3 eye = eyepiece(station, seat);

                // a chime when the summon starts, then a second tone forty ticks later
                int heard = HEARD.getOrDefault(spot, 0);
                if (heard < 1) {
                    mc.level.playLocalSound(eye.x, eye.y, eye.z, SoundEvents.AMETHYST_BLOCK_RESONATE,
                            SoundSource.BLOCKS, 1.0f, 0.7f, false);
                    HEARD.put(spot, 1);
                } else if (heard < 2 && t >= 100.0) {
                    mc.level.playLocalSound(eye.x, eye.y, eye.z, SoundEvents.BEACON_POWER_SELECT,
                            SoundSource.BLOCKS, 1.0f, 1.4f, false);
                    HEARD.put(spot, 2);
                }

                for (int n = 0; n < 2; n++) {
                    double[] d = round();
                    mc.level.addParticle(ParticleTypes.PORTAL, eye.x, eye.y, eye.z,
                            d[0] * SPIRAL, d[1] * SPIRAL, d[2] * SPIRAL);
                }
                // Spark particles appear only on even ticks, halving their rate against the two
                // portal particles every tick.
                if (((int) t & 1) == 0) {
                    double[] d = round();
                    mc.level.addParticle(ParticleTypes.END_ROD,
                            eye.x + d[0] * SPIRAL, eye.y + d[1] * SPIRAL, eye.z + d[2] * SPIRAL,
                            -d[0] * SPARK, -d[1] * SPARK, -d[2] * SPARK);
                }
            }
        }
    }

    /**
     * Plays a spyglass click and an iron trapdoor creak at the eyepiece when
     * the seat's scope has moved since it was last seen, opening or closing
     * depending on which way it turned.
     */
    private static void scopeSound(Minecraft mc, SkyView view, StationBlockEntity station, Spot spot) {
        double moved = view.movedAt(spot.seat());
        // The first sighting of a seat only records its time; with no earlier value there is
        // nothing to compare, so no sound plays.
        Double heard = MOVED.put(spot, moved);

        if (heard == null || moved <= heard) return;
        // Negative infinity is the sentinel for a scope that has never moved.
        if (moved == Double.NEGATIVE_INFINITY) return;

        Vec3 at = eyepiece(station, spot.seat());
        boolean out = view.outward(spot.seat());

        mc.level.playLocalSound(at.x, at.y, at.z,
                out ? SoundEvents.SPYGLASS_USE : SoundEvents.SPYGLASS_STOP_USING,
                SoundSource.BLOCKS, 1.0f, 0.8f, false);
        mc.level.playLocalSound(at.x, at.y, at.z,
                out ? SoundEvents.IRON_TRAPDOOR_OPEN : SoundEvents.IRON_TRAPDOOR_CLOSE,
                SoundSource.BLOCKS, 0.4f, 1.5f, false);
    }

    private static double[] round() {
        double theta = RANDOM.nextDouble() * Math.PI * 2.0;
        // Taking acos of a uniform value in -1..1 spreads the directions evenly over the sphere
        // rather than bunching them at the poles.
        double phi = Math.acos(RANDOM.nextDouble() * 2.0 - 1.0);
        return new double[] {
                Math.sin(phi) * Math.cos(theta),
                Math.cos(phi),
                Math.sin(phi) * Math.sin(theta) };
    }

    /**
     * Clears all per-seat memory and forgets any pushed pose without popping it.
     */
    static void reset() {
        HEARD.clear();
        MOVED.clear();
        pushed = null;
    }
}
