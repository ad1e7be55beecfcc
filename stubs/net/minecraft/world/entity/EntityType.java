// Stand-in for Minecraft's EntityType: an id, a size and a factory.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = new EntityType<>((type, level) -> null, 0.6F, 1.8F);

    private final EntityFactory<T> factory;
    private final float width;
    private final float height;

    public EntityType(EntityFactory<T> factory, float width, float height) {
        this.factory = factory;
        this.width = width;
        this.height = height;
    }

    public T create(Level level) { return factory.create(this, level); }

    public float getWidth() { return width; }

    public float getHeight() { return height; }

    /** The translation key, "entity.<namespace>.<path>" of the id it was made with; "entity.unregistered" without one. */
    public String getDescriptionId() { return id == null ? "entity.unregistered" : "entity." + id.getNamespace() + "." + id.getPath(); }

    private net.minecraft.resources.ResourceLocation id;

    /** Names the type, as its registration does. */
    public EntityType<T> withId(net.minecraft.resources.ResourceLocation id) {
        this.id = id;
        return this;
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    private MobCategory category = MobCategory.MISC;

    private boolean fireImmune;

    private int clientTrackingRange = 5;

    public MobCategory getCategory() { return category; }

    public boolean fireImmune() { return fireImmune; }

    public int clientTrackingRange() { return clientTrackingRange; }

    /** Builds an entity type the way a registration does. */
    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F;
        private float height = 1.8F;
        private boolean fireImmune;
        private int clientTrackingRange = 5;
        public boolean save = true;
        public float eyeHeight = Float.NaN;
        public float nameTagOffset = Float.NaN;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> sized(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder<T> fireImmune() {
            fireImmune = true;
            return this;
        }

        public Builder<T> clientTrackingRange(int range) {
            clientTrackingRange = range;
            return this;
        }

        public Builder<T> noSave() {
            save = false;
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            this.eyeHeight = eyeHeight;
            return this;
        }

        public Builder<T> nameTagOffset(float offset) {
            nameTagOffset = offset;
            return this;
        }

        /**
         * The name is ignored here, and so are save, eyeHeight and nameTagOffset, which are never
         * copied into the type; Minecraft's build keeps the noSave flag (the type's canSerialize)
         * and puts the eye height into the type's dimensions.
         */
        public EntityType<T> build(String name) {
            EntityType<T> type = new EntityType<>(factory, width, height);
            type.category = category;
            type.fireImmune = fireImmune;
            type.clientTrackingRange = clientTrackingRange;
            return type;
        }
    }

    public static final EntityType<Marker> MARKER = new EntityType<>(Marker::new, 0.0F, 0.0F);

    /** The registered type of an id such as "minecraft:zombie", if any. */
    public static java.util.Optional<EntityType<?>> byString(String id) {
        net.minecraft.resources.ResourceLocation location = net.minecraft.resources.ResourceLocation.tryParse(id);
        return location == null ? java.util.Optional.empty() : net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getOptional(location);
    }
}
