package com.telvivel.mod.movefx;

import com.pixelmonmod.pixelmon.client.ClientProxy;
import com.pixelmonmod.pixelmon.client.camera.CameraEntity;
import com.pixelmonmod.pixelmon.client.camera.CameraMode;
import com.pixelmonmod.pixelmon.client.camera.movement.PlayerControlledMovement;
import com.pixelmonmod.pixelmon.client.gui.battles.ClientBattleManager;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Puts Pixelmon's battle camera back behind the player's Pokémon once battle animations finish.
 *
 * <p>On the tick the last battle animation ends, while the player is battling (not spectating) and
 * the camera is in battle mode, this makes sure the game renders through the battle camera, points
 * it at the player's Pokémon and restores player-controlled orbit. It does nothing when the player
 * has free movement during battle, and any failure is swallowed so it never breaks the client tick.
 */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class BattleCameraLock {

    /**
     * Animation state from the previous tick, used to spot the tick where animations stop. It is
     * cleared whenever there is no world, player or battle manager, so no false edge fires
     * afterward.
     */
    private static boolean wasAnimating;

    private BattleCameraLock() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            wasAnimating = false;
            return;
        }
        // While paused, the previous state is kept, so an animation ending during a pause is still
        // seen on the first unpaused tick.
        if (mc.isPaused()) {
            return;
        }
        // Any Throwable from the battle manager or camera is caught, because this runs every
        // client tick.
        try {
            hold(mc);
        } catch (Throwable t) {
            // never let a failure here break the client tick
        }
    }

    private static void hold(Minecraft mc) {
        ClientBattleManager manager = ClientProxy.battleManager;
        if (manager == null) {
            wasAnimating = false;
            return;
        }
        boolean animating = manager.hasActiveBattleAnimations();
        // Act only on the tick an animation ends, so Pixelmon's own animations are left alone.
        boolean justEnded = wasAnimating && !animating;
        // Updated before the camera checks below, so a tick rejected by them does not trigger
        // again on the next tick.
        wasAnimating = animating;
        if (!justEnded) {
            return;
        }

        CameraEntity camera = ClientProxy.camera;
        // Acts only on a live camera in battle mode. Other camera modes are left alone.
        if (camera == null || camera.isRemoved() || camera.mode != CameraMode.Battle) {
            return;
        }
        if (!manager.isBattling() || manager.battleEnded() || manager.isSpectating) {
            return;
        }
        if (manager.freeToMoveDuringBattle) {
            return; // the player asked for free movement
        }

        // make sure the game is rendering through the battle camera entity
        if (mc.getCameraEntity() != camera) {
            manager.setViewEntity(camera);
        }

        if (manager.getUserPokemon() != null) {
            manager.setCameraToPixelmon(); // put the camera behind our Pokémon
        }

        // If something replaced the camera's movement, put it back into player-controlled orbit.
        if (!(camera.getMovement() instanceof PlayerControlledMovement)) {
            PlayerControlledMovement orbit = new PlayerControlledMovement(mc.level, camera);
            orbit.applyInitialPosition(camera.position());
            camera.setMovement(orbit);
        }
    }
}
