/*
 * Checks that statues named primegym.sky turn a little each client tick, in the city level only.
 * Each tick updates the body angle, keeps the previous one and copies it to the head. Statues with
 * other names, or in other levels, keep their angle.
 */
package com.telvivel.mod.city;

import static org.junit.jupiter.api.Assertions.*;

import com.pixelmonmod.pixelmon.entities.pixelmon.StatueEntity;
import com.telvivel.TestClient;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class GymSkyFiguresTest {
    /**
     * A bare 1×2 statue type, so statues can be built without a registry.
     */
    private static final EntityType<StatueEntity> STATUE = new EntityType<>(StatueEntity::new, 1.0F, 2.0F);

    static StatueEntity statue(String name, float yaw) {
        StatueEntity statue = new StatueEntity(STATUE, TestClient.MC.level);
        statue.setCustomName(Component.literal(name));
        statue.yBodyRot = yaw;
        TestClient.MC.level.addEntity(statue);
        return statue;
    }

    @Test
    void skyFiguresTurnEachTickInTheCityOnly() {
        CityGameBus.join(CityGameBus.CITY);
        StatueEntity sky = statue("primegym.sky", 179.0F);
        StatueEntity other = statue("primegym.gate", 10.0F);
        TestClient.MC.runTick();
        // One tick turns the figure 1.5 degrees: 179 + 1.5 = 180.5 wraps to -179.5.
        assertEquals(-179.5F, sky.yBodyRot, 1e-4F, "wrapped past 180");
        // The previous angle holds the value from before the tick.
        assertEquals(179.0F, sky.yBodyRotO);
        assertEquals(sky.yBodyRot, sky.yHeadRot);
        assertEquals(10.0F, other.yBodyRot);

        // Joining the overworld replaces the level, so the city statues are gone and only the new
        // one is ticked.
        CityGameBus.join(Level.OVERWORLD);
        StatueEntity elsewhere = statue("primegym.sky", 0.0F);
        TestClient.MC.runTick();
        assertEquals(0.0F, elsewhere.yBodyRot);
    }
}
