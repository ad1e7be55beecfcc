/*
 * Draws one townsfolk entity through a TownsfolkRenderer built directly from the dispatcher and
 * font, with a one-bone model put into the GeckoLib cache. It then reads back the head bone's
 * rotation and height and the texture chosen for the entity.
 */
package com.telvivel.mod.combat.story;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.PoseStack;
import com.telvivel.TestClient;
import java.util.List;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import org.junit.jupiter.api.Test;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

/** The renderer TelviVel registers for townsfolk, drawing one on a loaded model with a head bone. */
class TownsfolkRendererTest {
    @Test
    void townsfolkHeadsFollowTheirLookAndTextureByVariant() {
        TestClient.join();
        GeoBone head = new GeoBone(null, "head", 0, 24, 0);
        GeckoLibCache.getBakedModels().put(ResourceLocation.fromNamespaceAndPath("telvivel", "geo/townsfolk.geo.json"),
                new BakedGeoModel(List.of(head)));
        // A 0.6 by 1.9 creature type is built here just for this entity.
        EntityType<TownsfolkClientEntity> type = EntityType.Builder.of(TownsfolkClientEntity::new, MobCategory.CREATURE)
                .sized(0.6f, 1.9f).build("townsfolk");
        TownsfolkClientEntity folk = new TownsfolkClientEntity(type, TestClient.MC.level);
        // Current and previous head yaw are both 30, so the drawn yaw is 30 degrees whatever the
        // partial tick.
        folk.yHeadRot = 30f;
        folk.yHeadRotO = 30f;
        TownsfolkRenderer renderer = new TownsfolkRenderer(new EntityRendererProvider.Context(
                TestClient.MC.getEntityRenderDispatcher(), TestClient.MC.font));

        renderer.render(folk, 0f, 1f, new PoseStack(), new MultiBufferSource.BufferSource(), LightTexture.FULL_BRIGHT);
        // A yaw of 30 degrees reads back as -30 degrees in radians on the bone.
        assertEquals((float) Math.toRadians(-30), head.getRotY(), 1e-4);
        // An entity left at its defaults keeps the head bone at Y 0 and gets the villager texture.
        assertEquals(0f, head.getPosY(), "only the old woman stoops");
        assertEquals("telvivel:textures/entity/townsfolk/villager.png", renderer.getTextureLocation(folk).toString());
    }
}
