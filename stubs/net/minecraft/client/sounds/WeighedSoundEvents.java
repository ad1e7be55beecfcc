// Stand-in for Minecraft's WeighedSoundEvents: the sounds an event can play.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.resources.ResourceLocation;

public class WeighedSoundEvents {
    private final ResourceLocation location;
    private final String subtitle;
    public final List<Sound> sounds = new ArrayList<>();

    public WeighedSoundEvents(ResourceLocation location, String subtitle) {
        this.location = location;
        this.subtitle = subtitle;
    }

    /**
     * Keeps no weights, unlike Minecraft, which picks among sounds by weight.
     */
    public void addSound(Sound sound) {
        sounds.add(sound);
    }
}
