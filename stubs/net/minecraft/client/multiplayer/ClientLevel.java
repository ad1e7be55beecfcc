// Stand-in for Minecraft's ClientLevel: the entities the client knows, by id.
package net.minecraft.client.multiplayer;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(dimension, registryAccess, true);
    }

    public void addEntity(Entity entity) {
        entities.put(entity.getId(), entity);
    }

    public void removeEntity(int id) {
        Entity e = entities.remove(id);
        if (e != null) e.discard();
    }

    public Entity getEntity(int id) { return entities.get(id); }

    public Iterable<Entity> entitiesForRendering() { return entities.values(); }
}
