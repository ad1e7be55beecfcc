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
}
