// Stand-in for Pixelmon's battle animation action with a client side.
package com.pixelmonmod.pixelmon.api.battles.animation.client;

import com.pixelmonmod.pixelmon.api.battles.animation.action.BattleAnimationAction;

public interface ClientBackedBattleAnimationAction extends BattleAnimationAction {
    ClientBattleAnimationPlayback play(ClientBattleAnimationContext ctx);
}
