/*
 * Checks that the three skies register their dimension effects and that the spirit and anomaly
 * domes build as the view and visit time direct. Setup joins the client and, when the mod instance
 * is absent, posts one registration event through all three skies' onRegister. The mesh tests call
 * setView and frame before buildDome, collect each vertex through a lambda sink, and check counts
 * and colours against the fog colour passed in.
 */
package com.telvivel.mod.combat.fx;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.VertexBuffer;
import com.telvivel.TestClient;
import com.telvivel.launch.ClientLaunch;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The custom skies register for their dimensions and draw. */
class SkiesJobTest {

    @BeforeEach
    void join() {
        TestClient.join();
        // TelviVel adds the sky registrations to the mod bus; without it in the build they run here the same way.
        if (ClientLaunch.load().mod == null && !RegisterDimensionSpecialEffectsEvent.EFFECTS.containsKey(SpiritSky.ID)) {
            RegisterDimensionSpecialEffectsEvent event = new RegisterDimensionSpecialEffectsEvent();
            SpiritSky.onRegister(event);
            BossArenaSky.onRegister(event);
            AnomalySky.onRegister(event);
        }
    }

    @Test
    void theSkiesRegisterForTheirDimensionsAndTheSpiritSkyDraws() {
        assertInstanceOf(SpiritSky.class, RegisterDimensionSpecialEffectsEvent.EFFECTS.get(SpiritSky.ID));
        assertInstanceOf(BossArenaSky.class, RegisterDimensionSpecialEffectsEvent.EFFECTS.get(BossArenaSky.ID));
        assertInstanceOf(AnomalySky.class, RegisterDimensionSpecialEffectsEvent.EFFECTS.get(AnomalySky.ID));

        DimensionSpecialEffects spirit = RegisterDimensionSpecialEffectsEvent.EFFECTS.get(SpiritSky.ID);
        Camera camera = new Camera();
        camera.setPosition(new Vec3(0, 80, 0));
        // The projection is 70° wide at 16:9, from 0.05 to 1000.
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70), 16F / 9F, 0.05F, 1000F);
        // VertexBuffer's draw counter is read before the calls. The first call adds exactly 1 draw
        // for the dome, and the foggy call returns true but adds none.
        int before = VertexBuffer.drawsTotal;
        assertTrue(spirit.renderSky(TestClient.MC.level, 0, 0, new Matrix4f(), camera, projection, false, () -> {}));
        // The first frame of a visit draws the dome; the soul glow fades in with the visit.
        assertEquals(before + 1, VertexBuffer.drawsTotal, "the dome is drawn");
        assertTrue(spirit.renderSky(TestClient.MC.level, 0, 0, new Matrix4f(), camera, projection, true, () -> {}));
        assertEquals(before + 1, VertexBuffer.drawsTotal, "a foggy view draws no sky");
    }

    @Test
    void theSpiritDomeIsBuiltOnlyWhereTheViewLooks() {
        List<float[]> all = new ArrayList<>();
        // With a view angle of π the whole dome is built. With 0.6, fewer than half as many
        // vertices are built.
        SpiritSkyMesh.setView(0, 0, -1, (float) Math.PI);
        // A visit start of negative infinity means the visit is long underway. Passing 100 twice
        // at 514 stands for a visit that has just begun.
        SpiritSkyMesh.frame(100, 0, 0, Double.NEGATIVE_INFINITY);
        // The sink keeps position and colour and drops alpha. The last three arguments are the fog
        // colour that the colours are compared against.
        SpiritSkyMesh.buildDome((x, y, z, r, g, b, a) -> all.add(new float[]{x, y, z, r, g, b}), 0.05F, 0.1F, 0.17F);
        List<float[]> ahead = new ArrayList<>();
        SpiritSkyMesh.setView(0, 0, -1, 0.6F);
        SpiritSkyMesh.buildDome((x, y, z, r, g, b, a) -> ahead.add(new float[]{x, y, z, r, g, b}), 0.05F, 0.1F, 0.17F);
        // Vertices come four to a quad, so every count is a multiple of 4.
        assertEquals(0, all.size() % 4);
        assertTrue(ahead.size() < all.size() / 2, "behind the camera nothing is built");
        for (float[] v : all) {
            // Below the horizon the dome is the fog.
            if (v[1] < -1F) assertArrayEquals(new float[]{0.05F, 0.1F, 0.17F}, new float[]{v[3], v[4], v[5]}, 1e-5F);
        }
        // A visit that has just begun shows the fog alone.
        List<float[]> arriving = new ArrayList<>();
        SpiritSkyMesh.frame(100, 0, 0, 100);
        SpiritSkyMesh.buildDome((x, y, z, r, g, b, a) -> arriving.add(new float[]{r, g, b}), 0.05F, 0.1F, 0.17F);
        for (float[] c : arriving) assertArrayEquals(new float[]{0.05F, 0.1F, 0.17F}, c, 1e-5F);
    }

    @Test
    void anAnomalyDomeTakesTheFogWhereItsStyleFadesIntoIt() {
        AnomalySkyMesh.setView(0, 0, -1, (float) Math.PI);
        // In a full view the anomaly dome's 26 rows by 96 columns of quads give 26 × 96 × 4 = 9984
        // vertices.
        AnomalySkyMesh.frame(0, 10.0);
        List<float[]> v = new ArrayList<>();
        AnomalySkyMesh.buildDome((x, y, z, r, g, b, a) -> v.add(new float[]{x, y, z, r, g, b}), 0.2F, 0.3F, 0.4F);
        assertEquals(26 * 96 * 4, v.size(), "every quad of the dome is in a full view");
        for (float[] p : v) {
            // Every colour channel must stay within 0 to 1.
            for (int i = 3; i < 6; i++) assertTrue(p[i] >= 0 && p[i] <= 1);
            // The fire style's horizon stop has full fog weight: the horizon row is the fog colour.
            if (Math.abs(p[1]) < 1e-4F) assertArrayEquals(new float[]{0.2F, 0.3F, 0.4F}, new float[]{p[3], p[4], p[5]}, 1e-5F);
        }
    }
}
