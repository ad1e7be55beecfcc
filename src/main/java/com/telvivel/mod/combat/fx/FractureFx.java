/*
 * Mirrors server Fracture sync packets into client-side state, then voices and draws it. accept()
 * routes each packet by event code to state, wave, seal, drop or recall handlers. These create or
 * update FractureData entries in FRACTURES, remember sealed ids in SEALED, and queue short-lived
 * Transient effects. tick() advances clientTick, drops sealed, stale and finished entries,
 * refreshes ground samples and drives the hum and build loops. renderFog() and render() compute a
 * per-frame Look for each Fracture, draw its layers, and then draw the transients. All of this
 * state is static and is cleared whenever the client level instance changes.
 */
package com.telvivel.mod.combat.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.telvivel.mod.network.S2C_FractureSyncPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * Client-side presentation of Fractures: the crack and its opening, ground
 * haze, hanging threads, falling motes, warn arcs, the seal burst, wave and
 * recall transients, and the looping and one-shot sounds.
 */
public final class FractureFx {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Cap on live entries; upsert evicts the oldest entry to make room for a new id.
     */
    private static final int MAX_FRACTURES = 16;
    /**
     * Cap on queued cascades and recalls; addTransient drops the oldest one first.
     */
    private static final int MAX_TRANSIENTS = 64;
    /** A live Fracture without a state update for this long is dropped. */
    private static final int STATE_TTL_TICKS = 300;
    /**
     * Length of the seal animation; tick removes a sealing entry once more than 60 ticks have
     * passed since sealStart.
     */
    private static final int SEAL_TICKS = 60;
    /**
     * 200 ticks, which outlasts the 60-tick seal by 140, so late state or wave packets are still
     * ignored after the sealed entry is gone.
     */
    private static final int SEALED_MEMORY_TICKS = SEAL_TICKS + 140;
    /** Warn ramps up over the final 1200 ticks before a Fracture closes. */
    private static final int WARN_TICKS = 1200;
    /** Gather build-up before each wave. */
    private static final float GATHER_TICKS = 40f;
    /** Only Fractures younger than this play the opening cue when first seen. */
    private static final int OPEN_CUE_AGE = 60;
    /**
     * Age at which the reveal reaches 1; look() also uses it to time the crack parting, between
     * ages 8 and 34.
     */
    private static final float REVEAL_TICKS = 30f;
    /**
     * Fade-in measured from firstSeen, shared by the visuals and the hum volume.
     */
    private static final float ENTER_FADE_TICKS = 15f;
    /** Beyond this zone distance a Fracture is not drawn. */
    private static final double DRAW_DISTANCE = 640.0;
    /** Near detail fades out over LOD_BAND past this distance. */
    private static final double LOD_DISTANCE = 160.0;
    /**
     * lod falls from 1 at a zone distance of 160 to 0 at 184.
     */
    private static final double LOD_BAND = 24.0;
    /** Horizontal reach (beyond the radius) within which ground samples are refreshed. */
    private static final double GROUND_REACH = 256.0;
    /** Landing rings are drawn only within this distance of the camera. */
    private static final double GLINT_REACH = 96.0;
    /**
     * Minimum line width per block of camera distance, so lines keep a usable screen width far
     * away; at 500 blocks a core floor is 500 × 0.004 = 2.0.
     */
    private static final double LINE_FLOOR = 0.004;
    /** Fall mote budgets: near / extra at full warn / far. */
    private static final int MOTES_NEAR = 120;
    private static final int MOTES_WARN_EXTRA = 60;
    private static final int MOTES_FAR = 24;
    /** Fall-particle cycle period range (per-mote pick). */
    private static final float FALL_TICKS_MIN = 230f;
    /**
     * Each mote's period lies between 230 and 350 fall-clock ticks.
     */
    private static final float FALL_TICKS_SPAN = 120f;
    /** Fraction of each fall cycle spent in flight; the rest is the landing ring. */
    private static final float FALL_SHARE = 0.90f;
    /**
     * The streak tail is the mote's position 9 fall-clock ticks earlier.
     */
    private static final float STREAK_TICKS = 9f;
    /** Minimum streak length as a multiple of its width. */
    private static final double STREAK_ASPECT = 6.0;
    /** FallClock advance multiplier at full warn intensity. */
    private static final float WARN_FALL_BOOST = 1.6f;
    /** Warn pulse period: slow at rest, fast at the deadline. */
    private static final float PULSE_SLOW = 60f;
    /**
     * At full warn, one pulse lasts 8 ticks.
     */
    private static final float PULSE_FAST = 8f;
    /** Nodes per hanging thread / per center column. */
    private static final int THREAD_NODES = 9;
    /**
     * Both counts are at least 2, because node parameters divide by count minus one.
     */
    private static final int COLUMN_NODES = 7;
    /** Ground haze: base alpha, layer count, grid, near-camera clear band. */
    private static final float HAZE_ALPHA = 0.055f;
    private static final int HAZE_LAYERS = 3;
    private static final int HAZE_RINGS = 4;
    private static final int HAZE_SECTORS = 20;
    /**
     * Haze vertices within 3 blocks of the camera are fully transparent and reach full alpha at 12
     * blocks.
     */
    private static final double HAZE_CLEAR = 3.0;
    private static final double HAZE_CLEAR_FADE = 9.0;
    /** Seal contraction and rebound durations. */
    private static final float SLAM_TICKS = 6f;
    private static final float REBOUND_TICKS = 8f;
    /** Seal flash and shock ring durations. */
    private static final float FLASH_TICKS = 22f;
    private static final float SHOCK_TICKS = 34f;
    /**
     * Trauma at zero distance; shake() scales it by the squared distance falloff.
     */
    private static final float SLAM_TRAUMA = 0.22f;
    /** Camera shake reach of the seal slam. */
    private static final double SLAM_REACH = 128.0;
    /**
     * Lifetimes of the transients; tick removes them once they are older than these.
     */
    private static final int CASCADE_TICKS = 40;
    private static final int RECALL_TICKS = 30;
    /** Start / stop distances of the looping sounds, with hysteresis. */
    private static final double HUM_START = 96.0;
    /**
     * The stop distance is 8 blocks past the start distance, so a listener standing at the edge
     * does not start and stop the loop on alternate ticks.
     */
    private static final double HUM_STOP = 104.0;
    private static final double BUILD_START = 160.0;
    private static final double BUILD_STOP = 168.0;
    /**
     * Base loop volume before the lesson, warn and enter factors.
     */
    private static final float HUM_VOLUME = 0.55f;
    private static final float CUE_VOLUME = 1.0f;
    private static final float RECALL_VOLUME = 0.8f;
    /** Delay before a loop that stopped on its own may be restarted. */
    private static final int SOUND_RETRY_TICKS = 40;

    /**
     * Holds only static state and methods.
     */
    private FractureFx() {}

    /**
     * Variable-range events in the "telvivel" namespace; cue() checks each one against the sound
     * manager before playing.
     */
    private static final SoundEvent OPEN = event("fracture.open");
    private static final SoundEvent HUM = event("fracture.hum");
    private static final SoundEvent BUILD = event("fracture.build");
    private static final SoundEvent SEAL = event("fracture.seal");
    private static final SoundEvent RECALL = event("fracture.recall");
    /**
     * Normal used for the horizontal discs and the sphere band.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Insertion order is birth order; upsert relies on it to find the oldest entry for eviction,
     * and drawing follows the same order.
     */
    private static final Map<Integer, FractureData> FRACTURES = new LinkedHashMap<>();
    /** Recently sealed ids; state and wave packets never recreate them. */
    private static final Map<Integer, Long> SEALED = new HashMap<>();
    /**
     * Oldest first; index 0 is the one dropped on overflow.
     */
    private static final List<Transient> TRANSIENTS = new ArrayList<>();
    /**
     * Counts ticks only while a level is present. lastSeen, sealStart, born and the retry times
     * are all in this clock, and clearAll does not reset it.
     */
    private static long clientTick;
    /**
     * Compared by identity in syncLevel to detect a level switch.
     */
    private static ClientLevel lastLevel;

    /**
     * One wave cascade, from a crack point to a landing point, or one recall spiral, where from
     * equals to. Its colours are fixed when it is created.
     */
    private static final class Transient {
        final boolean recall;
        final Vec3 from, to;
        final int core, glow, rim;
        final float weight;
        final long born;
        final float phase;
        /**
         * Set only for recalls; clearAll stops it.
         */
        SoundInstance cue;

        /**
         * The core colour is the essence blended 62% toward white, glow is the essence itself, and
         * rim is the base colour.
         */
        Transient(boolean recall, Vec3 from, Vec3 to, int essence, int base, float weight, long born, float phase) {
            this.recall = recall;
            this.from = from;
            this.to = to;
            this.core = FxGeometry.lerpColor(essence, 0xFFFFFF, 0.62f);
            this.glow = essence;
            this.rim = base;
            this.weight = weight;
            this.born = born;
            this.phase = phase;
        }
    }

    // ---- inbound packets ----

    public static void accept(S2C_FractureSyncPacket msg) {
        // Event codes: 0 state, 1 wave, 2 seal, 3 drop, 4 recall; any other code is ignored.
        // syncLevel runs first, so a packet after a level switch never lands in the old level's
        // state.
        Minecraft mc = Minecraft.getInstance();
        syncLevel(mc);
        if (mc.level == null) return;
        switch (msg.event()) {
            case 0 -> state(mc, msg);
            case 1 -> wave(msg);
            case 2 -> seal(mc, msg);
            case 3 -> drop(msg.fractureId());
            case 4 -> recall(mc, msg);
            default -> {}
        }
    }

    /**
     * A sealed id is ignored, so a late state packet cannot bring a sealed Fracture back. fresh is
     * judged before upsert inserts the entry.
     */
    private static void state(Minecraft mc, S2C_FractureSyncPacket msg) {
        if (SEALED.containsKey(msg.fractureId())) return;
        boolean fresh = !FRACTURES.containsKey(msg.fractureId());
        FractureData f = upsert(msg);
        if (f == null) return;
        // Passes the server-side age together with the current client tick.
        f.anchor(msg.age(), clientTick);
        f.lastSeen = clientTick;
        // A negative nextWaveIn stores -1, which turns off the gather in look(). For example,
        // nextWaveIn 100 at clientTick 5000 stores 5100, and the gather starts rising at 5060.
        f.nextWaveAt = msg.nextWaveIn() >= 0 ? clientTick + msg.nextWaveIn() : -1;
        // Only a newly seen, still young Fracture plays the opening cue.
        if (fresh && !f.lesson() && msg.age() < OPEN_CUE_AGE) {
            f.openCue = cue(mc, OPEN, f.x, f.crackY, f.z, CUE_VOLUME);
        }
    }

    /**
     * For a sealed id this only looks up an existing entry and never creates one. Clocks are
     * re-anchored only for entries that are not sealing, and the cascades play in every case.
     */
    private static void wave(S2C_FractureSyncPacket msg) {
        FractureData f = SEALED.containsKey(msg.fractureId())
                ? FRACTURES.get(msg.fractureId()) : upsert(msg);
        if (f != null && !f.sealing()) {
            f.anchor(msg.age(), clientTick);
            f.lastSeen = clientTick;
            f.nextWaveAt = msg.nextWaveIn() >= 0 ? clientTick + msg.nextWaveIn() : -1;
        }
        // Without an entry, the colours come from the packet's type id and the weight defaults to
        // 1.
        int essence = f != null ? f.essenceColor : FractureData.essenceOf(msg.typeId());
        int base = f != null ? f.baseColor : FractureData.baseOf(msg.typeId());
        float weight = f != null ? f.weight : 1f;
        for (BlockPos p : msg.points()) {
            // The landing point is the block's horizontal centre, 0.6 above its base.
            Vec3 to = new Vec3(p.getX() + 0.5, p.getY() + 0.6, p.getZ() + 0.5);
            // Each cascade starts at the nearest point on the crack.
            Vec3 from = f != null ? f.crackNear(to.x, to.z) : new Vec3(to.x, msg.crackY(), to.z);
            // The wobble phase comes from the target position, so a given target always wobbles
            // the same way.
            addTransient(new Transient(false, from, to, essence, base, weight, clientTick,
                    hash(p.hashCode()) * Mth.TWO_PI));
        }
    }

    /**
     * Marks the id as sealed, freezes the fall clock, ends both loops and plays the seal cue. A
     * repeated seal packet for an entry that is already sealing returns early, so sealStart is not
     * reset.
     */
    private static void seal(Minecraft mc, S2C_FractureSyncPacket msg) {
        FractureData f = FRACTURES.get(msg.fractureId());
        // When the id is already in SEALED and its entry is gone, nothing is recreated and the
        // packet is ignored.
        if (f == null && !SEALED.containsKey(msg.fractureId())) {
            // Unknown Fracture: create it so the seal can still be shown.
            f = upsert(msg);
        }
        if (f == null || f.sealing()) return;
        SEALED.put(f.id, clientTick);
        f.sealStart = clientTick;
        // fall() uses this snapshot to stop starting new mote cycles after the seal.
        f.fallAtSeal = f.fallClock;
        silence(f);
        f.sealCue = cue(mc, SEAL, f.x, f.crackY, f.z, CUE_VOLUME);
    }

    /**
     * Only the first point is used, and an empty list is ignored. The phase mixes the id with the
     * tick, so repeated recalls at one spot spin differently.
     */
    private static void recall(Minecraft mc, S2C_FractureSyncPacket msg) {
        if (msg.points().isEmpty()) return;
        BlockPos p = msg.points().get(0);
        Vec3 at = new Vec3(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
        // A recall has no entry, so its colours come from the type id and its weight is 1.
        Transient t = new Transient(true, at, at, FractureData.essenceOf(msg.typeId()),
                FractureData.baseOf(msg.typeId()), 1f, clientTick,
                hash(msg.fractureId() * 31 + (int) clientTick) * Mth.TWO_PI);
        t.cue = cue(mc, RECALL, at.x, at.y + 1, at.z, RECALL_VOLUME);
        addTransient(t);
    }

    /**
     * Validates the packet, replaces an entry whose type changed, evicts the oldest entry when
     * full, and then places the entry. Returns null for rejected packets, which every caller
     * checks.
     */
    private static FractureData upsert(S2C_FractureSyncPacket msg) {
        // Reject nonsense before it can evict a healthy Fracture from the cap.
        if (!(msg.radius() > 0) || !Double.isFinite(msg.x()) || !Double.isFinite(msg.z())
                || !Double.isFinite(msg.groundY()) || !Float.isFinite(msg.crackY())
                || msg.crackY() <= msg.groundY()) return null;
        FractureData f = FRACTURES.get(msg.fractureId());
        // The packet type is passed through clampType before the comparison. On a mismatch, drop
        // stops the old entry's sounds and a fresh entry is created below.
        if (f != null && f.typeId != FractureData.clampType(msg.typeId())) {
            drop(f.id); // type changed: treat as a replacement
            f = null;
        }
        if (f == null) {
            // Example: with 16 entries and a new id, the first entry in iteration order has its
            // sounds stopped and is removed, then the new one is appended, so the size stays 16.
            if (FRACTURES.size() >= MAX_FRACTURES) {
                Iterator<FractureData> it = FRACTURES.values().iterator();
                FractureData oldest = it.next(); // insertion = birth order
                silence(oldest);
                stopCues(oldest);
                it.remove();
            }
            f = new FractureData(msg.fractureId(), msg.typeId(), clientTick);
            FRACTURES.put(f.id, f);
        }
        f.place(msg.x(), msg.groundY(), msg.z(), msg.crackY(), msg.radius());
        // Negative values become 0; warnOf measures the remaining time against openTicks.
        f.openTicks = Math.max(0, msg.openTicks());
        return f;
    }

    /**
     * Removal plus sound stop; an unknown id does nothing. The id is not added to SEALED, so a
     * later state packet can create it again.
     */
    private static void drop(int id) {
        FractureData f = FRACTURES.remove(id);
        if (f == null) return;
        silence(f);
        stopCues(f);
    }

    /**
     * ArrayList FIFO: removing index 0 shifts the rest, and the new transient goes at the end.
     */
    private static void addTransient(Transient t) {
        if (TRANSIENTS.size() >= MAX_TRANSIENTS) TRANSIENTS.remove(0);
        TRANSIENTS.add(t);
    }

    // ---- per client tick: presence + sound loops ----

    public static void tick() {
        // Runs once per client tick, and only while a level exists.
        Minecraft mc = Minecraft.getInstance();
        syncLevel(mc);
        if (mc.level == null) return;
        clientTick++;
        // Sealed ids are forgotten 200 ticks after the seal.
        SEALED.values().removeIf(at -> clientTick - at > SEALED_MEMORY_TICKS);

        Iterator<FractureData> it = FRACTURES.values().iterator();
        while (it.hasNext()) {
            FractureData f = it.next();
            if (f.sealing()) {
                // A sealing entry is removed 61 ticks after sealStart. Its loops were already
                // ended in seal(), and its seal cue is left to finish.
                if (clientTick - f.sealStart > SEAL_TICKS) { it.remove(); continue; }
                // slamFelt limits the shake to one per seal, at the end of the 6-tick contraction.
                if (!f.slamFelt && clientTick - f.sealStart >= SLAM_TICKS) {
                    f.slamFelt = true;
                    shake(mc, f);
                }
            } else if (clientTick - f.lastSeen > STATE_TTL_TICKS) {
                silence(f);
                stopCues(f);
                it.remove();
                continue;
            }
            // Ground samples are refreshed only for Fractures within reach of the player.
            if (mc.player != null && f.groundStale(clientTick)
                    && horizontalDist(mc.player.getX(), mc.player.getZ(), f) < GROUND_REACH + f.radius) {
                f.refreshGround(mc.level, clientTick);
            }
            // Runs only for entries that survived the checks above.
            sounds(mc, f);
        }
        // Recalls expire after 30 ticks and cascades after 40.
        TRANSIENTS.removeIf(t -> clientTick - t.born > (t.recall ? RECALL_TICKS : CASCADE_TICKS));
    }

    /**
     * Stops every loop and cue, including recall cues, then empties all three collections;
     * clientTick keeps counting.
     */
    public static void clearAll() {
        for (FractureData f : FRACTURES.values()) {
            silence(f);
            stopCues(f);
        }
        SoundManager sm = Minecraft.getInstance().getSoundManager();
        for (Transient t : TRANSIENTS) if (t.cue != null) sm.stop(t.cue);
        FRACTURES.clear();
        SEALED.clear();
        TRANSIENTS.clear();
    }

    /**
     * Also fires when the level becomes null, so leaving a world stops every sound.
     */
    private static void syncLevel(Minecraft mc) {
        if (mc.level != lastLevel) {
            clearAll();
            lastLevel = mc.level;
        }
    }

    /**
     * The distance is measured from the eye to the crack centre. Example: at 64 blocks the falloff
     * is 0.5, giving 0.22 × 0.25 = 0.055 trauma; at 128 blocks or more there is none.
     */
    private static void shake(Minecraft mc, FractureData f) {
        if (mc.player == null) return;
        double d = mc.player.getEyePosition().distanceTo(f.crackCenter());
        if (d >= SLAM_REACH) return;
        float falloff = (float) (1.0 - d / SLAM_REACH);
        FxEngine.addTrauma(SLAM_TRAUMA * falloff * falloff);
    }

    private static SoundEvent event(String name) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("telvivel", name));
    }

    /**
     * Returns null when the event is not registered with the sound manager or when the lookup
     * throws; callers store null and test for it before stopping. Each instance gets its own
     * RandomSource.
     */
    private static SoundInstance cue(Minecraft mc, SoundEvent event, double x, double y, double z, float volume) {
        SoundManager sm = mc.getSoundManager();
        // A missing sound asset must not break the effect.
        try {
            if (sm.getSoundEvent(event.getLocation()) == null) return null;
        } catch (RuntimeException e) {
            return null;
        }
        SimpleSoundInstance s = new SimpleSoundInstance(event, SoundSource.NEUTRAL, volume, 1f,
                RandomSource.create(), x, y, z);
        sm.play(s);
        return s;
    }

    /** Starts, updates and stops the hum and build loops by distance and state. */
    private static void sounds(Minecraft mc, FractureData f) {
        // Without a player there is no listener; existing loops keep their last targets.
        if (mc.player == null) return;
        SoundManager sm = mc.getSoundManager();

        Vec3 ear = mc.player.getEyePosition();
        // The emitter sits on the crack's column at the listener's height.
        double colY = Math.max(f.groundY + 2, Math.min(f.crackY, ear.y));
        double hd = horizontalDist(ear.x, ear.z, f);
        // The 3D distance to that emitter point drives the start and stop thresholds.
        double d = Math.sqrt(hd * hd + (ear.y - colY) * (ear.y - colY));

        double age = f.age(clientTick);
        float warn = warnOf(f, age);
        float enter = smooth((clientTick - f.firstSeen) / ENTER_FADE_TICKS);
        // New loops start only when the ambient category volume is above zero; running loops are
        // not stopped by this check.
        boolean ambient = mc.options.getSoundSourceVolume(SoundSource.AMBIENT) > 0f;
        boolean live = !f.sealing();
        // Lesson Fractures play at half volume, and full warn adds 25%: 0.55 × 1.25 = 0.6875
        // before the enter fade.
        float humVolume = HUM_VOLUME * (f.lesson() ? 0.5f : 1f) * (1f + 0.25f * warn) * enter;

        // The loop is ended when sealing or past HUM_STOP. It is forgotten, without ending it,
        // when the sound manager no longer plays it and the retry delay has passed. Otherwise its
        // volume and position are retargeted.
        if (f.hum != null) {
            if (!live || d > HUM_STOP) {
                f.hum.end();
                f.hum = null;
            } else if (!sm.isActive(f.hum) && clientTick >= f.humRetry) {
                f.hum = null;
            } else f.hum.target(humVolume, 1f, f.x, colY, f.z);
        }
        // Starting sets humRetry 40 ticks ahead, so a loop that stops by itself is not restarted
        // every tick.
        if (f.hum == null && live && d < HUM_START && clientTick >= f.humRetry && ambient) {
            f.hum = new FractureSound(HUM, f.x, colY, f.z, 0f, 1f);
            f.hum.target(humVolume, 1f, f.x, colY, f.z);
            f.humRetry = clientTick + SOUND_RETRY_TICKS;
            sm.play(f.hum);
        }

        // Build loop: only while warning, louder and higher as the deadline nears.
        float buildVolume = 0.12f + 0.78f * (float) Math.pow(warn, 1.3);
        // At full warn the build volume reaches 0.12 + 0.78 = 0.90 and the pitch reaches 1.5; both
        // are lowest just after warn turns positive.
        float buildPitch = 0.75f + 0.75f * warn;
        if (f.build != null) {
            // The build loop also ends as soon as warn returns to zero.
            if (!live || warn <= 0f || d > BUILD_STOP) {
                f.build.end();
                f.build = null;
            } else if (!sm.isActive(f.build) && clientTick >= f.buildRetry) {
                f.build = null;
            } else f.build.target(buildVolume, buildPitch, f.x, colY, f.z);
        }
        if (f.build == null && live && warn > 0f && d < BUILD_START && clientTick >= f.buildRetry && ambient) {
            f.build = new FractureSound(BUILD, f.x, colY, f.z, 0f, buildPitch);
            f.build.target(buildVolume, buildPitch, f.x, colY, f.z);
            f.buildRetry = clientTick + SOUND_RETRY_TICKS;
            sm.play(f.build);
        }
    }

    /**
     * Ends and forgets both loops; the one-shot cues are left alone.
     */
    private static void silence(FractureData f) {
        if (f.hum != null) {
            f.hum.end();
            f.hum = null;
        }
        if (f.build != null) {
            f.build.end();
            f.build = null;
        }
    }

    /** Stops the one-shot open and seal cues. */
    private static void stopCues(FractureData f) {
        // Both cue fields are cleared, so calling this again is harmless.
        SoundManager sm = Minecraft.getInstance().getSoundManager();
        if (f.openCue != null) sm.stop(f.openCue);
        if (f.sealCue != null) sm.stop(f.sealCue);
        f.openCue = null;
        f.sealCue = null;
    }

    // ---- pure visual curves ----

    private static float warnOf(FractureData f, double age) {
        if (f.lesson() || f.sealing()) return 0f;
        return clamp01((float) (1.0 - (f.openTicks - age) / WARN_TICKS));
    }

    /** Advances the fall clock and the warn pulse phase by the frame delta. */
    private static void advance(FractureData f, float t, double now) {
        float dt = Float.isNaN(f.lastFrame) ? 0f : t - f.lastFrame;
        if (dt < 0f || dt > 20f) dt = 0f;
        f.lastFrame = t;
        float warn = warnOf(f, f.age(now));
        f.fallClock += dt * (1f + WARN_FALL_BOOST * warn);
        // Pulse period shrinks from PULSE_SLOW to PULSE_FAST ticks as warn rises.
        float period = (float) (PULSE_SLOW * Math.pow(PULSE_FAST / PULSE_SLOW, warn));
        f.pulsePhase = (f.pulsePhase + dt / period) % 1.0;
    }

    /**
     * Per-frame factors for one Fracture, mostly in 0..1. glow and width can exceed 1, and tau is
     * −1 while the Fracture is live.
     */
    private static final class Look {
        double zoneDist;
        boolean near;
        float lod, enter, reveal, open, warn, pulse, gather, glow, width, heat, fall, tau;
    }

    /**
     * One shared instance that every look() call overwrites, so a result is only valid until the
     * next call.
     */
    private static final Look LOOK = new Look();

    private static Look look(FractureData f, Vec3 cam, float t, double now) {
        Look k = LOOK;
        // Distance to the zone volume (radius and ground-to-crack height), not the crack line.
        double hd = horizontalDist(cam.x, cam.z, f);
        double over = Math.max(0, hd - f.radius);
        double dy = cam.y < f.groundY ? f.groundY - cam.y : cam.y > f.crackY ? cam.y - f.crackY : 0;
        // Example: 50 blocks away horizontally from a radius-30 zone, with the camera between
        // ground and crack height, gives a zone distance of 20.
        k.zoneDist = Math.sqrt(over * over + dy * dy);
        k.lod = smooth((float) ((LOD_DISTANCE + LOD_BAND - k.zoneDist) / LOD_BAND));
        k.near = k.lod > 0f;
        double age = f.age(now);
        // Ticks since the seal began, including the sub-tick fraction.
        k.tau = f.sealing() ? (float) (now - f.sealStart) : -1f;
        k.enter = smooth((float) ((now - f.firstSeen) / ENTER_FADE_TICKS));

        k.reveal = smooth((float) (age / REVEAL_TICKS));
        // Parting starts at age 8 and completes at age 34, trailing the reveal. shut() then closes
        // it once sealed.
        float parted = smooth((float) ((age - 8f) / (REVEAL_TICKS - 4f)));
        k.open = parted * shut(k.tau);

        k.warn = warnOf(f, age);
        // cos-based wave raised to the 4th power, giving one sharp peak per pulse period with a
        // long dim gap between peaks.
        k.pulse = k.warn > 0f ? (float) Math.pow(0.5 + 0.5 * Math.cos(f.pulsePhase * Math.PI * 2), 4) : 0f;
        float g = 0f;
        // The gather rises from 0 to 1 over the 40 ticks before the wave, then falls back over 20
        // ticks after it. Example: 10 ticks before gives 0.75, and 5 ticks after also gives 0.75,
        // both before smoothing.
        if (f.nextWaveAt >= 0 && !f.sealing()) {
            double until = f.nextWaveAt - now;
            if (until <= GATHER_TICKS)
                g = until >= 0 ? (float) (1 - until / GATHER_TICKS) : (float) Math.max(0, 1 + until / 20.0);
        }
        k.gather = smooth(g);

        // Live Fractures use 1. During the first 6 seal ticks it climbs to 1.8, then drops to 0 by
        // tau 24.
        float flare;
        if (k.tau < 0) flare = 1f;
        else if (k.tau < 6) flare = 1f + 0.8f * (k.tau / 6f);
        else flare = Math.max(0f, 1.8f * (1f - (k.tau - 6f) / 18f));

        // f.id offsets the phase so neighbouring Fractures breathe out of step.
        float breath = 0.86f + 0.14f * (float) Math.sin(t * (Math.PI * 2 / 110.0) + f.id); // ~110 ticks
        k.glow = breath * (1f + 0.9f * k.gather + 0.25f * k.warn + 1.2f * k.warn * k.pulse)
                * flare * k.enter;
        // Width swells with the gather and with warn pulses; heat also gets a flat 0.5 once
        // sealing starts.
        k.width = 1f + 0.35f * k.gather + 0.28f * k.warn * k.pulse;
        k.heat = clamp01(0.35f * k.gather + k.warn * (0.25f + 0.6f * k.pulse)
                + (k.tau >= 0 ? 0.5f : 0f));

        // After the seal, motes begin fading at tau 40 and are gone by tau 60.
        k.fall = k.enter * (k.tau < 0 ? 1f : 1f - smooth((k.tau - 40f) / 20f));
        return k;
    }

    /** Seal contraction: the crack closes, rebounds briefly, then stays shut. */
    private static float shut(float tau) {
        // Example: at tau 3 the value is 1 − 0.25 = 0.75; at tau 10 it is 0.18 × sin(π/2) = 0.18.
        // From tau 14 on it stays 0.
        if (tau < 0f) return 1f;
        if (tau < SLAM_TICKS) {
            float s = tau / SLAM_TICKS;
            return 1f - s * s;
        }
        if (tau < SLAM_TICKS + REBOUND_TICKS) {
            return 0.18f * (float) Math.sin(Math.PI * (tau - SLAM_TICKS) / REBOUND_TICKS);
        }
        return 0f;
    }

    private static boolean onScreen(FractureData f) {
        // While sealing, the box widens to 2.6 × radius + 4 horizontally and rises by 0.8 ×
        // radius, to take in the flash and shock ring. Live Fractures use the radius plus 8.
        double reach = f.sealing() ? f.radius * 2.6 + 4 : f.radius + 8f;
        double top = f.crackY + (f.sealing() ? f.radius * 0.8 : 8.0);
        return FxGeometry.visible(
                f.x - reach, f.groundY - 8.0, f.z - reach,
                f.x + reach, top, f.z + reach);
    }

    // ---- fog pass ----

    /** Fog-layer pass: the crack opening and the ground haze. */
    public static void renderFog(VertexConsumer fog, Vec3 cam, Vector3f left, Vector3f up) {
        // This pass never advances clocks; only render() calls advance.
        if (FRACTURES.isEmpty()) return;
        float t = FxClock.ticks();
        double now = clientTick + FxClock.subTick();
        Iterator<FractureData> it = FRACTURES.values().iterator();
        while (it.hasNext()) {
            FractureData f = it.next();
            try {
                Look k = look(f, cam, t, now);
                if (k.zoneDist > DRAW_DISTANCE || !onScreen(f)) continue;
                // The opening sheet is skipped beyond 240 and fades in over the 30 blocks inside
                // that.
                if (k.zoneDist < 240) opening(fog, cam, f, k);
                // Ground haze only near the Fracture, and never for lesson Fractures.
                if (k.near && !f.lesson()) haze(fog, cam, f, t, k);
            } catch (RuntimeException e) {
                // An exception drops only the failing Fracture and stops its sounds; removing
                // through the iterator keeps the loop valid.
                LOGGER.warn("[Fracture] {} dropped after a render error", f.id, e);
                silence(f);
                stopCues(f);
                it.remove();
            }
        }
    }

    /**
     * Multiplying open by 3 gives the sheet full strength once the crack is a third open.
     */
    private static void opening(VertexConsumer fog, Vec3 cam, FractureData f, Look k) {
        float far = smooth((float) ((240 - k.zoneDist) / 30.0));
        float vis = clamp01(k.open * 3f) * k.enter * far;
        if (vis <= 0.01f) return;
        FractureData.Strand s = f.spine;
        int n = s.pts.length;
        float[] half = new float[n];
        float[] alpha = new float[n];
        int[] color = new int[n];
        for (int i = 0; i < n; i++) {
            float u = (float) i / (n - 1);
            // Each node's half-width follows the crack's current opening and swelling.
            half[i] = s.half[i] * k.open * k.width;
            alpha[i] = 0.9f * reveal(u, k.reveal) * vis;
            color[i] = f.fogColor;
        }
        FxGeometry.sheet(fog, cam, s.pts, s.sides, half, color, alpha);
        for (FractureData.Strand b : f.branches) {
            int m = b.pts.length;
            // A branch is skipped entirely until its reveal passes 0.01.
            float bm = branchReveal(b, k.reveal) * vis;
            if (bm <= 0.01f) continue;
            float[] bh = new float[m];
            float[] ba = new float[m];
            int[] bc = new int[m];
            for (int i = 0; i < m; i++) {
                bh[i] = b.half[i] * k.open * k.width;
                ba[i] = 0.78f * bm;
                bc[i] = f.fogColor;
            }
            FxGeometry.sheet(fog, cam, b.pts, b.sides, bh, bc, ba);
        }
    }

    /**
     * Scratch grid reused by every layer of every Fracture: 5 rings × 21 sectors = 105 vertices.
     * The 21st sector repeats the first angle to close the ring.
     */
    private static final double[] HX = new double[(HAZE_RINGS + 1) * (HAZE_SECTORS + 1)];
    private static final double[] HY = new double[HX.length];
    private static final double[] HZ = new double[HX.length];
    private static final float[] HA = new float[HX.length];

    private static void haze(VertexConsumer fog, Vec3 cam, FractureData f, float t, Look k) {
        // Sealing clears the haze over 40 ticks.
        float sealFade = k.tau < 0 ? 1f : 1f - smooth(k.tau / 40f);
        for (int layer = 0; layer < HAZE_LAYERS; layer++) {
            // Layer alphas fall to 100%, 78% and 56% of the base, and layers that end up near
            // invisible are skipped.
            float la = HAZE_ALPHA * (1f - layer * 0.22f) * k.enter * sealFade * k.lod;
            if (la <= 0.002f) continue;
            // Layers float 4.5, 12 and 19.5 blocks up, times the Fracture's scale.
            double lift = (4.5 + layer * 7.5) * f.scale;
            // Odd layers turn the opposite way to even ones, and each starts 1.3 radians further
            // round.
            double rot = t * 0.0009 * (layer % 2 == 0 ? 1 : -1) + layer * 1.3;
            // Higher layers lean toward the essence colour, and warn pulses tint every layer
            // further.
            int color = FxGeometry.lerpColor(f.groundColor, f.essenceColor, 0.1f * layer + 0.30f * k.warn * k.pulse);
            // One vertex grid (rings x sectors) per layer, shared by its quads;
            // density thins toward the rim.
            for (int i = 0; i <= HAZE_RINGS; i++) {
                // Rings run from the centre out to 1.05 × radius.
                double r = f.radius * 1.05 * i / HAZE_RINGS;
                // Full density inside 0.55 × radius, fading to zero by 1.05 × radius.
                float radial = 1f - smooth((float) ((r / f.radius - 0.55) / 0.5));
                for (int j = 0; j <= HAZE_SECTORS; j++) {
                    double ang = rot + j * (Math.PI * 2 / HAZE_SECTORS);
                    double vx = f.x + Math.cos(ang) * r;
                    double vz = f.z + Math.sin(ang) * r;
                    // Each vertex follows the sampled ground under it, plus the layer lift and a
                    // slow ±1.3 wave.
                    double vy = f.groundAt(vx, vz) + lift + Math.sin(ang * 3 + t * 0.012 + layer * 2) * 1.3;
                    // Vertices close to the camera fade out.
                    double dc = Math.sqrt((vx - cam.x) * (vx - cam.x)
                            + (vy - cam.y) * (vy - cam.y) + (vz - cam.z) * (vz - cam.z));
                    float camFade = smooth((float) ((dc - HAZE_CLEAR) / HAZE_CLEAR_FADE));
                    float drift = 0.75f + 0.25f * (float) Math.sin(ang * 2 + t * 0.02 + i);
                    // Row-major index: ring i, sector j.
                    int v = i * (HAZE_SECTORS + 1) + j;
                    HX[v] = vx; HY[v] = vy; HZ[v] = vz;
                    HA[v] = la * radial * camFade * drift;
                }
            }
            int stride = HAZE_SECTORS + 1;
            for (int i = 0; i < HAZE_RINGS; i++) {
                for (int j = 0; j < HAZE_SECTORS; j++) {
                    // a and d lie on ring i, while b2 and c are the same sectors one ring out.
                    int a = i * stride + j;
                    int b2 = a + stride, c = b2 + 1, d = a + 1;
                    // Quads whose four alphas sum to near zero are not emitted.
                    if (HA[a] + HA[b2] + HA[c] + HA[d] <= 0.004f) continue;
                    FxGeometry.quadShaded(fog, cam,
                            HX[a], HY[a], HZ[a], color, HA[a],
                            HX[b2], HY[b2], HZ[b2], color, HA[b2],
                            HX[c], HY[c], HZ[c], color, HA[c],
                            HX[d], HY[d], HZ[d], color, HA[d]);
                }
            }
        }
    }

    // ---- main pass ----

    public static void render(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up) {
        // Returns early only when there are neither Fractures nor transients.
        if (FRACTURES.isEmpty() && TRANSIENTS.isEmpty()) return;
        float t = FxClock.ticks();
        double now = clientTick + FxClock.subTick();

        Iterator<FractureData> it = FRACTURES.values().iterator();
        while (it.hasNext()) {
            FractureData f = it.next();
            try {
                // advance runs before look, so warn, the pulse and the fall clock reflect this
                // frame.
                advance(f, t, now);
                Look k = look(f, cam, t, now);
                if (k.zoneDist > DRAW_DISTANCE || !onScreen(f)) continue;
                column(b, cam, left, up, f, k); // support light first, detail over it
                if (k.near) threads(b, cam, left, up, f, t, k);
                fall(b, cam, left, up, f, k);
                tear(b, cam, left, up, f, t, k);
                if (k.warn > 0f) arcs(b, cam, left, up, f, t, k);
                if (k.tau >= 0) sealBurst(b, cam, left, up, f, k);
            } catch (RuntimeException e) {
                LOGGER.warn("[Fracture] {} dropped after a render error", f.id, e);
                silence(f);
                stopCues(f);
                it.remove();
            }
        }
        // Transients have their own guard, and a failure clears all of them at once.
        try {
            for (Transient tr : TRANSIENTS) {
                float tau = (float) (now - tr.born);
                // Skips transients timestamped later than the current sub-tick time.
                if (tau < 0) continue;
                if (tr.recall) recallFx(b, cam, left, up, tr, tau);
                else cascade(b, cam, left, up, tr, tau);
            }
        } catch (RuntimeException e) {
            LOGGER.warn("[Fracture] transient effects cleared after a render error", e);
            TRANSIENTS.clear();
        }
    }

    // ---- the crack itself ----

    private static void tear(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, FractureData f, float t, Look k) {
        FractureData.Strand s = f.spine;
        int n = s.pts.length;
        float w = f.weight;
        // Heat pushes the hot colour up to 60% toward white, and the lip glow from essence toward
        // hot.
        int hot = FxGeometry.lerpColor(f.hotColor, 0xFFFFFF, 0.6f * k.heat);
        int lipGlow = FxGeometry.lerpColor(f.essenceColor, f.hotColor, k.heat);

        Vec3[] lipA = new Vec3[n], lipB = new Vec3[n];
        float[] glowW = new float[n], coreW = new float[n], seamW = new float[n], haloW = new float[n], auraW = new float[n];
        float[] glowA = new float[n], coreA = new float[n], glowB = new float[n], coreB = new float[n],
                seamA = new float[n], haloA = new float[n], auraA = new float[n];
        int[] glowC = new int[n], hotC = new int[n], essC = new int[n], auraC = new int[n];
        for (int i = 0; i < n; i++) {
            float u = (float) i / (n - 1);
            Vec3 p = s.pts[i];
            Vec3 side = s.sides[i].scale(s.half[i] * k.open * k.width);
            lipA[i] = p.add(side);
            lipB[i] = p.subtract(side);
            double d = cam.distanceTo(p);
            float m = reveal(u, k.reveal);
            // Example: at 1000 blocks the core width floor is 4.0, which replaces 0.42 × weight
            // for any weight below about 9.5.
            glowW[i] = (float) Math.max(1.5f * w * k.width, d * LINE_FLOOR * 2.2);
            coreW[i] = (float) Math.max(0.42f * w * k.width, d * LINE_FLOOR);
            seamW[i] = (float) Math.max(0.30f * w * (1f + 0.5f * k.gather), d * LINE_FLOOR);
            haloW[i] = (float) Math.max(2.0f * w * k.width, d * LINE_FLOOR * 3.0);
            auraW[i] = (float) Math.max(10f * w * k.width, d * LINE_FLOOR * 6.0);

            // Two offset crawls: the lips never dim together, and never go fully dark.
            float crawlA = 0.80f + 0.20f * (float) Math.sin(u * 23f + t * 0.21f);
            float crawlB = 0.80f + 0.20f * (float) Math.sin(u * 23f + t * 0.21f + 2.4f);
            glowA[i] = clamp01(0.40f * k.glow * m * crawlA);
            coreA[i] = clamp01(0.92f * k.glow * m * crawlA);
            glowB[i] = clamp01(0.40f * k.glow * m * crawlB);
            coreB[i] = clamp01(0.92f * k.glow * m * crawlB);
            seamA[i] = clamp01(0.80f * k.glow * m * (0.6f + 0.4f * (float) Math.sin(u * 14f - t * 0.25f)));
            haloA[i] = clamp01(0.22f * k.glow * m);
            auraA[i] = clamp01(0.12f * k.glow * m);
            glowC[i] = lipGlow;
            hotC[i] = hot;
            essC[i] = f.essenceColor;
            // The aura leans from the base colour to halfway toward the essence, and further as
            // heat rises.
            auraC[i] = FxGeometry.lerpColor(f.baseColor, f.essenceColor, 0.5f + 0.5f * k.heat);
        }
        // Back to front; everything translucent; brightest seams last.
        FxGeometry.softStrand(b, cam, left, up, s.pts, auraW, auraC, auraA);
        FxGeometry.softStrand(b, cam, left, up, s.pts, haloW, essC, haloA);
        FxGeometry.softStrand(b, cam, left, up, lipA, glowW, glowC, glowA);
        FxGeometry.softStrand(b, cam, left, up, lipB, glowW, glowC, glowB);
        FxGeometry.softStrand(b, cam, left, up, lipA, coreW, hotC, coreA);
        FxGeometry.softStrand(b, cam, left, up, lipB, coreW, hotC, coreB);
        FxGeometry.softStrand(b, cam, left, up, s.pts, seamW, hotC, seamA);

        // Up close: two swaying ribbons inside the open crack.
        if (k.near && k.open > 0.05f) {
            // Two ribbons, offset in phase by 2.1 radians.
            for (int j = 0; j < 2; j++) {
                Vec3[] cur = new Vec3[n];
                float[] cw = new float[n], ca = new float[n];
                int[] cc = new int[n];
                for (int i = 0; i < n; i++) {
                    float u = (float) i / (n - 1);
                    // The sway stays within ±0.55 of the half-width, so the ribbons stay between
                    // the lips.
                    float sway = 0.55f * (float) Math.sin(u * 9f + t * 0.05f + j * 2.1f);
                    cur[i] = s.pts[i].add(s.sides[i].scale(s.half[i] * k.open * sway));
                    cw[i] = 0.90f * w;
                    // Ribbon alpha also fades with lod, so they vanish before the near zone ends.
                    ca[i] = clamp01(0.30f * k.glow * k.open * reveal(u, k.reveal) * k.lod);
                    cc[i] = FxGeometry.lerpColor(f.baseColor, f.essenceColor, 0.5f + 0.5f * (float) Math.sin(u * 5f + t * 0.03f + j));
                }
                FxGeometry.softStrand(b, cam, left, up, cur, cw, cc, ca);
            }
        }

        // Branches flicker with the gather and the warn pulse.
        float flickerMix = clamp01(k.gather + k.warn * k.pulse);
        // The flicker seed changes every 2 ticks.
        long window = (long) Math.floor(t / 2f);
        int bi = 0;
        for (FractureData.Strand br : f.branches) {
            bi++;
            int m = br.pts.length;
            float bm = branchReveal(br, k.reveal);
            if (bm <= 0.01f) continue;
            // The hash maps to a factor between 0.25 and 1.35. flickerMix blends from a steady 1
            // at mix 0 to that random factor at mix 1.
            float flick = 1f + (0.25f + 1.10f * hash((int) (bi * 31 + window * 7919 + f.id)) - 1f) * flickerMix;
            double d = cam.distanceTo(br.pts[0]);
            // Glow band, then the tapered hot core over it.
            float[] cw = new float[m], gw = new float[m], ca = new float[m], ga = new float[m];
            int[] cc = new int[m], gc = new int[m];
            for (int i = 0; i < m; i++) {
                // sp runs from 0 at the branch root to 1 at its tip.
                float sp = (float) i / (m - 1);
                // The core narrows to half width at the tip; its floor is taken from the root's
                // distance.
                cw[i] = (float) Math.max(0.20f * w * k.width * (1f - 0.5f * sp), d * LINE_FLOOR * 0.8);
                gw[i] = (float) Math.max(0.95f * w * k.width, d * LINE_FLOOR * 2.0);
                ca[i] = clamp01(0.85f * k.glow * bm * flick * (1f - 0.6f * sp));
                ga[i] = clamp01(0.28f * k.glow * bm * flick * (1f - 0.5f * sp) * k.lod);
                cc[i] = hot;
                gc[i] = f.essenceColor;
            }
            // The glow band is drawn only in the near zone; the hot core always is.
            if (k.near) FxGeometry.softStrand(b, cam, left, up, br.pts, gw, gc, ga);
            FxGeometry.softStrand(b, cam, left, up, br.pts, cw, cc, ca);
        }
    }

    // ---- center column ----

    /** Dim vertical column from the ground at the center up to the crack. */
    private static void column(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, FractureData f, Look k) {
        // Horizontal distance from the camera to the centre axis.
        double hd = horizontalDist(cam.x, cam.z, f);
        // Fades out when the camera stands right at the column.
        float prox = smooth((float) ((hd - 3.0) / 9.0));
        float sealFade = k.tau < 0 ? 1f : 1f - smooth(k.tau / 20f);
        // glow is capped at 1.6 so a seal flare or gather cannot blow the column out.
        float strength = 0.8f * Math.min(k.glow, 1.6f) * prox * sealFade * k.reveal;
        if (strength <= 0.01f) return;
        double ground = f.groundAt(f.x, f.z);
        Vec3[] pts = new Vec3[COLUMN_NODES];
        float[] gw = new float[COLUMN_NODES], cw = new float[COLUMN_NODES];
        float[] ga = new float[COLUMN_NODES], ca = new float[COLUMN_NODES];
        int[] gc = new int[COLUMN_NODES], cc = new int[COLUMN_NODES];
        for (int i = 0; i < COLUMN_NODES; i++) {
            float s = i / (float) (COLUMN_NODES - 1);
            // The column spans from the ground at the centre to 1 block under the crack height.
            pts[i] = new Vec3(f.x, ground + (f.crackY - 1.0 - ground) * s, f.z);
            double d = cam.distanceTo(pts[i]);
            // The glow floor grows 0.012 blocks per block of distance, wider than the usual
            // LINE_FLOOR.
            gw[i] = (float) Math.max(9.0f * f.weight, d * 0.012);
            cw[i] = (float) Math.max(2.4f * f.weight, d * LINE_FLOOR * 1.5);
            ga[i] = clamp01((0.05f + 0.08f * s) * strength);
            ca[i] = clamp01((0.08f + 0.16f * s) * strength);
            gc[i] = FxGeometry.lerpColor(f.baseColor, f.essenceColor, s);
            cc[i] = FxGeometry.lerpColor(f.essenceColor, f.hotColor, s);
        }
        FxGeometry.softStrand(b, cam, left, up, pts, gw, gc, ga);
        FxGeometry.softStrand(b, cam, left, up, pts, cw, cc, ca);
    }

    // ---- tendril threads hanging from the crack ----

    private static void threads(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, FractureData f, float t, Look k) {
        float sealFade = k.tau < 0 ? 1f : 1f - smooth(k.tau / 16f);
        float tg = Math.min(1.4f, k.glow) * k.reveal * sealFade * k.lod;
        if (tg <= 0.01f) return;
        // hash × 4.999 truncates to 0..4, giving 6 to 10 threads.
        int count = 6 + (int) (hash(f.id * 7 + 3) * 4.999f);
        float w = f.weight;
        for (int j = 0; j < count; j++) {
            int key = f.id * 53 + j * 17;
            // Anchors avoid the outer 8% at each end of the spine.
            float u = 0.08f + 0.84f * hash(key);
            Vec3 anchor = f.spineAt(u);
            double drop = anchor.y - f.groundAt(anchor.x, anchor.z);
            // A thread hangs 42% to 87% of the way down to the ground below its anchor.
            double hang = (0.42 + 0.45 * hash(key + 1)) * drop;
            double amp = (2.2 + 2.4 * hash(key + 2)) * f.scale;
            double omega = 0.035 + 0.03 * hash(key + 3);
            double phase = hash(key + 4) * Math.PI * 2;
            double dir = hash(key + 5) * Math.PI * 2;
            double cx = Math.cos(dir), cz = Math.sin(dir);
            Vec3[] pts = new Vec3[THREAD_NODES];
            float[] gw = new float[THREAD_NODES], cw = new float[THREAD_NODES];
            float[] ga = new float[THREAD_NODES], ca = new float[THREAD_NODES];
            int[] col = new int[THREAD_NODES];
            for (int s = 0; s < THREAD_NODES; s++) {
                float p = s / (float) (THREAD_NODES - 1);
                // The anchor node stays fixed, and sway grows toward the free end as p^1.4.
                double sway = amp * Math.pow(p, 1.4);
                double a1 = sway * Math.sin(t * omega + p * 2.4 + phase);
                double a2 = sway * 0.5 * Math.cos(t * omega * 0.71 + phase * 1.3);
                // a1 and a2 are rotated into the thread's own horizontal direction.
                pts[s] = anchor.add(cx * a1 - cz * a2, -p * hang, cz * a1 + cx * a2);
                gw[s] = 1.3f * w * (1f - 0.6f * p);
                cw[s] = 0.32f * w * (1f - 0.5f * p);
                ga[s] = clamp01(0.16f * (float) Math.pow(1f - p, 1.3) * tg);
                ca[s] = clamp01(0.42f * (float) Math.pow(1f - p, 1.6) * tg);
                col[s] = FxGeometry.lerpColor(f.essenceColor, f.baseColor, p);
            }
            FxGeometry.softStrand(b, cam, left, up, pts, gw, col, ga);
            FxGeometry.softStrand(b, cam, left, up, pts, cw, col, ca);
        }
    }

    // ---- falling motes and landing rings ----

    private static final Vec3[] MOTE_PTS = new Vec3[3];
    private static final float[] MOTE_W = new float[3];
    private static final int[] MOTE_C = new int[3];
    private static final float[] MOTE_A = new float[3];

    private static void fall(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, FractureData f, Look k) {
        if (k.fall <= 0.01f) return;
        // Near Fractures get 120 motes plus up to 60 more at full warn; far ones get 24.
        int count = k.near ? MOTES_NEAR + (int) (MOTES_WARN_EXTRA * k.warn) : MOTES_FAR;
        float w = f.weight;
        float bright = 0.85f + 0.30f * k.warn;

        for (int i = 0; i < count; i++) {
            // Each mote index has a fixed offset and period. The offset staggers the motes so they
            // do not all land together.
            float s0 = hash(i * 7 + 1);
            double period = FALL_TICKS_MIN + FALL_TICKS_SPAN * hash(i * 7 + 2);
            double cyc = f.fallClock / period + s0;
            // The cycle number re-seeds the mote's start and landing spot, so each fall takes a
            // new path.
            long cycle = (long) Math.floor(cyc);
            double phi = cyc - cycle;
            // After the seal, cycles that begin past the sealed fall clock are not drawn.
            if (f.sealing() && (cycle - s0) * period > f.fallAtSeal) continue;
            // The first 120 motes are always on. Extra mote k fades in as warn × 3 − k/60 rises.
            // At warn 0.5 all 60 show, and mote k=59 has 0.52.
            float extra = i < MOTES_NEAR ? 1f : clamp01(k.warn * 3f - (i - MOTES_NEAR) / (float) MOTES_WARN_EXTRA);
            if (i >= MOTES_FAR) extra *= k.lod; // far LOD suppresses the tail, not the head
            if (extra <= 0.01f) continue;

            // The cycle is masked to 20 bits before mixing into the key.
            int key = i * 131 + (int) (cycle & 0xfffff) * 7919;
            float h1 = hash(key + 17);
            Vec3 rel = f.spineAt(h1);
            // Starts anywhere across 80% of the crack's local half-width, scaled by how far the
            // crack is open.
            Vec3 start = rel.add(f.sideAt(h1).scale((hash(key + 29) * 2f - 1f) * f.halfAt(h1) * 0.8 * k.open));
            double ang = hash(key + 41) * Math.PI * 2;
            // The square root spreads landings evenly over the area of a disc 0.95 × radius wide.
            double rr = Math.sqrt(hash(key + 53)) * f.radius * 0.95;
            double lx = f.x + Math.cos(ang) * rr, lz = f.z + Math.sin(ang) * rr;
            double ly = f.groundAt(lx, lz) + 0.05;

            // The first 90% of each cycle is the fall; the last 10% is the landing ring.
            if (phi < FALL_SHARE) {
                double fp = phi / FALL_SHARE;
                // The tail is the same path sampled STREAK_TICKS earlier.
                double prev = Math.max(0.0, fp - STREAK_TICKS / (FALL_SHARE * period));
                Vec3 pos = fallPoint(f, i, start, lx, ly, lz, fp, f.fallClock);
                Vec3 pos0 = fallPoint(f, i, start, lx, ly, lz, prev, f.fallClock - STREAK_TICKS);
                // Alpha fades in over the first 6% of the fall and out over the last 6%.
                float alpha = (0.5f + 0.5f * hash(i * 7 + 3)) * smooth((float) (fp / 0.06))
                        * (1f - smooth((float) ((fp - 0.94) / 0.06))) * k.fall * extra * bright;
                if (alpha <= 0.01f) continue;

                double d = cam.distanceTo(pos);
                // The streak keeps a minimum length so its direction stays readable.
                float width = (float) Math.max((0.16f + 0.16f * hash(i * 7 + 4)) * w, d * 0.0035);
                Vec3 tail = pos0.subtract(pos);
                double len = tail.length();
                double minLen = width * STREAK_ASPECT;
                // A zero-length tail becomes a stub pointing straight up; a short one is stretched
                // along its own direction.
                if (len < minLen) pos0 = len < 1e-4 ? pos.add(0, minLen, 0) : pos.add(tail.scale(minLen / len));
                float pick = hash(i * 7 + 6);
                // Colours are split 35% hot, 40% essence and 25% base.
                int color = pick < 0.35f ? f.hotColor : pick < 0.75f ? f.essenceColor : f.baseColor;
                // Soft glow ribbon around the streak.
                MOTE_PTS[0] = pos0;
                MOTE_PTS[1] = pos0.lerp(pos, 0.6);
                MOTE_PTS[2] = pos;
                MOTE_W[0] = MOTE_W[1] = MOTE_W[2] = width * 2.8f;
                MOTE_C[0] = MOTE_C[1] = MOTE_C[2] = color;
                MOTE_A[1] = clamp01(alpha * 0.5f);
                FxGeometry.softStrand(b, cam, left, up, MOTE_PTS, MOTE_W, MOTE_C, MOTE_A);
                // Thin core segment on top.
                FxGeometry.segment(b, cam, left, up, pos0, pos, width, color, clamp01(alpha));
            } else if (k.near) {
                double dx = lx - cam.x, dy = ly - cam.y, dz = lz - cam.z;
                if (dx * dx + dy * dy + dz * dz > GLINT_REACH * GLINT_REACH) continue;
                // Landing ring: quick rise, slow fade while it widens.
                float g = (float) ((phi - FALL_SHARE) / (1 - FALL_SHARE));
                // Peaks at g = 0.2, then falls linearly to 0 at g = 1.
                float rise = g < 0.2f ? g / 0.2f : 1f - (g - 0.2f) / 0.8f;
                float alpha = 0.55f * (float) Math.pow(Math.max(0f, rise), 1.5) * k.fall * extra;
                if (alpha <= 0.01f) continue;
                // The ring widens from 0.45 to 1.15 times the weight.
                FxGeometry.disc(b, cam, new Vec3(lx, ly + 0.01, lz), UP, (0.45f + 0.70f * g) * w, 10,
                        f.essenceColor, f.essenceColor, clamp01(alpha), 0f);
            }
        }
    }

    /** Mote position along its fall: eased drift toward the landing spot, with a
     *  sideways sway that vanishes at both ends of the fall. */
    private static Vec3 fallPoint(FractureData f, int i, Vec3 start, double lx, double ly, double lz, double fp, double clock) {
        // Horizontal motion eases out (fp 0.5 gives 0.75 of the way) while the drop is linear, so
        // motes drift outward early and sink steadily. The sway amplitude, √sin(π·fp), is zero at
        // both ends.
        double e = fp * (2.0 - fp);
        double hx = start.x + (lx - start.x) * e;
        double hz = start.z + (lz - start.z) * e;
        double y = start.y + (ly - start.y) * fp;
        double amp = (1.0 + 1.8 * hash(i * 7 + 5)) * f.scale
                * Math.sqrt(Math.max(0, Math.sin(Math.PI * fp)));
        double omega = 0.045 + 0.04 * hash(i * 7 + 6);
        double ph = hash(i * 7 + 5) * Math.PI * 2;
        double sa = hash(i * 7 + 3) * Math.PI * 2;
        double a1 = amp * Math.sin(clock * omega + ph);
        double a2 = amp * 0.55 * Math.cos(clock * omega * 0.63 + ph * 1.7);
        return new Vec3(hx + Math.cos(sa) * a1 - Math.sin(sa) * a2, y,
                hz + Math.sin(sa) * a1 + Math.cos(sa) * a2);
    }

    // ---- warn arcs ----

    private static void arcs(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, FractureData f, float t, Look k) {
        // 1 bolt at zero warn, up to 6 at full warn. Every 3 ticks a new window re-seeds the
        // bolts.
        int bolts = 1 + (int) (k.warn * 5f);
        long window = (long) Math.floor(t / 3f);
        float within = frac(t / 3f);
        for (int j = 0; j < bolts; j++) {
            long seed = f.id * 977L + j * 131L + window * 7919L;
            int key = (int) (seed ^ (seed >>> 32));
            // Example: at warn 0.5 each bolt passes with hash ≤ 0.625.
            if (hash(key) > 0.35f + 0.55f * k.warn) continue; // early warning: rare arcs
            float u0 = 0.1f + 0.7f * hash(key + 1);
            // Each arc spans 10% to 25% of the spine past its start, capped at 0.95.
            float u1 = Math.min(0.95f, u0 + 0.10f + 0.15f * hash(key + 2));
            Vec3 a = f.spineAt(u0).add(f.sideAt(u0).scale((hash(key + 3) * 2f - 1f) * f.halfAt(u0) * k.open));
            Vec3 c = f.spineAt(u1).add(f.sideAt(u1).scale((hash(key + 4) * 2f - 1f) * f.halfAt(u1) * k.open));
            double d = cam.distanceTo(a);
            // Each arc fades linearly within its 3-tick window.
            float alpha = clamp01(0.85f * (1f - within) * (float) Math.sqrt(k.warn) * k.enter);
            FxGeometry.bolt(b, cam, left, up, a, c, seed, (float) Math.max(0.22f * f.weight, d * LINE_FLOOR * 0.7),
                    f.hotColor, alpha, 7, 1.4 * f.scale, 2.0);
        }
    }

    // ---- seal burst ----

    private static void sealBurst(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, FractureData f, Look k) {
        Vec3 c = f.crackCenter();
        float w = f.weight;
        float ft = k.tau - 5f;
        if (ft >= 0f && ft < FLASH_TICKS) {
            float s = ft / FLASH_TICKS;
            // Ease-out: the shell expands fastest at the start.
            float e = 1f - (1f - s) * (1f - s);
            float fade = (float) Math.pow(1f - s, 1.5);
            float shellR = 3f * w + 0.62f * f.radius * e;
            // Fade the flash out when the camera is inside or close to the shell.
            double dc = cam.distanceTo(c);
            // The flash is hidden when the camera is within 0.6 × the shell radius, and fades back
            // in further out.
            float guard = smooth((float) ((dc - shellR * 0.6) / (shellR * 0.6 + 6.0)));
            float a = fade * guard;
            if (a > 0.01f) {
                final float discR = 0.85f * f.radius * (0.5f + 0.5f * e);
                final float puffR = (10f + 10f * e) * w;
                // Elements that fill much of the view are dimmed.
                double span = Math.max(dc, 1.0);
                FxGeometry.sphereBand(b, cam, c, UP, shellR,
                        -Mth.HALF_PI, Mth.HALF_PI, 6, 24,
                        f.baseColor, f.essenceColor, clamp01(0.22f * a), clamp01(0.22f * a));
                FxGeometry.disc(b, cam, c, UP, discR, 32, f.hotColor, f.baseColor,
                        clamp01(0.85f * a * viewShare(discR / span)), 0f);
                FxGeometry.puff(b, cam, left, up, c.x, c.y, c.z, puffR, f.hotColor, f.baseColor,
                        clamp01(0.75f * a * viewShare(2.0 * puffR / span)), 20);
            }
        }

        float st = k.tau - SLAM_TICKS;
        if (st >= 0f && st < SHOCK_TICKS) {
            float s = st / SHOCK_TICKS;
            float e = 1f - (1f - s) * (1f - s);
            // The ring grows from 3 × weight out to 3 × weight + 2.4 × radius.
            float r = 3f * w + 2.4f * f.radius * e;
            float thick = (3f + 10f * s) * w;
            float a = 0.70f * (float) Math.pow(1f - s, 1.6);
            // 49 points; the last one repeats the first angle to close the ring.
            int segs = 48;
            Vec3[] pts = new Vec3[segs + 1];
            Vec3[] sides = new Vec3[segs + 1];
            float[] half = new float[segs + 1];
            float[] edgeW = new float[segs + 1];
            float[] alpha = new float[segs + 1];
            float[] edgeA = new float[segs + 1];
            int[] col = new int[segs + 1];
            int[] edgeC = new int[segs + 1];
            int tint = FxGeometry.lerpColor(f.hotColor, f.essenceColor, s);
            for (int i = 0; i <= segs; i++) {
                double ang = i * (Math.PI * 2 / segs);
                double ca = Math.cos(ang), sa = Math.sin(ang);
                pts[i] = new Vec3(c.x + ca * r, c.y, c.z + sa * r);
                // Radial side vectors make the sheet lie flat in the horizontal plane.
                sides[i] = new Vec3(ca, 0, sa);
                half[i] = thick * 0.5f;
                double d = cam.distanceTo(pts[i]);
                edgeW[i] = (float) Math.max(thick * 0.35f, d * LINE_FLOOR * 2.0);
                alpha[i] = clamp01(a);
                edgeA[i] = clamp01(a * 0.55f);
                col[i] = tint;
                edgeC[i] = f.essenceColor;
            }
            FxGeometry.sheet(b, cam, pts, sides, half, col, alpha);
            FxGeometry.softStrand(b, cam, left, up, pts, edgeW, edgeC, edgeA);
        }
    }

    // ---- transient effects ----

    private static void cascade(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, Transient tr, float tau) {
        // The cascade's lifetime is over once tau passes 40.
        if (tau > CASCADE_TICKS) return;
        float w = tr.weight;
        // The head reaches the target by tau 8. The tail starts following at tau 14 and arrives at
        // tau 34; the strip between them is drawn.
        float head = smooth(tau / 8f);
        float tail = smooth((tau - 14f) / 20f);
        // The whole cascade fades out between tau 24 and 40.
        float fade = 1f - smooth((tau - CASCADE_TICKS + 16) / 16f);
        if (head - tail > 0.01f && fade > 0.01f) {
            int n = 14;
            double dx = tr.to.x - tr.from.x, dz = tr.to.z - tr.from.z;
            double l = Math.sqrt(dx * dx + dz * dz);
            // Horizontal perpendicular to the path; when from and to share x and z, the x axis is
            // used.
            double sx = l < 1e-4 ? 1 : -dz / l, sz = l < 1e-4 ? 0 : dx / l;
            Vec3[] pts = new Vec3[n];
            float[] gw = new float[n], cw = new float[n], ga = new float[n], ca = new float[n];
            int[] gc = new int[n], cc = new int[n];
            for (int m = 0; m < n; m++) {
                float s = tail + (head - tail) * m / (n - 1f);
                // sin(s·π) pins the wobble to zero at both endpoints.
                double wob = Math.sin(s * Math.PI) * 1.6 * w * Math.sin(s * 9 + tau * 0.7 + tr.phase);
                Vec3 p = tr.from.lerp(tr.to, s).add(sx * wob, 0, sz * wob);
                pts[m] = p;
                double d = cam.distanceTo(p);
                // The leading end is brightest; the trailing end is at 60%.
                float lead = 0.6f + 0.4f * m / (n - 1f);
                gw[m] = (float) Math.max(3.6f * w * (1f - 0.4f * tau / CASCADE_TICKS), d * 0.006);
                cw[m] = (float) Math.max(1.0f * w, d * LINE_FLOOR);
                ga[m] = clamp01(0.42f * fade * lead);
                ca[m] = clamp01(0.95f * fade * lead);
                gc[m] = tr.glow;
                cc[m] = tr.core;
            }
            FxGeometry.softStrand(b, cam, left, up, pts, gw, gc, ga);
            FxGeometry.softStrand(b, cam, left, up, pts, cw, cc, ca);
        }

        // Landing burst at the target point, with its own envelope.
        if (tau < 7f) return;
        float bt = Math.min(1f, (tau - 7f) / 33f);
        float bf = (float) Math.pow(1f - bt, 1.5);
        if (bf <= 0.01f) return;
        Vec3 at = tr.to;

        FxGeometry.disc(b, cam, new Vec3(at.x, at.y - 0.55, at.z), UP, (1.5f + 4.5f * bt) * w, 20,
                tr.glow, tr.rim, clamp01(0.30f * bf * bf), 0f);
        FxGeometry.puff(b, cam, left, up, at.x, at.y + 0.6, at.z, (1.8f + 2.6f * (float) Math.sqrt(bt)) * w,
                tr.core, tr.glow, clamp01(0.55f * bf), 18);
        // Rising spike.
        Vec3[] flare = new Vec3[5];
        float[] fw = new float[5], fa = new float[5];
        int[] fc = new int[5];
        // The spike climbs from 4 to 9 times the weight as the burst plays.
        double height = (4.0 + 5.0 * bt) * w;
        for (int m = 0; m < 5; m++) {
            float s = m / 4f;
            flare[m] = at.add(0, height * s, 0);
            fw[m] = (1.1f - 0.95f * s) * w;
            fa[m] = clamp01(0.85f * bf * (1f - s));
            fc[m] = FxGeometry.lerpColor(tr.core, tr.glow, s);
        }
        FxGeometry.softStrand(b, cam, left, up, flare, fw, fc, fa);
    }

    private static void recallFx(VertexConsumer b, Vec3 cam, Vector3f left, Vector3f up, Transient tr, float tau) {
        // A recall lasts 30 ticks.
        if (tau > RECALL_TICKS) return;
        float e = tau / RECALL_TICKS;
        float fade = (float) Math.pow(1f - e, 1.2);
        float ease = 1f - (1f - e) * (1f - e);
        Vec3 at = tr.from;
        double head = 0.8 + 7.5 * ease; // spiral rises as the recall plays
        // The strand trails 3.2 blocks below its head, but never below 0.5.
        double tailH = Math.max(0.5, head - 3.2);
        // Six strands, 60° apart, starting at the transient's phase.
        for (int j = 0; j < 6; j++) {
            double a0 = tr.phase + j * (Math.PI / 3);
            Vec3[] pts = new Vec3[6];
            float[] gw = new float[6], cw = new float[6], ga = new float[6], ca = new float[6];
            int[] gc = new int[6], cc = new int[6];
            for (int m = 0; m < 6; m++) {
                float s = m / 5f;
                double h = tailH + (head - tailH) * s;
                // The spiral widens and winds further as it rises.
                double r = 0.5 + 0.3 * h;
                double ang = a0 + h * 0.55;
                pts[m] = at.add(Math.cos(ang) * r, h, Math.sin(ang) * r);
                gw[m] = 0.75f;
                cw[m] = 0.22f;
                ga[m] = clamp01(0.30f * fade * s);
                ca[m] = clamp01(0.85f * fade * s);
                gc[m] = tr.glow;
                cc[m] = tr.core;
            }
            FxGeometry.softStrand(b, cam, left, up, pts, gw, gc, ga);
            FxGeometry.softStrand(b, cam, left, up, pts, cw, cc, ca);
        }
        // A fading bloom at the point and a thinning thread rising from it.
        float bloom = (1f - e) * (1f - e);
        if (bloom > 0.01f)
            FxGeometry.puff(b, cam, left, up, at.x, at.y + 0.9, at.z, 1.2f + 1.8f * e, tr.glow, tr.rim,
                    clamp01(0.55f * bloom), 16);
        Vec3[] thread = new Vec3[4];
        float[] tw = new float[4], ta = new float[4];
        int[] tc = new int[4];
        // The thread rises 12 blocks, eased, over the recall.
        double rise = 12.0 * ease;
        for (int m = 0; m < 4; m++) {
            float s = m / 3f;
            thread[m] = at.add(0, 1 + rise * s, 0);
            tw[m] = 0.18f;
            ta[m] = clamp01(0.45f * (1f - e) * (1f - s));
            tc[m] = tr.core;
        }
        FxGeometry.softStrand(b, cam, left, up, thread, tw, tc, ta);
    }

    // ---- helpers ----

    /** Dims an element by up to 70% as its size relative to the view distance grows. */
    private static float viewShare(double radiusOverDistance) {
        // Example: a ratio of 0.15 or less keeps full alpha, and 0.6 or more leaves 30%.
        return 1f - 0.7f * smooth((float) ((radiusOverDistance - 0.15) / 0.45));
    }

    private static float reveal(float u, float reveal) {
        // The crack reveals from the middle outward and reaches both ends exactly when reveal is
        // 1. Example: at reveal 0.5, nodes with |u − 0.5| ≤ 0.2125 are fully shown.
        return smooth((reveal * 1.15f - Math.abs(u - 0.5f) * 2f) / 0.15f);
    }

    /** Branches appear slightly after the part of the main crack they grow from. */
    private static float branchReveal(FractureData.Strand br, float reveal) {
        // Uses the branch's origin position on the spine, with a 0.10 lag and a wider 0.20 fade.
        return smooth((reveal * 1.15f - Math.abs(br.originU - 0.5f) * 2f - 0.10f) / 0.20f);
    }

    private static double horizontalDist(double px, double pz, FractureData f) {
        double dx = px - f.x, dz = pz - f.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Deterministic integer hash in Java's wrapping int arithmetic. The sign bit is masked off, so
     * the result lies in 0..1.
     */
    private static float hash(int n) {
        n = (n << 13) ^ n;
        int m = (n * (n * n * 15731 + 789221) + 1376312589) & 0x7fffffff;
        return m / 2147483647.0f;
    }

    private static float frac(float v) {
        // Fractional part; negative inputs also map into 0..1.
        return v - (float) Math.floor(v);
    }

    private static float smooth(float t) {
        // Clamps, then applies smoothstep. For example, 0.25 gives 0.15625 and 0.5 gives 0.5.
        t = Math.max(0f, Math.min(1f, t));
        return t * t * (3f - 2f * t);
    }

    private static float clamp01(float v) {
        return Math.max(0f, Math.min(1f, v));
    }
}
