/*
 * Draws join prompts above the starter of each nearby joinable session and shows an action-bar
 * countdown while the local player's own session waits. tick updates the countdown and prunes the
 * fade-in records, and onRenderLevel draws the prompts after entities unless the local player is
 * already in a live session. SHOWN holds the clock time each starter's prompt first appeared,
 * which drives its fade-in, and clear resets it along with the countdown.
 */
package com.telvivel.mod.emote;

import com.telvivel.mod.cutscene.theater.WickTheater;
import com.telvivel.mod.emote.net.S2C_EmoteSessionPacket;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Join prompts above starters of joinable sessions, and an action-bar
 * countdown while the local player's own session waits for a partner.
 */
@EventBusSubscriber(modid = "telvivel", value = Dist.CLIENT)
public final class EmotePrompts {
    /**
     * Compared against squared distance, so the cutoff is 144, that is 12 blocks.
     */
    private static final double RANGE = 12;
    private static final float SCALE = 0.025f;
    private static final double FADE_TICKS = 5;
    /**
     * Entity id to the clock time its prompt was first drawn; an entry stays until tick finds the
     * entity no longer joinable or clear runs.
     */
    private static final Map<Integer, Double> SHOWN = new HashMap<>();
    /**
     * The value -1 matches no real second count, so the next waiting tick always posts a message.
     */
    private static int lastCountdown = -1;

    private EmotePrompts() {
    }

    /** Updates the waiting countdown and forgets prompts no longer joinable. */
    static void tick(Minecraft mc, double now) {
        var local = EmotePlayback.local();
        // Only a local entry in slot 0 whose session is in the waiting phase shows a countdown;
        // any other case resets it.
        if (local == null || local.slot != 0 || local.session.phase != S2C_EmoteSessionPacket.PHASE_WAITING) {
            lastCountdown = -1;
        } else {
            // Ticks left, divided by 20 to give seconds; with phaseStart 100, waitTicks 200 and
            // now 250.5 this is 2.475, which rounds up to 3 and is floored at 0 once overdue.
            double left = (local.session.phaseStart + local.session.waitTicks - now) / 20.0;
            int seconds = (int) Math.max(0, Math.ceil(left));
            // The action-bar message is resent only when the whole-second value changes, not on
            // every tick.
            if (seconds != lastCountdown) {
                lastCountdown = seconds;
                mc.player.displayClientMessage(
                        Component.literal("Waiting for a partner (" + seconds + "s)"), true);
            }
        }
        // Dropping the first-seen time makes the prompt fade in again if that starter later
        // becomes joinable.
        SHOWN.keySet().removeIf(id -> !EmoteInput.joinable(id));
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.options.hideGui
                || EmoteStateClient.hidePrompts()) {
            return;
        }
        if (EmoteSessionsClient.liveSessionOf(mc.player.getId()) != null) {
            return; // the local player is already in a session
        }
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double now = EmoteClock.now(pt);
        Camera camera = event.getCamera();
        Vec3 cam = camera.getPosition();
        Matrix4f view = event.getPoseStack().last().pose();
        MultiBufferSource.BufferSource buf = mc.renderBuffers().bufferSource();
        Font font = mc.font;
        boolean drew = false;
        for (EmoteSessionsClient.Session s :
                EmoteSessionsClient.all()) {
            if (s.ended || !s.canJoin) {
                continue;
            }
            S2C_EmoteSessionPacket.Participant starter = s.participant(0);
            if (starter == null || !EmoteInput.joinable(starter.entityId())) {
                continue;
            }
            EmoteClip.Emote def = s.def();
            if (def == null || def.prompt() == null || def.prompt().isEmpty()) {
                continue;
            }
            Entity e = mc.level.getEntity(starter.entityId());
            if (e == null || e == mc.player || e.isInvisible()
                    || WickTheater.hides(e)
                    || e.distanceToSqr(mc.player) > RANGE * RANGE) {
                continue;
            }
            double first = SHOWN.computeIfAbsent(starter.entityId(), k -> now);
            // Fades over five clock units, so 2.5 after first sight passes 0.5 to smooth.
            float alpha = (float) EmoteSampler.smooth((now - first) / FADE_TICKS);
            if (alpha <= 0.02f) {
                continue;
            }
            Vec3 ep = e.getPosition(pt);
            double bob = Math.sin(now * 0.15) * 0.05;
            double y = ep.y + e.getBbHeight() + 0.85 + bob;
            MutableComponent text = Component.keybind("key.use")
                    .withStyle(ChatFormatting.GOLD)
                    .append(Component.literal(" " + def.prompt())
                            .withStyle(ChatFormatting.WHITE));
            // Moves to the camera-relative position and turns the text toward the camera; the
            // negative Y scale flips glyphs upright in world space.
            Matrix4f m = new Matrix4f(view)
                    .translate((float) (ep.x - cam.x), (float) (y - cam.y),
                            (float) (ep.z - cam.z))
                    .rotate(camera.rotation())
                    .scale(SCALE, -SCALE, SCALE);
            float offset = -font.width(text) / 2f;
            // The background alpha is a quarter of the text's, so at full fade-in it is
            // round(63.75) = 64.
            int a = Math.max(4, Math.round(alpha * 255));
            font.drawInBatch(text, offset, 0, (a << 24) | 0xFFFFFF, false, m,
                    buf, Font.DisplayMode.NORMAL, Math.round(alpha * 0.25f * 255) << 24,
                    LightTexture.FULL_BRIGHT);
            drew = true;
        }
        // The shared buffer is flushed only when at least one prompt was queued.
        if (drew) {
            buf.endBatch();
        }
    }

    static void clear() {
        SHOWN.clear();
        lastCountdown = -1;
    }
}
