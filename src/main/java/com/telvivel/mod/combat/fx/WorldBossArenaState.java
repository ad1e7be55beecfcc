package com.telvivel.mod.combat.fx;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;

/**
 * Client-side state of the world boss arena, decoded from the server's {@code wbarena|...}
 * heartbeats. Holds the last reported fight data, runs the phase clock and eases the HP
 * between heartbeats, and fades out once the heartbeats stop. Also resolves the bundled
 * arena layout used to place the scene relative to the reported anchor.
 */
public final class WorldBossArenaState {

    public static final ResourceKey<Level> ARENA = ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("primebosses", "world_boss_arena"));
    public static final ResourceKey<Level> TUTORIAL = ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("primecombat", "tutorial"));
    public static final String PREFIX = "wbarena|";
    /** Horizontal distance from the anchor within which a tutorial copy counts as the arena. */
    private static final double COPY_REACH = 160.0;
    /** Ticks the state takes to fade out after it lapses. */
    public static final int LAPSE_FADE = 40;

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String LAYOUT = "/assets/telvivel/world_boss/layout-client.json";
    /** Per-tick easing factor of the shown HP towards the reported HP. */
    private static final float HP_EASE = (float) (1.0 - Math.exp(-0.1));
    /** A phase clock drifting further than this from the reported age snaps to it. */
    private static final int PHASE_DESYNC = 2;

    private static int now;
    private static Level seenLevel;
    private static boolean present;
    private static boolean lapsed;
    private static int lapsedAt;
    private static int serial;
    private static String phase = "";
    private static int phaseStart;             // client clock the phase began, so it runs between heartbeats
    private static int phaseTicks;
    private static String type1;               // null when absent
    private static String type2;               // null when absent or equal to type1
    private static int hpTarget;               // 0..1000
    private static float hpShown, hpShownO;
    private static int stage;                  // 0..3
    private static int stageChangedAt = -1 << 30;
    private static int giantId = -1;
    private static float boxW, boxH;
    private static float pivot;
    private static String layout8 = "";
    private static boolean layoutOk;
    private static String mismatchLogged = "";

    // Server anchor + clock, for reach testing and lapse detection
    private static double anchorX, anchorY, anchorZ;
    private static int lastHeard;
    private static int duration;

    private static boolean layoutRead;
    private static JsonObject layout;
    private static String bundled8 = "";             // first 8 hex digits of the bundled layout's SHA-256
    private static double daisX;
    private static double daisZ;
    private static double daisTop = Double.NaN;

    private WorldBossArenaState() {}

    /**
     * One heartbeat. Entries shorter than 14 fields or with a version below 1 are ignored,
     * as are entries with an unparsable number.
     */
    public static void accept(String rawKey, double x, double y, double z, int dur) {
        Level level = Minecraft.getInstance().level;
        // A level change drops all state before decoding, so data from the previous world never
        // mixes with the new one.
        if (level != seenLevel) {
            seenLevel = level;
            reset();
        }
        LOGGER.debug("[TelviVel] world boss arena state {}", rawKey);
        String[] p = rawKey.split("\\|");
        if (p.length < 14) return;
        int version;
        try {
            version = Integer.parseInt(p[1]);
        } catch (NumberFormatException e) {
            return;
        }
        if (version < 1) return;
        try {
            int newSerial = Integer.parseInt(p[2]);
            String newPhase = p[3];
            int active = Integer.parseInt(p[4]);
            int phaseLen = Integer.parseInt(p[5]);
            String t1 = p[6];
            String t2 = p[7];
            int hp = Integer.parseInt(p[8]);
            int newStage = Integer.parseInt(p[9]);
            int id = Integer.parseInt(p[10]);
            int w10 = Integer.parseInt(p[11]);
            int h10 = Integer.parseInt(p[12]);
            String lay8 = p[13];
            // The pivot field is optional; without a 15th field the pivot is 0. Sizes and pivot
            // are sent in tenths, so 125 means 12.5.
            float piv = p.length > 14 ? Integer.parseInt(p[14]) / 10f : 0f;

            boolean first = !present;
            boolean newPhaseKey = first || newSerial != serial || !newPhase.equals(phase);
            if (newPhaseKey) {
                // A new phase or a new fight restarts the clock from the reported age; within the
                // same phase it only snaps when drift exceeds PHASE_DESYNC, so small jitter
                // between heartbeats does not make the clock jump back and forth.
                phaseStart = now - active;
            } else if (Math.abs(now - phaseStart - active) > PHASE_DESYNC) {
                phaseStart = now - active;
            }
            // The first heartbeat does not count as a stage change, so stageAge stays huge (from
            // the -1 << 30 start) and no stage transition plays on join.
            if (!first && newStage != stage) stageChangedAt = now;
            if (first || newSerial != serial) {
                // Snapping both HP values here means the bar starts at the reported HP instead of
                // easing up from zero; within the same fight, only hpTarget moves and tick() eases
                // towards it.
                hpShown = hpShownO = Math.max(0, Math.min(1000, hp)) / 1000f;     // fresh fight, nothing to interpolate from
            }
            present = true;
            lapsed = false;
            serial = newSerial;
            phase = newPhase;
            phaseTicks = phaseLen;
            type1 = !t1.isEmpty() && !t1.equals("-") ? t1 : null;
            // type2 is dropped when it repeats type1, so callers never see the same type twice;
            // "-" or an empty field means absent.
            type2 = !t2.isEmpty() && !t2.equals("-") && !t2.equals(t1) ? t2 : null;
            hpTarget = Math.max(0, Math.min(1000, hp));
            stage = Math.max(0, Math.min(3, newStage));
            giantId = id;
            boxW = w10 / 10f;
            boxH = h10 / 10f;
            pivot = piv;
            anchorX = x;
            anchorY = y;
            anchorZ = z;
            lastHeard = now;
            // Duration is kept at least 1 so a zero or negative value still lets the state lapse
            // after one silent tick.
            duration = Math.max(1, dur);
            // The layout is only rechecked when the reported digest changes; reset() clears
            // layout8 so the next heartbeat always rechecks.
            if (!lay8.equals(layout8)) {
                layout8 = lay8;
                readLayout();
                // The layout check compares the server's 8 hex digits with the first 4 bytes of
                // the bundled file's SHA-256; a mismatch is logged once per distinct server value,
                // but the layout is still used.
                layoutOk = lay8.equals(bundled8);
                if (!layoutOk && !lay8.equals(mismatchLogged)) {
                    mismatchLogged = lay8;
                    LOGGER.warn("[TelviVel] world boss layout {} != server {}", bundled8, lay8);
                }
            }
        } catch (NumberFormatException ignored) {
            // garbage in a numeric field: the heartbeat is dropped
        }
    }

    public static void tick() {
        now++;
        Level level = Minecraft.getInstance().level;
        if (level != seenLevel) {
            seenLevel = level;
            reset();
            // Returns without easing or lapse checks since reset() has just cleared the state.
            return;
        }
        if (!present) return;
        hpShownO = hpShown;
        // Exponential easing: each tick closes about 9.5% of the gap (1 - e^-0.1), so after 10
        // ticks roughly 63% of a jump has been shown.
        hpShown += (hpTarget / 1000f - hpShown) * HP_EASE;
        // Lapse begins once no heartbeat has arrived for more than duration ticks; the state then
        // fades for LAPSE_FADE ticks before reset() makes it dormant.
        if (!lapsed && now - lastHeard > duration) {
            lapsed = true;
            lapsedAt = now;
        }
        if (lapsed && now - lapsedAt > LAPSE_FADE) reset(); // fully faded -> dormant
    }

    public static void clearAll() {
        seenLevel = null;
        reset();
    }

    private static void reset() {
        present = false;
        lapsed = false;
        serial = 0;
        phase = "";
        phaseTicks = 0;
        type1 = null;
        type2 = null;
        hpTarget = 0;
        hpShownO = 0f;
        hpShown = 0f;
        stage = 0;
        stageChangedAt = -1 << 30;
        giantId = -1;
        boxH = 0f;
        boxW = 0f;
        pivot = 0f;
        layout8 = "";
        layoutOk = false;
    }

    public static boolean present() { return present; }

    public static boolean live() { return present && !lapsed; }

    public static float fade(float pt) {
        if (!present) return 0f;
        if (!lapsed) return 1f;
        // Smoothstep over the fade: k = 0.5 halfway through gives 1 - 0.5, so the alpha falls from
        // 1 to 0 with soft ends.
        float k = (now - lapsedAt + pt) / (float) LAPSE_FADE;
        k = k <= 0f ? 0f : k >= 1f ? 1f : k;
        return 1f - k * k * (3f - 2f * k);
    }

    public static int serial() { return serial; }

    public static String phase() { return phase; }

    /** Ticks since the phase began; frozen at the lapse moment once lapsed. */
    public static float phaseAge(float pt) {
        if (!present) return 0f;
        // Once lapsed the age is frozen at the lapse moment, so phase animations stop instead of
        // running on without the server.
        if (lapsed) return lapsedAt - phaseStart;
        return now - phaseStart + pt;
    }

    public static int phaseTicks() { return phaseTicks; }

    public static String type1() { return type1; }

    public static String type2() { return type2; }

    public static float hp(float pt) { return hpShownO + (hpShown - hpShownO) * pt; }

    public static int stage() { return stage; }

    public static float stageAge(float pt) { return now - stageChangedAt + pt; }

    /**
     * The giant id is only exposed while heartbeats are live, so a fading scene never targets a
     * stale entity.
     */
    public static int giantId() { return live() ? giantId : -1; }

    public static float boxW() { return boxW; }

    public static float boxH() { return boxH; }

    public static float pivot() { return pivot; }

    public static boolean layoutOk() { return layoutOk; }

    public static JsonObject layout() { readLayout(); return layout; }

    public static double anchorX() { return anchorX; }
    public static double anchorY() { return anchorY; }
    public static double anchorZ() { return anchorZ; }

    /** Shift from the layout's dais frame to the reported anchor. */
    public static double offsetX() { readLayout(); return anchorX - 0.5 - daisX; }
    public static double offsetY() { readLayout(); return anchorY - daisTop; }
    public static double offsetZ() { readLayout(); return anchorZ - 0.5 - daisZ; }

    // --- Selectors -----------------------------------------------------------------------------

    /** True in the arena dimension, or in a tutorial copy near the reported anchor. */
    public static boolean inArena(Level level) {
        if (level == null) return false;
        if (ARENA.equals(level.dimension())) return true;
        return inCopy(level);
    }

    public static boolean inCopy(Level level) {
        if (level != null && present && TUTORIAL.equals(level.dimension())) {
            Player viewer = Minecraft.getInstance().player;
            if (viewer != null && viewer.level() == level) {
                double dx = viewer.getX() - anchorX;
                double dz = viewer.getZ() - anchorZ;
                // Compares squared distances in the horizontal plane only; height is ignored.
                return dx * dx + dz * dz <= COPY_REACH * COPY_REACH;
            }
            return false;
        }
        return false;
    }

    public static int clientTicks() { return now; }

    // --- Layout resolution ---------------------------------------------------------------------

    private static void readLayout() {
        // Resource reading and parsing happen at most once per session, even after a failure;
        // after a failure the dais defaults stay and layout() returns null.
        if (layoutRead) return;   // the first read is final; never retry
        layoutRead = true;
        daisX = 0;
        daisZ = 0;
        daisTop = 67;             // default when the layout has no dais top
        try (InputStream in = WorldBossArenaState.class.getResourceAsStream(LAYOUT)) {
            if (in == null) {
                LOGGER.error("[TelviVel] world boss layout missing from the jar: {}", LAYOUT);
                return;
            }
            byte[] bytes = in.readAllBytes();
            byte[] sha = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < 4; i++) hex.append(String.format("%02x", sha[i] & 0xff));
            bundled8 = hex.toString();
            // The digest is taken over the raw bytes before parsing, so it matches even when the
            // JSON would not parse.
            layout = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject dais = layout.getAsJsonObject("dais");
            if (dais != null) {
                if (dais.has("top_y")) daisTop = dais.get("top_y").getAsDouble();
                JsonArray c = dais.getAsJsonArray("center");
                if (c != null && c.size() >= 3) {
                    daisX = c.get(0).getAsDouble();
                    daisZ = c.get(2).getAsDouble();
                }
            }
        } catch (Exception e) {
            LOGGER.error("[TelviVel] world boss layout unreadable", e);
            layout = null;
        }
    }
}
