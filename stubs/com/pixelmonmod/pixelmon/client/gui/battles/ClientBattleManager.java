// Stand-in for Pixelmon's client battle manager: the battle's state in plain fields that a test sets,
// the camera calls kept, and the battle animations playing (ticked each client tick through ClientProxy).
package com.pixelmonmod.pixelmon.client.gui.battles;

import com.pixelmonmod.pixelmon.api.battles.animation.client.ClientBattleAnimationPlayback;
import com.pixelmonmod.pixelmon.entities.pixelmon.PixelmonEntity;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.Entity;

public class ClientBattleManager {
    public PixelmonClientData[] displayedEnemyPokemon;
    public boolean isSpectating;
    public boolean freeToMoveDuringBattle;
    public boolean battling;
    public boolean ended;
    public PixelmonEntity userPokemon;
    /** The battle animation playbacks still running. */
    public final List<ClientBattleAnimationPlayback> animations = new ArrayList<>();
    /** What the camera was last pointed through and at. */
    public Entity viewEntity;
    public boolean cameraOnPokemon;

    public boolean hasActiveBattleAnimations() { return !animations.isEmpty(); }

    /** One client tick of the running animations; finished ones are dropped. */
    public void tickAnimations() {
        animations.removeIf(p -> {
            p.tick();
            return p.isFinished();
        });
    }

    public boolean isBattling() { return battling; }

    public boolean battleEnded() { return ended; }

    public PixelmonEntity getUserPokemon() { return userPokemon; }

    public void setViewEntity(Entity entity) { viewEntity = entity; }

    public void setCameraToPixelmon() { cameraOnPokemon = true; }

    /** Ticks since the player last picked; the pick screen waits on it. */
    int ticksSincePicked;
    public boolean picking;
    public boolean cameraOnPlayer;

    /** Whether this Pokémon may mega evolve now: it holds its stone. */
    public boolean canMegaEvolve(PixelmonClientData pokemon) {
        return pokemon != null && pokemon.holdsMegaItem;
    }

    /** The user's Pokémon the camera mode looks at (every mode here looks at the one out). */
    public PixelmonEntity getUserPokemon(com.pixelmonmod.pixelmon.client.camera.CameraMode mode) {
        return getUserPokemon();
    }

    /** A move pick starts: the camera goes back to the player and the pick wait restarts. */
    public void startPicking(boolean reset) {
        picking = true;
        setCameraToPlayer();
        ticksSincePicked = 20;
    }

    public void setCameraToPlayer() {
        cameraOnPlayer = true;
        cameraOnPokemon = false;
    }

    public int ticksSincePicked() { return ticksSincePicked; }

    public PixelmonClientData[] displayedOurPokemon;
    public PixelmonClientData[] displayedAllyPokemon;
}
