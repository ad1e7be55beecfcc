package com.telvivel.mod.combat.boss.geo;

import com.telvivel.mod.combat.fx.SiegeFlight;
import com.telvivel.mod.combat.fx.SiegeFx;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * A siege shot in flight: follows a {@link SiegeFlight} arc from its spawn point to the synched
 * landing point and bursts at the end.
 *
 * <p>The synched state is {@code TYPE}, the {@code LAND_*} terminus, {@code LAUNCH_TICK} and
 * {@code FLIGHT_TICKS}; a late joiner starts mid-flight.
 */
public class SiegeShotEntity extends Entity {

    /**
     * The spawn position plus these six values are everything the client needs to rebuild the arc
     * on its own.
     */
    private static final EntityDataAccessor<String> TYPE = SynchedEntityData.defineId(SiegeShotEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Float> LAND_X = SynchedEntityData.defineId(SiegeShotEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> LAND_Y = SynchedEntityData.defineId(SiegeShotEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> LAND_Z = SynchedEntityData.defineId(SiegeShotEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> LAUNCH_TICK = SynchedEntityData.defineId(SiegeShotEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> FLIGHT_TICKS = SynchedEntityData.defineId(SiegeShotEntity.class, EntityDataSerializers.INT);

    private SiegeFlight flight;
    /** Ticks already flown when this body first existed - late join to the middle of the flight. */
    private double flownAtStart;
    private int startTick;
    private boolean burst;
    /** Id of the thrower, carried in the spawn packet's data field. */
    private int siegeId;
    private Entity siege;

    public SiegeShotEntity(EntityType<? extends SiegeShotEntity> type, Level level) {
        super(type, level);
        // With physics off, the body follows the arc exactly and nothing pushes it.
        noPhysics = true;
    }

    @Override
    public void recreateFromPacket(ClientboundAddEntityPacket packet) {
        super.recreateFromPacket(packet);
        // The packet's data int holds the thrower's entity id, looked up when the flight begins.
        this.siegeId = packet.getData();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // The defaults are placeholders; a flight length of zero marks the data as not yet synced.
        builder.define(TYPE, "normal");
        builder.define(LAND_X, 0f);
        builder.define(LAND_Y, 0f);
        builder.define(LAND_Z, 0f);
        builder.define(LAUNCH_TICK, 0);
        builder.define(FLIGHT_TICKS, 0);
    }

    @Override
    public void tick() {
        // The flight starts once the synched flight length has arrived.
        if (flight == null && !begin()) {
            return;
        }
        if (burst) {
            return; // nothing left to travel
        }
        // The position comes from elapsed ticks, not accumulated motion, so a late joiner lands on
        // the same arc.
        double s = flight.progress(flown(0f));
        setPos(flight.x(s), flight.y(s), flight.z(s));
        // Values of 1 or more mean the arc is done; burst() guards itself, so reaching it twice
        // does nothing.
        if (s >= 1.0) {
            burst();
        }
    }

    @Override
    public void onClientRemoval() {
        // Removed while still flying: the burst plays out instead of the shot vanishing mid-air.
        if (flight != null && !burst) {
            // burstProgress, not progress, sets where the early burst appears along the arc.
            double s = flight.burstProgress(flown(0f));
            setPos(flight.x(s), flight.y(s), flight.z(s));
            burst();
        }
    }

    /** Reads the synched shot data and starts the local flight and effects. */
    private boolean begin() {
        int ticks = entityData.get(FLIGHT_TICKS);
        if (ticks <= 0) {
            return false; // not synced yet; try again next tick
        }
        // Game time minus launch tick gives the ticks flown before this client saw the shot; for
        // example, time 1000, launch 994 and 20 ticks gives 6 flown.
        double flown = level().getGameTime() - entityData.get(LAUNCH_TICK);
        // Out-of-range elapsed time starts the flight from the beginning.
        flownAtStart = flown >= 0 && flown < ticks ? flown : 0.0;
        // tickCount at this moment is the start point that flown() counts local ticks from.
        startTick = tickCount;
        // May be null if the thrower isn't loaded here; thrownLive() then reports true.
        this.siege = level().getEntity(siegeId);
        // The arc starts from the current position, which is the spawn point because nothing has
        // moved the body yet.
        this.flight = new SiegeFlight(getX(), getY(), getZ(),
                entityData.get(LAND_X), entityData.get(LAND_Y), entityData.get(LAND_Z), ticks);
        SiegeFx.launch(this);
        return true;
    }

    private void burst() {
        if (burst) return;
        burst = true;
        SiegeFx.burst(this);
    }

    /** Fractional ticks flown since launch. */
    public double flown(float partialTick) {
        // Example: joined at 6 flown, 3 local ticks later, partial 0.5 gives 9.5.
        return flownAtStart + (tickCount - startTick) + partialTick;
    }

    public SiegeFlight flight() {
        return flight;
    }

    /** True when this body existed from (nearly) the start of the flight. */
    public boolean seenFromLaunch() {
        // Allows up to two ticks of sync delay before the shot counts as a late join.
        return flownAtStart <= 2;
    }

    public boolean hasBurst() {
        return burst;
    }

    /** False once the known thrower is no longer alive. */
    public boolean thrownLive() {
        return siege == null || siege.isAlive();
    }

    public String typeId() {
        return entityData.get(TYPE);
    }

    public double landX() {
        return entityData.get(LAND_X);
    }

    public double landY() {
        return entityData.get(LAND_Y);
    }

    public double landZ() {
        return entityData.get(LAND_Z);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
