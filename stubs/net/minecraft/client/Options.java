// Stand-in for Minecraft's Options: the client settings the mod reads, at the game's defaults.
package net.minecraft.client;

public class Options {
    /** F1: the HUD is hidden. */
    public boolean hideGui;
    public final KeyMapping keyAttack = new KeyMapping("key.attack", com.mojang.blaze3d.platform.InputConstants.Type.MOUSE, 0, "key.categories.gameplay");
    public final KeyMapping keyUse = new KeyMapping("key.use", com.mojang.blaze3d.platform.InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    /** Every key mapping, the game's and the mods' (as the game lists them after registration). */
    public KeyMapping[] keyMappings = new KeyMapping[] {keyAttack, keyUse};
    /** How many times the options were saved. */
    public int saves;

    public void save() { saves++; }

    private final OptionInstance<net.minecraft.world.entity.player.ChatVisiblity> chatVisibility = new OptionInstance<>(net.minecraft.world.entity.player.ChatVisiblity.FULL);

    public OptionInstance<net.minecraft.world.entity.player.ChatVisiblity> chatVisibility() { return chatVisibility; }
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);

    public OptionInstance<Integer> fov() { return fov; }

    private CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType getCameraType() { return cameraType; }

    public void setCameraType(CameraType type) { cameraType = type; }

    public final KeyMapping keyShift = new KeyMapping("key.sneak", com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM, org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_SHIFT, "key.categories.movement");
    public final KeyMapping keyChat = new KeyMapping("key.chat", com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM, org.lwjgl.glfw.GLFW.GLFW_KEY_T, "key.categories.multiplayer");
    public final KeyMapping keyTogglePerspective = new KeyMapping("key.togglePerspective", com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM, org.lwjgl.glfw.GLFW.GLFW_KEY_F5, "key.categories.misc");
    private final java.util.Map<net.minecraft.sounds.SoundSource, Float> soundVolumes = new java.util.EnumMap<>(net.minecraft.sounds.SoundSource.class);

    /** A sound category's volume, 0 to 1 (1 unless set). */
    public float getSoundSourceVolume(net.minecraft.sounds.SoundSource source) { return soundVolumes.getOrDefault(source, 1.0F); }

    public void setSoundSourceVolume(net.minecraft.sounds.SoundSource source, float volume) { soundVolumes.put(source, volume); }
}
