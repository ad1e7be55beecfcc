package com.telvivel.mod.combat.fx;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/**
 * Armour that draws itself: its client extensions give it its own renderer, which draws into its
 * own buffers rather than through the armour layer's model. The type sheen re-draws the layer's
 * model, so it skips these pieces; the sheen would cover a shape that is not drawn.
 */
public final class OwnBufferArmor {
    private OwnBufferArmor() {}

    public static boolean is(ItemStack stack) {
        // An empty stack is never own-buffer armour. Any piece whose client extensions give a
        // custom renderer is.
        return !stack.isEmpty() && IClientItemExtensions.of(stack).getCustomRenderer() != null;
    }
}
