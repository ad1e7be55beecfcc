// Stand-in for Minecraft's SoundEvent: a sound id with its range.
package net.minecraft.sounds;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;
    private final Optional<Float> fixedRange;

    private SoundEvent(ResourceLocation location, Optional<Float> fixedRange) {
        this.location = location;
        this.fixedRange = fixedRange;
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) {
        return new SoundEvent(location, Optional.empty());
    }

    public ResourceLocation getLocation() { return location; }

    @Override
    public String toString() { return location.toString(); }
}
