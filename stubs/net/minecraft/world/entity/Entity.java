// Stand-in for Minecraft's Entity: position, rotation, size and motion, held in plain fields
// that the start or a test sets. It simulates nothing.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static int nextId;

    private final EntityType<?> type;
    private Level level;
    private int id = ++nextId;
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    public int tickCount;
    private boolean removed;
    private boolean onGround;
    protected float width = 0.6F;
    protected float height = 1.8F;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }

    public Level level() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public Vec3 position() { return position; }

    public double getX() { return position.x; }

    public double getY() { return position.y; }

    public double getZ() { return position.z; }

    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }

    public void setPos(Vec3 pos) { position = pos; }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (getX() - xo) * partialTick, yo + (getY() - yo) * partialTick, zo + (getZ() - zo) * partialTick);
    }

    public float getBbWidth() { return width; }

    public float getBbHeight() { return height; }

    public float getEyeHeight() { return height * 0.85F; }

    public Vec3 getEyePosition() { return position.add(0, getEyeHeight(), 0); }

    public Vec3 getEyePosition(float partialTick) { return getPosition(partialTick).add(0, getEyeHeight(), 0); }

    public AABB getBoundingBox() {
        return new AABB(getX() - width / 2, getY(), getZ() - width / 2, getX() + width / 2, getY() + height, getZ() + width / 2);
    }

    public float getYRot() { return yRot; }

    public void setYRot(float yRot) { this.yRot = yRot; }

    public float getXRot() { return xRot; }

    public void setXRot(float xRot) { this.xRot = xRot; }

    public float getViewYRot(float partialTick) { return partialTick == 1.0F ? yRot : yRotO + (yRot - yRotO) * partialTick; }

    public float getViewXRot(float partialTick) { return partialTick == 1.0F ? xRot : xRotO + (xRot - xRotO) * partialTick; }

    public Vec3 getLookAngle() { return getViewVector(1.0F); }

    public Vec3 getViewVector(float partialTick) { return Vec3.directionFromRotation(getViewXRot(partialTick), getViewYRot(partialTick)); }

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }

    public boolean onGround() { return onGround; }

    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    public boolean isRemoved() { return removed; }

    /**
     * Only raises the flag in this stub. Minecraft's discard removes the entity with a DISCARDED
     * reason and tells the level's entity callback.
     */
    public void discard() { removed = true; }

    public boolean isAlive() { return !removed; }

    public boolean isSpectator() { return false; }

    public boolean isPassenger() { return vehicle != null; }

    public Entity getVehicle() { return vehicle; }

    private Entity vehicle;

    public double distanceToSqr(Entity e) { return position.distanceToSqr(e.position); }

    public double distanceToSqr(Vec3 v) { return position.distanceToSqr(v); }

    public double distanceToSqr(double x, double y, double z) { return position.distanceToSqr(x, y, z); }

    public float distanceTo(Entity e) { return (float) position.distanceTo(e.position); }

    /**
     * Only counts ticks in this stub. Minecraft's tick runs baseTick, which among much else copies
     * the rotation into yRotO and xRotO.
     */
    public void tick() { tickCount++; }

    private net.minecraft.network.chat.Component customName;

    public net.minecraft.network.chat.Component getCustomName() { return customName; }

    public void setCustomName(net.minecraft.network.chat.Component name) { customName = name; }

    private final net.minecraft.nbt.CompoundTag persistentData = new net.minecraft.nbt.CompoundTag();

    /** NeoForge's per-entity free-form data. */
    public net.minecraft.nbt.CompoundTag getPersistentData() { return persistentData; }

    public boolean hasCustomName() { return customName != null; }

    private boolean customNameVisible;

    public boolean isCustomNameVisible() { return customNameVisible; }

    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }

    private boolean invisible;

    public boolean isInvisible() { return invisible; }

    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }

    /** Moves by the given offset (no collision in the stand-in level). */
    public void move(MoverType type, Vec3 by) { setPos(position.add(by)); }

    private boolean shiftKeyDown;
    private boolean sprinting;

    public boolean isShiftKeyDown() { return shiftKeyDown; }

    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }

    public boolean isSwimming() { return swimming; }

    public boolean isUnderWater() { return underWater; }

    /** The synced values, defined by defineSynchedData when the entity is made. */
    protected final net.minecraft.network.syncher.SynchedEntityData entityData = makeEntityData();

    protected final net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.create();

    public boolean horizontalCollision;

    public boolean noPhysics;

    private boolean inWater;

    private boolean underWater;

    private boolean swimming;

    private Pose pose = Pose.STANDING;

    private net.minecraft.network.syncher.SynchedEntityData makeEntityData() {
        net.minecraft.network.syncher.SynchedEntityData.Builder builder = new net.minecraft.network.syncher.SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        return builder.build();
    }

    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {}

    public void onSyncedDataUpdated(net.minecraft.network.syncher.EntityDataAccessor<?> accessor) {}

    public net.minecraft.network.syncher.SynchedEntityData getEntityData() { return entityData; }

    public net.minecraft.util.RandomSource getRandom() { return random; }

    public net.minecraft.network.chat.Component getName() {
        return customName != null ? customName : net.minecraft.network.chat.Component.translatable(type.getDescriptionId());
    }

    public net.minecraft.core.BlockPos blockPosition() { return net.minecraft.core.BlockPos.containing(getX(), getY(), getZ()); }

    public double getEyeY() { return getY() + getEyeHeight(); }

    public boolean isCrouching() { return pose == Pose.CROUCHING; }

    public boolean isInWater() { return inWater; }

    public void setUnderWater(boolean underWater) { this.underWater = underWater; }

    public void setSwimming(boolean swimming) { this.swimming = swimming; }

    public Pose getPose() { return pose; }

    /** What the entity looks at within the distance: the first block the view ray meets. */
    public net.minecraft.world.phys.HitResult pick(double distance, float partialTick, boolean hitFluids) {
        Vec3 from = getEyePosition(partialTick);
        Vec3 to = from.add(getViewVector(partialTick).scale(distance));
        return level.clip(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.OUTLINE,
                hitFluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }

    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) { return false; }

    public EntityDimensions getDefaultDimensions(Pose pose) { return EntityDimensions.scalable(type.getWidth(), type.getHeight()); }

    public EntityDimensions getDimensions(Pose pose) { return getDefaultDimensions(pose); }

    /** Takes the size of the current pose's dimensions. */
    public void refreshDimensions() {
        // Only width and height change in this stub. Minecraft's refreshDimensions also takes the
        // eye height the dimensions give; here it stays 0.85 of the height.
        EntityDimensions dimensions = getDimensions(getPose());
        width = dimensions.width();
        height = dimensions.height();
    }

    public boolean isPickable() { return false; }

    public boolean isPushable() { return false; }

    public boolean isAttackable() { return true; }

    protected void doPush(Entity entity) {}

    public AABB getBoundingBoxForCulling() { return getBoundingBox(); }

    protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {}

    protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {}

    public void recreateFromPacket(net.minecraft.network.protocol.game.ClientboundAddEntityPacket packet) {
        setId(packet.getId());
        setUUID(packet.getUUID());
        // Only id, uuid and position are copied in this stub. Minecraft places the entity with
        // moveTo, which also sets xo, yo, zo and xOld, yOld, zOld, and it takes rotation from the
        // packet.
        setPos(packet.getX(), packet.getY(), packet.getZ());
    }

    public void onClientRemoval() {}

    public net.neoforged.neoforge.entity.PartEntity<?>[] getParts() { return null; }

    /**
     * Only removal counts in this stub. Minecraft also honours the entity's invulnerable flag,
     * except for damage that bypasses it.
     */
    public boolean isInvulnerableTo(net.minecraft.world.damagesource.DamageSource source) { return removed; }

    private final java.util.List<Entity> passengers = new java.util.ArrayList<>();

    /** The entities riding this one. */
    public java.util.List<Entity> getPassengers() { return passengers; }

    /** Drawn even when its box is out of view. */
    public boolean noCulling;

    /** A mouse turn: 0.15 degrees a count, the pitch held between -90 and 90. */
    public void turn(double yRot, double xRot) {
        float dx = (float) xRot * 0.15F;
        float dy = (float) yRot * 0.15F;
        setXRot(net.minecraft.util.Mth.clamp(getXRot() + dx, -90.0F, 90.0F));
        setYRot(getYRot() + dy);
        xRotO += dx;
        yRotO += dy;
        // The vehicle is not told of the turn in this stub, unlike Minecraft, which ends turn by
        // calling onPassengerTurned on the vehicle while riding.
        xRotO = net.minecraft.util.Mth.clamp(xRotO, -90.0F, 90.0F);
    }

    public float fallDistance;
    private boolean noGravity;

    public boolean isNoGravity() { return noGravity; }

    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }

    public EntityAttachments getAttachments() { return new EntityAttachments(getBbWidth(), getBbHeight()); }
}
