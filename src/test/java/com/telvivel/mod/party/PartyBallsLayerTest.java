/*
 * Renders a remote player through the real player renderer after a party balls packet and counts
 * the item draws the party balls layer makes. The poke_ball id is registered with a gold nugget as
 * its stack, so each drawn ball can be recognised by its item. The ball count comes from the
 * recorded item draws and the straps from vertices written into a fresh buffer source. A second
 * packet hides the sash and the render is repeated to show that nothing more is drawn.
 */
package com.telvivel.mod.party;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.pixelmonmod.pixelmon.api.pokemon.item.pokeball.PokeBall;
import com.pixelmonmod.pixelmon.api.pokemon.item.pokeball.PokeBallRegistry;
import com.telvivel.TestClient;
import com.telvivel.mod.network.S2C_PartyBallsPacket;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The party balls layer on the player renderer, drawing what the party balls packet sets. */
class PartyBallsLayerTest {
    @Test
    @SuppressWarnings("unchecked")
    void aPlayersBallsAreDrawnOnTheSashUntilItIsHidden() {
        TestClient.join();
        PokeBallRegistry.register(new PokeBall("poke_ball", new ItemStack(Items.GOLD_NUGGET)));
        RemotePlayer mate = new RemotePlayer(TestClient.MC.level, new GameProfile(UUID.randomUUID(), "Mate"));
        mate.setPos(1, 0, 1);
        TestClient.MC.level.addEntity(mate);
        // The dispatcher returns a renderer typed for a general entity; the unchecked cast lets it
        // render a RemotePlayer.
        var renderer = (EntityRenderer<RemotePlayer>) TestClient.MC.getEntityRenderDispatcher().getRenderer(mate);
        // The item renderer records each draw in this list, so the number of balls drawn is the
        // growth of the list during one render.
        var items = TestClient.MC.getItemRenderer().drawn;
        ResourceLocation ball = ResourceLocation.fromNamespaceAndPath("pixelmon", "poke_ball");

        // Four balls with the last flag true, which keeps the sash shown.
        TestClient.receive(new S2C_PartyBallsPacket(mate.getId(), List.of(ball, ball, ball, ball), false, true));
        int before = items.size();
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        renderer.render(mate, 0, 1, new PoseStack(), buffers, LightTexture.FULL_BRIGHT);
        // One item draw per ball, so four balls add exactly 4 entries.
        assertEquals(4, items.size() - before);
        assertTrue(items.get(items.size() - 1).stack().is(Items.GOLD_NUGGET));
        // The straps are not items, so they show up only as vertices in some buffer.
        assertTrue(buffers.buffers.values().stream().anyMatch(b -> b.vertices > 0), "the straps are drawn");

        // With the flag false the player's entry is removed, so the second render draws neither
        // balls nor straps.
        TestClient.receive(new S2C_PartyBallsPacket(mate.getId(), List.of(ball), false, false));
        MultiBufferSource.BufferSource hidden = new MultiBufferSource.BufferSource();
        renderer.render(mate, 0, 1, new PoseStack(), hidden, LightTexture.FULL_BRIGHT);
        // The count stays at before + 4 from the first render, so the hidden render added no item
        // draws.
        assertEquals(before + 4, items.size(), "a hidden sash draws no balls");
        assertTrue(hidden.buffers.isEmpty());
    }
}
