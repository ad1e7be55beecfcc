/*
 * Each test hands a static nested Runnable to InMixinLoader.run instead of running the body
 * directly. The body then joins the test client and drives the game call that a mixin targets. The
 * cases cover ghost phasing, the duel cutscene's hold on camera, keys and movement, armour sheen,
 * combat clips on the player model, recall in battle, the spider-climb camera and picking,
 * evolution dust, the world boss giant, the Pokémon render budget, the bone rig, and boss glows
 * under shaders. Several bodies clear or restore the static state they set, some in finally
 * blocks.
 */
package com.telvivel.mod.mixinjobs;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.pixelmonmod.pixelmon.api.pokemon.boss.BossTier;
import com.pixelmonmod.pixelmon.api.pokemon.species.palette.locator.ModelData;
import com.pixelmonmod.pixelmon.client.camera.CameraMode;
import com.pixelmonmod.pixelmon.client.gui.battles.ClientBattleManager;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.PixelmonRenderer;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Bone;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Mesh;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Node;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.Scene;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.animation.Animation;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.animation.BoneWeight;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.assimp.render.AssimpRenderType;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.entity.AnimationData;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.entity.EntityRenderer;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.entity.RenderContext;
import com.pixelmonmod.pixelmon.client.render.shader.ShaderParameters;
import com.pixelmonmod.pixelmon.comm.packetHandlers.evolution.EvolutionStage;
import com.pixelmonmod.pixelmon.entities.pixelmon.AbstractClientEntity;
import com.pixelmonmod.pixelmon.entities.pixelmon.PixelmonEntity;
import com.telvivel.TestClient;
import com.telvivel.mod.TelviVelSetup;
import com.telvivel.mod.client.SpiderClimbRenderHandler;
import com.telvivel.mod.client.UltraOptimizer;
import com.telvivel.mod.client.perf.PokemonSeen;
import com.telvivel.mod.combat.anim.ClientAnimState;
import com.telvivel.mod.combat.fx.BossTierGlowFx;
import com.telvivel.mod.combat.fx.EvolutionFx;
import com.telvivel.mod.combat.fx.FxEngine;
import com.telvivel.mod.combat.fx.TypeSheen;
import com.telvivel.mod.combat.fx.WorldBossGiant;
import com.telvivel.mod.cutscene.DuelCutscene;
import com.telvivel.mod.network.S2C_AuraHintPacket;
import com.telvivel.mod.network.S2C_MobTypePacket;
import com.telvivel.mod.network.S2C_WorldFxPacket;
import com.telvivel.mod.rig.PokemonRig;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.irisshaders.iris.api.v0.IrisApi;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** The mixins that came in with the fx cycle, each applied by the start's loader and run as the game calls its target. */
class FxCycleMixinsTest {
    @Test
    void ghostPhasingKeepsThePlayerThroughBlocksEachStep() throws Exception {
        // The body runs through InMixinLoader, so the mixins apply to the game classes it touches.
        InMixinLoader.run(GhostPhase.class);
    }

    static final class GhostPhase implements Runnable {
        @Override
        public void run() {
            TestClient.join();
            LocalPlayer player = TestClient.MC.player;
            // The ghost aura hint at level 3, enabled, lets the phase key take effect.
            TestClient.receive(new S2C_AuraHintPacket("ghost", 3, true));
            KeyMapping.click(TelviVelSetup.GHOST_PHASE_KEY.getKey());
            TestClient.MC.runTick();
            // noPhysics is reset by hand, so only the step itself can set it true again.
            player.noPhysics = false;
            player.aiStep();
            assertTrue(player.noPhysics, "phasing is forced again at the start of the step");

            // A second press and tick turn phasing off, and a step then leaves noPhysics false.
            KeyMapping.click(TelviVelSetup.GHOST_PHASE_KEY.getKey());
            TestClient.MC.runTick();
            player.aiStep();
            assertFalse(player.noPhysics);
        }
    }

    @Test
    void theDuelCutsceneTakesTheCameraFiltersKeysAndHoldsTheMovement() throws Exception {
        InMixinLoader.run(Cutscene.class);
    }

    static final class Cutscene implements Runnable {
        @Override
        public void run() {
            TestClient.join();
            // First person is set before the scene starts, so the camera checks compare against
            // the cutscene's own position and yaw.
            TestClient.MC.options.setCameraType(CameraType.FIRST_PERSON);
            // The cutscene id in this world fx packet starts the duel cutscene, and one tick lets
            // it take control.
            TestClient.receive(new S2C_WorldFxPacket(10, 64, 10, "cutscene_kingduel_999_40_94", 0));
            TestClient.MC.runTick();
            assertTrue(DuelCutscene.controlsCamera());

            Camera camera = new Camera();
            // Camera setup is where the cutscene takes over: position and yaw come from
            // DuelCutscene at partial tick 1.
            camera.setup(TestClient.MC.level, TestClient.MC.player, false, false, 1.0F);
            assertEquals(DuelCutscene.cameraPosition(1.0F), camera.getPosition());
            assertEquals(DuelCutscene.cameraYaw(1.0F), camera.getYRot(), 1e-4F);

            KeyMapping attack = TestClient.MC.options.keyAttack;
            KeyMapping.click(attack.getKey());
            // Attack gets both a click and a held state, and neither gets through while the scene
            // runs.
            KeyMapping.set(attack.getKey(), true);
            assertFalse(attack.consumeClick(), "the cutscene swallows the attack click");
            assertFalse(attack.isDown());

            TestClient.MC.options.keyUp.setDown(true);
            KeyboardInput input = new KeyboardInput(TestClient.MC.options);
            // Forward is held, yet the impulse stays 0 and up reads false.
            input.tick(false, 0.3F);
            assertEquals(0.0F, input.forwardImpulse, "held still");
            assertFalse(input.up);

            // The logout ends the scene. After it, the same held key gives the full forward
            // impulse of 1 and clicks are consumed again.
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(TestClient.MC.player));
            input.tick(false, 0.3F);
            assertEquals(1.0F, input.forwardImpulse, "free again once the scene ends");
            KeyMapping.click(attack.getKey());
            assertTrue(attack.consumeClick());
            // Released so the held key does not carry into later runs.
            TestClient.MC.options.keyUp.setDown(false);
        }
    }

    @Test
    void wornArmourGetsTheSurgeTypeSheen() throws Exception {
        InMixinLoader.run(ArmourSheen.class);
    }

    static final class ArmourSheen implements Runnable {
        @Override
        public void run() {
            TestClient.join();
            LocalPlayer player = TestClient.MC.player;
            // A head item gives the armour layer something to draw in the head slot.
            player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.PLAYER_HEAD));
            HumanoidArmorLayer<AbstractClientPlayer, ?, HumanoidModel<AbstractClientPlayer>> layer = new HumanoidArmorLayer<>(
                    new PlayerRenderer(false), new HumanoidModel<>(), new HumanoidModel<>(), new ModelManager());
            MultiBufferSource.BufferSource plain = new MultiBufferSource.BufferSource();
            // Rendered into its own buffer source so the render types it used can be read from its
            // buffers map.
            layer.render(new PoseStack(), plain, 0, player, 0, 0, 1.0F, 0, 0, 0);
            assertFalse(plain.buffers.containsKey(TypeSheen.ARMOR_SHEEN), "no surge: no sheen");

            // A mob type packet naming the player with "fire" and 1. After it, the next render
            // must add both the darken and the sheen pass.
            TestClient.receive(new S2C_MobTypePacket(player.getId(), "fire", 1));
            MultiBufferSource.BufferSource sheened = new MultiBufferSource.BufferSource();
            layer.render(new PoseStack(), sheened, 0, player, 0, 0, 1.0F, 0, 0, 0);
            assertTrue(sheened.buffers.containsKey(TypeSheen.ARMOR_DARKEN));
            assertTrue(sheened.buffers.containsKey(TypeSheen.ARMOR_SHEEN));
        }
    }

    @Test
    void aCombatClipPosesThePlayerModel() throws Exception {
        InMixinLoader.run(ModelClip.class);
    }

    static final class ModelClip implements Runnable {
        @Override
        public void run() {
            TestClient.join();
            LocalPlayer player = TestClient.MC.player;
            HumanoidModel<LocalPlayer> model = new HumanoidModel<>();
            // The rest pose is sampled at the same age, tickCount + 2, as the clip pose below, so
            // only the clip can make the arm differ.
            model.setupAnim(player, 0, 0, player.tickCount + 2, 0, 0);
            float rest = model.rightArm.xRot;
            ClientAnimState.start(player.getId(), "fire.cinder_jab");
            model.setupAnim(player, 0, 0, player.tickCount + 2, 0, 0);
            assertNotEquals(rest, model.rightArm.xRot, "the jab moves the arm");
            // The hat's pitch must match the head's after the clip has posed the model.
            assertEquals(model.head.xRot, model.hat.xRot, "the hat follows the head");
            // Cleared so the clip does not carry into later runs.
            ClientAnimState.clearAll();
        }
    }

    @Test
    void aRecallingPokemonIsNoLongerTheBattleCamerasPokemon() throws Exception {
        InMixinLoader.run(Recall.class);
    }

    static final class Recall implements Runnable {
        @Override
        public void run() {
            TestClient.join();
            PixelmonEntity mon = new PixelmonEntity(PixelmonEntity.TYPE, TestClient.MC.level);
            mon.setPos(2, 64, 0);
            TestClient.MC.level.addEntity(mon);
            ClientBattleManager battle = new ClientBattleManager();
            // Set directly, so the battle camera sees this Pokémon before the recall.
            battle.userPokemon = mon;
            assertSame(mon, battle.getUserPokemon(CameraMode.Battle));
            // A "prime.recall" fx is spawned on the Pokémon with the local player as its one
            // target. After it, the battle camera no longer returns the Pokémon.
            FxEngine.spawn(mon.getId(), "prime.recall", new int[] {TestClient.MC.player.getId()});
            assertNull(battle.getUserPokemon(CameraMode.Battle));
        }
    }

    /**
     * Makes a Pokémon at the given spot and adds it to the client level.
     */
    static PixelmonEntity mon(double x, double y, double z) {
        PixelmonEntity mon = new PixelmonEntity(PixelmonEntity.TYPE, TestClient.MC.level);
        mon.setPos(x, y, z);
        TestClient.MC.level.addEntity(mon);
        return mon;
    }

    @Test
    void spiderClimbingLiftsTheCameraAndPicksAlongTheWall() throws Exception {
        InMixinLoader.run(ClimbView.class);
    }

    static final class ClimbView implements Runnable {
        @Override
        public void run() {
            TestClient.join();
            LocalPlayer player = TestClient.MC.player;
            TestClient.MC.options.setCameraType(CameraType.FIRST_PERSON);
            // A block east of the player gives a wall to climb.
            TestClient.MC.level.setBlock(player.blockPosition().east(), new Block().defaultBlockState(), 3);
            // The bug aura at level 2, then the climb key and two ticks, switch climbing on before
            // the camera is checked.
            TestClient.receive(new S2C_AuraHintPacket("bug", 2, true));
            KeyMapping.click(TelviVelSetup.BUG_SPIDERCLIMB_KEY.getKey());
            TestClient.MC.runTick();
            TestClient.MC.runTick();
            var up = SpiderClimbRenderHandler.gravityUp;
            // The expected camera is the eye lifted 1.2 blocks along the handler's gravity up
            // vector.
            Vec3 lifted = player.getEyePosition(1.0F).add(up.x() * 1.2, up.y() * 1.2, up.z() * 1.2);
            Camera camera = new Camera();
            camera.setup(TestClient.MC.level, player, false, false, 1.0F);
            assertEquals(lifted, camera.getPosition());
            Vec3 look = player.getViewVector(1.0F);
            // The look vector is turned into the wall's frame by gravityFrame. The pick must hit
            // what a 20-block outline clip along that direction, starting from the lifted eye,
            // hits.
            var along = SpiderClimbRenderHandler.gravityFrame.transform(new Vector3f((float) look.x, (float) look.y, (float) look.z));
            Vec3 end = lifted.add(along.x() * 20.0, along.y() * 20.0, along.z() * 20.0);
            assertEquals(TestClient.MC.level.clip(new ClipContext(lifted, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player)).getLocation(),
                    player.pick(20, 1.0F, false).getLocation(), "picked along the wall from the lifted eye");

            // Pressed again with two more ticks, climbing ends and the camera goes back to the
            // plain eye position.
            KeyMapping.click(TelviVelSetup.BUG_SPIDERCLIMB_KEY.getKey());
            TestClient.MC.runTick();
            TestClient.MC.runTick();
            camera.setup(TestClient.MC.level, player, false, false, 1.0F);
            assertEquals(player.getEyePosition(1.0F), camera.getPosition());
        }
    }

    @Test
    void anEvolutionDrawnByTheModDropsTheStockDust() throws Exception {
        InMixinLoader.run(Evolution.class);
    }

    static final class Evolution implements Runnable {
        @Override
        public void run() {
            TestClient.join();
            PixelmonEntity evolving = mon(0, 64, 0);
            // Only this one is in PreAnimation; plain has the same evolving ticks but keeps the
            // stage it was built with.
            evolving.evolvingTicks = 5;
            evolving.evoStage = EvolutionStage.PreAnimation;
            PixelmonEntity plain = mon(3, 64, 0);
            plain.evolvingTicks = 5;
            // Cleared so the counts below hold only what each tick adds.
            TestClient.MC.level.particlesAdded.clear();
            evolving.tickEvolveAnimation();
            assertTrue(EvolutionFx.drawing(evolving.getId()));
            assertTrue(TestClient.MC.level.particlesAdded.isEmpty(), "the mod draws this one");
            plain.tickEvolveAnimation();
            // The stock animation adds exactly one particle on the plain Pokémon's tick.
            assertEquals(1, TestClient.MC.level.particlesAdded.size());
            EvolutionFx.clearAll();
        }
    }

    @Test
    void theWorldBossGiantIsAlwaysDrawnAndAnimatesOnItsOwnClock() throws Exception {
        InMixinLoader.run(Giant.class);
    }

    static final class Giant implements Runnable {
        @Override
        public void run() {
            TestClient.join();
            PixelmonEntity giant = mon(0, 64, 0);
            PixelmonEntity other = mon(2, 64, 0);
            // One of the arena packet's fields is giant's entity id, which is how this Pokémon is
            // picked out; other is not named.
            TestClient.receive(new S2C_WorldFxPacket(0, 64, 0, "wbarena|1|7|intro|0|200|fire|-|1000|2|" + giant.getId() + "|40|120|0", 100));
            PixelmonRenderer renderer = new PixelmonRenderer();
            // With the camera at x 10 000, far out of range, only the giant still passes the
            // render check.
            assertTrue(renderer.shouldRender(giant, new Frustum(), 10_000, 64, 0));
            assertFalse(renderer.shouldRender(other, new Frustum(), 10_000, 64, 0));

            Animation walk = new Animation("walk", Map.of());
            walk.duration = 48;
            Scene scene = new Scene(List.of(), new Node("root", new Matrix4f(), List.of()), List.of(), List.of());
            AnimationData giantPose = new AnimationData(giant);
            AnimationData otherPose = new AnimationData(other);
            // Both get age 30 and walk lasts 48. For other, the age clock gives 30 × 24 / 20 = 36,
            // which is under 48 and so does not wrap. The giant runs through the same conversion
            // from WorldBossGiant.clock.
            giantPose.handleAnimation(scene, walk, 30, 0, 1.0F);
            otherPose.handleAnimation(scene, walk, 30, 0, 1.0F);
            assertEquals(WorldBossGiant.clock(giant) * 24 / 20.0 % 48, giantPose.lastTime, 1e-9);
            assertEquals(36.0, otherPose.lastTime, 1e-9, "the age clock");
            // Clears the arena fx so it does not carry into later runs.
            FxEngine.clearAll();
        }
    }

    @Test
    void farPokemonAreCutDrawnAsSpritesAndOnlyTheNearestGlow() throws Exception {
        InMixinLoader.run(RenderBudget.class);
    }

    static final class RenderBudget implements Runnable {
        @Override
        public void run() {
            TestClient.join();
            var config = FMLPaths.CONFIGDIR.get().resolve("telvivel-optimizer.properties");
            try {
                // Sprites on, a sprite range of 32 blocks and a draw distance of 40. The file is
                // deleted once reload has read it.
                Files.writeString(config, "farPokemonSprites=true\nfarPokemonSpriteBlocks=32\npokemonDrawDistance=40\n");
                UltraOptimizer.reload();
                Files.delete(config);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            PixelmonEntity near = mon(0, 10, 0);
            PixelmonEntity far = mon(0, 50, 0);
            // 39 and 41 squared bracket the 40-block draw distance.
            assertTrue(near.shouldRenderAtSqrDistance(39 * 39));
            assertFalse(near.shouldRenderAtSqrDistance(41 * 41), "cut at the set draw distance, not at 64");

            // With the camera at the origin, near is 10 blocks away, inside the 32-block sprite
            // range, and far is 50 away, beyond it.
            TestClient.MC.gameRenderer.getMainCamera().setPosition(Vec3.ZERO);
            PixelmonRenderer renderer = new PixelmonRenderer();
            assertFalse(renderer.shouldRenderAsSprite(near));
            assertTrue(renderer.shouldRenderAsSprite(far));

            ModelData model = new ModelData(null, null, null, null, null, null, null, 0, 0, null, List.of(), List.of());
            // Two frame events come before the asks and a third after them. The two checks below
            // therefore run in a new frame, after thirteen Pokémon asked for a glow in the frame
            // before.
            for (int frame = 0; frame < 2; frame++) NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(DeltaTracker.ONE));
            for (int i = 1; i <= 13; i++) assertTrue(renderer.shouldRenderEmissive(mon(i, 64, 0), model, i));
            NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(DeltaTracker.ONE));
            assertTrue(renderer.shouldRenderEmissive(near, model, 12));
            assertFalse(renderer.shouldRenderEmissive(far, model, 13), "only the twelve nearest glow");

            // Drawing near stamps it as seen; far is never drawn.
            renderer.render(near, 0, 1, new PoseStack(), TestClient.MC.renderBuffers().bufferSource(), 0);
            // Steps are reset so each count below shows the effect of one call.
            far.animationSteps = 0;
            near.animationSteps = 0;
            animate(far);
            animate(near);
            assertEquals(0, far.animationSteps, "not drawn lately: the step is skipped");
            assertEquals(1, near.animationSteps, "drawn: the step is taken");
            // Asking far for its bones counts as drawing it.
            far.boneTransforms(new RenderContext(far, new PoseStack(), far), 0);
            assertTrue(PokemonSeen.seenRecently(far), "asking for its bones stamps it as drawn");
            assertEquals(1, far.animationSteps, "and the skipped step is caught up");
            // Reloaded again now that the properties file is gone.
            UltraOptimizer.reload();
        }

        /** One animation step, as the entity takes it each frame. */
        private static void animate(PixelmonEntity entity) {
            try {
                // handleAnimation is reached by reflection on AbstractClientEntity. Reflection
                // errors become IllegalStateException because Runnable.run cannot throw checked
                // exceptions.
                var step = AbstractClientEntity.class.getDeclaredMethod("handleAnimation");
                step.setAccessible(true);
                step.invoke(entity);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    void theRigPosesTheBonesOfAPokemonSeenFromItsDrawsPose() throws Exception {
        InMixinLoader.run(RigOverlay.class);
    }

    static final class RigOverlay implements Runnable {
        @Override
        public void run() {
            TestClient.join();
            // A small biped: hips 8 up from the root, spine and head above, arms and hands out to
            // each side, legs and feet below. Each offset is a pure translation built by node().
            Node root = node("root", 0, 0, 0, node("hips", 0, 8, 0, node("spine", 0, 4, 0, node("head", 0, 4, 0),
                    node("arm_r", -3, 0, 0, node("hand_r", -3, 0, 0)), node("arm_l", 3, 0, 0, node("hand_l", 3, 0, 0))),
                    node("leg_r", -2, -3, 0, node("foot_r", 0, -5, 0)), node("leg_l", 2, -3, 0, node("foot_l", 0, -5, 0))));
            List<Bone> bones = new ArrayList<>();
            // One identity matrix per bone, indexed in the order the bones are added, so posed
            // lines up with the mesh's bone list of eleven.
            Matrix4f[] posed = new Matrix4f[11];
            for (String name : List.of("hips", "spine", "head", "arm_r", "hand_r", "arm_l", "hand_l", "leg_r", "foot_r", "leg_l", "foot_l")) {
                posed[bones.size()] = new Matrix4f();
                bones.add(new Bone(name, new Matrix4f()));
            }
            Scene scene = new Scene(List.of(new Mesh(List.of(), bones, new BoneWeight[0][], 0)), root, List.of(), List.of());
            // A renderer whose load always returns this scene, so the model data below resolves to
            // the hand-built skeleton.
            EntityRenderer assimp = new EntityRenderer("assimp") {
                @Override
                public Scene load(ModelData data) {
                    return scene;
                }
            };
            PixelmonEntity mon = mon(0, 64, 2);
            // One frame of posed bones.
            mon.posedBones = new Matrix4f[][] {posed};
            RenderContext context = new RenderContext(mon, new PoseStack(), mon);
            context.modelData = new ModelData(assimp, null, null, null, null, null, null, 0, 0, null, List.of(), List.of());

            // Read first so the next check can prove that making the render type took exactly one
            // pose snapshot.
            long snapshots = PokemonRig.snapshotHits;
            new AssimpRenderType(context, scene);
            // At rest, the very same array object comes back.
            assertSame(posed, mon.boneTransforms(context, 0), "at rest the rig keeps Pixelmon's bones");
            assertEquals(snapshots + 1, PokemonRig.snapshotHits, "the draw's pose was taken when it was made");

            // The static wobble flag is switched off in finally, so a failed assertion cannot
            // leave it on for later runs.
            PokemonRig.wobble = true;
            try {
                Matrix4f[] rigged = mon.boneTransforms(context, 0);
                assertNotSame(posed, rigged);
                assertNotEquals(List.of(posed), List.of(rigged), "the wobble bends the limbs");
            } finally {
                PokemonRig.wobble = false;
            }
        }

        private static Node node(String name, float x, float y, float z, Node... children) {
            return new Node(name, new Matrix4f().translation(x, y, z), List.of(children));
        }
    }

    @Test
    void bossGlowsSkipTheShadowPassAndAreHeldUnderShadersToBeRedrawnWithTheirProjection() throws Exception {
        InMixinLoader.run(BossGlow.class);
    }

    static final class BossGlow implements Runnable {
        @Override
        public void run() {
            TestClient.join();
            PixelmonEntity boss = mon(0, 64, 0);
            // The boss tier marks this Pokémon as a boss; the other one has none.
            boss.bossTier = new BossTier("boss.legendary", java.awt.Color.RED);
            AssimpRenderType bossDraw = draw(boss);
            AssimpRenderType plainDraw = draw(mon(2, 64, 0));
            IrisApi iris = IrisApi.getInstance();
            // The current shader is saved, replaced with a "pixelmon" shader for the draws, and
            // put back in finally.
            ShaderInstance shader = RenderSystem.getShader();
            RenderSystem.setShader(() -> new ShaderInstance("pixelmon"));
            try {
                // In the shadow pass, the boss draw records nothing while the plain draw records
                // one.
                iris.renderingShadowPass = true;
                bossDraw.draw(new MeshData(4, VertexFormat.Mode.QUADS));
                plainDraw.draw(new MeshData(4, VertexFormat.Mode.QUADS));
                assertTrue(bossDraw.draws.isEmpty(), "no boss glow in the shadow pass");
                assertEquals(1, plainDraw.draws.size());

                iris.renderingShadowPass = false;
                iris.shaderPackInUse = true;
                // A camera-angles event comes first, then the world's perspective projection is
                // set, and that is the projection the held boss draw is tied to.
                NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(new Camera(), 0, 0, 0, 0));
                Matrix4f world = new Matrix4f().perspective(1.2F, 1.5F, 0.05F, 256F);
                RenderSystem.setProjectionMatrix(world, VertexSorting.DISTANCE_TO_ORIGIN);
                bossDraw.draw(new MeshData(4, VertexFormat.Mode.QUADS));
                assertTrue(bossDraw.draws.isEmpty(), "held while the world renders under shaders");
                // A GUI ortho projection is current when the held glows are painted.
                // paintOverShaders must redraw the boss with the world projection and leave the
                // GUI projection in place.
                Matrix4f gui = new Matrix4f().ortho(0, 320, 240, 0, 1000, 3000);
                RenderSystem.setProjectionMatrix(gui, VertexSorting.ORTHOGRAPHIC_Z);
                BossTierGlowFx.paintOverShaders();
                assertEquals(List.of(world), bossDraw.draws, "redrawn with the world's projection");
                assertEquals(gui, RenderSystem.getProjectionMatrix());
            } finally {
                // The Iris flags are cleared on any exit.
                iris.renderingShadowPass = false;
                iris.shaderPackInUse = false;
                RenderSystem.setShader(() -> shader);
            }
        }

        /**
         * Wraps a Pokémon in a render type with default shader parameters and an empty scene, so
         * the two draws differ only in their Pokémon.
         */
        private static AssimpRenderType draw(PixelmonEntity mon) {
            RenderContext context = new RenderContext(mon, new PoseStack(), mon);
            context.shaderParameters = ShaderParameters.builder().build();
            return new AssimpRenderType(context, new Scene(List.of(), new Node("root", new Matrix4f(), List.of()), List.of(), List.of()));
        }
    }
}
