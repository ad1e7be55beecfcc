package com.telvivel.mod.mixinjobs;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pixelmonmod.pixelmon.client.camera.CameraMode;
import com.pixelmonmod.pixelmon.client.gui.battles.ClientBattleManager;
import com.pixelmonmod.pixelmon.entities.pixelmon.PixelmonEntity;
import com.telvivel.TestClient;
import com.telvivel.mod.TelviVelSetup;
import com.telvivel.mod.combat.anim.ClientAnimState;
import com.telvivel.mod.combat.fx.FxEngine;
import com.telvivel.mod.combat.fx.TypeSheen;
import com.telvivel.mod.cutscene.DuelCutscene;
import com.telvivel.mod.network.S2C_AuraHintPacket;
import com.telvivel.mod.network.S2C_MobTypePacket;
import com.telvivel.mod.network.S2C_WorldFxPacket;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;

/** The mixins that came in with the fx cycle, each applied by the start's loader and run as the game calls its target. */
class FxCycleMixinsTest {
    @Test
    void ghostPhasingKeepsThePlayerThroughBlocksEachStep() throws Exception {
        InMixinLoader.run(GhostPhase.class);
    }

    static final class GhostPhase implements Runnable {
        @Override
        public void run() {
            TestClient.join();
            LocalPlayer player = TestClient.MC.player;
            TestClient.receive(new S2C_AuraHintPacket("ghost", 3, true));
            KeyMapping.click(TelviVelSetup.GHOST_PHASE_KEY.getKey());
            TestClient.MC.runTick();
            player.noPhysics = false;
            player.aiStep();
            assertTrue(player.noPhysics, "phasing is forced again at the start of the step");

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
            TestClient.MC.options.setCameraType(CameraType.FIRST_PERSON);
            TestClient.receive(new S2C_WorldFxPacket(10, 64, 10, "cutscene_kingduel_999_40_94", 0));
            TestClient.MC.runTick();
            assertTrue(DuelCutscene.controlsCamera());

            Camera camera = new Camera();
            camera.setup(TestClient.MC.level, TestClient.MC.player, false, false, 1.0F);
            assertEquals(DuelCutscene.cameraPosition(1.0F), camera.getPosition());
            assertEquals(DuelCutscene.cameraYaw(1.0F), camera.getYRot(), 1e-4F);

            KeyMapping attack = TestClient.MC.options.keyAttack;
            KeyMapping.click(attack.getKey());
            KeyMapping.set(attack.getKey(), true);
            assertFalse(attack.consumeClick(), "the cutscene swallows the attack click");
            assertFalse(attack.isDown());

            TestClient.MC.options.keyUp.setDown(true);
            KeyboardInput input = new KeyboardInput(TestClient.MC.options);
            input.tick(false, 0.3F);
            assertEquals(0.0F, input.forwardImpulse, "held still");
            assertFalse(input.up);

            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(TestClient.MC.player));
            input.tick(false, 0.3F);
            assertEquals(1.0F, input.forwardImpulse, "free again once the scene ends");
            KeyMapping.click(attack.getKey());
            assertTrue(attack.consumeClick());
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
            player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.PLAYER_HEAD));
            HumanoidArmorLayer<AbstractClientPlayer, ?, HumanoidModel<AbstractClientPlayer>> layer = new HumanoidArmorLayer<>(
                    new PlayerRenderer(false), new HumanoidModel<>(), new HumanoidModel<>(), new ModelManager());
            MultiBufferSource.BufferSource plain = new MultiBufferSource.BufferSource();
            layer.render(new PoseStack(), plain, 0, player, 0, 0, 1.0F, 0, 0, 0);
            assertFalse(plain.buffers.containsKey(TypeSheen.ARMOR_SHEEN), "no surge: no sheen");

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
            model.setupAnim(player, 0, 0, player.tickCount + 2, 0, 0);
            float rest = model.rightArm.xRot;
            ClientAnimState.start(player.getId(), "fire.cinder_jab");
            model.setupAnim(player, 0, 0, player.tickCount + 2, 0, 0);
            assertNotEquals(rest, model.rightArm.xRot, "the jab moves the arm");
            assertEquals(model.head.xRot, model.hat.xRot, "the hat follows the head");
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
            battle.userPokemon = mon;
            assertSame(mon, battle.getUserPokemon(CameraMode.Battle));
            FxEngine.spawn(mon.getId(), "prime.recall", new int[] {TestClient.MC.player.getId()});
            assertNull(battle.getUserPokemon(CameraMode.Battle));
        }
    }
}
