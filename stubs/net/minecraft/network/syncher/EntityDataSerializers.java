// Stand-in for Minecraft's EntityDataSerializers: the kinds of synced value, each with its copy rule.
package net.minecraft.network.syncher;

import net.minecraft.nbt.CompoundTag;

public class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> BYTE = v -> v;
    public static final EntityDataSerializer<Integer> INT = v -> v;
    public static final EntityDataSerializer<Float> FLOAT = v -> v;
    public static final EntityDataSerializer<String> STRING = v -> v;
    public static final EntityDataSerializer<Boolean> BOOLEAN = v -> v;
    public static final EntityDataSerializer<CompoundTag> COMPOUND_TAG = CompoundTag::copy;
}
