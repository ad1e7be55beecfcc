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

    private final net.minecraft.world.scores.Scoreboard scoreboard = new net.minecraft.world.scores.Scoreboard();

    public net.minecraft.world.scores.Scoreboard getScoreboard() { return scoreboard; }

    public Iterable<Entity> entitiesForRendering() { return entities.values(); }

    /**
     * How bright the stars are: 0 while the sun is up, rising to 1 at midnight. The day runs 24000
     * ticks from sunrise (the game time here), the sun highest at 6000.
     */
    public float getStarBrightness(float partialTick) {
        double angle = ((getGameTime() % 24000L) + partialTick) / 24000.0 * Math.PI * 2.0;
        return (float) Math.max(0.0, -Math.sin(angle));
    }
}
