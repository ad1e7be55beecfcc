/*
 * Exercises changed behaviour in Pixelmon's renderers and in Sound Physics through nested
 * runnables, each handed to InMixinLoader.run after TestClient.join. It covers healer ball angles,
 * which buffer the cloning machine screen draws into, particle batching and cached texture sizes,
 * partner emote hops, distance skips for sounds, and den beams held back during battles. Several
 * checks read or set static state: HealerSpin, SoundPhysics' evaluated and defaulted lists,
 * BufferUploader and GlStateManager counters, and ClientProxy.battleManager. The tests that change
 * this state clear it or put it back.
 */
package com.telvivel.mod.mixinjobs;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.pixelmonmod.pixelmon.api.pokemon.item.pokeball.PokeBall;
import com.pixelmonmod.pixelmon.blocks.tileentity.CloningMachineTileEntity;
import com.pixelmonmod.pixelmon.blocks.tileentity.HealerTileEntity;
import com.pixelmonmod.pixelmon.client.ClientProxy;
import com.pixelmonmod.pixelmon.client.gui.ScreenHelper;
import com.pixelmonmod.pixelmon.client.gui.battles.ClientBattleManager;
import com.pixelmonmod.pixelmon.client.particle.ParticleArcanery;
import com.pixelmonmod.pixelmon.client.particle.ParticleEffect;
import com.pixelmonmod.pixelmon.client.render.DenBeamRenderEvents;
import com.pixelmonmod.pixelmon.client.render.entity.renderers.PixelmonRenderer;
import com.pixelmonmod.pixelmon.client.render.tileEntities.RenderTileEntityCloningMachine;
import com.pixelmonmod.pixelmon.client.render.tileEntities.RenderTileEntityHealer;
import com.pixelmonmod.pixelmon.entities.DenEntity;
import com.pixelmonmod.pixelmon.entities.pixelmon.PixelmonEntity;
import com.sonicether.soundphysics.SoundPhysics;
import com.telvivel.TestClient;
import com.telvivel.mod.client.UltraOptimizer;
import com.telvivel.mod.combat.fx.HealerSpin;
import com.telvivel.mod.emote.EmoteAnchors;
import com.telvivel.mod.emote.EmoteClient;
import com.telvivel.mod.emote.EmoteSocialJobsTest;
import com.telvivel.mod.emote.net.S2C_EmoteSessionPacket;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import net.minecraft.client.Camera;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** The mixins on Pixelmon's renderers and Sound Physics, each applied by the start's loader and run as the game calls its target. */
class PixelmonRenderMixinsTest {
    @Test
    void theHealerBallsStartFromTheFrontWhileHealing() throws Exception {
        InMixinLoader.run(HealerBalls.class);
    }

    static final class HealerBalls implements Runnable {
        @Override
        public void run() {
            TestClient.join();
            BlockPos pos = new BlockPos(8, 64, 8);
            BlockState state = Blocks.DIRT.defaultBlockState();
            HealerTileEntity healer = new HealerTileEntity(pos, state);
            // Only slot 0 gets a ball, so ballAngles has one entry to check.
            healer.pokeballType[0] = new PokeBall("poke_ball", ItemStack.EMPTY);
            // With beingUsed and allPlaced both set, the tick below runs as it would while a heal
            // is in progress.
            healer.beingUsed = true;
            healer.allPlaced = true;
            // The tick runs before the render, so any turn the tick applies would already show in
            // the angle. The assertion below checks that the render starts from 180 degrees (±5)
            // regardless.
            HealerTileEntity.tick(TestClient.MC.level, pos, state, healer);
            RenderTileEntityHealer renderer = new RenderTileEntityHealer();
            renderer.render(healer, 1.0F, new PoseStack(), TestClient.MC.renderBuffers().bufferSource(), 0, 0);
            assertEquals(180.0F, renderer.ballAngles.get(0), 5.0F, "the spin eases out from the front, not from the tick's turn");
            // Clears HealerSpin so spin state from this check does not reach later tests.
            HealerSpin.clearAll();
        }
    }

    @Test
    void theCloningMachineScreenDrawsIntoTheVanillaBufferUnlessGivenOne() throws Exception {
        InMixinLoader.run(CloningMachine.class);
    }

    static final class CloningMachine implements Runnable {
        @Override
        public void run() {
            TestClient.join();
            MultiBufferSource vanilla = TestClient.MC.renderBuffers().bufferSource();
            // The lambda forwards to the vanilla source but is a different object and not a
            // BufferSource. The first render must still record the vanilla buffer, not this
            // wrapper.
            MultiBufferSource wrapped = type -> vanilla.getBuffer(type);
            CloningMachineTileEntity machine = new CloningMachineTileEntity(BlockPos.ZERO, Blocks.DIRT.defaultBlockState());
            RenderTileEntityCloningMachine renderer = new RenderTileEntityCloningMachine();
            renderer.render(machine, machine.getBlockState(), 0, 0, 0, 1.0F, new PoseStack(), wrapped, 0, 0);
            assertSame(vanilla, renderer.screenBuffer);
            // A real BufferSource passed in is kept as it is, as the second assertSame shows.
            MultiBufferSource.BufferSource own = new MultiBufferSource.BufferSource();
            renderer.render(machine, machine.getBlockState(), 0, 0, 0, 1.0F, new PoseStack(), own, 0, 0);
            assertSame(own, renderer.screenBuffer);
        }
    }

    @Test
    void particlesOfOneTextureGoInOneDrawAndATexturesSizeIsReadOnce() throws Exception {
        InMixinLoader.run(SpeedUps.class);
    }

    static final class SpeedUps implements Runnable {
        @Override
        public void run() {
            TestClient.join();
            ResourceLocation spark = ResourceLocation.fromNamespaceAndPath("pixelmon", "textures/particles/spark.png");
            ParticleEffect effect = new ParticleEffect() {};
            // Three particles share one texture and differ only in the fourth argument. Batching
            // must turn them into exactly one draw.
            for (int i = 0; i < 3; i++) new ParticleArcanery(effect, spark, new Camera(), i, 64, 5).queue();
            // The draw counter is read before the dispatch, so only draws made by this dispatch
            // are counted.
            int draws = BufferUploader.drawn;
            ParticleArcanery.dispatch(new PoseStack(), Tesselator.getInstance(), 1.0F, TestClient.MC.renderBuffers().bufferSource());
            assertEquals(draws + 1, BufferUploader.drawn);

            // Two draws of the same texture must add exactly two queries: width and height for the
            // first draw, none for the second.
            int queries = GlStateManager.texLevelQueries;
            for (int i = 0; i < 2; i++) ScreenHelper.drawImageQuad(spark, new GuiGraphics(), 0, 0, 16, 16, 0, 0, 1, 1, 0, 1, 1, 1, 1);
            assertEquals(queries + 2, GlStateManager.texLevelQueries, "width and height read for the first draw only");
        }
    }

    @Test
    void aPartnerPokemonIsDrawnWhereItsEmoteHopsItAndBackWhenItEnds() throws Exception {
        InMixinLoader.run(PartnerHop.class);
    }

    static final class PartnerHop implements Runnable {
        @Override
        public void run() {
            TestClient.join();
            // Defines a "pet" partner emote whose starter role plays a hop gesture at t 2, height
            // 1, lasting 10 ticks.
            EmoteSocialJobsTest.load("""
                    {"id": "pet", "name": "Pet", "category": "partner", "partner": {},
                     "roles": {"starter": {"length": 100,
                       "partner": [{"t": 2, "gesture": "hop", "p": {"height": 1, "ticks": 10}}]}}}""");
            PixelmonEntity mon = new PixelmonEntity(TestClient.MC.level, null);
            // The Pokémon stands at forward slot 0, so the hop's sideways offset should be zero
            // and its height should be the hop alone.
            Vec3 slot = EmoteAnchors.forward(0);
            mon.setPos(slot.x, slot.y, slot.z);
            TestClient.MC.level.addEntity(mon);
            long now = (long) EmoteClient.now();
            TestClient.receive(EmoteSocialJobsTest.session(52, "pet", 2, now, false, mon.getId(), TestClient.MC.player.getId()));
            // Seven ticks put the session five ticks past the hop's start at t 2, halfway through
            // its 10 ticks. The y assertion takes that point as the top of the hop, within 0.2 of
            // the height of 1.
            for (int i = 0; i < 7; i++) TestClient.MC.runTick();
            PixelmonRenderer renderer = new PixelmonRenderer();
            renderer.render(mon, 0, 1, new PoseStack(), TestClient.MC.renderBuffers().bufferSource(), 0);
            // lastPose is the pose the renderer drew with, and its translation carries the emote's
            // offset.
            Vector3f drawnAt = renderer.lastPose.getTranslation(new Vector3f());
            assertEquals(0, drawnAt.x, 1e-6);
            assertEquals(1, drawnAt.y, 0.2, "drawn at the top of the hop");
            TestClient.receive(S2C_EmoteSessionPacket.end(52, S2C_EmoteSessionPacket.REASON_COMPLETE, (long) EmoteClient.now()));
            // Twelve ticks after the end packet give the pose time to settle back before the
            // second render.
            for (int i = 0; i < 12; i++) TestClient.MC.runTick();
            renderer.render(mon, 0, 1, new PoseStack(), TestClient.MC.renderBuffers().bufferSource(), 0);
            // An identity matrix means the emote adds no offset once it is over.
            assertEquals(new Matrix4f(), renderer.lastPose, "the emote over, drawn where it stands");
        }
    }

    @Test
    void farPixelmonSoundsSkipSoundPhysicsAndDenBeamsWaitForDensOutsideBattles() throws Exception {
        InMixinLoader.run(RenderBudget.class);
    }

    static final class RenderBudget implements Runnable {
        @Override
        public void run() {
            TestClient.join();
            try {
                // Removing the optimizer's properties file before reload makes UltraOptimizer run
                // on its defaults.
                Files.deleteIfExists(FMLPaths.CONFIGDIR.get().resolve("telvivel-optimizer.properties"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            UltraOptimizer.reload();
            // Both lists are cleared so they hold only the three sounds processed below.
            SoundPhysics.evaluated.clear();
            SoundPhysics.defaulted.clear();
            ResourceLocation cry = ResourceLocation.fromNamespaceAndPath("pixelmon", "pixelmon.mob.eevee");
            // Sounds 1 and 3 are processed with the same arguments except the sound itself, and
            // only 1 is defaulted. So the skip needs both a pixelmon sound and the far placement.
            // Sound 2, a pixelmon cry at other arguments, is still evaluated.
            SoundPhysics.processSound(1, 100, 64, 0, SoundSource.NEUTRAL, cry, false);
            SoundPhysics.processSound(2, 10, 0, 0, SoundSource.NEUTRAL, cry, false);
            SoundPhysics.processSound(3, 100, 64, 0, SoundSource.NEUTRAL, ResourceLocation.withDefaultNamespace("entity.cow.ambient"), false);
            assertEquals(List.of(1), SoundPhysics.defaulted, "a far Pixelmon sound gets the default environment");
            assertEquals(List.of(2, 3), SoundPhysics.evaluated);

            DenEntity den = new DenEntity(DenEntity.TYPE, TestClient.MC.level);
            TestClient.MC.level.addEntity(den);
            // The join event is posted by hand after addEntity, so listeners on the event bus
            // learn about the den.
            NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(den, TestClient.MC.level));
            DenBeamRenderEvents beams = new DenBeamRenderEvents();
            // A fresh ClientBattleManager with ended left unset counts as a battle in progress, so
            // no beams are drawn.
            ClientProxy.battleManager = new ClientBattleManager();
            beams.renderDenBeams(afterWeather());
            assertEquals(List.of(), beams.beamsDrawn, "no beams during a battle");
            // Once the battle is marked ended, the same call draws the den's beam.
            ClientProxy.battleManager.ended = true;
            beams.renderDenBeams(afterWeather());
            assertEquals(List.of(den), beams.beamsDrawn);
            // The battle manager is reset to null so later tests do not start inside this battle.
            ClientProxy.battleManager = null;
        }

        /**
         * Builds an AFTER_WEATHER stage event with identity matrices and nulls for the remaining
         * arguments. renderDenBeams is given this stage here.
         */
        private static RenderLevelStageEvent afterWeather() {
            return new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_WEATHER, new PoseStack(), new Matrix4f(), new Matrix4f(),
                    null, null, null);
        }
    }
}
