/*
 * Renders a storyteller and hall statues through the renderers the entity render dispatcher hands
 * out, with a minimal GeckoLib model put into the cache. The storyteller test checks that the head
 * bone turns with the entity's head yaw and that the two nameplate lines follow each story sync.
 * The statue test checks that each statue's model and texture match its skin.
 */
package com.telvivel.mod.combat.story;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.PoseStack;
import com.telvivel.TestClient;
import com.telvivel.mod.combat.boss.geo.TelviVelEntities;
import com.telvivel.mod.combat.halloffame.HallStatueClientEntity;
import com.telvivel.mod.combat.halloffame.HallStatueRenderer;
import com.telvivel.mod.network.S2C_StorySyncPacket;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

/** The storyteller and hall statue renderers as TelviVel registers them, drawing their entities. */
class StoryRenderersTest {
    @Test
    void theStorytellerLooksAroundAndItsNameplateFollowsTheStorySync() {
        TestClient.join();
        // A one-bone model stored under the storyteller's geo path lets the head's rotation be
        // read back after rendering.
        GeoBone head = new GeoBone(null, "head", 0, 24, 0);
        GeckoLibCache.getBakedModels().put(ResourceLocation.fromNamespaceAndPath("telvivel", "geo/storyteller.geo.json"),
                new BakedGeoModel(List.of(head)));
        StorytellerClientEntity wick = TelviVelEntities.STORYTELLER.get().create(TestClient.MC.level);
        wick.setPos(2, 0, 0);
        // Both the current and previous head yaw are 40, so the drawn yaw is 40 whatever the
        // partial tick.
        wick.yHeadRot = wick.yHeadRotO = 40f;
        var renderer = assertInstanceOf(StorytellerRenderer.class, TestClient.MC.getEntityRenderDispatcher().getRenderer(wick));

        TestClient.receive(new S2C_StorySyncPacket(false, 5, true));
        renderer.render(wick, 0, 1, new PoseStack(), new MultiBufferSource.BufferSource(), LightTexture.FULL_BRIGHT);
        // A head yaw of 40 degrees shows as a bone Y rotation of -40 degrees in radians, about
        // -0.698.
        assertEquals((float) Math.toRadians(-40), head.getRotY(), 1e-4);
        assertEquals(List.of("Mad Old Wick", "(5/18) Sovereigns Felled"), last(renderer.nameTagsDrawn, 2));

        // A sync with true and 18 swaps both the name and the count line for the final pair.
        TestClient.receive(new S2C_StorySyncPacket(true, 18, true));
        renderer.render(wick, 0, 1, new PoseStack(), new MultiBufferSource.BufferSource(), LightTexture.FULL_BRIGHT);
        assertEquals(List.of("Warden Wickham Vale", "The Vigil is all that remains"), last(renderer.nameTagsDrawn, 2));
    }

    private static List<String> last(List<String> drawn, int n) {
        // Only the last n tags are compared, with formatting codes stripped, so tags from the
        // earlier render do not interfere.
        return drawn.subList(drawn.size() - n, drawn.size()).stream().map(ChatFormatting::stripFormatting).toList();
    }

    @Test
    void hallStatuesDrawWithTheirSkinsArmModel() {
        TestClient.join();
        Set<Boolean> slimSeen = new HashSet<>();
        // Up to 16 fresh statues are made until both a slim skin and another skin have been seen;
        // if 16 draws never produce both, the final check fails.
        for (int i = 0; i < 16 && slimSeen.size() < 2; i++) {
            HallStatueClientEntity statue = TelviVelEntities.HALL_STATUE.get().create(TestClient.MC.level);
            var renderer = assertInstanceOf(HallStatueRenderer.class, TestClient.MC.getEntityRenderDispatcher().getRenderer(statue));
            renderer.render(statue, 0, 1, new PoseStack(), new MultiBufferSource.BufferSource(), LightTexture.FULL_BRIGHT);
            PlayerSkin skin = statue.skin();
            boolean slim = skin.model() == PlayerSkin.Model.SLIM;
            // Both the renderer's model and texture are read after render, so they reflect this
            // statue's skin.
            assertEquals(slim, renderer.getModel().slim, "the model follows the skin");
            assertEquals(skin.texture(), renderer.getTextureLocation(statue));
            slimSeen.add(slim);
        }
        assertEquals(2, slimSeen.size());
    }
}
