// Stand-in for Minecraft's Player.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;

    protected Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.profile = profile;
        setUUID(profile.getId());
    }

    public GameProfile getGameProfile() { return profile; }

    private final Inventory inventory = new Inventory();

    public Inventory getInventory() { return inventory; }

    public String getScoreboardName() { return profile.getName(); }

    /** The player's own inventory screen's menu, with what the cursor carries. */
    public final net.minecraft.world.inventory.InventoryMenu inventoryMenu = new net.minecraft.world.inventory.InventoryMenu();

    /** The game mode is creative; the start or a test sets it. */
    public boolean creative;

    public boolean isCreative() { return creative; }

    public net.minecraft.network.chat.Component getName() {
        return net.minecraft.network.chat.Component.literal(profile.getName());
    }

    public void displayClientMessage(net.minecraft.network.chat.Component message, boolean actionBar) {
        sentMessages.add(message);
    }

    /** What displayClientMessage showed, in order. */
    public final java.util.List<net.minecraft.network.chat.Component> sentMessages = new java.util.ArrayList<>();

    private final Abilities abilities = new Abilities();

    public Abilities getAbilities() { return abilities; }

    /** Which skin layers (hat, jacket, sleeves, trousers, cape) the player shows, one bit each. */
    protected static final net.minecraft.network.syncher.EntityDataAccessor<Byte> DATA_PLAYER_MODE_CUSTOMISATION =
            net.minecraft.network.syncher.SynchedEntityData.defineId(Player.class, net.minecraft.network.syncher.EntityDataSerializers.BYTE);

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_PLAYER_MODE_CUSTOMISATION, (byte) 0);
    }
}
