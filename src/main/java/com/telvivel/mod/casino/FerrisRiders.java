package com.telvivel.mod.casino;

import com.primeapi.mod.casino.game.Ferris;
import com.primeapi.mod.casino.net.CasinoNet;
import com.primeapi.mod.casino.station.Place;
import com.primeapi.mod.casino.station.StationBlock;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Keeps riders on the Ferris wheel's seats on the client: moves every chair and its riders along with the
 * turning wheel, turns seated players to face the way their seat faces, and lets a rider switch to another
 * free seat in the same car by using it.
 */
final class FerrisRiders {
    /** How far a seated rider may look away from the seat's facing, in degrees. */
    private static final float LOOK = 105;
    /**
     * How far the look ray reaches when picking a seat to switch to, in blocks.
     */
    private static final double REACH = 3.0;
    /** Box around a free seat for picking it, in blocks. */
    private static final double SEAT_HALF = 0.38;
    private static final double SEAT_BELOW = 0.5, SEAT_ABOVE = 0.9; // below and above the seat point

    /** Chair entity id -> the yaw its seat faces, refreshed every tick. */
    private static final Map<Integer, Float> FACING = new HashMap<>();
    /** The seat the player's look was last lined up with, and its facing; -1 when not seated. */
    private static int ownSeat = -1;
    private static float ownFacing;

    private static BlockPos rideCore;
    private static Place ridePlace;
    private static FerrisView rideView;
    private static int rideIndex = -1;

    private FerrisRiders() {}

    /**
     * Advances each wheel's car swing, moves every chair and its riders to their seat on the wheel,
     * notes each seat's facing and which seat the player rides, then lines up the player's look.
     */
    static void tick(Minecraft mc) {
        // Facings and the ridden seat are rebuilt from scratch every tick, so chairs that are gone
        // drop out.
        FACING.clear();
        rideIndex = -1;
        if (mc.level == null) return;
        long t = mc.level.getGameTime();
        for (Map.Entry<BlockPos, FerrisView> e : Views.wheels()) {
            FerrisView view = e.getValue();
            // Swing is advanced even for wheels with no state yet or no station block.
            view.tick(t);
            BlockState state = mc.level.getBlockState(e.getKey());
            if (view.state == null || !(state.getBlock() instanceof StationBlock block)) continue;
            Place place = block.place(e.getKey(), state);
            double turn = view.motion().angle(t);
            int[] chairs = view.state.chairs();
            for (int i = 0; i < chairs.length; i++) {
                // A chair id of 0 marks an empty slot.
                if (chairs[i] == 0) continue;
                Entity chair = mc.level.getEntity(chairs[i]);
                if (chair == null) continue;
                // Four seats to a car: slot 9 is car 2, seat 1.
                int car = i / 4;
                int seat = i % 4;
                double[] s = Ferris.seat(seat);
                double[] c = Ferris.inCar(turn, car, view.swing(car, 1), s[0], s[1], s[2]);
                // Ferris works about the block centre, so 0.5 is added before place turns the
                // point into world coordinates.
                double[] seated = place.point(0.5 + c[0], 0.5 + c[1], 0.5 + c[2]);
                for (Entity p : chair.getPassengers()) { // keep each rider's offset from its chair
                    // Riders are moved before their chair, so the offset is measured from the
                    // chair's old position.
                    Vec3 sits = p.position().subtract(chair.position());
                    p.setPos(seated[0] + sits.x, seated[1] + sits.y, seated[2] + sits.z);
                }
                chair.setPos(seated[0], seated[1], seated[2]);
                FACING.put(chairs[i], place.yaw(Ferris.seatYaw(seat)));
                // Remember the seat the player is on.
                if (mc.player != null && mc.player.getVehicle() == chair) {
                    rideCore = e.getKey();
                    ridePlace = place;
                    rideView = view;
                    rideIndex = i;
                }
            }
        }
        look(mc);
    }

    /** Using a free seat in the rider's own car asks the server to move the rider there. */
    static void onUse(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        if (!event.isUseItem()) return;
        // Only a player who is already seated on a wheel can switch seats.
        if (rideIndex < 0 || mc.player == null || mc.level == null || rideView == null || rideView.state == null) return;
        int car = rideIndex / 4;
        double turn = rideView.motion().angle(mc.level.getGameTime());
        Vec3 eye = mc.gameRenderer.getMainCamera().getPosition();
        Vec3 reach = eye.add(mc.player.getViewVector(1f).scale(REACH));
        int best = -1;
        double nearest = Double.MAX_VALUE;
        for (int seat = 0; seat < 4; seat++) {
            int i = car * 4 + seat;
            // Only free seats other than the rider's own are candidates.
            if (i == rideIndex || rideView.state.chairs()[i] != 0) continue; // own or taken seat
            double[] s = Ferris.seat(seat);
            double[] c = Ferris.inCar(turn, car, rideView.swing(car, 1), s[0], s[1], s[2]);
            double[] at = ridePlace.point(0.5 + c[0], 0.5 + c[1], 0.5 + c[2]);
            AABB box = new AABB(at[0] - SEAT_HALF, at[1] - SEAT_BELOW, at[2] - SEAT_HALF, at[0] + SEAT_HALF, at[1] + SEAT_ABOVE, at[2] + SEAT_HALF);
            // A ray that misses the box counts as infinitely far, so that seat is never picked.
            double far = box.clip(eye, reach).map(hit -> hit.distanceToSqr(eye)).orElse(Double.MAX_VALUE);
            if (far < nearest) { nearest = far; best = seat; }
        }
        if (best < 0) return;
        // Action 1 with the seat index asks to move within the same car; the server decides.
        PacketDistributor.sendToServer(new CasinoNet.Act(rideCore, 1, best, 0L));
        // The use is consumed so no item use or arm swing happens.
        event.setCanceled(true);
        event.setSwingHand(false);
    }

    /** Turns the player to the seat's facing when first seated, then keeps their look within LOOK degrees of it. */
    private static void look(Minecraft mc) {
        Player player = mc.player;
        Entity seat = player == null ? null : player.getVehicle();
        Float facing = seat == null ? null : FACING.get(seat.getId());
        if (facing == null) { ownSeat = -1; return; }
        // Both values are set to the facing so the turn snaps without interpolating into place.
        if (ownSeat != seat.getId() || ownFacing != facing) { // new seat or facing: snap to it
            ownSeat = seat.getId();
            ownFacing = facing;
            player.setYRot(facing);
            player.yRotO = facing;
            return;
        }
        // Wrapping keeps the offset within -180..180, so LOOK clamps it correctly across the 360
        // boundary.
        float off = Mth.clamp(Mth.wrapDegrees(player.getYRot() - facing), -LOOK, LOOK);
        player.setYRot(facing + off);
    }

    /** Turns a seated player's body to the seat's facing; false when the player isn't on a wheel seat. */
    static boolean face(Player player) {
        Entity seat = player.getVehicle();
        Float facing = seat == null ? null : FACING.get(seat.getId());
        if (facing == null) return false;
        // Both body rotations are set, so the body does not lag behind between frames.
        player.yBodyRot = facing;
        player.yBodyRotO = facing;
        return true;
    }
}
