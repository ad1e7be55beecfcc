// Stand-in for Minecraft's Level: its dimension, time and registries.
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>(net.minecraft.resources.ResourceLocation.withDefaultNamespace("dimension"), net.minecraft.resources.ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = new ResourceKey<>(net.minecraft.resources.ResourceLocation.withDefaultNamespace("dimension"), net.minecraft.resources.ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = new ResourceKey<>(net.minecraft.resources.ResourceLocation.withDefaultNamespace("dimension"), net.minecraft.resources.ResourceLocation.withDefaultNamespace("the_end"));

    public final RandomSource random = RandomSource.create();
    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private long gameTime;

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean clientSide) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.isClientSide = clientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }

    public RegistryAccess registryAccess() { return registryAccess; }

    public RandomSource getRandom() { return random; }

    public long getGameTime() { return gameTime; }

    public void setGameTime(long time) { gameTime = time; }

    public boolean isClientSide() { return isClientSide; }

    private final java.util.Map<Long, net.minecraft.world.level.block.state.BlockState> blocks = new java.util.HashMap<>();

    /** The block a test or the start placed at a position; air elsewhere. */
    public net.minecraft.world.level.block.state.BlockState getBlockState(net.minecraft.core.BlockPos pos) {
        net.minecraft.world.level.block.state.BlockState s = blocks.get(pos.asLong());
        return s != null ? s : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
    }

    /**
     * Ignores the flags and always returns true; Minecraft's setBlock also updates neighbours and
     * light and can refuse a position.
     */
    public boolean setBlock(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags) {
        blocks.put(pos.asLong(), state);
        return true;
    }

    public net.minecraft.world.level.material.FluidState getFluidState(net.minecraft.core.BlockPos pos) {
        // Always empty, whereas Minecraft reads the fluid from the block state there.
        return net.minecraft.world.level.material.FluidState.EMPTY;
    }

    /** The entity with this id; none in a level that keeps no entities. */
    public net.minecraft.world.entity.Entity getEntity(int id) { return null; }

    private long dayTime;

    /** Every particle added, in order. */
    public final java.util.List<net.minecraft.core.particles.ParticleOptions> particlesAdded = new java.util.ArrayList<>();

    /**
     * Every chunk counts as loaded; Minecraft checks its chunk source.
     */
    public boolean hasChunkAt(net.minecraft.core.BlockPos pos) { return true; }

    /**
     * Fixed overworld bounds for every dimension; Minecraft takes them from the dimension type.
     */
    public int getMinBuildHeight() { return -64; }

    /** The build height: 384 blocks up from the bottom. */
    public int getHeight() { return 384; }

    /** One above the highest set block of the column, or the bottom of the world over an empty column. */
    public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored; Minecraft's types differ in which blocks count.
        int top = getMinBuildHeight();
        for (java.util.Map.Entry<Long, net.minecraft.world.level.block.state.BlockState> e : blocks.entrySet()) {
            net.minecraft.core.BlockPos p = net.minecraft.core.BlockPos.of(e.getKey());
            if (p.getX() == x && p.getZ() == z && !e.getValue().isAir()) top = Math.max(top, p.getY() + 1);
        }
        return top;
    }

    public int getMaxBuildHeight() { return 320; }

    /**
     * Always the overworld type, whatever dimension key this level has.
     */
    public net.minecraft.world.level.dimension.DimensionType dimensionType() { return net.minecraft.world.level.dimension.DimensionType.OVERWORLD; }

    public long getDayTime() { return dayTime; }

    public void setDayTime(long time) { dayTime = time; }

    /** The entities in this level; a client level lists those it knows. */
    public Iterable<net.minecraft.world.entity.Entity> entitiesForRendering() { return java.util.List.of(); }

    public java.util.List<? extends net.minecraft.world.entity.player.Player> players() {
        java.util.List<net.minecraft.world.entity.player.Player> players = new java.util.ArrayList<>();
        for (net.minecraft.world.entity.Entity e : entitiesForRendering()) {
            if (e instanceof net.minecraft.world.entity.player.Player p) players.add(p);
        }
        return players;
    }

    public net.minecraft.world.entity.player.Player getPlayerByUUID(java.util.UUID id) {
        for (net.minecraft.world.entity.player.Player p : players()) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public net.minecraft.world.entity.player.Player getNearestPlayer(double x, double y, double z, double distance, boolean creativeOnly) {
        net.minecraft.world.entity.player.Player nearest = null;
        double best = distance < 0 ? Double.MAX_VALUE : distance * distance;
        for (net.minecraft.world.entity.player.Player p : players()) {
            // A true flag keeps only creative players here; Minecraft's same flag instead skips
            // creative players, and both skip spectators.
            if (p.isSpectator() || creativeOnly && !p.isCreative()) continue;
            double d = p.distanceToSqr(x, y, z);
            if (d < best) {
                best = d;
                nearest = p;
            }
        }
        return nearest;
    }

    public java.util.List<net.minecraft.world.entity.Entity> getEntities(net.minecraft.world.entity.Entity except, net.minecraft.world.phys.AABB box) {
        return getEntities(except, box, e -> true);
    }

    public java.util.List<net.minecraft.world.entity.Entity> getEntities(net.minecraft.world.entity.Entity except, net.minecraft.world.phys.AABB box, java.util.function.Predicate<? super net.minecraft.world.entity.Entity> filter) {
        java.util.List<net.minecraft.world.entity.Entity> found = new java.util.ArrayList<>();
        for (net.minecraft.world.entity.Entity e : entitiesForRendering()) {
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(e)) found.add(e);
        }
        return found;
    }

    public <T extends net.minecraft.world.entity.Entity> java.util.List<T> getEntitiesOfClass(Class<T> type, net.minecraft.world.phys.AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public <T extends net.minecraft.world.entity.Entity> java.util.List<T> getEntitiesOfClass(Class<T> type, net.minecraft.world.phys.AABB box, java.util.function.Predicate<? super T> filter) {
        java.util.List<T> found = new java.util.ArrayList<>();
        for (net.minecraft.world.entity.Entity e : entitiesForRendering()) {
            if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) found.add(type.cast(e));
        }
        return found;
    }

    /** Plays nothing: hands the sound to the sound manager, which keeps it. */
    public void playLocalSound(double x, double y, double z, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch, boolean distanceDelay) {
        net.minecraft.client.Minecraft.getInstance().getSoundManager().play(
                new net.minecraft.client.resources.sounds.SimpleSoundInstance(sound, source, volume, pitch, x, y, z));
    }

    public void addParticle(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        // Keeps only the options; the position and speed are dropped.
        particlesAdded.add(particle);
    }

    /** Walks the ray through the set blocks; the first non-air block it enters stops it. */
    public net.minecraft.world.phys.BlockHitResult clip(ClipContext context) {
        net.minecraft.world.phys.Vec3 from = context.getFrom();
        net.minecraft.world.phys.Vec3 to = context.getTo();
        net.minecraft.world.phys.Vec3 step = to.subtract(from);
        // Samples every 1/16 block (a 2-block ray takes 32 steps) and treats non-air cells as full
        // cubes whatever the block and fluid modes; Minecraft walks cells exactly and hits real
        // shapes.
        int steps = Math.max(1, (int) Math.ceil(step.length() * 16));
        net.minecraft.core.BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            net.minecraft.world.phys.Vec3 at = from.add(step.scale((double) i / steps));
            net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.containing(at.x, at.y, at.z);
            if (pos.equals(last)) continue;
            last = pos;
            if (!getBlockState(pos).isAir()) {
                net.minecraft.core.Direction face = net.minecraft.core.Direction.getNearest(-step.x, -step.y, -step.z);
                return new net.minecraft.world.phys.BlockHitResult(at, face, pos, i == 0);
            }
        }
        net.minecraft.core.Direction face = net.minecraft.core.Direction.getNearest(step.x, step.y, step.z);
        return net.minecraft.world.phys.BlockHitResult.miss(to, face, net.minecraft.core.BlockPos.containing(to.x, to.y, to.z));
    }

    private final java.util.Map<Long, net.minecraft.world.level.block.entity.BlockEntity> blockEntities = new java.util.HashMap<>();

    /** The block entity a test or the start placed at a position, or null. */
    public net.minecraft.world.level.block.entity.BlockEntity getBlockEntity(net.minecraft.core.BlockPos pos) {
        return blockEntities.get(pos.asLong());
    }

    public void setBlockEntity(net.minecraft.world.level.block.entity.BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        blockEntities.put(blockEntity.getBlockPos().asLong(), blockEntity);
    }

    /** Whether the box is clear of every block that collides (entities aside). */
    public boolean noCollision(net.minecraft.world.entity.Entity entity, net.minecraft.world.phys.AABB box) {
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++) {
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++) {
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(x, y, z);
                    if (!getBlockState(pos).getCollisionShape(this, pos).isEmpty()) return false;
                }
            }
        }
        return true;
    }

    /** The biome every position of this level is in; a test may set it. */
    public net.minecraft.resources.ResourceKey<net.minecraft.world.level.biome.Biome> biome;

    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getBiome(net.minecraft.core.BlockPos pos) {
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.biome.Biome> key = biome;
        // The holder gives a null biome and only the key, where Minecraft's holder gives the biome
        // itself.
        return new net.minecraft.core.Holder<>() {
            @Override
            public net.minecraft.world.level.biome.Biome value() { return null; }

            @Override
            public java.util.Optional<net.minecraft.resources.ResourceKey<net.minecraft.world.level.biome.Biome>> unwrapKey() {
                return java.util.Optional.ofNullable(key);
            }
        };
    }

    /** How much the sky darkens with the time of day, 0 at noon to 11 at night. */
    public int getSkyDarken() {
        // Rain and thunder play no part here, unlike Minecraft, where they darken the sky further.
        double angle = ((getDayTime() % 24000L) / 24000.0 - 0.25) * Math.PI * 2.0;
        double light = Math.max(0.0, Math.min(1.0, Math.cos(angle) * 2.0 + 0.5));
        return (int) ((1.0 - light) * 11.0);
    }

    /** The light at a position with the sky darkened by the amount: open sky here, or the light a block there gives. */
    public int getRawBrightness(net.minecraft.core.BlockPos pos, int amount) {
        // No light spreads from other blocks, unlike Minecraft's light engine.
        return Math.max(15 - amount, getBlockState(pos).getLightEmission(null, pos));
    }
}
