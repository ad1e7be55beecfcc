package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.client.SelfView;
import com.telvivel.mod.cutscene.theater.WickTheater;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Client-side state + driver for sustained "channel/hold" skill FX. Each held move is pulsed as a
 * {@code primesustain|...} animation id (see {@link SustainTiming}); this class keeps the latest
 * pulse per caster+move and renders the FX around the actor every frame, fading in/out via
 * {@link SustainTiming}. The geometry lives in the per-move painters routed by {@link SustainLooks}.
 */
public final class SustainedAbilities {

    /**
     * Times are absolute level game-time ticks: since is the start of the rise-in, lastPulse is
     * the latest refresh, and endsAt is lastPulse plus the reported ticksLeft.
     */
    private record Held(int entityId, String key, long since, long lastPulse, long endsAt) {}

    /**
     * Keyed by "entityId|key", so one entity can hold several different channels at once, while a
     * repeat pulse of the same move replaces the entry. A concurrent map because pulses, ticks and
     * rendering reach it from separate call sites.
     */
    private static final Map<String, Held> HELD = new ConcurrentHashMap<>();

    private SustainedAbilities() {}

    /** Whether an inbound anim-pulse animation id is a sustained-skill marker rather than a cast. */
    public static boolean handles(String animationId) {
        // Throws on a null id, unlike SustainTiming.parse.
        return animationId.startsWith(SustainTiming.PREFIX);
    }

    /** Registers (or refreshes) a held channel for {@code entityId} from a {@code primesustain|...} id. */
    public static void accept(int entityId, String movementId) {
        Minecraft mc = Minecraft.getInstance();
        SustainTiming.Cue cue = SustainTiming.parse(movementId);
        // Pulses that arrive while no level is loaded are dropped, since there is no game time to
        // stamp them with.
        if (mc.level == null || cue == null) return;
        long now = mc.level.getGameTime();
        String slot = entityId + "|" + cue.key();
        Held prior = HELD.get(slot);
        // Keep the original start on refresh so the rise-in only plays once when the channel begins;
        // if the prior channel is already over but not yet swept, restart the rise-in.
        boolean restarted = prior == null || SustainTiming.over(now - prior.lastPulse(), prior.endsAt() - now);
        long since = restarted ? now : prior.since();
        // Every pulse resets both lastPulse and endsAt, so a later pulse can shorten or lengthen
        // the channel.
        HELD.put(slot, new Held(entityId, cue.key(), since, now, now + cue.ticksLeft()));
    }

    /** Drops channels that are over, and everything when no world is loaded. */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            // Game time from a previous world would make the stored stamps meaningless in the next
            // one.
            HELD.clear();
            return;
        }
        long now = mc.level.getGameTime();
        // Drop a channel only once it is over (see SustainTiming.over).
        HELD.values().removeIf(h -> SustainTiming.over(now - h.lastPulse(), h.endsAt() - now));
    }

    /** Drops every held channel. */
    public static void clearAll() {
        HELD.clear();
    }

    /**
     * Renders every active held-skill FX into {@code buffer}.
     * {@code lookDir}/{@code upDir} are the camera axes used to face billboarded quads to the viewer.
     */
    public static void render(VertexConsumer buffer, Vec3 cam, Vector3f lookDir, Vector3f upDir,
                              float partialTick) {
        if (HELD.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // The partial tick gives a fractional "now", so fades move smoothly between game ticks.
        double now = (double) mc.level.getGameTime() + partialTick;
        float fxTime = FxClock.ticks();
        for (Held h : HELD.values()) {
            Entity entity = mc.level.getEntity(h.entityId());
            // Entries for missing or dead entities are skipped but kept; they are removed only by
            // tick() once their timing runs out.
            if (entity == null || !entity.isAlive()) continue;
            // A hidden body skips its FX, except the local player's own first-person view
            // while no theatre take controls the camera.
            boolean bodyHidden = SelfView.hidden(mc, entity);
            boolean throughOwnEyes = bodyHidden && entity == mc.player && !WickTheater.controlsCamera();
            if (bodyHidden && !throughOwnEyes) continue;
            float sincePulse = (float) (now - h.lastPulse());
            float ticksLeft = (float) (h.endsAt() - now);
            float age = (float) (now - h.since());
            float strength = SustainTiming.strength(age, sincePulse, ticksLeft);
            // Skipping at zero strength avoids painting fully faded FX, for example during the
            // first frame of age 0.
            if (strength <= 0.0f) continue;
            // bodyShown is false in own first person, so painters can skip the body overlays.
            SustainFrame f = new SustainFrame(buffer, cam, lookDir, upDir, mc.level, entity,
                    entity.getPosition(partialTick), partialTick, fxTime, strength,
                    SustainTiming.ending(ticksLeft), sincePulse, !bodyHidden);
            SustainLooks.draw(h.key(), f);
        }
    }
}
