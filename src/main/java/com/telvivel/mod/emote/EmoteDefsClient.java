/*
 * Turns the chunked definition packets from the server into an id-keyed map of emotes. accept
 * drops chunks of the document already installed and feeds the rest to the Assembler under its
 * lock. It then parses the finished bytes outside the lock and swaps in the new map, hash and
 * loaded flag only if parsing succeeds. The parse checks every cue, prop, sound, gesture and
 * anchor it references against a caller-supplied Known, drops unknown references with deduplicated
 * warnings, and skips any emote that breaks a required rule. clear resets both the partial
 * transfer and the installed document.
 */
package com.telvivel.mod.emote;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telvivel.mod.emote.net.S2C_EmoteDefsPacket;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side holder for the emote definitions the server sends down.
 *
 * <p>The document arrives compressed and in chunks; this class reassembles
 * those chunks, inflates them, checks the length and checksum, and parses the
 * JSON into {@link EmoteClip.Emote} values. A document that fails any step is
 * rejected and the previously loaded definitions stay in place.
 *
 * <p>A chunk set is keyed to the document hash, a different hash starts a
 * fresh set, and a completed hash already loaded is ignored.
 */
public final class EmoteDefsClient {

    private static final Logger LOGGER = LoggerFactory.getLogger("TelviVel");

    /**
     * This one assembler holds the state of the transfer in progress and also serves as the lock
     * that guards that state and the loaded-hash check in accept.
     */
    private static final Assembler ASSEMBLER = new Assembler();
    /**
     * Holds the messages warnOnce has already logged, capped at 512 entries. Once the cap is
     * reached, any further message is dropped without being logged.
     */
    private static final Set<String> WARNED = new HashSet<>();
    /**
     * Replaced as a whole with an unmodifiable map on each successful load, so get and all see
     * either the old document or the new one, never a partly built one.
     */
    private static volatile Map<String, EmoteClip.Emote> emotes = Map.of();
    /**
     * Only meaningful while loaded is true; accept checks both together to ignore chunks of the
     * current document.
     */
    private static volatile int loadedHash;
    private static volatile boolean loaded;

    private EmoteDefsClient() {}

    public static EmoteClip.Emote get(String id) {
        // A null id returns null before reaching the map, because the empty Map.of() throws
        // NullPointerException on get(null).
        return id == null ? null : emotes.get(id);
    }

    public static Collection<EmoteClip.Emote> all() {
        // Returns the values of the map installed at call time; a later reload does not change a
        // collection already handed out.
        return emotes.values();
    }

    public static boolean loaded() {
        return loaded;
    }

    /** Forgets the loaded document and any partial transfer. */
    public static void clear() {
        // The assembler is reset under its own lock because accept mutates it under that same lock
        // from whichever thread delivers packets.
        synchronized (ASSEMBLER) {
            ASSEMBLER.reset();
        }
        emotes = Map.of();
        loaded = false;
        loadedHash = 0;
    }

    /** Feeds one chunk; once the document is complete it is parsed and installed. */
    public static void accept(S2C_EmoteDefsPacket msg, Known known) {
        // raw is filled inside the lock but parsed after it, so a slow JSON parse does not hold up
        // storing other chunks.
        byte[] raw;
        synchronized (ASSEMBLER) {
            // Chunks of the document already installed never reach the assembler, so resending
            // that document neither starts a new chunk set nor parses it again.
            if (loaded && msg.hash() == loadedHash) {
                return;
            }
            raw = ASSEMBLER.accept(msg.hash(), msg.index(), msg.count(), msg.rawLength(), msg.data(), LOGGER::warn);
        }
        // null means the set is still incomplete, or the chunk or document was rejected; either
        // way the installed definitions stay as they are.
        if (raw == null) {
            return;
        }
        try {
            // Top-level failures thrown by parse, such as a root that is not a JSON object, leave
            // the previous map, hash and loaded flag untouched.
            Map<String, EmoteClip.Emote> parsed = parse(
                    new String(raw, StandardCharsets.UTF_8), known, EmoteDefsClient::warnOnce);
            emotes = Collections.unmodifiableMap(parsed);
            loadedHash = msg.hash();
            loaded = true;
            LOGGER.info("Emotes: {} definitions loaded", parsed.size());
        } catch (RuntimeException ex) {
            LOGGER.warn("Emotes: the definition document could not be read", ex);
        }
    }

    private static void warnOnce(String message) {
        synchronized (WARNED) {
            // The size check comes first, so once 512 distinct messages are stored even new ones
            // are suppressed. A repeated message fails add and is logged only once.
            if (WARNED.size() >= 512 || !WARNED.add(message)) {
                return;
            }
            LOGGER.warn("Emotes: {}", message);
        }
    }

    // ---------------------------------------------------------------
    //  Chunk reassembly
    // ---------------------------------------------------------------

    /** Reassembles, inflates and verifies the chunked document. */
    static final class Assembler {

        /**
         * Describes the chunk set being collected: its document hash, chunk count, declared
         * inflated length, one slot per chunk index, and how many distinct slots are filled.
         */
        private int hash;
        private int count;
        private int rawLength;
        private byte[][] chunks;
        private int received;

        /**
         * hash and rawLength keep their old values. Because chunks becomes null, the next accept
         * always starts a fresh set anyway.
         */
        void reset() {
            chunks = null;
            received = 0;
            count = 0;
        }

        /**
         * Stores one chunk; returns the inflated document once the last one
         * arrives, {@code null} otherwise. A chunk for a hash already loaded is
         * the caller's to ignore, not this method's.
         */
        byte[] accept(int docHash, int index, int total, int declaredRaw, byte[] data, Consumer<String> warn) {
            // Every bound is checked before anything is stored: total must be within 1 to
            // MAX_CHUNKS, index within 0 to total-1, and declaredRaw within 0 to MAX_RAW. These
            // limits cap both the chunk array and the inflate buffer.
            if (total < 1 || total > S2C_EmoteDefsPacket.MAX_CHUNKS || index < 0
                    || index >= total || declaredRaw < 0 || declaredRaw > S2C_EmoteDefsPacket.MAX_RAW || data == null) {
                warn.accept("Emotes: a definition chunk was out of range and was ignored");
                return null;
            }
            // A change in hash, count or declared length throws away the partial set, so chunks of
            // two documents are never mixed. Example: holding 3 of 5 chunks for hash A, one chunk
            // for hash B with total 2 restarts with a 2-slot array and received 1.
            if (chunks == null || docHash != hash || total != count || declaredRaw != rawLength) {
                hash = docHash;
                count = total;
                rawLength = declaredRaw;
                chunks = new byte[total][];
                received = 0;
            }
            // received counts distinct indexes, so a duplicate chunk replaces the stored bytes
            // without moving the set closer to completion.
            if (chunks[index] == null) {
                received++;
            }
            chunks[index] = data;
            if (received < total) {
                return null;
            }
            // The chunks are taken and the assembler reset before inflating, so a failed inflate
            // or checksum still leaves a clean state for the next set.
            byte[][] parts = chunks;
            reset();
            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
            // Chunks are joined in index order, whatever order they arrived in.
            for (byte[] part : parts) {
                compressed.writeBytes(part);
            }
            byte[] raw = inflate(compressed.toByteArray(), declaredRaw);
            if (raw == null || raw.length != declaredRaw) {
                warn.accept("Emotes: the definition document did not inflate to its advertised length");
                return null;
            }
            CRC32 crc = new CRC32();
            crc.update(raw);
            // The document hash must equal the CRC32 of the inflated bytes, compared as a signed
            // int. Example: a CRC of 0xFFFFFFFF casts to -1.
            if ((int) crc.getValue() != docHash) {
                warn.accept("Emotes: the definition document failed its checksum and was rejected");
                return null;
            }
            return raw;
        }

        /**
         * Inflates into a buffer of exactly the advertised size. It returns null on malformed
         * data, on a stream that ends short, or on one that needs a preset dictionary.
         */
        private static byte[] inflate(byte[] compressed, int expected) {
            Inflater inflater = new Inflater();
            try {
                inflater.setInput(compressed);
                byte[] out = new byte[expected];
                int filled = 0;
                while (filled < expected && !inflater.finished()) {
                    int n = inflater.inflate(out, filled, expected - filled);
                    // A zero result with the input exhausted or a dictionary required means no
                    // more progress is possible, so the loop exits instead of spinning forever.
                    if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                        break;
                    }
                    filled += n;
                }
                if (filled != expected) {
                    return null;
                }
                // Any output beyond the advertised length means the document is longer than declared.
                if (!inflater.finished()) {
                    byte[] probe = new byte[1];
                    if (inflater.inflate(probe) > 0) {
                        return null;
                    }
                }
                return out;
            } catch (DataFormatException ex) {
                return null;
            } finally {
                // end frees the native zlib state on every path, including the DataFormatException
                // return.
                inflater.end();
            }
        }
    }

    // ---------------------------------------------------------------
    //  Document parse
    // ---------------------------------------------------------------

    /**
     * Lookups for the ids the client can actually play. A reference to anything
     * else is dropped with a warning at load.
     */
    public interface Known {
        boolean cue(String id);

        boolean prop(String id);

        boolean sound(String id);

        boolean gesture(String id);

        boolean anchor(String id);
    }

    /** Parses a document; malformed emotes are skipped with a warning. */
    static Map<String, EmoteClip.Emote> parse(String json, Known known, Consumer<String> warn) {
        // Errors at this level, such as invalid JSON, a non-object root or an "emotes" value that
        // is not an array, reach accept and reject the whole document.
        JsonObject doc = JsonParser.parseString(json).getAsJsonObject();
        JsonArray list = doc.getAsJsonArray("emotes");
        Map<String, EmoteClip.Emote> out = new LinkedHashMap<>();
        // A document with no "emotes" key yields an empty map, which accept still installs as a
        // successful load.
        if (list == null) {
            return out;
        }
        for (JsonElement element : list) {
            // Starts as "?" so the warning can still name something when the emote has no readable
            // id.
            String id = "?";
            try {
                JsonObject o = element.getAsJsonObject();
                id = str(o, "id", "?");
                EmoteClip.Emote emote = emote(o, known, warn);
                // A later emote with the same id replaces the earlier one's value but keeps the
                // earlier one's position in the LinkedHashMap.
                out.put(emote.id(), emote);
            } catch (RuntimeException ex) {
                warn.accept("emote '" + id + "' is malformed and was skipped (" + ex.getMessage() + ")");
            }
        }
        return out;
    }

    /**
     * Any exception thrown while building the emote, including one from a role or timeline, makes
     * parse skip this emote alone. Unknown references inside it are only dropped.
     */
    private static EmoteClip.Emote emote(JsonObject o, Known known, Consumer<String> warn) {
        String id = req(o, "id");

        // Missing participants and flags objects become empty objects, so the lookups below fall
        // back to their defaults.
        JsonObject participants = o.has("participants") ? o.getAsJsonObject("participants") : new JsonObject();
        JsonObject flags = o.has("flags") ? o.getAsJsonObject("flags") : new JsonObject();

        EmoteClip.Group group = null;
        if (o.has("group")) {
            JsonObject g = o.getAsJsonObject("group");
            List<EmoteClip.Slot> slots = new ArrayList<>();
            if (g.has("slots")) {
                for (JsonElement s : g.getAsJsonArray("slots")) {
                    slots.add(slot(s.getAsJsonObject()));
                }
            }
            group = new EmoteClip.Group(
                    integer(g, "countdown_ticks", 100), List.copyOf(slots), num(g, "line", 0.0));
        }

        EmoteClip.Minigame minigame = null;
        if (o.has("minigame")) {
            JsonObject m = o.getAsJsonObject("minigame");
            minigame = new EmoteClip.Minigame(
                    req(m, "type"),
                    num(m, "reveal_at", 0.0),
                    integer(m, "mash_ticks", 100),
                    num(m, "gain", 0.035));
        }

        EmoteClip.Partner partner = null;
        if (o.has("partner")) {
            JsonObject p = o.getAsJsonObject("partner");
            partner = new EmoteClip.Partner(
                    p.has("slot") ? slot(p.getAsJsonObject("slot")) : new EmoteClip.Slot(1.0, 0.0, 180.0),
                    num(p, "max_height", 1.2),
                    num(p, "max_width", 1.0));
        }

        Map<String, EmoteClip.Role> roles = new LinkedHashMap<>();
        JsonObject r = o.getAsJsonObject("roles");
        // Every emote needs at least one role, and one of them named "starter"; without either,
        // the whole emote is skipped.
        if (r == null || r.size() == 0) {
            throw new IllegalArgumentException("no roles");
        }
        for (Map.Entry<String, JsonElement> e : r.entrySet()) {
            roles.put(e.getKey(), role(id, e.getKey(), e.getValue().getAsJsonObject(), known, warn));
        }
        if (!roles.containsKey("starter")) {
            throw new IllegalArgumentException("no starter role");
        }

        // camera is true only for exactly "front". Timing values are rounded, then clamped:
        // blend_in 0–20, blend_out 2–20, align ticks 0–12, wait max_ticks 1–400. max_ticks is only
        // floored at 0. Example: blend_out 0.4 rounds to 0 and clamps to 2.
        return new EmoteClip.Emote(
                id,
                req(o, "name"),
                str(o, "tier", "free"),
                str(o, "category", "greetings"),
                str(o, "kind", "solo"),
                str(o, "mechanic", "none"),
                str(o, "pack", null),
                str(o, "description", ""),
                str(o, "how_to_get", null),
                str(o, "prompt", null),
                integer(participants, "min", 1),
                integer(participants, "max", 1),
                "front".equals(str(o, "camera", "back")),
                bool(o, "hide_held", true),
                clamp(integer(o, "blend_in", 4), 0, 20),
                clamp(integer(o, "blend_out", 5), 2, 20),
                clamp(o.has("align") ? integer(o.getAsJsonObject("align"), "ticks", 6) : 6, 0, 12),
                clamp(o.has("wait") ? integer(o.getAsJsonObject("wait"), "max_ticks", 300) : 300, 1, 400),
                Math.max(0, integer(o, "max_ticks", 600)),
                bool(flags, "mobile", false),
                group,
                minigame,
                partner,
                num(o, "tag_at", -1.0),
                Collections.unmodifiableMap(roles));
    }

    private static EmoteClip.Role role(String emoteId, String name, JsonObject o, Known known, Consumer<String> warn) {
        // The main timeline is parsed first because the loop bounds are checked against its
        // length.
        EmoteClip.Timeline main = timeline(emoteId, o, true, known, warn);

        EmoteClip.Loop loop = null;
        if (o.has("loop")) {
            JsonObject l = o.getAsJsonObject("loop");
            double a = num(l, "start", 0.0);
            double b = num(l, "end", main.length());
            // A loop must satisfy 0 <= start < end <= main length. Example: a main length of 2.0
            // with start 1.5 and no end gives end 2.0, which passes, while start 2.0 fails and
            // skips the emote. A negative count becomes 0.
            if (!(a >= 0.0 && a < b && b <= main.length())) {
                throw new IllegalArgumentException("bad loop in role " + name);
            }
            loop = new EmoteClip.Loop(a, b, Math.max(0, integer(l, "count", 0)));
        }

        // Wait and branch timelines are parsed with main false, so partner gesture lists inside
        // them are ignored.
        EmoteClip.Timeline wait = o.has("wait") ? timeline(emoteId, o.getAsJsonObject("wait"), false, known, warn) : null;

        Map<String, EmoteClip.Timeline> branches = new LinkedHashMap<>();
        if (o.has("branches")) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("branches").entrySet()) {
                branches.put(e.getKey(), timeline(emoteId, e.getValue().getAsJsonObject(), false, known, warn));
            }
        }

        // The pivot defaults to (0, 24, 0). A root_pivot with fewer than three numbers throws and
        // skips the emote.
        double[] pivot = new double[] {0.0, 24.0, 0.0};
        if (o.has("root_pivot")) {
            JsonArray p = o.getAsJsonArray("root_pivot");
            pivot = new double[] {p.get(0).getAsDouble(), p.get(1).getAsDouble(), p.get(2).getAsDouble()};
        }

        boolean[] additive = new boolean[EmoteClip.PARTS];
        if (o.has("additive")) {
            for (JsonElement e : o.getAsJsonArray("additive")) {
                int part = EmoteClip.part(e.getAsString());
                // Additive part names that part does not map to a non-negative index are ignored
                // without a warning.
                if (part >= 0) {
                    additive[part] = true;
                }
            }
        }

        EmoteClip.Music music = null;
        if (o.has("music")) {
            JsonObject m = o.getAsJsonObject("music");
            String id = req(m, "id");
            // Unknown music is dropped with a warning, but the role is kept.
            if (known.sound(id)) {
                music = new EmoteClip.Music(id, num(m, "start", 0.0));
            } else {
                warn.accept("unknown music '" + id + "' dropped");
            }
        }

        List<EmoteClip.Drive> drives = new ArrayList<>();
        if (o.has("drives")) {
            for (JsonElement e : o.getAsJsonArray("drives")) {
                JsonObject d = e.getAsJsonObject();
                int channel = EmoteClip.channel(req(d, "channel"));
                String var = req(d, "var");
                // Only the variables bar, look_pitch and look_yaw on a recognised channel are
                // kept; any other drive is dropped with a warning.
                if (channel < 0 || !(var.equals("bar") || var.equals("look_pitch") || var.equals("look_yaw"))) {
                    warn.accept("drive " + var + " on " + d.get("channel") + " in '" + emoteId + "' dropped");
                    continue;
                }
                drives.add(new EmoteClip.Drive(var, channel, num(d, "gain", 1.0)));
            }
        }

        EmoteClip.Slot slot = o.has("slot") ? slot(o.getAsJsonObject("slot")) : null;

        return new EmoteClip.Role(name, slot, main, loop, wait,
                Collections.unmodifiableMap(branches), pivot, additive, music, List.copyOf(drives));
    }

    private static EmoteClip.Timeline timeline(String emoteId, JsonObject o, boolean main, Known known, Consumer<String> warn) {
        // The default of -1 makes a missing length fail the positive check below. A NaN length
        // also fails, because any comparison with NaN is false.
        double length = num(o, "length", -1.0);
        if (!(length > 0.0)) {
            throw new IllegalArgumentException("timeline without a length");
        }
        // Stays 5 unless "ease" names an easing that easing maps to a non-negative value. Other
        // names keep 5 without a warning.
        int defaultEase = 5;
        if (o.has("ease")) {
            int e = EmoteSampler.easing(o.get("ease").getAsString());
            if (e >= 0) {
                defaultEase = e;
            }
        }

        EmoteClip.Track[] tracks = new EmoteClip.Track[EmoteClip.CHANNEL_COUNT];
        // tracked marks each body part, found through partOf, that has at least one channel track
        // in this timeline.
        boolean[] tracked = new boolean[EmoteClip.PARTS];
        if (o.has("tracks")) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("tracks").entrySet()) {
                int channel = EmoteClip.channel(e.getKey());
                if (channel < 0) {
                    warn.accept("unknown channel '" + e.getKey() + "' in '" + emoteId + "' dropped");
                    continue;
                }
                EmoteClip.Track track = track(e.getValue().getAsJsonArray());
                if (track == null) {
                    warn.accept("track " + e.getKey() + " in '" + emoteId + "' has keys out of order and was dropped");
                    continue;
                }
                tracks[channel] = track;
                tracked[EmoteClip.partOf(channel)] = true;
            }
        }

        List<EmoteClip.Cue> cues = new ArrayList<>();
        if (o.has("cues")) {
            // index is the 1-based position in the source list and also counts dropped cues.
            // Example: cues [unknown, known] give the kept cue index 2.
            int index = 0;
            for (JsonElement e : o.getAsJsonArray("cues")) {
                JsonObject c = e.getAsJsonObject();
                String fx = req(c, "fx");
                index++;
                if (!known.cue(fx)) {
                    warn.accept("unknown cue '" + fx + "' dropped");
                    continue;
                }
                // A missing dur is stored as -1.
                cues.add(new EmoteClip.Cue(num(c, "t", 0.0), fx,
                        anchor(c, "at", known, warn), str(c, "of", null),
                        integer(c, "dur", -1), params(c), index));
            }
        }

        List<EmoteClip.Sound> sounds = new ArrayList<>();
        if (o.has("sounds")) {
            for (JsonElement e : o.getAsJsonArray("sounds")) {
                JsonObject s = e.getAsJsonObject();
                String id = req(s, "id");
                if (!known.sound(id)) {
                    warn.accept("unknown sound '" + id + "' dropped");
                    continue;
                }
                sounds.add(new EmoteClip.Sound(num(s, "t", 0.0), id,
                        anchor(s, "at", known, warn), (float) num(s, "vol", 1.0),
                        (float) num(s, "pitch", 1.0), params(s)));
            }
        }

        List<EmoteClip.Prop> props = new ArrayList<>();
        if (o.has("props")) {
            for (JsonElement e : o.getAsJsonArray("props")) {
                JsonObject p = e.getAsJsonObject();
                String id = req(p, "id");
                if (!known.prop(id)) {
                    warn.accept("unknown prop '" + id + "' dropped");
                    continue;
                }
                // Prop tracks fill seven fixed slots in the order of keys. Unlike channel tracks,
                // an empty or out-of-order prop track is stored as null without a warning.
                EmoteClip.Track[] propTracks = new EmoteClip.Track[7];
                if (p.has("tracks")) {
                    String[] keys = {"tx", "ty", "tz", "rx", "ry", "rz", "s"};
                    JsonObject pt = p.getAsJsonObject("tracks");
                    for (int i = 0; i < keys.length; i++) {
                        if (pt.has(keys[i])) {
                            propTracks[i] = track(pt.getAsJsonArray(keys[i]));
                        }
                    }
                }
                // A missing "to" is stored as -1.0.
                props.add(new EmoteClip.Prop(id, anchor(p, "at", known, warn),
                        num(p, "from", 0.0), num(p, "to", -1.0),
                        vec(p, "offset"), vec(p, "rot"), num(p, "scale", 1.0),
                        propTracks, params(p)));
            }
        }

        List<EmoteClip.Gesture> gestures = new ArrayList<>();
        // Only a main timeline reads partner gestures.
        if (main && o.has("partner")) {
            for (JsonElement e : o.getAsJsonArray("partner")) {
                JsonObject g = e.getAsJsonObject();
                String id = req(g, "gesture");
                if (!known.gesture(id)) {
                    warn.accept("unknown gesture '" + id + "' dropped");
                    continue;
                }
                gestures.add(new EmoteClip.Gesture(num(g, "t", 0.0), id, params(g)));
            }
        }

        // List.sort is stable, so entries with equal times keep their source order.
        cues.sort(Comparator.comparingDouble(EmoteClip.Cue::t));
        sounds.sort(Comparator.comparingDouble(EmoteClip.Sound::t));
        gestures.sort(Comparator.comparingDouble(EmoteClip.Gesture::t));

        return new EmoteClip.Timeline(length, defaultEase, tracks, tracked,
                List.copyOf(cues), List.copyOf(sounds), List.copyOf(props), List.copyOf(gestures));
    }

    private static EmoteClip.Track track(JsonArray keys) {
        // At most the first 64 keys are read, and the rest are ignored silently. An empty array
        // returns null, which timeline reports as keys out of order.
        int n = Math.min(64, keys.size());
        if (n == 0) {
            return null;
        }
        double[] t = new double[n];
        double[] v = new double[n];
        int[] ease = new int[n];
        for (int i = 0; i < n; i++) {
            JsonArray k = keys.get(i).getAsJsonArray();
            t[i] = k.get(0).getAsDouble();
            v[i] = k.get(1).getAsDouble();
            // -1 marks a key with no easing of its own.
            ease[i] = k.size() > 2 ? EmoteSampler.easing(k.get(2).getAsString()) : -1;
            // Times must strictly increase. Example: keys at 0.0, 0.5, 0.5 fail on the third key,
            // and the whole track is rejected.
            if (i > 0 && !(t[i] > t[i - 1])) {
                return null;
            }
        }
        return new EmoteClip.Track(t, v, ease);
    }

    /**
     * An absent anchor returns null silently, and an unknown one returns null with a warning.
     * Either way the cue, sound or prop is kept without an anchor.
     */
    private static String anchor(JsonObject o, String key, Known known, Consumer<String> warn) {
        String id = str(o, key, null);
        if (id == null) {
            return null;
        }
        if (known.anchor(id)) {
            return id;
        }
        warn.accept("unknown anchor '" + id + "' dropped");
        return null;
    }

    private static Map<String, String> params(JsonObject o) {
        // Only primitive values are kept, as strings; nested objects, arrays and JSON nulls are
        // dropped silently.
        if (!o.has("p") || !o.get("p").isJsonObject()) {
            return Map.of();
        }
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("p").entrySet()) {
            if (e.getValue().isJsonPrimitive()) {
                out.put(e.getKey(), e.getValue().getAsString());
            }
        }
        return Collections.unmodifiableMap(out);
    }

    private static EmoteClip.Slot slot(JsonObject o) {
        // Any slot component left out defaults to 0.
        return new EmoteClip.Slot(num(o, "f", 0.0), num(o, "r", 0.0), num(o, "yaw", 0.0));
    }

    private static double[] vec(JsonObject o, String key) {
        if (!o.has(key)) {
            // A missing vector becomes zeros. One that is present but has fewer than three
            // elements throws and skips the emote.
            return new double[3];
        }
        JsonArray a = o.getAsJsonArray(key);
        return new double[] {a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()};
    }

    /**
     * A missing or non-primitive value throws, which skips the enclosing emote. A number is
     * accepted and returned as its string form.
     */
    private static String req(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonPrimitive()) {
            throw new IllegalArgumentException("missing " + key);
        }
        return e.getAsString();
    }

    private static String str(JsonObject o, String key, String def) {
        JsonElement e = o.get(key);
        // Absent or non-primitive values give the default. A primitive of the wrong kind, such as
        // text where num expects a number, throws instead.
        return e == null || !e.isJsonPrimitive() ? def : e.getAsString();
    }

    private static double num(JsonObject o, String key, double def) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonPrimitive() ? def : e.getAsDouble();
    }

    private static int integer(JsonObject o, String key, int def) {
        JsonElement e = o.get(key);
        // The value is rounded half up before narrowing. Example: 4.5 becomes 5 and -4.5 becomes
        // -4.
        return e == null || !e.isJsonPrimitive() ? def : (int) Math.round(e.getAsDouble());
    }

    private static boolean bool(JsonObject o, String key, boolean def) {
        JsonElement e = o.get(key);
        // A string primitive is read as true only if it equals "true", ignoring case, so "yes" or
        // 1 gives false.
        return e == null || !e.isJsonPrimitive() ? def : e.getAsBoolean();
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
