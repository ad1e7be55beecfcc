package com.telvivel.mod.mixin;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Read the client's pending click count for a binding (KeyMapping.clickCount is private with no getter). */
@Mixin(KeyMapping.class)
public interface KeyMappingAccessor {
    /**
     * Generated getter and setter for the private field; the string must match the field name.
     */
    @Accessor("clickCount")
    int prime$getClickCount();

    @Accessor("clickCount")
    void prime$setClickCount(int value);
}
