/*
 * Checks that a lighthouse packet for the current level makes the after-weather render stage draw
 * lamp beams. It also checks that nothing is drawn at other stages, from far away, after logging
 * out, on another level, or for lamps past the eighth. Each test first joins the overworld,
 * receives a packet built by lamps, then measures vertices through drawn.
 */
package com.telvivel.mod.city.light;

import static org.junit.jupiter.api.Assertions.*;

import com.telvivel.TestClient;
import com.telvivel.mod.city.CityGameBus;
import com.telvivel.mod.combat.fx.FxRenderTypes;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LighthouseTest {
    private static final Vec3 NEAR = new Vec3(0, 80, 0);

    @BeforeEach
    void join() {
        CityGameBus.join(Level.OVERWORLD);
    }

    /**
     * Returns only the vertices this one stage render adds, by subtracting the shared buffer
     * source's count taken just before it; one lamp comes to 2048, as the sum in the first test
     * works out.
     */
    static int drawn(Stage stage, Vec3 cam) {
        MultiBufferSource.BufferSource source = TestClient.MC.renderBuffers().bufferSource();
        int before = source.vertices();
        return CityGameBus.renderStage(stage, cam).vertices() - before;
    }

    static S2C_LighthousePacket lamps(int count) {
        List<S2C_LighthousePacket.Lamp> lamps = new java.util.ArrayList<>();
        // Lamps sit one block apart along x at height 90, so ten lamps give ten distinct
        // positions.
        for (int i = 0; i < count; i++) lamps.add(new S2C_LighthousePacket.Lamp(new Vec3(10 + i, 90, 10), 2.0F, 60.0F));
        return new S2C_LighthousePacket(Level.OVERWORLD.location(), lamps);
    }

    @Test
    void theLampsPacketSetsTheBeamsTheWeatherStageDraws() {
        TestClient.receive(lamps(1));
        // Two beams, each a core and a halo: 16 slices of four faces, two quads a face.
        assertEquals(2 * 2 * 16 * 4 * 2 * 4, drawn(Stage.AFTER_WEATHER, NEAR));
        assertTrue(TestClient.MC.renderBuffers().bufferSource().buffers.containsKey(FxRenderTypes.FX_ADDITIVE));
        assertEquals(0, drawn(Stage.AFTER_ENTITIES, NEAR), "drawn at one stage only");
        assertEquals(0, drawn(Stage.AFTER_WEATHER, new Vec3(1000, 80, 0)), "beyond reach and 400 blocks");

        CityGameBus.logOut();
        assertEquals(0, drawn(Stage.AFTER_WEATHER, NEAR));
    }

    @Test
    void atMostEightLampsAreSentAndOtherLevelsSeeNone() {
        TestClient.receive(lamps(10));
        assertEquals(8 * 2048, drawn(Stage.AFTER_WEATHER, NEAR));
        CityGameBus.join(CityGameBus.CITY);
        assertEquals(0, drawn(Stage.AFTER_WEATHER, NEAR));
    }
}
