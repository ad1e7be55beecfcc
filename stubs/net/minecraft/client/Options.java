// Stand-in for Minecraft's Options: the client settings the mod reads, at the game's defaults.
package net.minecraft.client;

public class Options {
    /** F1: the HUD is hidden. */
    public boolean hideGui;
    /**
     * Only this mapping and keyUse go into keyMappings; the mappings declared further down
     * register with KeyMapping but stay out of that array, unlike the game's list of every
     * mapping.
     */
    public final KeyMapping keyAttack = new KeyMapping("key.attack", com.mojang.blaze3d.platform.InputConstants.Type.MOUSE, 0, "key.categories.gameplay");
    public final KeyMapping keyUse = new KeyMapping("key.use", com.mojang.blaze3d.platform.InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    /** Every key mapping, the game's and the mods' (as the game lists them after registration). */
    public KeyMapping[] keyMappings = new KeyMapping[] {keyAttack, keyUse};
    /** How many times the options were saved. */
    public int saves;

    /**
     * This only counts the call, while the game writes the options to its options file.
     */
    public void save() { saves++; }

    public final KeyMapping keySprint = new KeyMapping("key.sprint", com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM, org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_CONTROL, "key.categories.movement");
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM, org.lwjgl.glfw.GLFW.GLFW_KEY_E, "key.categories.inventory");
    public final KeyMapping keyPickItem = new KeyMapping("key.pickItem", com.mojang.blaze3d.platform.InputConstants.Type.MOUSE, 2, "key.categories.gameplay");
    public final KeyMapping keyDrop = new KeyMapping("key.drop", com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM, org.lwjgl.glfw.GLFW.GLFW_KEY_Q, "key.categories.inventory");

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
    /**
     * Nothing in this stub fills this map, so every category reads full volume, while the game
     * keeps a stored volume option for each category.
     */
    private final java.util.Map<net.minecraft.sounds.SoundSource, Float> soundVolumes = new java.util.EnumMap<>(net.minecraft.sounds.SoundSource.class);

    /** A sound category's volume, 0 to 1 (1 unless set). */
    public float getSoundSourceVolume(net.minecraft.sounds.SoundSource source) { return soundVolumes.getOrDefault(source, 1.0F); }

    private final OptionInstance<Double> entityDistanceScaling = new OptionInstance<>(1.0);

    /** The entity distance slider: 1.0 is the game's default reach. */
    public OptionInstance<Double> entityDistanceScaling() { return entityDistanceScaling; }

    public final KeyMapping keyUp = new KeyMapping("key.forward", com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM, org.lwjgl.glfw.GLFW.GLFW_KEY_W, "key.categories.movement");
    public final KeyMapping keyLeft = new KeyMapping("key.left", com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM, org.lwjgl.glfw.GLFW.GLFW_KEY_A, "key.categories.movement");
    public final KeyMapping keyDown = new KeyMapping("key.back", com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM, org.lwjgl.glfw.GLFW.GLFW_KEY_S, "key.categories.movement");
    public final KeyMapping keyRight = new KeyMapping("key.right", com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM, org.lwjgl.glfw.GLFW.GLFW_KEY_D, "key.categories.movement");
    public final KeyMapping keyJump = new KeyMapping("key.jump", com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM, org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE, "key.categories.movement");

    public final KeyMapping keyCommand = new KeyMapping("key.command", com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM, org.lwjgl.glfw.GLFW.GLFW_KEY_SLASH, "key.categories.multiplayer");
    public final KeyMapping keyScreenshot = new KeyMapping("key.screenshot", com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM, org.lwjgl.glfw.GLFW.GLFW_KEY_F2, "key.categories.misc");
    public final KeyMapping keyFullscreen = new KeyMapping("key.fullscreen", com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM, org.lwjgl.glfw.GLFW.GLFW_KEY_F11, "key.categories.misc");
    public final KeyMapping keyPlayerList = new KeyMapping("key.playerlist", com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM, org.lwjgl.glfw.GLFW.GLFW_KEY_TAB, "key.categories.multiplayer");

    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);

    /** The render distance in chunks. */
    public OptionInstance<Integer> renderDistance() { return renderDistance; }

    private final OptionInstance<Integer> mipmapLevels = new OptionInstance<>(4);

    public OptionInstance<Integer> mipmapLevels() { return mipmapLevels; }

    private final OptionInstance<Integer> guiScale = new OptionInstance<>(0);

    /** The GUI scale: 0 is automatic. */
    public OptionInstance<Integer> guiScale() { return guiScale; }

    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);

    public OptionInstance<ParticleStatus> particles() { return particles; }
}
