/*
 * Checks the Hollow Eyes effect. S2C_HollowEyesPacket gives gazes for a level, each with a
 * position, facing, sizes and the hall box it watches in. HollowEyes.render adds vertices only
 * when the camera is inside a gaze's hall in that level. Each gaze draws 2 × 2 × 12 × 4 = 192
 * vertices, and at most 16 gazes are drawn. Logging out or joining another level stops the
 * drawing.
 */
package com.telvivel.mod.city.eyes;

import static org.junit.jupiter.api.Assertions.*;

import com.telvivel.TestClient;
import com.telvivel.mod.city.CityGameBus;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HollowEyesTest {
    /**
     * The hall runs from x 0 to 20, y 60 to 70 and z 0 to 20; INSIDE lies within it.
     */
    private static final AABB HALL = new AABB(0, 60, 0, 20, 70, 20);
    private static final Vec3 INSIDE = new Vec3(10, 62, 10);

    @BeforeEach
    void join() {
        CityGameBus.join(Level.OVERWORLD);
    }

    /** What one frame of the world effects draws of the eyes (FxEngine's call). */
    static int drawn(Vec3 cam) {
        // The count is the difference in the shared buffer's vertices around one render. The
        // camera looks along -x with +y up, at partial tick 1.
        MultiBufferSource.BufferSource source = TestClient.MC.renderBuffers().bufferSource();
        int before = source.vertices();
        HollowEyes.render(source, cam, new Vector3f(-1, 0, 0), new Vector3f(0, 1, 0), 1.0F);
        return source.vertices() - before;
    }

    /**
     * Every gaze is identical and sits at the hall's north side, facing south.
     */
    static S2C_HollowEyesPacket eyes(int count) {
        List<S2C_HollowEyesPacket.Gaze> eyes = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            eyes.add(new S2C_HollowEyesPacket.Gaze(new Vec3(10, 64, 1), Direction.SOUTH, 0.8F, 0.4F, 0.2F, 0.1F, HALL));
        }
        return new S2C_HollowEyesPacket(Level.OVERWORLD.location(), eyes);
    }

    @Test
    void thePacketShowsTheEyesInTheirHallAndLeavingClearsThem() {
        TestClient.receive(eyes(1));
        // Two eyes, each an eye and a pupil of 12 quads.
        assertEquals(2 * 2 * 12 * 4, drawn(INSIDE));
        // At x = 30 the camera is past the hall's 20 edge.
        assertEquals(0, drawn(new Vec3(30, 62, 10)), "outside the hall nothing watches");

        CityGameBus.logOut();
        assertEquals(0, drawn(INSIDE));
    }

    @Test
    void atMostSixteenAreSentAndAnotherLevelShowsNone() {
        TestClient.receive(eyes(20));
        // 20 gazes are sent but only 16 are drawn: 16 × 192 = 3072 vertices.
        assertEquals(16 * 192, drawn(INSIDE));
        // The gazes belong to the overworld, so in the city level none are drawn.
        CityGameBus.join(CityGameBus.CITY);
        assertEquals(0, drawn(INSIDE));
    }
}
