// Stand-in for NeoForge's living render events (game bus), posted around a living entity's render.
package net.neoforged.neoforge.client.event;

public abstract class RenderLivingEvent<T extends net.minecraft.world.entity.LivingEntity, M> extends net.neoforged.bus.api.Event {
    private final T entity;
    private final float partialTick;

    protected RenderLivingEvent(T entity, float partialTick) {
        this.entity = entity;
        this.partialTick = partialTick;
    }

    public T getEntity() { return entity; }

    public float getPartialTick() { return partialTick; }

    /** Before the entity is drawn; cancelling skips it. */
    public static class Pre<T extends net.minecraft.world.entity.LivingEntity, M> extends RenderLivingEvent<T, M> implements net.neoforged.bus.api.ICancellableEvent {
        public Pre(T entity, float partialTick) { super(entity, partialTick); }
    }

    /** After the entity is drawn. */
    public static class Post<T extends net.minecraft.world.entity.LivingEntity, M> extends RenderLivingEvent<T, M> {
        public Post(T entity, float partialTick) { super(entity, partialTick); }
    }
}
