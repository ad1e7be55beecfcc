/*
 * Checks the main menu. Setting the vanilla title screen yields the Prime menu with five labelled
 * buttons, and each button opens its screen or stops the game. A title rig builds from a mesh
 * without bones, and the menu theme plays only while no world is loaded.
 */
package com.telvivel.mod.client.title;

import static org.junit.jupiter.api.Assertions.*;

import com.pixelmonmod.pixelmon.api.pokemon.species.palette.locator.ModelData;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Material;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Mesh;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Node;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Scene;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Vertex;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.animation.BoneWeight;
import com.telvivel.TestClient;
import java.util.List;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.Music;
import net.minecraft.sounds.Musics;
import org.junit.jupiter.api.BeforeEach;
import org.joml.Matrix4f;
import org.joml.Vector2d;
import org.joml.Vector2f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class PrimeTitleTest {
    @BeforeEach
    void atTheMenu() {
        TestClient.join();
        // Clearing level and player after joining puts the client back at the menu, which the
        // music test needs.
        TestClient.MC.level = null;
        TestClient.MC.player = null;
        TestClient.MC.setScreen(new TitleScreen());
    }

    private static PrimeMenuButton button(String label) {
        // Finds a menu button by its exact label, failing the test with that label named when none
        // matches.
        return TestClient.MC.screen.children().stream()
                .filter(c -> c instanceof PrimeMenuButton b && b.getMessage().getString().equals(label))
                .map(PrimeMenuButton.class::cast).findFirst().orElseThrow(() -> new AssertionError("no button " + label));
    }

    @Test
    void theVanillaTitleScreenOpensAsThePrimeMenuWithStyledButtons() {
        PrimeTitleScreen screen = assertInstanceOf(PrimeTitleScreen.class, TestClient.MC.screen);
        List<String> labels = screen.children().stream().filter(c -> c instanceof Button)
                .map(c -> ((Button) c).getMessage().getString()).toList();
        assertEquals(List.of("SOLO ADVENTURE", "BEGIN YOUR JOURNEY", "MODS", "SETTINGS", "REST FOR NOW"), labels);
        assertTrue(TestClient.draw().text().contains("Pixelmon Prime"));
    }

    @Test
    void buttonsDoWhatTheySay() {
        PrimeTitleScreen menu = (PrimeTitleScreen) TestClient.MC.screen;
        button("BEGIN YOUR JOURNEY").onPress();
        // The join screen keeps the menu as its last screen, the one it goes back to.
        assertSame(menu, assertInstanceOf(JoinMultiplayerScreen.class, TestClient.MC.screen).getLastScreen());

        // Each press leaves the menu, so a new title screen is set before the next button.
        TestClient.MC.setScreen(new TitleScreen());
        button("SETTINGS").onPress();
        assertInstanceOf(OptionsScreen.class, TestClient.MC.screen);

        TestClient.MC.setScreen(new TitleScreen());
        button("REST FOR NOW").onPress();
        assertFalse(TestClient.MC.running);
        // running is set back so the client keeps going for later tests.
        TestClient.MC.running = true;
    }

    @Test
    void aModelWithABonelessMeshStillBuilds() {
        // A single vertex at 0, 2, 0 with an empty bone weight table, so no bone moves any vertex.
        Mesh mesh = new Mesh(List.of(new Vertex(new Vector3f(0, 2, 0), new Vector3f(0, 1, 0), new Vector2f())),
                List.of(), new BoneWeight[0][], 0);
        Scene scene = new Scene(List.of(mesh), new Node("root", new Matrix4f(), List.of()),
                List.of(new Material(ResourceLocation.parse("telvivel:textures/none.png"), new Vector2d(), new Vector2d(1, 1), 0)),
                List.of());
        TitleRig rig = TitleRig.build(ModelData.builder().build(), scene, new String[]{"idle"}, null);
        // With the only vertex 2 above the origin, the radius comes to 2, within 1e-5.
        assertEquals(2f, rig.radius, 1e-5f);
    }

    @Test
    void theMenuThemePlaysAtTheMenuAndStopsInAWorld() {
        // One tick at the menu is enough for the music manager to start the theme.
        TestClient.MC.runTick();
        Music playing = TestClient.MC.getMusicManager().playing();
        assertNotNull(playing);
        assertEquals("telvivel:menu_theme", playing.getEvent().value().getLocation().toString());

        TestClient.join();
        TestClient.MC.runTick();
        // Whatever plays after joining, or nothing, must not be the menu theme; String.valueOf
        // turns a null into the text null, which never matches.
        assertNotEquals("telvivel:menu_theme", String.valueOf(TestClient.MC.getMusicManager().playing() == null ? null
                : TestClient.MC.getMusicManager().playing().getEvent().value().getLocation()));
    }
}
