/*
 * Checks that the boss entities register, render and react to client state. Before each test the
 * client joins and FxEngine is cleared. The entity types, attributes and renderers are then
 * registered on a private mod bus, unless the mod instance is loaded or the types are already
 * bound. Each test builds what it needs on the shared client level and player: a sovereign, an
 * armor-stand seat, speed modifiers or a held relic. It then reads the outcome from the renderer,
 * the bones, the mount event, the player state classes or the item renderer's record of draws.
 */
package com.telvivel.mod.combat.boss;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.telvivel.TestClient;
import com.telvivel.launch.ClientLaunch;
import com.telvivel.mod.combat.boss.geo.RipperRenderer;
import com.telvivel.mod.combat.boss.geo.SiegeRenderer;
import com.telvivel.mod.combat.boss.geo.SovereignEntity;
import com.telvivel.mod.combat.boss.geo.SovereignEntityModel;
import com.telvivel.mod.combat.boss.geo.SovereignEntityRenderer;
import com.telvivel.mod.combat.boss.geo.TelviVelEntities;
import com.telvivel.mod.combat.fx.FxEngine;
import com.telvivel.mod.combat.halloffame.HallStatueRenderer;
import com.telvivel.mod.network.S2C_AbilityAnimPacket;
import java.util.List;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

/** The boss entities: their renderers are registered and draw; eyes, seat and the player's states follow. */
class BossEntitiesJobTest {

    @BeforeEach
    void join() {
        // Joining comes first because the registration below and the king helper both use the
        // client level. Clearing FxEngine removes any effects another test spawned.
        TestClient.join();
        FxEngine.clearAll();
        registerAsTheModDoes();
    }

    /** TelviVel's constructor and renderer hook do this; while it is not in the build, the test does it the same way. */
    private static void registerAsTheModDoes() {
        // Every test's setup calls this, so the bound check keeps registration to the first call.
        // A loaded mod instance does its own registration, so the test then does none.
        if (ClientLaunch.load().mod != null || TelviVelEntities.SOVEREIGN.isBound()) return;
        // The marker type limits the bus to mod-bus events, like the bus the mod would be given.
        IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        // The entries must be registered on the bus before RegisterEvent is posted, so that
        // SOVEREIGN.get() and the other holders resolve afterwards.
        TelviVelEntities.ENTITIES.register(bus);
        // The listener is added before the attribute event is posted; otherwise the ATTRIBUTES map
        // checked in the first test would lack the sovereign.
        bus.addListener(TelviVelEntities::onAttributes);
        bus.post(new RegisterEvent());
        bus.post(new EntityAttributeCreationEvent());
        // Each type is mapped to its renderer factory, which is what getRenderer looks up in the
        // tests.
        EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
        renderers.registerEntityRenderer(TelviVelEntities.SOVEREIGN.get(), SovereignEntityRenderer::new);
        renderers.registerEntityRenderer(TelviVelEntities.RIPPER.get(), RipperRenderer::new);
        renderers.registerEntityRenderer(TelviVelEntities.SIEGE.get(), SiegeRenderer::new);
        renderers.registerEntityRenderer(TelviVelEntities.HALL_STATUE.get(), HallStatueRenderer::new);
    }

    /** A model of one bone per name, each with a unit cube. */
    private static BakedGeoModel model(String... bones) {
        // Each bone has no parent and sits at the origin. Its one cube holds six identical quads
        // of four vertices in the z = 0 plane, spanning 16 by 16, so each bone adds 24 vertices
        // per pass.
        List<GeoBone> top = new java.util.ArrayList<>();
        for (String name : bones) {
            GeoBone bone = new GeoBone(null, name, 0, 0, 0);
            GeoQuad[] quads = new GeoQuad[6];
            for (int i = 0; i < 6; i++) {
                quads[i] = new GeoQuad(new GeoVertex[]{new GeoVertex(new Vector3f(0, 0, 0), 0, 0),
                        new GeoVertex(new Vector3f(16, 0, 0), 1, 0), new GeoVertex(new Vector3f(16, 16, 0), 1, 1),
                        new GeoVertex(new Vector3f(0, 16, 0), 0, 1)}, new Vector3f(0, 0, 1));
            }
            // Every vector argument of the cube is zero except the last, which is (1, 1, 1).
            bone.getCubes().add(new GeoCube(quads, Vec3.ZERO, Vec3.ZERO, new Vec3(1, 1, 1)));
            top.add(bone);
        }
        return new BakedGeoModel(top);
    }

    /**
     * The king is added to the level so that lookups by its id, such as the ability packet in the
     * eyes test, can find it.
     */
    private static SovereignEntity king(String type) {
        SovereignEntity king = TelviVelEntities.SOVEREIGN.get().create(TestClient.MC.level);
        king.setSovType(type);
        king.setPos(2, 64, 0);
        TestClient.MC.level.addEntity(king);
        return king;
    }

    /**
     * Vertex counts are summed over every render type's buffer, so glow layers drawn into other
     * buffers count too.
     */
    private static int vertices(MultiBufferSource.BufferSource buffers) {
        return buffers.buffers.values().stream().mapToInt(b -> b.vertices).sum();
    }

    @Test
    void bossRenderersAreRegisteredAndDraw() {
        assertTrue(EntityAttributeCreationEvent.ATTRIBUTES.containsKey(TelviVelEntities.SOVEREIGN.get()));
        SovereignEntity king = king("fire");
        EntityRenderer<?> renderer = TestClient.MC.getEntityRenderDispatcher().getRenderer(king);
        SovereignEntityRenderer sovereign = assertInstanceOf(SovereignEntityRenderer.class, renderer);
        // The test model goes into GeckoLib's cache under the resource the model reports for this
        // king, so the renderer draws the single "body" bone.
        GeckoLibCache.getBakedModels().put(new SovereignEntityModel().getModelResource(king), model("body"));
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        // One bone gives 6 quads × 4 = 24 vertices. The glow redraw adds 24 more, which makes the
        // 48 asserted.
        sovereign.render(king, 0, 0, new PoseStack(), buffers, LightTexture.FULL_BRIGHT);
        // The body's six faces, then the auto-glow layer's redraw.
        assertEquals(48, vertices(buffers));

        // The other three types are only looked up, not drawn. A null renderer fails the test and
        // names the type.
        for (EntityType<?> type : List.of(TelviVelEntities.RIPPER.get(), TelviVelEntities.SIEGE.get(), TelviVelEntities.HALL_STATUE.get())) {
            var entity = type.create(TestClient.MC.level);
            entity.setPos(0, 64, 4);
            EntityRenderer<?> r = TestClient.MC.getEntityRenderDispatcher().getRenderer(entity);
            assertNotNull(r, type + " has a renderer");
        }
    }

    @Test
    void theKingsEyesBurnWhileEnragedAndGoDarkOnDemand() {
        SovereignEntity king = king("hollow_king");
        // The cast holds because registration maps SOVEREIGN to SovereignEntityRenderer.
        SovereignEntityRenderer renderer = (SovereignEntityRenderer) TestClient.MC.getEntityRenderDispatcher().getRenderer(king);
        GeckoLibCache.getBakedModels().put(new SovereignEntityModel().getModelResource(king), model("eye_l", "eye_r"));
        // The renderer draws once before the eye bone is fetched from its model.
        renderer.render(king, 0, 0, new PoseStack(), new MultiBufferSource.BufferSource(), LightTexture.FULL_BRIGHT);
        GeoBone eye = renderer.getGeoModel().getBone("eye_l").orElseThrow();

        // With no aura packet yet, the pre-render hook leaves the eye at scale 1.
        KingEyes.onRenderPre(new RenderLivingEvent.Pre<>(king, 0));
        assertEquals(1.0F, eye.getScaleX(), "calm eyes keep their size");
        // The hollow_enraged aura key with the #dark suffix puts the king into the state in which
        // the next pre-render scales the eyes to 1.25.
        TestClient.receive(new S2C_AbilityAnimPacket(king.getId(), "boss.aura.hollow_enraged#dark", new int[0]));
        KingEyes.onRenderPre(new RenderLivingEvent.Pre<>(king, 0));
        assertEquals(1.25F, eye.getScaleX(), 1e-6);
        // If each frame multiplied the scale, six frames would reach 1.25⁶ ≈ 3.81. Staying at 1.25
        // shows that the scale is set to the target each time.
        for (int i = 0; i < 5; i++) KingEyes.onRenderPre(new RenderLivingEvent.Pre<>(king, 0));
        assertEquals(1.25F, eye.getScaleX(), 1e-6, "the burn holds at its target frame after frame");

        // Darkening hides the eye bone, and the same call with false shows it again.
        KingEyes.dark(king, true);
        assertTrue(eye.isHidden());
        KingEyes.dark(king, false);
        assertFalse(eye.isHidden());
    }

    @Test
    void theKingsSeatHoldsItsRiderAndThePlayersFloorAndLockFollowTheirModifiers() {
        // The seat is a live armor stand with its own 0.5 × 2 entity type and the custom name
        // prime.kingseat.bite. The mount checks below run against it.
        ArmorStand seat = new ArmorStand(new EntityType<ArmorStand>(ArmorStand::new, 0.5F, 2F), TestClient.MC.level);
        seat.setCustomName(Component.literal("prime.kingseat.bite"));
        TestClient.MC.level.addEntity(seat);
        // A false flag is a dismount. It is cancelled while the seat lives, while mounting is
        // never cancelled.
        EntityMountEvent off = new EntityMountEvent(TestClient.MC.player, seat, false);
        KingHeld.onMount(off);
        assertTrue(off.isCanceled(), "a live seat keeps its rider");
        EntityMountEvent on = new EntityMountEvent(TestClient.MC.player, seat, true);
        KingHeld.onMount(on);
        assertFalse(on.isCanceled());
        // Health 0 makes the stand no longer alive, which is the case where the dismount goes
        // through.
        seat.setHealth(0);
        EntityMountEvent afterDeath = new EntityMountEvent(TestClient.MC.player, seat, false);
        KingHeld.onMount(afterDeath);
        assertFalse(afterDeath.isCanceled(), "a dead seat lets go");

        // The player's lock and floor states are read from movement speed modifiers. With none
        // present, kindOf gives null.
        var speed = TestClient.MC.player.getAttribute(Attributes.MOVEMENT_SPEED);
        assertNull(PlayerLock.kindOf(TestClient.MC.player));
        // ADD_MULTIPLIED_TOTAL multiplies speed by 1 + amount, so −1 gives speed × 0. The id
        // locked_rooted gives ROOTED.
        speed.addTransientModifier(new AttributeModifier(ResourceLocation.fromNamespaceAndPath("primecombat", "locked_rooted"),
                -1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        assertEquals(PlayerLock.Kind.ROOTED, PlayerLock.kindOf(TestClient.MC.player));
        assertTrue(PlayerLock.isLocalHeldStill());
        // An ADD_VALUE of 0 leaves speed as it was. Only the id flung_face marks the player as
        // flung face down and not rising.
        speed.addTransientModifier(new AttributeModifier(ResourceLocation.fromNamespaceAndPath("primecombat", "flung_face"),
                0, AttributeModifier.Operation.ADD_VALUE));
        assertEquals(PlayerFloor.Landing.FACE, PlayerFloor.landingOf(TestClient.MC.player));
        assertTrue(PlayerFloor.isFlung(TestClient.MC.player));
        assertFalse(PlayerFloor.isRising(TestClient.MC.player));
    }

    @Test
    void theRelicHeldInFirstPersonIsMovedByItsCarryAndInTheGuiItIsNot() {
        // The relic is looked up in the item registry under primeapi:little_monarch and put in the
        // main hand.
        ItemStack relic = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("primeapi", "little_monarch")));
        var player = TestClient.MC.player;
        player.setItemSlot(EquipmentSlot.MAINHAND, relic);
        // Six ticks of walking put the stride in its second half, where the step lifts the relic.
        for (int i = 0; i < 6; i++) player.walkAnimation.update(1.0F, 1.0F);
        // The first-person call passes the player; the GUI call passes no entity.
        ItemRenderer items = TestClient.MC.getItemRenderer();
        items.renderStatic(player, relic, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, false, new PoseStack(), null, TestClient.MC.level, 0, 0, 0);
        items.renderStatic(relic, ItemDisplayContext.GUI, 0, 0, new PoseStack(), null, TestClient.MC.level, 0);
        // The last two entries of the renderer's draw record are the two calls just made,
        // first-person first.
        List<ItemRenderer.Drawn> drawn = items.drawn.subList(items.drawn.size() - 2, items.drawn.size());
        assertNotEquals(new Matrix4f(), drawn.get(0).pose(), "the step leans and raises the relic in hand");
        assertEquals(new Matrix4f(), drawn.get(1).pose(), "the GUI icon keeps the model's own transform");
    }
}
