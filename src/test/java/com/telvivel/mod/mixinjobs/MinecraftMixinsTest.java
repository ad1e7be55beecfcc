/*
 * Each test hands a nested Runnable scenario to InMixinLoader.run, which loads that class through
 * the mixin class loader and runs it there, so every game class the scenario touches carries the
 * mixins. A scenario joins the client where it needs one, drives the game path a mixin hooks
 * (camera setup, mouse turn, player and hand rendering, the time packet, block entity rendering,
 * font output, commands, the server pack source) and asserts on what comes out. Several scenarios
 * reset static state before they return (animation clips, climb flips, the floored modifier) so it
 * does not outlive them. Scenarios need no-argument constructors because run reflects on
 * getDeclaredConstructor.
 */
package com.telvivel.mod.mixinjobs;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pixelmonmod.pixelmon.blocks.tileentity.HealerTileEntity;
import com.telvivel.TestClient;
import com.telvivel.mod.client.ClientClimbFlips;
import com.telvivel.mod.combat.anim.ClientAnimState;
import com.telvivel.mod.combat.boss.PlayerFloor;
import com.telvivel.mod.combat.ui.NameGradients;
import com.telvivel.mod.combat.ui.PveEventsScreen;
import com.telvivel.mod.emote.EmoteClock;
import com.telvivel.mod.network.S2C_ClimbFlipPacket;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.resources.server.DownloadedPackSource;
import net.minecraft.client.resources.server.ServerPackManager.PackPromptStatus;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Style;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** The mixins on Minecraft's classes, each applied by the start's loader and run as the game calls its target. */
class MinecraftMixinsTest {
    @Test
    void knockedDownTheCameraLiesOnTheFloorTheMouseOnlyWigglesAndTheModelLies() throws Exception {
        // The class is passed rather than an instance: an instance built here would come from the
        // test's own loader and see the untransformed classes.
        InMixinLoader.run(KnockDown.class);
    }

    static final class KnockDown implements Runnable {
        @Override
        public void run() {
            TestClient.join();
            LocalPlayer player = TestClient.MC.player;
            player.setPos(0, 64, 0);
            ResourceLocation floored = ResourceLocation.fromNamespaceAndPath("primecombat", "floored_back");
            // With ADD_MULTIPLIED_TOTAL the total speed is multiplied by 1 + (-1) = 0, so the
            // player cannot walk, and the primecombat:floored_back id is what marks the
            // knock-down.
            player.getAttribute(Attributes.MOVEMENT_SPEED).addTransientModifier(
                    new AttributeModifier(floored, -1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            // One post tick runs before the camera is set up, because the assertions below expect
            // the floored state to be in effect already.
            PlayerFloor.onClientTick(new ClientTickEvent.Post());

            Camera camera = new Camera();
            // Not detached, not mirrored, partial tick 1.0; with the feet at y 64 the expected eye
            // height is 64 + 0.24 = 64.24, and the pitch is -76 degrees.
            camera.setup(TestClient.MC.level, player, false, false, 1.0F);
            assertEquals(-76.0F, camera.getXRot(), 1e-3F, "on its back the camera looks up");
            assertEquals(64.24, camera.getPosition().y, 1e-6, "the eyes are on the floor");

            // The stock turn scales the yaw by 0.15, so 1000 would give 150 degrees; the expected
            // 4 degrees shows the wiggle cap.
            player.turn(1000, 0);
            assertEquals(4.0F, player.getYRot(), 1e-3F, "a mouse turn is held to a wiggle");

            // A one-element array because the anonymous layer can only write through an
            // effectively final local.
            Matrix4f[] posed = new Matrix4f[1];
            PlayerRenderer renderer = new PlayerRenderer(false);
            renderer.addLayer(new RenderLayer<>(renderer) {
                @Override
                public void render(PoseStack pose, MultiBufferSource buffers, int light, net.minecraft.client.player.AbstractClientPlayer entity,
                                   float limbSwing, float limbSwingAmount, float partialTick, float age, float headYaw, float headPitch) {
                    // The matrix is copied because the pose stack keeps changing after the layer
                    // returns; a reference would no longer hold the transform seen at layer time.
                    posed[0] = new Matrix4f(pose.last().pose());
                }
            });
            renderer.render(player, 0, 1.0F, new PoseStack(), TestClient.MC.renderBuffers().bufferSource(), 0);
            // The body's up vector is pushed through the captured pose: standing it keeps a y near
            // 1, lying flat its y is 0.
            assertEquals(0.0F, posed[0].transformDirection(new Vector3f(0, 1, 0)).y, 1e-4F, "the body lies flat");

            // Removing the modifier and ticking again clears the floored state so it does not
            // carry into other scenarios.
            player.getAttribute(Attributes.MOVEMENT_SPEED).removeModifier(floored);
            PlayerFloor.onClientTick(new ClientTickEvent.Post());
        }
    }

    @Test
    void aCombatClipMovesTheFirstPersonArm() throws Exception {
        InMixinLoader.run(CombatClip.class);
    }

    static final class CombatClip implements Runnable {
        @Override
        public void run() {
            TestClient.join();
            LocalPlayer player = TestClient.MC.player;
            ItemInHandRenderer hands = new ItemInHandRenderer();
            // The first render, with no clip running, is the baseline; drawn entries 0 and 1 are
            // the two calls in order.
            hands.renderArmWithItem(player, 0, 0, InteractionHand.MAIN_HAND, 0, ItemStack.EMPTY, 0, new PoseStack(),
                    TestClient.MC.renderBuffers().bufferSource(), 0);
            ClientAnimState.start(player.getId(), "fire.cinder_jab");
            // Advancing the tick count by two puts the second render after the tick on which the
            // clip started.
            player.tickCount += 2;
            hands.renderArmWithItem(player, 0, 0, InteractionHand.MAIN_HAND, 0, ItemStack.EMPTY, 0, new PoseStack(),
                    TestClient.MC.renderBuffers().bufferSource(), 0);
            assertNotEquals(hands.drawn.get(0).pose(), hands.drawn.get(1).pose(), "the jab raises the arm");
            // The clip is cleared so no other scenario sees the arm animated.
            ClientAnimState.clearAll();
        }
    }

    @Test
    void aCombatClipLeavesTheHandsPoseStackAsItFoundIt() throws Exception {
        InMixinLoader.run(CombatClipStack.class);
    }

    static final class CombatClipStack implements Runnable {
        @Override
        public void run() {
            TestClient.join();
            LocalPlayer player = TestClient.MC.player;
            ClientAnimState.start(player.getId(), "fire.cinder_jab");
            player.tickCount += 2;
            PoseStack pose = new PoseStack();
            // The same stack is kept so it can be read back after the call: whatever the clip
            // pushes must be popped again.
            new ItemInHandRenderer().renderArmWithItem(player, 0, 0, InteractionHand.MAIN_HAND, 0, ItemStack.EMPTY, 0, pose,
                    TestClient.MC.renderBuffers().bufferSource(), 0);
            // A new Matrix4f is the identity, the pose of a fresh PoseStack.
            assertEquals(new Matrix4f(), pose.last().pose(), "the off hand is drawn from an untouched pose");
            ClientAnimState.clearAll();
        }
    }

    @Test
    void theServerTimePacketSetsTheEmoteClock() throws Exception {
        InMixinLoader.run(EmoteTime.class);
    }

    static final class EmoteTime implements Runnable {
        @Override
        public void run() {
            // The packet's first value is game time, the second day time; the clock is expected to
            // take the game time, 90 000, at once.
            TestClient.join().handleSetTime(new ClientboundSetTimePacket(90_000, 6_000));
            assertEquals(90_000, EmoteClock.now(), 1e-9, "a far-off server time snaps the clock");
        }
    }

    @Test
    void aClimbFlipTurnsTheBlockEntityAtItsPlaceOnly() throws Exception {
        InMixinLoader.run(ClimbFlip.class);
    }

    static final class ClimbFlip implements Runnable {
        @Override
        public void run() {
            TestClient.join();
            BlockPos flipped = new BlockPos(3, 70, 3);
            // Direction.UP has 3D data value 1; the flip is recorded for this position alone.
            TestClient.receive(new S2C_ClimbFlipPacket(flipped, Direction.UP.get3DDataValue()));
            BlockEntityRenderDispatcher dispatcher = new BlockEntityRenderDispatcher();
            // List order fixes the drawn order: entry 0 is the flipped position, entry 1 the block
            // right above it.
            for (BlockPos pos : List.of(flipped, flipped.above())) {
                dispatcher.render(new HealerTileEntity(pos, Blocks.DIRT.defaultBlockState()), 1.0F, new PoseStack(),
                        TestClient.MC.renderBuffers().bufferSource());
            }
            // The up vector coming out as y -1 means the entity is drawn upside down.
            assertEquals(-1.0F, dispatcher.drawn.get(0).pose().transformDirection(new Vector3f(0, 1, 0)).y, 1e-4F, "hung upside down");
            // The neighbour is drawn with the identity pose, so the flip did not spread past its
            // position.
            assertEquals(new Matrix4f(), dispatcher.drawn.get(1).pose());
            // Clearing the flips keeps them out of later scenarios.
            ClientClimbFlips.clearAll();
        }
    }

    @Test
    void aGradientColourIsStampedPerCharacterAndOtherColoursStay() throws Exception {
        InMixinLoader.run(Gradient.class);
    }

    static final class Gradient implements Runnable {
        @Override
        public void run() {
            TestClient.join();
            // StringRenderOutput is an inner class, so it is built on the font instance; -1 is the
            // default colour with every bit set.
            Font.StringRenderOutput out = Minecraft.getInstance().font.new StringRenderOutput(0, 0, -1);
            out.accept(0, Style.EMPTY.withColor(NameGradients.MEGA), 'M');
            out.accept(1, Style.EMPTY.withColor(0xFF0000), 'x');
            // The gradient marker colour must be swapped for a per-character colour, while a plain
            // colour such as 0xFF0000 passes through.
            assertNotEquals(NameGradients.MEGA, out.colors.get(0));
            assertEquals(0xFF0000, out.colors.get(1));
        }
    }

    @Test
    void thePveQuestionIsAnsweredOnlyByAPveCommandTypedOrClicked() throws Exception {
        InMixinLoader.run(PveWatch.class);
    }

    static final class PveWatch implements Runnable {
        @Override
        public void run() {
            var connection = TestClient.join();
            PveEventsScreen.ask();
            // ask opens the question screen; it is then closed by hand so each send below is
            // tested for whether the screen comes back.
            assertInstanceOf(PveEventsScreen.class, TestClient.MC.screen);
            TestClient.MC.setScreen(null);
            connection.sendCommand("spawn");
            // An unrelated command does not count as an answer, so after a tick the question is
            // shown again.
            TestClient.MC.runTick();
            assertInstanceOf(PveEventsScreen.class, TestClient.MC.screen, "still asked");

            TestClient.MC.setScreen(null);
            // A typed pve command answers it: after the tick no screen is open.
            connection.sendCommand("pve off");
            TestClient.MC.runTick();
            assertNull(TestClient.MC.screen);

            PveEventsScreen.ask();
            TestClient.MC.setScreen(null);
            // sendUnsignedCommand is the other way a command reaches the server, and it answers
            // the question too.
            connection.sendUnsignedCommand("pve on");
            TestClient.MC.runTick();
            assertNull(TestClient.MC.screen);
        }
    }

    @Test
    void theServerPackIsKeptAcrossAReconnectToTheSameServer() throws Exception {
        InMixinLoader.run(PackKept.class);
    }

    static final class PackKept implements Runnable {
        @Override
        public void run() {
            UUID id = UUID.randomUUID();
            // Forty hex characters; the reconnect below pushes the same value upper-cased.
            String hash = "0123456789abcdef0123456789abcdef01234567";
            Connection server = new Connection(InetSocketAddress.createUnresolved("play.telvivel.test", 25565));
            DownloadedPackSource source = new DownloadedPackSource();
            source.configureForServerControl(server, PackPromptStatus.ALLOWED);
            source.pushPack(id, url(), hash);
            source.onReloadSuccess();
            // Disconnecting after a successful reload must leave the pack in the manager rather
            // than drop it.
            source.cleanupAfterDisconnect();
            assertEquals(1, source.manager().packs().size(), "kept on disconnect");

            // The feedback list is emptied so the next assertion sees only the reconnect's
            // statuses.
            source.feedback.clear();
            source.configureForServerControl(server, PackPromptStatus.ALLOWED);
            // Same id, same hash in upper case: the match must ignore case, or the pack would be
            // fetched afresh.
            source.pushPack(id, url(), hash.toUpperCase());
            // The three statuses arrive straight away, in this order, for the kept pack.
            assertEquals(List.of(id + " ACCEPTED", id + " DOWNLOADED", id + " APPLIED"), source.feedback);
            // No reload is pending because the pack is already loaded from the first connection.
            assertNull(source.pendingReload(), "applied again without a reload");

            source.cleanupAfterDisconnect();
            // A connection to another address must clear the packs kept from the first server.
            source.configureForServerControl(new Connection(InetSocketAddress.createUnresolved("other.test", 25565)), PackPromptStatus.ALLOWED);
            assertEquals(List.of(), source.manager().packs(), "another server drops it");
        }

        /**
         * The MalformedURLException is turned into an unchecked one because Runnable.run cannot
         * throw checked exceptions, so url() can be called inline.
         */
        private static URL url() {
            try {
                return URI.create("https://packs.telvivel.test/pack.zip").toURL();
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
