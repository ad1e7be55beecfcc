/*
 * Checks the atlas wall client. The setup packet defines one panel and two marks. Rendering
 * AFTER_ENTITIES from in front draws the wall and its labels, and asks for missing tiles four at a
 * time. A tile reply becomes a DynamicTexture that is drawn and frees one ask. The view packet
 * opens AtlasScreen, which hides the hotbar and hand and sends moves before a final leave. Leaving
 * the city empties the panels.
 */
package com.telvivel.mod.city.atlas;

import static org.junit.jupiter.api.Assertions.*;

import com.telvivel.TestClient;
import com.telvivel.mod.city.CityGameBus;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.zip.DeflaterOutputStream;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AtlasTest {
    /** In front of the wall, which faces south from z = 1. */
    private static final Vec3 FRONT = new Vec3(2, 65.5, 8);

    @BeforeEach
    void join() {
        CityGameBus.join(CityGameBus.CITY);
        CityGameBus.logOut();
        TestClient.receive(new S2C_AtlasSetupPacket(1L, 2048, 2, 2,
                List.of(new S2C_AtlasSetupPacket.Panel("reaches", AtlasClient.REACHES, new BlockPos(0, 64, 0),
                        Direction.SOUTH.get3DDataValue(), 4, 3)),
                List.of(new S2C_AtlasSetupPacket.Mark(0, "Harbor", -300, 200), new S2C_AtlasSetupPacket.Mark(1, "", 100, 100))));
    }

    /**
     * Builds a tile body: TILE×TILE RGB bytes of one grey, deflated as the tile packet expects.
     */
    static byte[] tile(int grey) throws IOException {
        byte[] rgb = new byte[AtlasClient.TILE * AtlasClient.TILE * 3];
        Arrays.fill(rgb, (byte) grey);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(out)) {
            deflate.write(rgb);
        }
        return out.toByteArray();
    }

    @Test
    void setupDrawsTheWallAsksForMissingTilesAndAnAnswerIsDrawn() throws IOException {
        TestClient.MC.font.drawnInWorld.clear();
        // The camera at FRONT is south of the wall, on the side it faces.
        MultiBufferSource.BufferSource source = CityGameBus.renderStage(Stage.AFTER_ENTITIES, FRONT);
        assertTrue(source.vertices() > 0);
        assertTrue(TestClient.MC.font.drawnInWorld.containsAll(List.of("Harbor", "Map of the Reaches")));
        // The whole map is 4096-block tiles deep at the coarsest level: four asked, no more at once.
        List<C2S_AtlasAskPacket> asked = TestClient.sent(C2S_AtlasAskPacket.class);
        // With the panel's settings the coarsest level needs four tiles, and all four are asked
        // for together.
        assertEquals(4, asked.size());
        assertTrue(asked.stream().allMatch(a -> a.level() == 3));

        C2S_AtlasAskPacket first = asked.get(0);
        // The reply carries the same 1L as the setup packet.
        TestClient.receive(new S2C_AtlasTilePacket(3, first.i(), first.j(), 1L, tile(0x40)));
        // Each tile texture is registered under atlas/level/i_j in the telvivel namespace.
        ResourceLocation at = ResourceLocation.fromNamespaceAndPath("telvivel", "atlas/3/" + first.i() + "_" + first.j());
        assertInstanceOf(DynamicTexture.class, TestClient.MC.getTextureManager().getTexture(at));
        CityGameBus.renderStage(Stage.AFTER_ENTITIES, FRONT);
        assertTrue(source.buffers.containsKey(RenderType.text(at)), "the tile is drawn");
        assertEquals(5, TestClient.sent(C2S_AtlasAskPacket.class).size(), "the answer freed one ask");

        int before = source.vertices();
        // From z = -8 the camera is behind the south-facing wall, so nothing new is added.
        CityGameBus.renderStage(Stage.AFTER_ENTITIES, new Vec3(2, 65.5, -8));
        assertEquals(before, source.vertices(), "not drawn from behind");
    }

    @Test
    void takingTheViewOpensTheScreenWhichPansZoomsAndLeaves() {
        TestClient.receive(new S2C_AtlasViewPacket("reaches", 100, -50, 1024, Optional.of(TestClient.MC.player.getUUID())));
        AtlasScreen screen = assertInstanceOf(AtlasScreen.class, TestClient.MC.screen);
        // Both events are cancelled while the screen is open: the hotbar layer and the held hand
        // are not drawn.
        assertTrue(NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(ResourceLocation.withDefaultNamespace("hotbar"))).isCanceled());
        assertTrue(NeoForge.EVENT_BUS.post(new RenderHandEvent()).isCanceled());

        screen.mouseDragged(200, 100, 0, 10, 0);
        // The move packet goes out on the tick, not during the drag.
        TestClient.MC.runTick();
        C2S_AtlasMovePacket moved = TestClient.sent(C2S_AtlasMovePacket.class).get(0);
        assertTrue(moved.x() < 100 && !moved.leave(), "dragging right moves the view left");

        // One scroll step up at the centre zooms in, and the span shrinks by 0.85: 1024 × 0.85 =
        // 870.4.
        screen.mouseScrolled(screen.width / 2.0, screen.height / 2.0, 0, 1);
        // 256 is the GLFW escape key, which closes the screen.
        screen.keyPressed(256, 0, 0);
        assertNull(TestClient.MC.screen);
        List<C2S_AtlasMovePacket> sent = TestClient.sent(C2S_AtlasMovePacket.class);
        C2S_AtlasMovePacket leave = sent.get(sent.size() - 1);
        assertTrue(leave.leave());
        assertEquals(1024 * 0.85, leave.span(), 1e-9);
        // The last move goes out before the leave.
        assertEquals(sent.get(sent.size() - 2).span(), leave.span(), "the last move goes before the leave");
    }

    @Test
    void leavingTheCityForgetsTheWalls() {
        CityGameBus.join(Level.OVERWORLD);
        TestClient.MC.runTick();
        assertTrue(AtlasClient.panels().isEmpty());
    }
}
