// Stand-in for Minecraft's built-in music: the menu track and the in-game track.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class Musics {
    public static final Music MENU = new Music(Holder.direct(SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("music.menu"))), 20, 600, true);
    public static final Music GAME = new Music(Holder.direct(SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("music.game"))), 12000, 24000, false);

    private Musics() {}
}
