/*
 * Runs after KeyboardInput has read the keys each tick and rewrites the result it left behind.
 * Inverted controls first mirror both impulses and the four direction flags. Then any active hold
 * zeroes all movement, and because the freeze comes after the swap, a player who is both inverted
 * and held ends up motionless.
 */
package com.telvivel.mod.mixin;

import com.telvivel.mod.combat.boss.KingHeld;
import com.telvivel.mod.combat.boss.PlayerFloor;
import com.telvivel.mod.combat.boss.PlayerLock;
import com.telvivel.mod.cutscene.AscensionCutscene;
import com.telvivel.mod.cutscene.DuelCutscene;
import com.telvivel.mod.cutscene.theater.WickTheater;

import net.minecraft.client.player.KeyboardInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardInput.class)
public abstract class KeyboardInputCutsceneMixin {

    @Inject(method = "tick", at = @At("TAIL"))
    private void prime$holdStill(boolean usingSneaking, float power, CallbackInfo ci) {
        KeyboardInput self = (KeyboardInput) (Object) this;
        // inverted controls: mirror the movement so forward and back swap, as do
        // left and right
        if (PlayerLock.isLocalInverted()) {
            // The impulses and the direction flags are separate outputs, so both are flipped to
            // keep them in agreement.
            self.forwardImpulse = -self.forwardImpulse;
            self.leftImpulse = -self.leftImpulse;
            boolean fwd = self.up;
            self.up = self.down;
            self.down = fwd;
            boolean side = self.left;
            self.left = self.right;
            self.right = side;
        }

        // a cutscene, theater or boss effect holding the player freezes all movement
        boolean held = AscensionCutscene.isHeld() || DuelCutscene.isHeld()
                || WickTheater.isActive() || KingHeld.isLocalHeld()
                || PlayerFloor.isLocalDown() || PlayerLock.isLocalHeldStill();
        if (!held) {
            return;
        }

        // Clearing jumping and shiftKeyDown as well stops jumping and sneaking, not just walking.
        self.forwardImpulse = 0.0F;
        self.leftImpulse = 0.0F;
        self.up = false;
        self.down = false;
        self.left = false;
        self.right = false;
        self.jumping = false;
        self.shiftKeyDown = false;
    }
}
